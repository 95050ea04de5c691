/*
 * Defines the SDK's result and option codes as enums. Each carries a fixed numeric code, and the
 * account type also carries a string code. Every fromValue method goes through one generic lookup,
 * which scans the constants in declaration order and returns the first whose code matches, or null
 * when none does. Integers are matched against NumericType codes and strings against StringType
 * codes, so an enum can be looked up both ways only if it implements both interfaces.
 * GetClusterDataResponse also holds mutable JSON and error text next to its code.
 */
package cards.digitalstar.digitalstarcardssdk;

import android.text.TextUtils;

public class DSResponses {
    private DSResponses() {}

    public interface NumericType {
        public int getNumericType();
    }

    public interface StringType {
        public String getStringType();
    }

    /**
     * Linear scan over values(). A primitive int argument arrives autoboxed as Integer, so it
     * takes the numeric branch of typesAreEqual. Example: InitResponse.fromValue(2) returns
     * InvalidServiceSecretKey, while fromValue(7) finds no match and returns null, so callers must
     * handle null.
     */
    private static <EnumType> EnumType EnumFromValue(EnumType[] values, Object type) {
        EnumType returnType = null;

        for (EnumType currentType : values) {
            if (typesAreEqual(type, currentType)) {
                returnType = currentType;
                break;
            }
        }

        return returnType;
    }

    /**
     * Returns false for any argument that is neither an Integer nor a String, including null. It
     * also returns false for a constant that does not implement the interface for that argument's
     * kind.
     */
    private static boolean typesAreEqual(Object type, Object enumValue) {
        boolean condition = false;

        if (type instanceof Integer) {
            condition = enumValue instanceof NumericType && ((NumericType) enumValue).getNumericType() == ((Integer) type).intValue();
        } else if (type instanceof String) {
            condition = enumValue instanceof StringType && TextUtils.equals(((StringType) enumValue).getStringType(), (String) type);
        }

        return condition;
    }

    public enum InitResponse implements NumericType {
        FinishedSuccessfully(0),
        InvalidServiceID(1),
        InvalidServiceSecretKey(2),
        InvalidContext(3),
        ;

        private int n_type;

        InitResponse(int type) {
            n_type = type;
        }

        public static InitResponse fromValue(int type) {
            return EnumFromValue(values(), type);
        }

        public int getNumericType() {
            return n_type;
        }
    }

    /**
     * The only enum with both codes: fromValue("advId") and fromValue(3) both return
     * AdvertisingID, and any other string or number returns null.
     */
    public enum AccountType implements NumericType, StringType {
        AdvertisingID(3, "advId");

        private int n_type;
        private String s_type;

        AccountType(int n_type, String s_type) {
            this.n_type = n_type;
            this.s_type = s_type;
        }

        public static AccountType fromValue(String type) {
            return EnumFromValue(values(), type);
        }

        public static AccountType fromValue(int type) {
            return EnumFromValue(values(), type);
        }

        @Override
        public String getStringType() {
            return s_type;
        }

        @Override
        public int getNumericType() {
            return n_type;
        }
    }

    public enum UserSolvencyType implements NumericType {
        NoPay(0),
        SeldomPay(1),
        RegularlyPay(2);

        private int n_type;

        UserSolvencyType(int type) {
            n_type = type;
        }

        public static UserSolvencyType fromValue(int type) {
            return EnumFromValue(values(), type);
        }

        @Override
        public int getNumericType() {
            return n_type;
        }
    }

    public enum GetClusterDataResponse implements NumericType {
        FinishedSuccessfully(0),
        InvalidClusterID(1),
        InvalidInit(2),
        InternetConnectionError(3),
        EmptyClusterData(4),
        ServerResponseError(5);

        private int type;
        /**
         * Enum constants are single shared instances. JSON or error text set on a constant stays
         * attached to it and is seen by every later holder of that constant until it is set again.
         * Both start as empty strings, not null.
         */
        private String json = "";
        private String error = "";

        /**
         * Returns this constant so the setter can be chained onto a returned result, e.g.
         * InternetConnectionError.setError(message).
         */
        public GetClusterDataResponse setError(String error) {
            this.error = error;
            return this;
        }

        public String getError() {
            return error;
        }

        GetClusterDataResponse(int type) {
            this.type = type;
        }

        public String getJson() {
            return json;
        }

        public GetClusterDataResponse setJson(String json) {
            this.json = json;
            return this;
        }

        public static GetClusterDataResponse fromValue(int type) {
            return EnumFromValue(values(), type);
        }

        @Override
        public int getNumericType() {
            return type;
        }
    }

    /**
     * Follows the shared lookup rule: 0 maps to Production, 1 to Development, anything else to
     * null.
     */
    public enum ServerType implements NumericType {
        Production(0),
        Development(1);

        private int n_type;

        ServerType(int type) {
            n_type = type;
        }

        public static ServerType fromValue(int type) {
            return EnumFromValue(values(), type);
        }

        public int getNumericType() {
            return n_type;
        }
    }

    public enum SetClientInfoResponse implements NumericType {
        FinishedSuccessfully(0),
        InvalidAccountID(1),
        InvalidAccountType(2),
        InvalidUserSolvency(3),
        InvalidInit(4),
        InternetConnectionError(5)
        ;

        private int n_type;

        SetClientInfoResponse(int type) {
            n_type = type;
        }

        public static SetClientInfoResponse fromValue(int type) {
            return EnumFromValue(values(), type);
        }

        public int getNumericType() {
            return n_type;
        }
    }

    public enum ActivateOfferResponse implements NumericType {
        FinishedSuccessfully(0),
        InvalidOfferID(1)
        ;

        private int type;

        ActivateOfferResponse(int type) {
            this.type = type;
        }

        public static ActivateOfferResponse fromValue(int type) {
            return EnumFromValue(values(), type);
        }

        @Override
        public int getNumericType() {
            return type;
        }
    }

    /**
     * Codes here do not follow declaration order: fromValue(9) gives FinishedSuccessfully and
     * fromValue(0) gives InvalidOfferID.
     */
    public enum OpenOfferResponse implements NumericType {
        FinishedSuccessfully(9),
        InvalidOfferID(0)
        ;

        private int type;

        OpenOfferResponse(int type) {
            this.type = type;
        }

        public static OpenOfferResponse fromValue(int type) {
            return EnumFromValue(values(), type);
        }

        @Override
        public int getNumericType() {
            return type;
        }
    }

    /**
     * fromValue(9) gives FinishedSuccessfully and fromValue(2) gives InvalidClusterID; codes 0 and
     * 1 match nothing and return null.
     */
    public enum OpenClusterResponse implements NumericType {
        FinishedSuccessfully(9),
        InvalidClusterID(2)
        ;

        private int type;

        OpenClusterResponse(int type) {
            this.type = type;
        }

        public static OpenClusterResponse fromValue(int type) {
            return EnumFromValue(values(), type);
        }

        @Override
        public int getNumericType() {
            return type;
        }
    }

    public enum CheckDSCardsInstalledResponse implements NumericType {
        Installed(0),
        Uninstalled(1)
        ;

        private int type;

        CheckDSCardsInstalledResponse(int type) {
            this.type = type;
        }

        public static CheckDSCardsInstalledResponse fromValue(int type) {
            return EnumFromValue(values(), type);
        }

        @Override
        public int getNumericType() {
            return type;
        }
    }

}
