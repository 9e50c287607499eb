package app.vip;

/**
 * Stand-in for the product's VIP licence service, which cannot be reached from here: it always
 * refuses, answering like a service that does not know the account.
 */
public final class VipChecker {
    public static String checkPrimary(String account, String token) {
        return refuse();
    }

    public static String checkRetry(String account, String token) {
        return refuse();
    }

    private static String refuse() {
        return "{\"status\":1,\"message\":\"refused\"}";
    }
}
