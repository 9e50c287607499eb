package app.control;

/** What the server knows of its environment and of the device connected through the PC. */
public final class AppState {
    private static final AppState instance = new AppState();

    public boolean permissionDenied;
    public String deviceName;
    public int mode;

    public static AppState getInstance() {
        return instance;
    }
}
