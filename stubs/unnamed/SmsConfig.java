/*
 * Stand-in for the SMS billing SDK's operator settings (package unnamed), which no registry
 * serves. No operator is configured here: carrier type 0 and empty codes.
 */
package unnamed;

public final class SmsConfig {

    private SmsConfig() {
    }

    public static int getCarrierType() {
        return 0;
    }

    /** {fee code, number} for the amount; the number is empty with no operator. */
    public static String[] getFeeCodes(byte amount) {
        return new String[]{String.valueOf(amount), ""};
    }

    public static String getChannelCode() {
        return "";
    }

    public static String getProductCode() {
        return "";
    }

    public static String getDeviceCode() {
        return "";
    }

    public static String getUserCode() {
        return "";
    }

    public static String[] getExtraCodes() {
        return new String[]{"", ""};
    }

    public static String getCheckCode() {
        return "";
    }
}
