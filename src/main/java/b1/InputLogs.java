package b1;

import app.capture.Log4jLogger;

/** The log of the injected input. */
public final class InputLogs {
    public static final Log4jLogger log = new Log4jLogger("InputEvents");
}
