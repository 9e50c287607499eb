package inputevent;

/** An install the APK waits for: package (text), versionCode (timestamp), apk path (label), checks made (count). */
public final class EventRecord {
    public String text;
    public long timestamp;
    public String label;
    public int count;
}
