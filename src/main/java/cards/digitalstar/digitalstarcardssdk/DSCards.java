/*
 * Declares the calls a partner app makes into the SDK. Each call that reports an outcome takes its
 * own single-method callback, which is handed one value from DSResponses, so a lambda fits. The
 * setters and the install and open-app calls report nothing back.
 */
package cards.digitalstar.digitalstarcardssdk;

import android.content.Context;

/**
 * What a partner app calls. Get the instance from DSManager.getDSCards() and call init first.
 */
public interface DSCards
{
    interface InitCallback
    {
        void onCompleted(DSResponses.InitResponse response);
    }

    interface SetClientInfoCallback
    {
        void onCompleted(DSResponses.SetClientInfoResponse response);
    }

    interface GetClusterDataCallback
    {
        void onCompleted(DSResponses.GetClusterDataResponse response);
    }

    interface ActivateOfferCallback
    {
        void onCompleted(DSResponses.ActivateOfferResponse response);
    }

    interface OpenOfferCallback
    {
        void onCompleted(DSResponses.OpenOfferResponse response);
    }

    interface OpenClusterCallback
    {
        void onCompleted(DSResponses.OpenClusterResponse response);
    }

    interface CheckDSCardsInstalledCallback
    {
        void onCompleted(DSResponses.CheckDSCardsInstalledResponse response);
    }

    void init(String serviceId, String serviceSecretKey, Context context, InitCallback callback);

    void setClientInfo(String accountID, DSResponses.AccountType accountType, DSResponses.UserSolvencyType userSolvencyType, SetClientInfoCallback callback);

    void getClusterData(String clusterId, GetClusterDataCallback callback);

    /**
     * In the tests, passing true adds /firstStart/1 to the request path, and false adds nothing.
     */
    void getClusterData(String clusterId, boolean isFirstStart, GetClusterDataCallback callback);

    /**
     * The tests wait on a latch for this variant's callback because it may run after the call
     * returns; for getClusterData they read the result as soon as the call returns.
     */
    void getClusterDataAsync(String clusterId, GetClusterDataCallback callback);

    void getClusterDataAsync(String clusterId, boolean isFirstStart, GetClusterDataCallback callback);

    /**
     * The tests expect this to behave like openOffer, with the same event and the same
     * activateOffer deep link.
     */
    @Deprecated
    void activateOffer(String offerId, ActivateOfferCallback callback);

    void openOffer(String offerId, OpenOfferCallback callback);

    void openCluster(String clusterId, OpenClusterCallback callback);

    void checkDSCardsInstalled(CheckDSCardsInstalledCallback callback);

    void userSeeDSOffers(String clusterID);

    void setLocale(String language, String country);

    void setServer(DSResponses.ServerType serverType);

    /**
     * The tests expect this URL to travel as the callbackUrl field of the next token request.
     */
    void setActivateOfferCallBackUrl(String url);

    void installDSCards();

    void openDSCards();
}
