/*
 * Builds the request URLs and encoded query strings that the SDK sends to the partner API, plus
 * the custom-scheme links that open offers and clusters in the companion app. Every HTTPS URL is
 * built from the https scheme, the authority chosen by DS_CARDS_SERVER_AUTHORITY and the
 * partnerapi path segment, so changing DS_CARDS_SERVER_TYPE moves all later calls. Mutable statics
 * hold process-wide settings that DSManager writes and other classes read.
 */
package cards.digitalstar.digitalstarcardssdk;

import android.net.Uri;
import android.text.TextUtils;

class DSConstants
{
    /**
     * Set by DSManager.setActivateOfferCallBackUrl; while it is empty, the getToken query leaves
     * out callbackUrl.
     */
    public static String DS_CARDS_ACTIVATE_OFFER_CALLBACK_URL = "";

    /**
     * Guard that DSManager.getClusterData uses to reject a second call while one is in flight. It
     * is volatile so that a reset made on a callback thread is seen by the next caller.
     */
    public static volatile boolean requestProcessed = false;

    public static final String DS_LOG_TAG = "DSSDK";

    private static final String DS_CARDS_PROD_SERVER_AUTHORITY = "api.cards-vendor.example";
    private static final String DS_CARDS_DEV_SERVER_AUTHORITY = "stage-api.cards-vendor.example";
    public static final String DS_CARDS_PACKAGE_NAME = "cards.digitalstar.digitalstarandroid";
    private static final String DS_CARDS_SERVER_SCHEME = "https";
    private static final String DS_CARDS_URL_SCHEME = "dssdk";

    /**
     * Null until DSManager.setServer is called. Any value other than Development, null included,
     * selects the production authority.
     */
    public static DSResponses.ServerType DS_CARDS_SERVER_TYPE;

    /**
     * installPackage tries this Play Store app scheme first and falls back to the web URL below
     * when no app handles it.
     */
    public static final String MARKET_URL = "market://details?id=";
    public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";

    private static final String DS_CARDS_PARTNER_API_VERSION = "partnerapi";

    // getToken url & parameters
    public static final String DS_CARDS_GET_TOKEN_URL()
    {
        return new Uri.Builder().scheme(DS_CARDS_SERVER_SCHEME).authority(DS_CARDS_SERVER_AUTHORITY()).appendPath(DS_CARDS_PARTNER_API_VERSION).appendPath("getToken").build().toString();
    }

    private static final String GET_TOKEN_PARAMETER_KEY = "key";
    private static final String GET_TOKEN_PARAMETER_SERVICE_ID = "serviceId";
    private static final String GET_TOKEN_PARAMETER_ACCOUNT_ID = "accountId";
    private static final String GET_TOKEN_PARAMETER_ACCOUNT_TYPE = "accountType";
    private static final String GET_TOKEN_PARAMETER_CALLBACK_URL = "callbackUrl";

    public static final String DS_CARDS_GET_TOKEN_QUERY(String key, String serviceId, String accountID, DSResponses.AccountType accountType)
    {
        // Returns only the encoded query, with no leading question mark, so the caller must join
        // it to the URL. Values are percent-encoded, so a key of "a b" becomes key=a%20b. A null
        // accountType throws when getStringType is called.
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter(GET_TOKEN_PARAMETER_KEY, key)
                .appendQueryParameter(GET_TOKEN_PARAMETER_SERVICE_ID, serviceId)
                .appendQueryParameter(GET_TOKEN_PARAMETER_ACCOUNT_ID, accountID)
                .appendQueryParameter(GET_TOKEN_PARAMETER_ACCOUNT_TYPE, accountType.getStringType());
        if(!TextUtils.isEmpty(DS_CARDS_ACTIVATE_OFFER_CALLBACK_URL)) {
            builder.appendQueryParameter(GET_TOKEN_PARAMETER_CALLBACK_URL, DS_CARDS_ACTIVATE_OFFER_CALLBACK_URL);
        }
        return builder.build().getEncodedQuery();
    }

    // statEvent url & parameters
    public static final String DS_CARDS_STAT_EVENT_URL()
    {
        return new Uri.Builder().scheme(DS_CARDS_SERVER_SCHEME).authority(DS_CARDS_SERVER_AUTHORITY()).appendPath(DS_CARDS_PARTNER_API_VERSION).appendPath("statEvent").build().toString();
    }

    private static final String STAT_EVENT_PARAMETER_EVENT = "event";
    private static final String STAT_EVENT_PARAMETER_CLUSTER_ID = "clusterId";
    private static final String STAT_EVENT_PARAMETER_OFFER_ID = "offerId";
    private static final String STAT_EVENT_PARAMETER_SERVICE_ID = "serviceId";
    private static final String STAT_EVENT_PARAMETER_ADVERTISING_ID = "advId";

    public static final String DS_CARDS_STAT_EVENT_QUERY(String event, String clusterId, String offerId, String serviceId)
    {
        // event is always sent. Each optional parameter is skipped when it is null or empty, so
        // event "open" with serviceId "s1" and the other two null gives event=open&serviceId=s1.
        Uri.Builder builder = new Uri.Builder().appendQueryParameter(STAT_EVENT_PARAMETER_EVENT, event);
        if(!TextUtils.isEmpty(clusterId)) {
            builder.appendQueryParameter(STAT_EVENT_PARAMETER_CLUSTER_ID, clusterId);
        }
        if(!TextUtils.isEmpty(offerId)) {
            builder.appendQueryParameter(STAT_EVENT_PARAMETER_OFFER_ID, offerId);
        }
        if(!TextUtils.isEmpty(serviceId)) {
            builder.appendQueryParameter(STAT_EVENT_PARAMETER_SERVICE_ID, serviceId);
        }
        return builder.build().getEncodedQuery();
    }

    public static final String DS_CARDS_STAT_EVENT_QUERY_EX(String event, String serviceId)
    {
        Uri.Builder builder = new Uri.Builder().appendQueryParameter(STAT_EVENT_PARAMETER_EVENT, event);
        if(!TextUtils.isEmpty(serviceId)) {
            builder.appendQueryParameter(STAT_EVENT_PARAMETER_SERVICE_ID, serviceId);
        }
        return builder.build().getEncodedQuery();
    }

    // setClientInfo url & parameters
    public static final String DS_CARDS_SET_CLIENT_INFO_URL()
    {
        return new Uri.Builder().scheme(DS_CARDS_SERVER_SCHEME).authority(DS_CARDS_SERVER_AUTHORITY()).appendPath(DS_CARDS_PARTNER_API_VERSION).appendPath("setClientInfo").build().toString();
    }

    private static final String SET_CLIENT_INFO_PARAMETER_USER_SOLVENCY = "pc";

    public static final String DS_CARDS_SET_CLIENT_INFO_QUERY(DSResponses.UserSolvencyType userSolvencyType)
    {
        // The empty-string concatenation turns the numeric code into text, so a code of 2 produces
        // pc=2.
        return new Uri.Builder().appendQueryParameter(SET_CLIENT_INFO_PARAMETER_USER_SOLVENCY, "" + userSolvencyType.getNumericType()).build().getEncodedQuery();
    }

    // getClusterData url & parameters
    public static final String DS_CARDS_GET_CLUSTER_DATA_URL(String clusterId)
    {
        // The cluster ID travels as path segments rather than as a query, giving
        // .../partnerapi/getClusterData/clusterId/<id>; appendPath percent-encodes the ID.
        return new Uri.Builder().scheme(DS_CARDS_SERVER_SCHEME).authority(DS_CARDS_SERVER_AUTHORITY()).appendPath(DS_CARDS_PARTNER_API_VERSION).appendPath("getClusterData").appendPath(STAT_EVENT_PARAMETER_CLUSTER_ID).appendPath(clusterId).build().toString();
    }

    // activate offer url & parameters


    public static final String DS_CARDS_ACTIVATE_OFFER_URL(String offerId, String clientAppId)
    {
        return new Uri.Builder().scheme(DS_CARDS_URL_SCHEME).authority("activateOffer").appendQueryParameter("offerID", offerId).appendQueryParameter("clientAppID", clientAppId).build().toString();
    }

    // open cluster url & parameters
    public static final String DS_CARDS_OPEN_CLUSTER_URL(String clusterId, String clientAppId)
    {
        return new Uri.Builder().scheme(DS_CARDS_URL_SCHEME).authority("openCluster").appendQueryParameter("clusterID", clusterId).appendQueryParameter("clientAppID", clientAppId).build().toString();
    }

    /**
     * Read again on every URL build, so a setServer call affects requests built after it, not ones
     * already started.
     */
    public static final String DS_CARDS_SERVER_AUTHORITY()
    {
        return (DS_CARDS_SERVER_TYPE == DSResponses.ServerType.Development) ? DS_CARDS_DEV_SERVER_AUTHORITY : DS_CARDS_PROD_SERVER_AUTHORITY;
    }

}
