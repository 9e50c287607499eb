package androidx.appcompat.app;

/** Holds the APK's answer for a thread that waits on this object until it comes. */
public final class AnswerHolder {
    public Object answer;

    public AnswerHolder(int capacity, boolean fair) {
    }
}
