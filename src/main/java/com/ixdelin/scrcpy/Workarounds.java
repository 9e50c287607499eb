package com.ixdelin.scrcpy;

import android.app.ActivityThread;
import android.content.Context;
import android.media.AudioRecord;
import android.os.Looper;

/**
 * Prepares the framework in a process started by app_process, and gives its system context.
 */
public final class Workarounds {

    private Workarounds() {
    }

    /**
     * Creates the main Looper and the ActivityThread where they are missing; harmless when they exist.
     */
    public static void apply() {
        if (Looper.getMainLooper() == null) {
            Looper.prepareMainLooper();
        }
        if (ActivityThread.currentActivityThread() == null) {
            ActivityThread.systemMain();
        }
    }

    public static Context getSystemContext() {
        ActivityThread thread = ActivityThread.currentActivityThread();
        if (thread == null) {
            thread = ActivityThread.systemMain();
        }
        return thread.getSystemContext();
    }

    /**
     * Fallback for when AudioRecord.Builder.build() failed: the plain public constructor.
     */
    public static AudioRecord createAudioRecord(int source, int sampleRate, int channelConfig, int encoding,
            int channelMask, int encodingAgain) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding);
        return new AudioRecord(source, sampleRate, channelConfig, encoding, minBufferSize * 8);
    }
}
