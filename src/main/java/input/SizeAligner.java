package input;

/** Keeps a coordinate within a side of the screen. */
public final class SizeAligner {
    public static int align(int value, int size) {
        return Math.max(0, Math.min(value, size));
    }
}
