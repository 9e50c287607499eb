package w0;

/** One pointer of a touch: its id and tool type (MotionEvent.TOOL_TYPE_*). */
public final class TouchPoint {
    public int id;
    public int toolType;
}
