package app.control;

import app.capture.Log4jLogger;

import com.lornevan.tcg.mobileserver.Main;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class Transmitter {
    public RandomAccessFile controlFile1;
    public FileChannel controlChannel1;
    public MappedByteBuffer controlBuffer1;
    public RandomAccessFile controlFile2;
    public FileChannel controlChannel2;
    public MappedByteBuffer controlBuffer2;

    public RandomAccessFile dataFile1;
    public FileChannel dataChannel1;
    public MappedByteBuffer dataBuffer1;
    public RandomAccessFile dataFile2;
    public FileChannel dataChannel2;
    public MappedByteBuffer dataBuffer2;


    public Transmitter() {
        try {
            closeControlIn();

            this.controlFile1 = new RandomAccessFile(Constants.TRANSMITTER_CONTROL_FILE_APK, "rw");
            this.controlChannel1 = this.controlFile1.getChannel();
            this.controlBuffer1 = this.controlChannel1.map(FileChannel.MapMode.READ_WRITE, 0L, 10485760L).load();

            closeControlOut();
            this.controlFile2 = new RandomAccessFile(Constants.TRANSMITTER_CONTROL_FILE_SERVER, "rw");
            this.controlChannel2 = this.controlFile2.getChannel();
            this.controlBuffer2 = this.controlChannel2.map(FileChannel.MapMode.READ_WRITE, 0L, 10485760L).load();

            openDataIn();
            openDataOut();
            initialized = true;
        } catch (Exception ex) {
            Log4jLogger log = new Log4jLogger(Transmitter.Constants.LOGGER_NAME);
            log.error("init context:", ex);
            try {
                closeControlIn();
                closeControlOut();
                closeDataIn();
                closeDataOut();
            } catch (IOException ignored) {
            }
        }
    }

    public static synchronized Transmitter getInstance() {
        if (null == instance || !initialized)
            instance = new Transmitter();
        return instance;
    }

    public static void releaseAll() {
        Log4jLogger log = new Log4jLogger(Constants.LOGGER_NAME);
        log.info("releaseAllResource(). needReleaseAll " + initialized);
        if (initialized) {
            Transmitter manager = Transmitter.getInstance();
            try {
                manager.closeControlIn();
            } catch (IOException ex) {
                log.error("releaseAllResource Control 1:", ex);
            }
            try {
                manager.closeControlOut();
            } catch (IOException ex) {
                log.error("releaseAllResource Control 2:", ex);
            }
            try {
                manager.closeDataIn();
            } catch (IOException ex) {
                log.error("releaseAllResource Data 1:", ex);
            }
            try {
                manager.closeDataOut();
            } catch (IOException ex) {
                log.error("releaseAllResource Data 2:", ex);
            }
            initialized = false;
        }
    }

    public final void closeControlIn() throws IOException {
        if (null != this.controlChannel1) {
            try {
                this.controlChannel1.close();
            } catch (IOException ex) {
                Log4jLogger log = new Log4jLogger(Constants.LOGGER_NAME);
                log.info("mFileChannelControlIn.close()", ex);
            }
            this.controlChannel1 = null;
        }
        if (null != this.controlFile1) {
            try {
                this.controlFile1.close();
            } catch (IOException ex) {
                Log4jLogger log = new Log4jLogger(Constants.LOGGER_NAME);
                log.info("randomAccessFileControlIn.close()", ex);
            }
            this.controlFile1 = null;
        }
    }

    public final void closeControlOut() throws IOException {
        if (null != this.controlChannel2) {
            try {
                this.controlChannel2.close();
            } catch (IOException ex) {
                Log4jLogger log = new Log4jLogger(Constants.LOGGER_NAME);
                log.info("mFileChannelControlOut.close()", ex);
            }
            this.controlChannel2 = null;
        }
        if (null != this.controlFile2) {
            try {
                this.controlFile2.close();
            } catch (IOException ex) {
                Log4jLogger log = new Log4jLogger(Constants.LOGGER_NAME);
                log.info("randomAccessFileControlOut.close()", ex);
            }
            this.controlFile2 = null;
        }
    }

    public final void closeDataIn() throws IOException {
        if (null != this.dataChannel1) {
            try {
                this.dataChannel1.close();
            } catch (IOException ex) {
                Log4jLogger log = new Log4jLogger(Constants.LOGGER_NAME);
                log.info("mFileChannelDataIn.close()", ex);
            }
            this.dataChannel1 = null;
        }
        if (null != this.dataFile1) {
            try {
                this.dataFile1.close();
            } catch (IOException ex) {
                Log4jLogger log = new Log4jLogger(Constants.LOGGER_NAME);
                log.info("randomAccessFileDataIn.close()", ex);
            }
            this.dataFile1 = null;
        }
    }

    public final void closeDataOut() throws IOException {
        if (null != this.dataChannel2) {
            try {
                this.dataChannel2.close();
            } catch (IOException ex) {
                Log4jLogger log = new Log4jLogger(Constants.LOGGER_NAME);
                log.info("mFileChannelDataOut.close()", ex);
            }
            this.dataChannel2 = null;
        }
        if (null != this.dataFile2) {
            try {
                this.dataFile2.close();
            } catch (IOException ex) {
                Log4jLogger log = new Log4jLogger(Constants.LOGGER_NAME);
                log.info("randomAccessFileDataOut.close()", ex);
            }
            this.dataFile2 = null;
        }
    }

    public final void openDataIn() throws IOException {
        try {
            closeDataIn();
        } catch (Exception ex) {
            new Log4jLogger("Transmitter").info("", ex);
        }

        this.dataFile1 = new RandomAccessFile(Constants.TRANSMITTER_DATA_FILE_APK, "rw");
        this.dataChannel1 = this.dataFile1.getChannel();
        this.dataBuffer1 = this.dataChannel1.map(FileChannel.MapMode.READ_WRITE, 0L, 10485760L).load();
    }

    public final void openDataOut() throws IOException {
        try {
            closeDataOut();
        } catch (Exception ex) {
            new Log4jLogger("Transmitter").info("", ex);
        }

        this.dataFile2 = new RandomAccessFile(Constants.TRANSMITTER_DATA_FILE_SERVER, "rw");
        this.dataChannel2 = this.dataFile2.getChannel();
        this.dataBuffer2 = this.dataChannel2.map(FileChannel.MapMode.READ_WRITE, 0L, 10485760L).load();
    }


    public final boolean writeData(byte[] bytes, boolean forceWrite) {
        final byte flagWriting = (byte) 00000001;
        if (!forceWrite) {
            // 能不能保证这时应该就是这个值或0或1，不可能有3以上的值，不然出现意外
            byte flag = this.dataBuffer1.get(0);
            if (flag == 2 || flag == 1) {
                // data not consumed yet, skip write
                if (Main.DEBUG) {
                    Log4jLogger log = new Log4jLogger(Constants.LOGGER_NAME);
                    log.warn("Failed write data into Data 1. Bytes len " + bytes.length + ", flag " + flag);
                }
                return false;
            }
        }
        // 1: data writing
        this.dataBuffer1.put(0, flagWriting);
        // 1 ~ 4 : zero
        this.dataBuffer1.putInt(1, 0);
        // 5 ~ 8 : mLength
        this.dataBuffer1.putInt(5, bytes.length);
        // 9 ~ : bytes
        this.dataBuffer1.position(9);
        this.dataBuffer1.put(bytes);
        // 2: data write complete
        this.dataBuffer1.put(0, (byte) 00000002);
        if (Main.DEBUG) {
            Log4jLogger log = new Log4jLogger(Constants.LOGGER_NAME);
            log.info("wrote data into transmitter data 1. Bytes len " + bytes.length);
        }
        return true;
    }

    private static final class Constants {
        static final String LOGGER_NAME = "Transmitter";

        static final String TRANSMITTER_DATA_FILE_SERVER = "/data/local/tmp/tcg/data_2";
        static final String TRANSMITTER_DATA_FILE_APK = "/data/local/tmp/tcg/data_1";

        static final String TRANSMITTER_CONTROL_FILE_SERVER = "/data/local/tmp/tcg/control_2";
        static final String TRANSMITTER_CONTROL_FILE_APK = "/data/local/tmp/tcg/control_1";
    }

    public static Transmitter instance;
    public static boolean initialized = false;
}
