package androidx.activity;

/** Brings the APK back when it could not be told that audio stopped (see i_2). */
public final class d_2 extends i_2 {
    public d_2(int kind, Object owner) {
        super(kind, owner);
    }
}
