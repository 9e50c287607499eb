package androidx.appcompat.app;

/** Holds the APK's answer (b) for a thread that waits on this object until it comes. */
public final class s0_2 {
    public Object b;

    public s0_2(int capacity, boolean fair) {
    }
}
