package com.ixdelin.scrcpy.wrappers;

import java.io.IOException;

/**
 * Injects sensor values through the emulator console's sensor command, run with adb.
 */
public class ADBSensorInjector {

    /**
     * Sets the gyroscope: adb emu sensor set gyroscope x:y:z.
     */
    public boolean injectSensorByEvent(float x, float y, float z) {
        return setSensor("gyroscope", x, y, z);
    }

    /**
     * Sets the orientation sensor: adb emu sensor set orientation x:y:z.
     */
    public boolean injectByOrientationSensor(float x, float y, float z) {
        return setSensor("orientation", x, y, z);
    }

    private boolean setSensor(String sensor, float x, float y, float z) {
        String values = Float.toString(x) + ":" + Float.toString(y) + ":" + Float.toString(z);
        String[] command = {"adb", "emu", "sensor", "set", sensor, values};
        System.out.println("执行: " + String.join(" ", command));
        try {
            int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
            if (exitCode == 0) {
                System.out.println("✓ " + sensor + "数据已注入");
                return true;
            }
            System.err.println("✗ adb退出码: " + exitCode);
            return false;
        } catch (IOException e) {
            System.err.println("✗ 执行adb失败: " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            System.err.println("✗ 执行adb被中断");
            return false;
        }
    }
}
