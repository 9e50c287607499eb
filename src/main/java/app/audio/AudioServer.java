package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import app.capture.DataUtil;
import app.capture.Log4jLogger;
import app.control.ApkCommThread;
import app.control.BufferPool;
import app.control.ControlServer;

import protocol.ControlMessage;

import com.lornevan.tcg.mobileserver.Main;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

/**
 * AudioService
 */
public final class AudioServer extends Thread {
    public final Log4jLogger log = new Log4jLogger("AudioRecorderThread");
    public final byte[] recordLock;
    public boolean exiting;
    public int minBufferSize;
    public static final byte[] lock;
    public static final int[] sampleRates;
    public static final int[] bitrates;
    public static AudioServer instance;

    static {
        sampleRates = new int[]{96_000, 64_000, 48_000, 44_100, 32_000};
        bitrates = new int[]{96_000, 64_000, 48_000, 44_100, 32_000};
        lock = new byte[0];
    }

    public ControlServer messenger;
    public int recorderModel;
    public final androidx.appcompat.app.ServerHandler handler;
    public ServerSocketChannel serverSocket;
    public SocketChannel acceptedSocket;
    public SocketChannel currentSocket;
    public boolean hasConnection;
    public DispatchTask audioTask;
    public AudioRecordTask recorderTask;
    public final int channelConfig;
    public final int audioFormat;
    public AudioRecord audioRecord;
    public int audioSource;
    public final int bitRate;
    public final int sampleRate;
    public ApkCommThread controller;
    //read lock
    public final byte[] readLock;

    public AudioServer() {
        exiting = false;
        recordLock = new byte[0];
        recorderModel = 0;
        hasConnection = false;
        readLock = new byte[0];
        channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        audioRecord = null;
        bitRate = bitrates[2];
        sampleRate = sampleRates[2];
        handler = new androidx.appcompat.app.ServerHandler(this);
    }

    public static void sendRecordStatus(final AudioServer recorder, final boolean projectionPermission, final boolean isContinue) {
        final Log4jLogger logger = recorder.log;
        try {
            if (Main.DEBUG) {
                logger.info("sendRecordStatus: recordAudioPermission true, projectionPermission " + projectionPermission
                        + ", isContinue " + isContinue);
            }

            JSONObject body = new JSONObject();
            body.put("record_audio_permission", true);
            body.put("projection_permission", projectionPermission);
            body.put("continue", isContinue);
            recorder.messenger.sendJsonMessage(1148, body.toString(), 0);
        } catch (Exception e) {
            logger.error("sendRecordStatus", e);
        }
    }

    public static void notifyRecorderStopped(final AudioServer recorder) {
        ApkCommThread controller = recorder.controller;
        synchronized (controller.mainSocketLock) {
            try {
                controller.sendPacket(new ControlMessage(null, 135, 0));
            } catch (Exception e) {
                Thread thread = controller.recoveryThread;
                if (thread == null || thread.isInterrupted() || !controller.recoveryThread.isAlive()) {
                    (controller.recoveryThread = new Thread(new androidx.activity.AudioApkRestartTask(8, controller))).start();
                }
            }
        }
    }

    public static synchronized AudioServer getInstance() {
        if (instance == null) {
            instance = new AudioServer();
        }

        return instance;
    }

    public final void closeAudioRecord() {
        if (audioRecord != null) {
            log.info("close audio recorder");

            try {
                audioRecord.stop();
            } catch (Exception stopError) {
                log.error("stop audio recorder:", stopError);
            }

            try {
                audioRecord.release();
            } catch (Exception releaseError) {
                log.error("release audio recorder", releaseError);
            } finally {
                audioRecord = null;
            }
        }

    }

    public final void closeAcceptedSocket() {
        synchronized (lock) {
            try {
                if (acceptedSocket != null) {
                    acceptedSocket.close();
                }
            } catch (Exception ignored) {
            } finally {
                acceptedSocket = null;
            }
        }
    }

    public final synchronized void exit() {
        log.info("exit()");
        exiting = true;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                log.error("serverSocketChannel close:", e);
            } finally {
                serverSocket = null;
            }
        }

        closeAudioRecord();
        interrupt();
        instance = null;
    }

    public final byte[] readAudioPacket(SocketChannel socketChannel) throws IOException {
        synchronized (readLock) {
            ByteBuffer byteBuffer = null;
            //noinspection TryFinallyCanBeTryWithResources
            try {
                byte[] data;
                byteBuffer = BufferPool.getInstance().acquire();

                //Read head
                ((Buffer) byteBuffer).limit(4);
                int lengthRead = 0;
                while (lengthRead < 4) {
                    lengthRead += socketChannel.read(byteBuffer);
                    if (lengthRead < 0) {
                        throw new EOFException("Header length less than zero.");
                    }
                }
                ((Buffer) byteBuffer).flip();

                //Read data
                int dataLength = byteBuffer.getInt();
                if (dataLength <= 0) {
                    return null;
                }

                //Max audio data length.
                if (dataLength > 10 * 1024) {
                    throw new IOException("Data length of audio is too large: " + dataLength);
                }
                if (dataLength <= 1024) {
                    ((Buffer) byteBuffer).clear();
                    ((Buffer) byteBuffer).limit(dataLength);

                    lengthRead = 0;
                    while (lengthRead < dataLength) {
                        lengthRead += socketChannel.read(byteBuffer);
                        if (lengthRead < 0) {
                            throw new EOFException("Read data length of less than zero.");
                        }
                    }
                    ((Buffer) byteBuffer).flip();
                    data = new byte[byteBuffer.remaining()];
                    byteBuffer.get(data);
                } else {
                    log.warn("## Data is too large: " + dataLength);
                    ByteBuffer largeBuffer = ByteBuffer.allocate(dataLength);
                    lengthRead = 0;
                    while (lengthRead < dataLength) {
                        lengthRead += socketChannel.read(largeBuffer);
                        if (lengthRead < 0) {
                            throw new EOFException("Read data length of less than zero.");
                        }
                    }

                    ((Buffer) largeBuffer).flip();
                    data = largeBuffer.array();
                }

                return data;
            } finally {
                BufferPool.getInstance().release(byteBuffer);
            }
        }
    }

    public final synchronized void writeFully(SocketChannel socketChannel, ByteBuffer data) {
        Selector selector = null;
        SelectionKey key = null;
        int attempts = 0;
        try {
            //noinspection TryFinallyCanBeTryWithResources
            try {
                while (data.hasRemaining()) {
                    int write = socketChannel.write(data);
                    if (write < 0) {
                        throw new EOFException();
                    }

                    if (write == 0) {
                        if (selector == null) {
                            selector = Selector.open();
                        }

                        key = socketChannel.register(selector, SelectionKey.OP_WRITE);
                        if (selector.select(3 * 1000) == 0) {
                            ++attempts;
                            if (attempts > 2) {
                                throw new IOException("Client disconnected");
                            }
                        }
                    } else {
                        attempts = 0;
                    }
                }
            } finally {
                if (key != null) {
                    key.cancel();
                }

                if (selector != null) {
                    selector.selectNow();
                    selector.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public final void run() {
        boolean retry = true;
        int retryTimes = 2;

        while (!exiting && retry && retryTimes > 0) {
            try {
                serverSocket = ServerSocketChannel.open();
                serverSocket.socket().bind(new InetSocketAddress(12012));
                break;
            } catch (Exception e) {
                if (Main.DEBUG) {
                    log.error("bind 12012", e);
                }

                //release the port
                ByteBuffer byteBuffer = null;
                try {
                    controller.sendPacket(new ControlMessage(null, 137, 0));
                } catch (Exception e1) {
                    SocketChannel socket = null;
                    //noinspection TryFinallyCanBeTryWithResources
                    try {
                        try {
                            socket = SocketChannel.open(new InetSocketAddress("127.0.0.1", 12012));
                            socket.configureBlocking(true);

                            JSONObject object = new JSONObject();
                            object.put("release_port", true);
                            byte[] data = object.toString().getBytes();
                            byteBuffer = BufferPool.getInstance().acquire();
                            byteBuffer.put(DataUtil.intToBytes(data.length));
                            byteBuffer.put(data);
                            ((Buffer) byteBuffer).flip();
                            writeFully(socket, byteBuffer);
                            Thread.sleep(20L);
                        } catch (Exception e2) {
                            log.info("release remote Apk audio port(12012):", e2);
                        } finally {
                            BufferPool.getInstance().release(byteBuffer);
                            if (socket != null) {
                                socket.close();
                            }
                        }
                    } catch (IOException ioE) {
                        ioE.printStackTrace();
                    }
                }
                --retryTimes;

                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException ignored) {
                    }
                }
                try {
                    serverSocket = null;
                    sleep(100L);
                } catch (InterruptedException ignored) {
                    retry = false;
                }
            }
        }
        if (serverSocket == null) {
            log.error("### failed bind audio port 12012!");
        } else {
            log.info("audio service start.");
        }

        while (serverSocket != null && !exiting) {
            try {
                acceptedSocket = serverSocket.accept();
                log.info("new audio connection are coming, socketChannelTmp " + acceptedSocket);
            } catch (IOException ioE) {
                log.error("accept():", ioE);
                break;
            }

            //1、check connection
            try {
                String data;
                int productId;
                JSONObject object;
                handler.removeMessages(4);
                handler.sendEmptyMessageDelayed(4, 1000L);
                hasConnection = false;

                //check product id
                data = new String(readAudioPacket(acceptedSocket));
                object = new JSONObject(data);
                productId = object.getInt("product_id");
                if (productId != 17) {
                    log.error("error connection request!");
                    closeAcceptedSocket();
                    continue;
                }
                hasConnection = true;
            } catch (Exception e) {
                log.error("handle connection request:", e);
                closeAcceptedSocket();
                continue;
            }

            //2、start a new task
            try {
                if (null != currentSocket && currentSocket.isConnected()) {
                    currentSocket.close();
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                log.error("close socketChannelPre:", e);
            }
            currentSocket = acceptedSocket;
            recorderModel = 0;
            audioTask = new DispatchTask(this, currentSocket, 0);
            recorderTask = new AudioRecordTask(this, currentSocket);
            new Thread(audioTask).start();
            new Thread(recorderTask).start();
        }

        log.info("audio service exit.");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
