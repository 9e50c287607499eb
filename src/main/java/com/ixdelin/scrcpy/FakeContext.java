package com.ixdelin.scrcpy;

import android.content.AttributionSource;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Process;

/**
 * The system context presented as the shell package ("com.android.shell", uid of the shell).
 */
public final class FakeContext extends ContextWrapper {

    private static final String PACKAGE_NAME = "com.android.shell";

    private static FakeContext instance;

    private FakeContext() {
        super(Workarounds.getSystemContext());
    }

    public static synchronized Context get() {
        if (instance == null) {
            instance = new FakeContext();
        }
        return instance;
    }

    @Override
    public String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public String getOpPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public AttributionSource getAttributionSource() {
        return new AttributionSource.Builder(Process.SHELL_UID).setPackageName(PACKAGE_NAME).build();
    }
}
