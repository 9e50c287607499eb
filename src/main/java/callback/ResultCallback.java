package callback;

/** Receives the result of a screenshot: the control reader (ScreenShot casts it back). */
public interface ResultCallback {
}
