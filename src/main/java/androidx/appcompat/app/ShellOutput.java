package androidx.appcompat.app;

/** What a shell command printed: as one string and as lines (null when it printed nothing). */
public final class ShellOutput {
    public final String output;
    public final String[] lines;

    public ShellOutput(String output) {
        this.output = output;
        this.lines = output == null || output.isEmpty() ? null : output.split("\n");
    }
}
