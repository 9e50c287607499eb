/*
 * Two stateless helpers: a broadcast address derived purely from the text of a dotted address, and
 * a URL probe that counts any successful stream open as reachable.
 */
package app.capture;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class NetworkUtils {
    public static final Log4jLogger logger = new Log4jLogger("NetworkUtils");

    // Replaces the last octet of the address with 255.
    public static String getBroadcastAddress(String ipAndMask) {
        String broadcastAddress = null;
        String[] ips = ipAndMask.split("\\.");
        for (int i = 0; i < ips.length - 1; i++) {
            if (broadcastAddress == null) {
                broadcastAddress = ips[i] + ".";
            } else {
                broadcastAddress = broadcastAddress + ips[i] + ".";
            }
        }
        broadcastAddress = broadcastAddress + "255";
        return broadcastAddress;
    }

    /**
     * Makes up to two attempts. Any exception triggers the retry, and the stream is closed as soon
     * as it opens.
     */
    public static boolean isUrlReachable(String url) {
        boolean isReachable = false;

        for (int i = 0; i < 2; i++) {
            InputStream inputStream = null;
            try {
                URL urlInstance = new URL(url);
                inputStream = urlInstance.openStream();
                isReachable = true;
                break;
            } catch (Exception e) {
                continue;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return isReachable;
    }
}
