/*
 * Keeps the SDK's process-wide session state in one lazily created instance. This covers the
 * access token and its absolute expiry time, the client ID from the server, the service
 * credentials, and the user's account ID, account type and solvency. initToken fills the token
 * fields from a server JSON reply. checkToken and checkTokenAsync request a new token from
 * DSNetworkService only when the token is missing or expired or the user info has changed, and
 * only if a service ID and secret key are set. The ifNeedToUpdate setters raise the changed flag
 * only on a real change, which forces the next check to fetch.
 */
package cards.digitalstar.digitalstarcardssdk;

import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

import cards.digitalstar.digitalstarcardssdk.DSResponses.AccountType;
import cards.digitalstar.digitalstarcardssdk.DSResponses.UserSolvencyType;

class DSToken {
    private static final String JSON_TOKEN = "token";
    private static final String JSON_TTL = "ttl";
    private static final String JSON_CLIENT_ID = "clientId";

    private String m_token;
    private String m_clientID;

    /**
     * Absolute expiry time in epoch milliseconds, not a duration. It starts at 0, so a new
     * instance counts as expired.
     */
    private long m_ttl_ms;

    private String m_serviceID;
    private String m_serviceSecretKey;
    private String m_accountID;
    private String m_clusterID;
    private String m_deviceID;
    private AccountType m_accountType;
    private UserSolvencyType m_userSolvency;

    /**
     * Set by the ifNeedToUpdate setters and cleared only after a successful fetch. volatile makes
     * a write on one thread visible to reads on other threads.
     */
    private volatile boolean m_isChangedUserInfo = false;

    /**
     * Because of these defaults, passing NoPay or AdvertisingID to the matching setter on a fresh
     * instance does not mark the user info as changed.
     */
    private DSToken() {
        m_userSolvency = UserSolvencyType.NoPay;
        m_accountType = AccountType.AdvertisingID;
    }

    private static DSToken m_instance = null;
    public static synchronized DSToken getInstance() {
        if(m_instance == null) {
            m_instance = new DSToken();
        }

        return m_instance;
    }

    /**
     * Expects an object with a string "token", an int "ttl" in seconds and a string "clientId";
     * any parse or type error returns false. Fields are assigned in order, so a reply with a token
     * but no ttl still replaces the token while the old expiry and client ID stay in place.
     */
    public static boolean initToken(String resultJSONStr) {
        boolean isSuccessfully = true;

        try {
            JSONObject resultJSON = new JSONObject(resultJSONStr);

            getInstance().m_token = resultJSON.getString(JSON_TOKEN);
            DSToken.setTTL(resultJSON.getInt(JSON_TTL));

            getInstance().m_clientID = resultJSON.getString(JSON_CLIENT_ID);
        } catch (Throwable t) {
            // The raw response may carry the token, so it is not logged
            Log.e(DSConstants.DS_LOG_TAG, "Could not parse malformed JSON. Error: " + t.getLocalizedMessage());
            isSuccessfully = false;
        }

        return isSuccessfully;
    }

    public interface Callback {
        void onCompleted(DSResponses.GetClusterDataResponse response);
    }

    /**
     * Calls back immediately with FinishedSuccessfully when the current token is usable. It calls
     * back with InvalidInit when a fetch is needed but the service ID or secret key is empty.
     * Otherwise the outcome comes from DSNetworkService.getToken.
     */
    public static void checkToken(final Callback callback) {
        if (!isValidToken() || isChangedUserInfo()) {
            final DSResponses.GetClusterDataResponse responseResult = isValidInit();
            if (responseResult == DSResponses.GetClusterDataResponse.FinishedSuccessfully) {
                DSNetworkService.getToken(new DSNetworkService.Callback() {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response) {
                        // The flag is cleared only once a token for the new user info arrives, so a
                        // failed fetch is retried on the next check.
                        if (response == DSResponses.GetClusterDataResponse.FinishedSuccessfully)
                            getInstance().m_isChangedUserInfo = false;
                        callback.onCompleted(response);
                    }
                });
            } else {
                callback.onCompleted(responseResult);
            }
        } else {
            callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully);
        }
    }

    /**
     * Makes the same decision as checkToken but fetches through getTokenAsync and logs why. The
     * "Token updated" line is logged after the callback whatever the fetch result.
     */
    public static void checkTokenAsync(final Callback callback) {
        if (!isValidToken() || isChangedUserInfo()) {
            Log.d(DSConstants.DS_LOG_TAG, "IsValid token:" + isValidToken());
            Log.d(DSConstants.DS_LOG_TAG, "isChangeUserInfo:" + isChangedUserInfo());
            final DSResponses.GetClusterDataResponse responseResult = isValidInit();
            if (responseResult == DSResponses.GetClusterDataResponse.FinishedSuccessfully) {
                DSNetworkService.getTokenAsync(new DSNetworkService.Callback() {
                    @Override
                    public void onCompleted(DSResponses.GetClusterDataResponse response) {
                        if (response == DSResponses.GetClusterDataResponse.FinishedSuccessfully)
                            getInstance().m_isChangedUserInfo = false;
                        callback.onCompleted(response);
                        Log.d(DSConstants.DS_LOG_TAG, "Token updated");
                    }
                });
            } else {
                callback.onCompleted(responseResult);
                Log.d(DSConstants.DS_LOG_TAG, responseResult.name());
            }
        } else {
            callback.onCompleted(DSResponses.GetClusterDataResponse.FinishedSuccessfully);
        }
    }

    /**
     * Requires both a non-empty token and an expiry later than now; an empty token is invalid even
     * before its expiry.
     */
    public static boolean isValidToken() {
        return !TextUtils.isEmpty(getInstance().m_token) && isAliveToken();
    }

    public static boolean isValidServiceID(String serviceID) {
        return !TextUtils.isEmpty(serviceID);
    }

    public static boolean isValidServiceSecretKey(String serviceSecretKey) {
        return !TextUtils.isEmpty(serviceSecretKey);
    }

    public static boolean isValidAccountID(String accountID) {
        return !TextUtils.isEmpty(accountID);
    }

    public static boolean isValidClusterID(String clusterID) {
        return !TextUtils.isEmpty(clusterID);
    }

    public static boolean isValidOfferID(String offerID) {
        return !TextUtils.isEmpty(offerID);
    }

    public static boolean isValidAccountType(AccountType accountType) {
        return accountType != null;
    }

    public static boolean isValidUserSolvencyInfo(UserSolvencyType userSolvency) {
        return userSolvency != null;
    }

    public static void setServiceID(String serviceID) {
        getInstance().m_serviceID = serviceID;
    }

    public static void setServiceSecretKey(String serviceSecretKey) {
        getInstance().m_serviceSecretKey = serviceSecretKey;
    }

    public static void setClusterID(String clusterID) {
        getInstance().m_clusterID = clusterID;
    }

    public static void setDeviceID(String deviceID) {
        getInstance().m_deviceID = deviceID;
    }

    /**
     * TextUtils.equals handles null, so switching from null to an ID, or back to null, counts as a
     * change. Repeating the same ID does not.
     */
    public static void ifNeedToUpdateAccountID(String accountID) {
        if (!TextUtils.equals(accountID, getInstance().m_accountID)) {
            getInstance().m_isChangedUserInfo = true;
            getInstance().m_accountID = accountID;
        }
    }

    /**
     * Enum constants are compared by identity; passing null while a type is set stores null and
     * marks a change.
     */
    public static void ifNeedToUpdateAccountType(AccountType accountType) {
        if (accountType != getInstance().m_accountType) {
            getInstance().m_isChangedUserInfo = true;
            getInstance().m_accountType = accountType;
        }
    }

    public static void ifNeedToUpdateUserSolvencyInfo(UserSolvencyType userSolvency) {
        if (userSolvency != getInstance().m_userSolvency) {
            getInstance().m_isChangedUserInfo = true;
            getInstance().m_userSolvency = userSolvency;
        }
    }

    public static AccountType getAccountType() {
        return getInstance().m_accountType;
    }

    public static UserSolvencyType getUserSolvency() {
        return getInstance().m_userSolvency;
    }

    public static String getAccountID() {
        return getInstance().m_accountID;
    }

    public static String getClientID() {
        return getInstance().m_clientID;
    }

    public static String getClusterID() {
        return getInstance().m_clusterID;
    }

    public static String getServiceID() {
        return getInstance().m_serviceID;
    }

    public static String getDeviceID() {
        return getInstance().m_deviceID;
    }

    public static String getServiceSecretKey() {
        return getInstance().m_serviceSecretKey;
    }

    public static String getToken() {
        return getInstance().m_token;
    }

    /**
     * Returns InvalidInit when either the service ID or the secret key is null or empty, e.g. a
     * key is set but no service ID.
     */
    private static DSResponses.GetClusterDataResponse isValidInit() {
        DSResponses.GetClusterDataResponse responseResult = DSResponses.GetClusterDataResponse.FinishedSuccessfully;

        if (!DSToken.isValidServiceID(getInstance().m_serviceID) || !DSToken.isValidServiceSecretKey(getInstance().m_serviceSecretKey)) {
            responseResult = DSResponses.GetClusterDataResponse.InvalidInit;
        }

        return responseResult;
    }


    /**
     * Turns a lifetime in seconds into an absolute deadline: with ttl 3600 the expiry becomes the
     * current time plus 3,600,000 ms. A ttl of 0 or less gives a deadline no later than now, so
     * isAliveToken then reports the token as expired.
     */
    private static void setTTL(int ttl_s) {
        Calendar currentCalendar = Calendar.getInstance();

        currentCalendar.add(Calendar.SECOND, ttl_s);
        getInstance().m_ttl_ms = currentCalendar.getTimeInMillis();
    }

    /**
     * Uses a strictly greater comparison, so the token counts as expired at the exact deadline
     * millisecond.
     */
    private static boolean isAliveToken() {
        Calendar currentCalendar = Calendar.getInstance();
        long currentMillis = currentCalendar.getTimeInMillis();

        return getInstance().m_ttl_ms > currentMillis;
    }

    private static boolean isChangedUserInfo() {
        return getInstance().m_isChangedUserInfo;
    }
}
