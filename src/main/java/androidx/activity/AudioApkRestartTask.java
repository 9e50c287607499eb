package androidx.activity;

/** Brings the APK back when it could not be told that audio stopped (see ApkRestartTask). */
public final class AudioApkRestartTask extends ApkRestartTask {
    public AudioApkRestartTask(int kind, Object owner) {
        super(kind, owner);
    }
}
