package compat;

import android.content.Context;
import android.media.AudioRecord;

/** Records audio on behalf of the given context (Android 12 and up). */
public final class AudioAttributionHelper {
    public static void setContext(AudioRecord.Builder builder, Context context) {
        builder.setContext(context);
    }
}
