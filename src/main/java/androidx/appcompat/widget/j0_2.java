package androidx.appcompat.widget;

import android.media.AudioFormat;
import android.media.AudioRecord;

/** AudioRecord.Builder calls. */
public final class j0_2 {
    public static AudioRecord.Builder d() {
        return new AudioRecord.Builder();
    }

    public static void l(AudioRecord.Builder builder, int audioSource) {
        builder.setAudioSource(audioSource);
    }

    public static void m(AudioRecord.Builder builder, AudioFormat format) {
        builder.setAudioFormat(format);
    }

    public static void w(AudioRecord.Builder builder, int bufferSize) {
        builder.setBufferSizeInBytes(bufferSize);
    }
}
