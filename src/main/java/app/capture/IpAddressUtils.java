/*
 * Pulls IPv4 addresses out of command output or text lines and groups them by interface.
 * parseIfconfig splits ifconfig-style output into one section per interface header and fills a
 * name-to-address multimap through addToMultiMap. collectInterfaces scans free text with
 * ipv4Pattern, filters matches through isUsableIpv4, and builds numbered name, broadcast and
 * address records.
 */
package app.capture;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IpAddressUtils
{
    /**
     * Keeps one LinkedHashSet per key, so repeat addresses for an interface are dropped and
     * first-seen order is kept. A null or empty key or value adds nothing.
     */
    public static void addToMultiMap(LinkedHashMap mao, String string, String string2) {
        if (string == null || string.isEmpty() || string2 == null || string2.isEmpty()) {
            return;
        }
        AbstractCollection linkedHashSet = (LinkedHashSet)mao.get((Object)string);
        if (linkedHashSet == null) {
            linkedHashSet = new LinkedHashSet();
            mao.put((Object)string, (Object)linkedHashSet);
        }
        linkedHashSet.add((Object)string2);
    }

    public static ArrayList collectInterfaces(String string, String[] arrstring) {
        ArrayList arrayList = new ArrayList();
        if (arrstring == null) {
            return arrayList;
        }
        int n = 1;
        for (String string2 : arrstring) {
            if (string2 == null || (string2 = string2.trim()).isEmpty()) continue;
            Matcher matcher = ipv4Pattern.matcher((CharSequence)string2);
            while (matcher.find()) {
                String address = matcher.group(1);
                if (!IpAddressUtils.isUsableIpv4(address)) continue;
                HashMap hashMap = new HashMap();
                hashMap.put((Object)"name", (Object)(string + n));
                hashMap.put((Object)"broadcast_address", (Object)NetworkUtils.getBroadcastAddress(address));
                hashMap.put((Object)"ip_address", (Object)address);
                arrayList.add((Object)hashMap);
                ++n;
            }
        }
        return arrayList;
    }

    public static boolean isUsableIpv4(String string) {
        String[] parts = string.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            try {
                int octet = Integer.parseInt(part);
                if (octet >= 0 && octet <= 255) continue;
                return false;
            } catch (NumberFormatException numberFormatException) {
                return false;
            }
        }
        if ("127.0.0.1".equals(string)) {
            return false;
        }
        return !"0.0.0.0".equals(string);
    }

    public static void parseIfconfig(String string, LinkedHashMap linkedHashMap) {
        // A header is a line with no leading whitespace. Its first token, minus any trailing
        // colon, becomes the name, and the rest of the line may be a "Link encap:" or "flags="
        // part. Indented detail lines never match, so they stay inside the section above them.
        Matcher headerMatcher = Pattern.compile("^(\\S+?):?(?:\\s+Link encap:.*|\\s+flags=.*)?\\s*$", Pattern.MULTILINE).matcher(string);
        ArrayList arrayList = new ArrayList();
        ArrayList names = new ArrayList();
        while (headerMatcher.find()) {
            names.add((Object)headerMatcher.group(1));
            arrayList.add((Object)new int[]{headerMatcher.start(), headerMatcher.end()});
        }
        // Each interface section runs until the next header (or the end of the output).
        for (int n2 = 0; n2 < arrayList.size(); ++n2) {
            int start = ((int[])arrayList.get(n2))[0];
            int n3 = n2 + 1;
            int end = n3 < arrayList.size() ? ((int[])arrayList.get(n3))[0] : string.length();
            ((int[])arrayList.get(n2))[1] = end;
        }
        Pattern addrPattern = Pattern.compile("\\binet\\s+addr:([0-9]{1,3}(?:\\.[0-9]{1,3}){3})\\b");
        Pattern inetPattern = Pattern.compile("\\binet\\s+([0-9]{1,3}(?:\\.[0-9]{1,3}){3})\\b");
        for (int n2 = 0; n2 < arrayList.size(); ++n2) {
            String name = (String)names.get(n2);
            String section = string.substring(((int[])arrayList.get(n2))[0], ((int[])arrayList.get(n2))[1]);
            Matcher matcher = addrPattern.matcher(section);
            while (matcher.find()) {
                IpAddressUtils.addToMultiMap(linkedHashMap, name, matcher.group(1));
            }
            matcher = inetPattern.matcher(section);
            while (matcher.find()) {
                IpAddressUtils.addToMultiMap(linkedHashMap, name, matcher.group(1));
            }
        }
    }

    /**
     * Accepts one to three digits per octet without checking their range, so callers must filter
     * matches through isUsableIpv4.
     */
    public static final Pattern ipv4Pattern = Pattern.compile("([0-9]{1,3}(?:\\.[0-9]{1,3}){3})");
}
