package b1;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.capture.Log4jLogger;
import com.ixdelin.scrcpy.device.Size;
import com.ixdelin.scrcpy.wrappers.InputManager;
import com.lornevan.tcg.mobileserver.Main;
import protocol.ControlMessage;
import w0.TouchPoint;

import java.nio.ByteBuffer;

/**
 * Turns the PC's input into events injected through InputManager. Payloads are big-endian ints:
 * 109 (value: MotionEvent action) x, y; 111 (value: KeyEvent action) keycode, meta state;
 * 270 (value: MotionEvent action) 16 bytes a pointer: id, x, y, pressure in thousandths.
 * Coordinates are pixels of the display, kept within it.
 */
public final class InputEvents {
    public Log4jLogger log;
    public TouchPoint[] pointers;
    public TouchPoint[] prevPointers;
    public int[] pointerXs;
    public int[] pointerYs;
    public int[] prevPointerXs;
    public int[] prevPointerYs;
    public int pointerCount;
    public int prevPointerCount;
    public InputManager inputManager;
    public Size displaySize;
    public long downTime;

    public void handleMotion(ControlMessage msg) {
        ByteBuffer payload = ByteBuffer.wrap(msg.payload);
        int x = payload.getInt();
        int y = payload.getInt();
        injectPointers(msg.value, 1, new int[]{x}, new int[]{y}, new float[]{1f});
    }

    public void handleKeyEvent(ControlMessage msg) {
        ByteBuffer payload = ByteBuffer.wrap(msg.payload);
        int keyCode = payload.getInt();
        int metaState = payload.getInt();
        long now = SystemClock.uptimeMillis();
        inject(new KeyEvent(now, now, msg.value, keyCode, 0, metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                InputDevice.SOURCE_KEYBOARD));
    }

    /** "wake" presses KEYCODE_WAKEUP, "press N" presses keycode N. */
    public void runCommand(String command) {
        int keyCode = "wake".equals(command) ? KeyEvent.KEYCODE_WAKEUP : Integer.parseInt(command.substring(6).trim());
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            inject(new KeyEvent(now, now, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0,
                    InputDevice.SOURCE_KEYBOARD));
        }
    }

    public void injectTouchPoints(ByteBuffer buffer, int count, int action) {
        int[] xs = new int[count];
        int[] ys = new int[count];
        float[] pressures = new float[count];
        for (int i = 0; i < count && i < pointers.length; i++) {
            pointers[i].id = buffer.getInt();
            xs[i] = buffer.getInt();
            ys[i] = buffer.getInt();
            pressures[i] = buffer.getInt() / 1000f;
        }
        injectPointers(action, Math.min(count, pointers.length), xs, ys, pressures);
    }

    private void injectPointers(int action, int count, int[] xs, int[] ys, float[] pressures) {
        prevPointerCount = pointerCount;
        System.arraycopy(pointerXs, 0, prevPointerXs, 0, pointerXs.length);
        System.arraycopy(pointerYs, 0, prevPointerYs, 0, pointerYs.length);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            pointerXs[i] = Math.max(0, Math.min(xs[i], displaySize.getWidth() - 1));
            pointerYs[i] = Math.max(0, Math.min(ys[i], displaySize.getHeight() - 1));
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointers[i].id;
            properties[i].toolType = pointers[i].toolType;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointerXs[i];
            coords[i].y = pointerYs[i];
            coords[i].pressure = pressures[i];
            coords[i].size = 1f;
        }
        pointerCount = count;
        long now = SystemClock.uptimeMillis();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        inject(event);
        event.recycle();
    }

    private void inject(InputEvent event) {
        boolean injected = inputManager.injectInputEvent(event, 0);
        if (Main.DEBUG) {
            log.info("inject " + injected + ": " + event);
        }
    }
}
