/*
 * Reports user and partner-app events to the statistics endpoint through DSNetworkService, each
 * event named by a fixed constant. Each sender fills in the identifier it has and passes an empty
 * string for the other. It then logs the response name and error text before handing the response
 * to the caller's callback. All senders are static and share no state, and the lazily created
 * singleton has no fields of its own.
 */
package cards.digitalstar.digitalstarcardssdk;

import android.util.Log;

class DSStatistics {
    /**
     * Event names are sent as they are. USER_GOTO_INSTALL_DS and USER_GOTO_DS are each reused by
     * both the offer-ID and the cluster-ID variant.
     */
    private final static String USER_SEE_DS_OFFERS = "USER_SEE_DS_OFFERS";
    private final static String USER_GOTO_DS = "USER_GOTO_DS";
    private final static String USER_GOTO_INSTALL_DS = "USER_GOTO_INSTALL_DS";
    private final static String PARTNER_APP_START = "PARTNER_APP_START";

    private DSStatistics() {

    }

    private static DSStatistics m_instance = null;

    public static synchronized DSStatistics getInstance() {
        if(m_instance == null) {
            m_instance = new DSStatistics();
        }

        return m_instance;
    }

    public interface Callback {
        void onCompleted(DSResponses.GetClusterDataResponse response);
    }

    /**
     * The callback is invoked without a null check, so callers must pass one. The response must
     * also be non-null for the log line, where toString on an enum prints the constant name.
     */
    public static void sendUserSeeDSOffers(String clusterID, final Callback callback) {
        DSNetworkService.sendStatistics(USER_SEE_DS_OFFERS, clusterID, "", new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d(DSConstants.DS_LOG_TAG, "sendUserSeeDSOffers: " + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }

    /**
     * The offer ID goes in the third argument and the cluster slot is sent empty; the cluster-ID
     * variant below swaps these.
     */
    public static void sendUserGoToInstallDSWithOfferID(String offerID, final Callback callback) {
        DSNetworkService.sendStatistics(USER_GOTO_INSTALL_DS, "", offerID, new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d(DSConstants.DS_LOG_TAG, "sendUserGoToInstallDSWithOfferID: " + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }

    public static void sendUserGoToInstallDSWithClusterID(String clusterID, final Callback callback) {
        DSNetworkService.sendStatistics(USER_GOTO_INSTALL_DS, clusterID, "", new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d(DSConstants.DS_LOG_TAG, "sendUserGoToInstallDSWithClusterID:" + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }

    /**
     * Same pattern as the install event: empty cluster slot, offer ID as the third argument.
     */
    public static void sendUserGoToDSWithOfferID(String offerID, final Callback callback) {
        DSNetworkService.sendStatistics(USER_GOTO_DS, "", offerID, new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d(DSConstants.DS_LOG_TAG, "sendUserGoToDSWithOfferID: " + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }

    public static void sendUserGoToDSWithClusterID(String clusterID, final Callback callback) {
        DSNetworkService.sendStatistics(USER_GOTO_DS, clusterID, "", new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d(DSConstants.DS_LOG_TAG, "sendUserGoToDSWithClusterID: " + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }

    /**
     * Uses sendStatisticsEx with the service ID in place of the cluster and offer IDs.
     */
    public static void sendPartnerAppStart(String serviceID, final Callback callback) {
        // Only the event name and service ID are passed; the callback contract is the same as for
        // the other senders.
        DSNetworkService.sendStatisticsEx(PARTNER_APP_START, serviceID, new DSNetworkService.Callback() {
            @Override
            public void onCompleted(DSResponses.GetClusterDataResponse response) {
                Log.d(DSConstants.DS_LOG_TAG, "sendPartnerAppStart: " + response.toString() + " " + response.getError());
                callback.onCompleted(response);
            }
        });
    }
}
