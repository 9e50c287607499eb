package com.ixdelin.scrcpy.wrappers;

/**
 * 传感器注入测试类
 */
public class SensorTest {

    private static ScrcpySensorInjector scrcpyInjector;
    private static ADBSensorInjector adbInjector;
    
    /**
     * With no arguments this runs the comprehensive test; otherwise the first argument picks the
     * mode.
     */
    public static void main(String[] args) {
        System.out.println("=== Scrcpy传感器注入测试 ===");
        
        scrcpyInjector = new ScrcpySensorInjector();
        adbInjector = new ADBSensorInjector();
        
        if (args.length > 0) {
            parseArguments(args);
        } else {
            runComprehensiveTest();
        }
    }
    
    private static void parseArguments(String[] args) {
        String command = args[0];
        
        switch (command) {
            case "scrcpy":
                testScrcpyMethod();
                break;
                
            case "orientation":
                // With fewer than three values nothing happens. A non-numeric value throws
                // NumberFormatException, which nothing here catches, so main ends.
                if (args.length >= 4) {
                    float x = Float.parseFloat(args[1]);
                    float y = Float.parseFloat(args[2]);
                    float z = Float.parseFloat(args[3]);
                    adbInjector.injectByOrientationSensor(x, y, z);
                }
                break;
                
            case "event":
                if (args.length >= 4) {
                    float x = Float.parseFloat(args[1]);
                    float y = Float.parseFloat(args[2]);
                    float z = Float.parseFloat(args[3]);
                    adbInjector.injectSensorByEvent(x, y, z);
                }
                break;
                
            case "test":
                runComprehensiveTest();
                break;
                
            default:
                printUsage();
                break;
        }
    }
    
    private static void printUsage() {
        System.out.println("\n使用说明:");
        System.out.println("java SensorTest scrcpy                    - 测试scrcpy协议");
        System.out.println("java SensorTest event <x> <y> <z>         - 使用event注入");
        System.out.println("java SensorTest orientation <x> <y> <z>   - 使用方向传感器注入");
        System.out.println("java SensorTest test                      - 综合测试");
    }
    
    private static void runComprehensiveTest() {
        System.out.println("=== 综合测试 ===");
        
        // 测试各种方法
        float x = 0.1f, y = 0.2f, z = 0.3f;
        
        System.out.println("\n1. 测试event注入方法:");
        adbInjector.injectSensorByEvent(x, y, z);
        
        System.out.println("\n2. 测试方向传感器方法:");
        adbInjector.injectByOrientationSensor(x, y, z);
        
        System.out.println("\n3. 测试连续数据:");
        testContinuousData();
    }
    
    private static void testContinuousData() {
        System.out.println("开始连续数据测试...");
        
        // 20 frames at 50 ms apart take about 1 s plus the injection time. For i = 5: x =
        // sin(1.0)·0.3 ≈ 0.252, y = cos(1.0)·0.3 ≈ 0.162, z = sin(1.5)·0.5 ≈ 0.499.
        for (int i = 0; i < 20; i++) {
            try {
                // 生成正弦波数据
                float x = (float) Math.sin(i * 0.2f) * 0.3f;
                float y = (float) Math.cos(i * 0.2f) * 0.3f;
                float z = (float) Math.sin(i * 0.3f) * 0.5f;
                
                System.out.println(String.format("第%d帧: x=%.3f, y=%.3f, z=%.3f", i, x, y, z));
                
                // 使用event方法注入
                boolean success = adbInjector.injectSensorByEvent(x, y, z);
                // The fallback runs only when the event method returns false. A thrown exception
                // skips it and ends the whole loop through the catch below.
                if (!success) {
                    // 如果event方法失败，尝试方向传感器方法
                    adbInjector.injectByOrientationSensor(x, y, z);
                }
                
                Thread.sleep(50); // 20 FPS
            } catch (Exception e) {
                System.err.println("连续测试异常: " + e.getMessage());
                // Any exception, including an interrupt during sleep, stops the remaining frames.
                break;
            }
        }
    }
    
    private static void testScrcpyMethod() {
        System.out.println("=== Scrcpy协议测试 ===");
        
        // 连接到scrcpy服务器
        if (!scrcpyInjector.connectToScrcpy("127.0.0.1", 27183)) {
            return;
        }
        
        // The finally block disconnects even when the loop is interrupted. When connecting fails,
        // the early return skips it.
        try {
            // 发送测试数据
            for (int i = 0; i < 10; i++) {
                // 10 frames at 100 ms apart. For i = 9: x = sin(0.9)·0.5 ≈ 0.392, z = sin(1.8) ≈
                // 0.974.
                float x = (float) Math.sin(i * 0.1f) * 0.5f;
                float y = (float) Math.cos(i * 0.1f) * 0.5f;
                float z = (float) Math.sin(i * 0.2f) * 1.0f;
                
                // The return value is ignored, so all 10 frames are attempted even if earlier
                // sends failed.
                scrcpyInjector.injectGyroscope(x, y, z);
                
                Thread.sleep(100); // 10 FPS
            }
            
        } catch (Exception e) {
            System.err.println("测试异常: " + e.getMessage());
        } finally {
            scrcpyInjector.disconnect();
        }
    }
}
