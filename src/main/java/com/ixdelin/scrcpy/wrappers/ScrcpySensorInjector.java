package com.ixdelin.scrcpy.wrappers;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 通过scrcpy协议注入传感器数据
 */
public class ScrcpySensorInjector {

    private static final String TAG = "ScrcpySensor";
    private static final int CONTROL_MSG_TYPE_INJECT_SENSOR_EVENT = 10;
    private static final int SENSOR_TYPE_ACCELEROMETER = 1;
    private static final int SENSOR_TYPE_GYROSCOPE = 4;
    
    private Socket socket;
    private OutputStream outputStream;
    private DataOutputStream dataOutputStream;
    
    /**
     * 连接到scrcpy服务器
     */
    public boolean connectToScrcpy(String host, int port) {
        // Any failure, such as an unknown host or a refused connection, is reported as false
        // instead of thrown.
        try {
            System.out.println("连接到scrcpy服务器: " + host + ":" + port);
            
            socket = new Socket(host, port);
            outputStream = socket.getOutputStream();
            dataOutputStream = new DataOutputStream(outputStream);
            
            System.out.println("✓ 连接成功");
            return true;
            
        } catch (Exception e) {
            System.err.println("✗ 连接失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 断开连接
     */
    public void disconnect() {
        try {
            // An exception from an earlier close skips the later ones. Closing the socket's output
            // stream also closes the socket.
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
            System.out.println("断开连接");
        } catch (Exception e) {
            System.err.println("断开连接异常: " + e.getMessage());
        }
    }
    
    /**
     * 注入加速度计数据
     */
    public boolean injectAccelerometer(float x, float y, float z) {
        // disconnect never clears the fields. After it, this check still passes and the write
        // fails into the catch, which returns false.
        if (dataOutputStream == null) {
            System.err.println("未连接到scrcpy服务器");
            return false;
        }
        
        try {
            // 构建控制消息
            // 格式: [type(1字节)] [sensor_type(4字节)] [x(4字节)] [y(4字节)] [z(4字节)] [timestamp(8字节)] [accuracy(4字节)] [status(4字节)]
            ByteBuffer buffer = ByteBuffer.allocate(33);
            // The layout is 1 type byte, a 4-byte sensor type, 3 floats of 4 bytes, an 8-byte
            // timestamp, then 4-byte accuracy and status: 1+4+12+8+4+4 = 33 bytes. The buffer is
            // exactly full, so array() carries no trailing bytes. A new field needs a bigger
            // allocation, or the put throws BufferOverflowException.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            
            buffer.put((byte) CONTROL_MSG_TYPE_INJECT_SENSOR_EVENT);
            buffer.putInt(SENSOR_TYPE_ACCELEROMETER);
            buffer.putFloat(x);
            buffer.putFloat(y);
            buffer.putFloat(z);
            // nanoTime is monotonic, with an origin that belongs to this JVM; it is not wall-clock
            // time.
            buffer.putLong(System.nanoTime());
            buffer.putInt(android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            buffer.putInt(0); // status
            
            byte[] data = buffer.array();
            dataOutputStream.write(data);
            dataOutputStream.flush();
            
            System.out.println(String.format("✓ 加速度计数据已发送: x=%.3f, y=%.3f, z=%.3f", x, y, z));
            return true;
            
        } catch (Exception e) {
            System.err.println("✗ 发送加速度计数据失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 注入陀螺仪数据
     */
    public boolean injectGyroscope(float x, float y, float z) {
        if (dataOutputStream == null) {
            System.err.println("未连接到scrcpy服务器");
            return false;
        }
        
        try {
            // Same 33-byte little-endian layout as injectAccelerometer; only the sensor type
            // differs.
            ByteBuffer buffer = ByteBuffer.allocate(33);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            
            buffer.put((byte) CONTROL_MSG_TYPE_INJECT_SENSOR_EVENT);
            buffer.putInt(SENSOR_TYPE_GYROSCOPE);
            buffer.putFloat(x);
            buffer.putFloat(y);
            buffer.putFloat(z);
            buffer.putLong(System.nanoTime());
            buffer.putInt(android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            buffer.putInt(0); // status
            
            byte[] data = buffer.array();
            dataOutputStream.write(data);
            dataOutputStream.flush();
            
            System.out.println(String.format("✓ 陀螺仪数据已发送: x=%.3f, y=%.3f, z=%.3f", x, y, z));
            return true;
            
        } catch (Exception e) {
            System.err.println("✗ 发送陀螺仪数据失败: " + e.getMessage());
            return false;
        }
    }
}
