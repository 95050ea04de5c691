/*
 * Exposes the SDK through a lazily created singleton that checks caller input with DSToken and
 * then hands the work on: network requests to DSNetworkService, analytics events to DSStatistics,
 * and app detection, launching and store redirects to DSLauncher. init must run first, because it
 * passes the Context to the launcher and the network service and stores the service ID, device ID
 * and secret key that later checks read. Results come back through callbacks carrying DSResponses
 * values; statistics requests are fire-and-forget with empty callbacks. Process-wide settings such
 * as server type and callback URL are written directly into DSConstants statics.
 */
package cards.digitalstar.digitalstarcardssdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class DSManager implements DSCards
{
    private static DSManager m_instance;

    /**
     * Touching each helper singleton here creates it before any static call on it.
     */
    private DSManager()
    {
        DSToken.getInstance();
        DSNetworkService.getInstance();
        DSStatistics.getInstance();
        DSLauncher.getInstance();
    }

    public static synchronized DSCards getDSCards()
    {
        if (m_instance == null)
        {
            m_instance = new DSManager();
        }

        return m_instance;
    }

    @Override
    public void init(String serviceId, String serviceSecretKey, Context context, final InitCallback callback)
    {
        // Checks run in the order context, service ID, secret key, and the first failure becomes
        // the response. The callback is invoked synchronously on every path, so it must be
        // non-null.
        DSResponses.InitResponse response = DSResponses.InitResponse.FinishedSuccessfully;

        if (context != null)
        {
            // The Context is passed on before the ID checks, so the launcher and network service
            // are usable even when init reports an invalid ID or key.
            DSLauncher.init(context);
            DSNetworkService.init(context);

            if (DSToken.isValidServiceID(serviceId))
            {
                if (DSToken.isValidServiceSecretKey(serviceSecretKey))
                {
                    DSToken.setServiceID(serviceId);
                    // The device ID is derived from the Context and stored with the service ID.
                    // Nothing is stored if the key fails validation.
                    DSToken.setDeviceID(DSUtils.generateDeviceID(context));
                    DSToken.setServiceSecretKey(serviceSecretKey);
                }
                else
                {
                    response = DSResponses.InitResponse.InvalidServiceSecretKey;
                }
            }
            else
            {
                response = DSResponses.InitResponse.InvalidServiceID;
            }
        }
        else
        {
            response = DSResponses.InitResponse.InvalidContext;
        }

        callback.onCompleted(response);
    }


    @Override
    public void setClientInfo(final String accountID, final DSResponses.AccountType accountType, final DSResponses.UserSolvencyType userSolvencyType, final SetClientInfoCallback callback)
    {
        DSResponses.SetClientInfoResponse response = DSResponses.SetClientInfoResponse.FinishedSuccessfully;

        // A stored service ID that fails validation means init has not succeeded, so the call
        // reports InvalidInit before anything else is checked.
        if (DSToken.isValidServiceID(DSToken.getServiceID()))
        {
            if (DSNetworkService.isOnline())
            {
                if (DSToken.isValidAccountID(accountID))
                {
                    if (DSToken.isValidAccountType(accountType))
                    {
                        if (DSToken.isValidUserSolvencyInfo(userSolvencyType))
                        {
                            // These three DSToken calls run only after all five checks pass, and
                            // before the statistics and client-info requests are started.
                            DSToken.ifNeedToUpdateAccountID(accountID);
                            DSToken.ifNeedToUpdateAccountType(accountType);
                            DSToken.ifNeedToUpdateUserSolvencyInfo(userSolvencyType);

                            // The results of the stat request and of the client info request
                            // are ignored. FinishedSuccessfully is reported before they complete.
                            DSStatistics.sendPartnerAppStart(DSToken.getServiceID(), new DSStatistics.Callback()
                            {
                                @Override
                                public void onCompleted(DSResponses.GetClusterDataResponse response)
                                {

                                }
                            });
                            DSNetworkService.sendClientInfo(new DSNetworkService.Callback()
                            {
                                @Override
                                public void onCompleted(DSResponses.GetClusterDataResponse response)
                                {

                                }
                            });
                        }
                        else
                        {
                            response = DSResponses.SetClientInfoResponse.InvalidUserSolvency;
                        }
                    }
                    else
                    {
                        response = DSResponses.SetClientInfoResponse.InvalidAccountType;
                    }
                }
                else
                {
                    response = DSResponses.SetClientInfoResponse.InvalidAccountID;
                }
            }
            else
            {
                response = DSResponses.SetClientInfoResponse.InternetConnectionError;
            }
        }
        else
        {
            response = DSResponses.SetClientInfoResponse.InvalidInit;
        }

        callback.onCompleted(response);
    }

    @Override
    public void getClusterData(String clusterId, final GetClusterDataCallback callback)
    {
        // Convenience overload that passes isFirstStart as false.
        getClusterData(clusterId, false, callback);
    }

    @Override
    public void getClusterData(final String cluster_id, final boolean isFirstStart, final GetClusterDataCallback callback)
    {
        // Only one getClusterData call may be in flight. While the flag is set, a new call gets
        // ServerResponseError at once without touching the network.
        if(DSConstants.requestProcessed)
        {
            callback.onCompleted(DSResponses.GetClusterDataResponse.ServerResponseError);
            return;
        }

        // Every completion path below calls the callback first and then clears the flag. A
        // getClusterData call made from inside the callback therefore still sees the flag set and
        // is rejected.
        DSConstants.requestProcessed = true;

        Log.d("Executing", "Start");
        if (DSToken.isValidClusterID(cluster_id))
        {
            if (DSNetworkService.isOnline())
            {
                // A token check must succeed before the cluster request is made; any other token
                // result is passed to the caller unchanged.
                DSToken.checkToken(new DSToken.Callback()
                {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response)
                    {
                        if (response == DSResponses.GetClusterDataResponse.FinishedSuccessfully)
                        {
                            // isFirstStart is passed through to the network layer unchanged.
                            DSNetworkService.getClusterData(cluster_id, isFirstStart, new DSNetworkService.Callback()
                            {
                                @Override
                                public void onCompleted(DSResponses.GetClusterDataResponse networkResponse)
                                {
                                    callback.onCompleted(networkResponse);
                                    DSConstants.requestProcessed = false;
                                    Log.d("Executing", "End");
                                }
                            });
                        }
                        else
                        {
                            callback.onCompleted(response);
                            DSConstants.requestProcessed = false;
                            Log.d("Executing", "End");
                        }
                    }
                });
            }
            else
            {
                // An offline device fails fast with InternetConnectionError before any token
                // check.
                callback.onCompleted(DSResponses.GetClusterDataResponse.InternetConnectionError);
                DSConstants.requestProcessed = false;
                Log.d("Executing", "End");
            }
        }
        else
        {
            callback.onCompleted(DSResponses.GetClusterDataResponse.InvalidClusterID);
            DSConstants.requestProcessed = false;
            Log.d("Executing", "End");
        }
    }

    @Override
    public void getClusterDataAsync(String clusterId, final GetClusterDataCallback callback)
    {
        // Same default of isFirstStart as false, for the async path.
        getClusterDataAsync(clusterId, false, callback);
    }

    @Override
    public void getClusterDataAsync(final String cluster_id, final boolean isFirstStart, final GetClusterDataCallback callback)
    {
        // Unlike getClusterData, this path sets no in-flight flag, so overlapping calls all
        // proceed. It uses the async token check and the async network request instead.
        if (DSToken.isValidClusterID(cluster_id))
        {
            Log.d(DSConstants.DS_LOG_TAG, "getClDataAsync: ClusterId valid");
            if (DSNetworkService.isOnline())
            {
                DSToken.checkTokenAsync(new DSToken.Callback()
                {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response)
                    {
                        Log.d(DSConstants.DS_LOG_TAG, "getClDataAsync: check token success");
                        // A failed token check skips the network request and forwards its own
                        // response as the result.
                        if (response == DSResponses.GetClusterDataResponse.FinishedSuccessfully)
                        {
                            DSNetworkService.getClusterDataAsync(cluster_id, isFirstStart, new DSNetworkService.Callback()
                            {

                                @Override
                                public void onCompleted(DSResponses.GetClusterDataResponse networkResponse)
                                {
                                    callback.onCompleted(networkResponse);
                                }
                            });
                        }
                        else
                        {
                            callback.onCompleted(response);
                        }

                    }
                });
            }
            else
            {
                callback.onCompleted(DSResponses.GetClusterDataResponse.InternetConnectionError);
            }
        }
        else
        {
            callback.onCompleted(DSResponses.GetClusterDataResponse.InvalidClusterID);
        }
    }

    /**
     * Same flow as openOffer; only the response enum it reports differs.
     */
    @Override
    @Deprecated
    public void activateOffer(String offerId, final ActivateOfferCallback callback)
    {
        if (DSToken.isValidOfferID(offerId))
        {

            // When the companion package is present, the offer link is opened and
            // FinishedSuccessfully is reported at once. Because openURL swallows a missing
            // handler, success does not prove that the link opened.
            if (DSLauncher.isDSCardsInstalled(DSConstants.DS_CARDS_PACKAGE_NAME))
            {
                DSStatistics.sendUserGoToDSWithOfferID(offerId, new DSStatistics.Callback()
                {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response)
                    {
                    }
                });

                DSLauncher.openURL(DSConstants.DS_CARDS_ACTIVATE_OFFER_URL(offerId, DSToken.getClientID()));
                callback.onCompleted(DSResponses.ActivateOfferResponse.FinishedSuccessfully);
            }
            else
            {
                // On the install branch the callback is never invoked; the user is sent to the
                // store instead.
                DSStatistics.sendUserGoToInstallDSWithOfferID(offerId, new DSStatistics.Callback()
                {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response)
                    {
                    }
                });
                DSLauncher.installPackage(DSConstants.DS_CARDS_PACKAGE_NAME);
            }
        }
        else
        {
            callback.onCompleted(DSResponses.ActivateOfferResponse.InvalidOfferID);
        }
    }

    @Override
    public void openOffer(String offerId, final OpenOfferCallback callback)
    {
        if (DSToken.isValidOfferID(offerId))
        {

            // Same installed-branch behaviour as activateOffer: the statistics event is started,
            // the offer link is opened and success is reported without waiting.
            if (DSLauncher.isDSCardsInstalled(DSConstants.DS_CARDS_PACKAGE_NAME))
            {
                DSStatistics.sendUserGoToDSWithOfferID(offerId, new DSStatistics.Callback()
                {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response)
                    {
                    }
                });

                DSLauncher.openURL(DSConstants.DS_CARDS_ACTIVATE_OFFER_URL(offerId, DSToken.getClientID()));
                callback.onCompleted(DSResponses.OpenOfferResponse.FinishedSuccessfully);
            }
            else
            {
                // As in activateOffer, the caller gets no callback when the store is opened
                // instead.
                DSStatistics.sendUserGoToInstallDSWithOfferID(offerId, new DSStatistics.Callback()
                {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response)
                    {
                    }
                });
                DSLauncher.installPackage(DSConstants.DS_CARDS_PACKAGE_NAME);
            }
        }
        else
        {
            callback.onCompleted(DSResponses.OpenOfferResponse.InvalidOfferID);
        }
    }

    @Override
    public void openCluster(String clusterId, final OpenClusterCallback callback)
    {
        // Mirrors openOffer, but builds the openCluster link and sends cluster-based statistics
        // events.
        if (DSToken.isValidClusterID(clusterId))
        {
            if (DSLauncher.isDSCardsInstalled(DSConstants.DS_CARDS_PACKAGE_NAME))
            {
                DSStatistics.sendUserGoToDSWithClusterID(clusterId, new DSStatistics.Callback()
                {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response)
                    {

                    }
                });

                DSLauncher.openURL(DSConstants.DS_CARDS_OPEN_CLUSTER_URL(clusterId, DSToken.getClientID()));
                callback.onCompleted(DSResponses.OpenClusterResponse.FinishedSuccessfully);
            }
            else
            {
                DSStatistics.sendUserGoToInstallDSWithClusterID(clusterId, new DSStatistics.Callback()
                {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response)
                    {
                    }
                });
                DSLauncher.installPackage(DSConstants.DS_CARDS_PACKAGE_NAME);
            }
        }
        else
        {
            callback.onCompleted(DSResponses.OpenClusterResponse.InvalidClusterID);
        }
    }

    @Override
    public void checkDSCardsInstalled(final CheckDSCardsInstalledCallback callback)
    {
        // Reported synchronously from a package lookup. Nothing is cached, so each call checks
        // again.
        if (DSLauncher.isDSCardsInstalled(DSConstants.DS_CARDS_PACKAGE_NAME))
        {
            callback.onCompleted(DSResponses.CheckDSCardsInstalledResponse.Installed);
        }
        else
        {
            callback.onCompleted(DSResponses.CheckDSCardsInstalledResponse.Uninstalled);
        }
    }

    @Override
    public void userSeeDSOffers(final String clusterID)
    {
        // The cluster ID is stored only once the statistics request completes, whatever its
        // response. installDSCards and openDSCards read it for their own events, so calling them
        // earlier uses the previously stored ID.
        DSStatistics.sendUserSeeDSOffers(clusterID, new DSStatistics.Callback()
        {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response)
            {
                DSToken.setClusterID(clusterID);
            }
        });
    }

    @Override
    public void setLocale(String language, String country)
    {
        DSNetworkService.setLocale(language, country);
    }

    @Override
    public void setServer(DSResponses.ServerType serverType)
    {
        // Stored globally rather than per instance, so from now on it applies to every request in
        // the process.
        DSConstants.DS_CARDS_SERVER_TYPE = serverType;
    }

    @Override
    public void setActivateOfferCallBackUrl(String url)
    {
        // Passes the URL through Uri.parse before storing it. A non-empty value is then added as
        // callbackUrl to each getToken query.
        DSConstants.DS_CARDS_ACTIVATE_OFFER_CALLBACK_URL = Uri.parse(url).toString();
    }

    @Override
    public void installDSCards()
    {
        // The event carries the cluster ID last stored by userSeeDSOffers.
        DSStatistics.sendUserGoToInstallDSWithClusterID(DSToken.getClusterID(), new DSStatistics.Callback()
        {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response)
            {
            }
        });
        DSLauncher.installPackage(DSConstants.DS_CARDS_PACKAGE_NAME);
    }

    @Override
    public void openDSCards() {
      // When the app is installed, this sends a statistics event and starts the app's launcher
      // activity rather than a deep link. Otherwise it hands off to installDSCards, which sends
      // the install event and opens the store.
      if (DSLauncher.isDSCardsInstalled(DSConstants.DS_CARDS_PACKAGE_NAME))
      {
          DSStatistics.sendUserGoToDSWithClusterID(DSToken.getClusterID(), new DSStatistics.Callback()
          {
              @Override
              public void onCompleted(DSResponses.GetClusterDataResponse response)
              {
              }
          });

          DSLauncher.openPackage(DSConstants.DS_CARDS_PACKAGE_NAME);
      }
      else
      {
          installDSCards();
      }
  }

}
