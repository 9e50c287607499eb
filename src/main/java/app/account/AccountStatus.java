package app.account;

/** The VIP state of this session and the calibration values, shared by the control threads. */
public final class AccountStatus {
    public static int pcVipStatus;
    public static int mobileVipStatus;
    public static int vipStatus;
    public static String vipAccount;
    public static String vipToken;
    public static String serverPath;
    public static String parameters;
    public static Object firstValue;
    public static Object secondValue;
    public static int firstIndex;
    public static int secondIndex;
}
