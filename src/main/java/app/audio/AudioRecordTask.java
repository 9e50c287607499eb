package app.audio;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import com.ixdelin.scrcpy.FakeContext;
import com.ixdelin.scrcpy.Workarounds;
import com.ixdelin.scrcpy.util.Ln;
import com.ixdelin.scrcpy.wrappers.ServiceManager;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Records audio for one connection and feeds the encoder and sender threads.
 */
public final class AudioRecordTask implements Runnable {
    private static final int BUFFER_LENGTH = 4096;

    public MediaCodec encoder;
    public final AudioServer recorder;
    public SocketChannel socket;
    public ArrayBlockingQueue<byte[]> sendQueue;
    public MessageQueueThread sendThread;


    public AudioRecordTask(AudioServer recorder, SocketChannel socket) {
        this.recorder = recorder;
        sendQueue = new ArrayBlockingQueue<>(2048);
        this.socket = socket;
        recorder.closeAudioRecord();
    }

    public final AudioRecord createAudioRecord(int audioSource) {
        final AudioRecord.Builder builder = new AudioRecord.Builder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setContext(FakeContext.get());
        }
        builder.setAudioSource(audioSource);
        AudioFormat.Builder audioFormatBuilder = new AudioFormat.Builder();
        audioFormatBuilder.setEncoding(recorder.audioFormat);
        audioFormatBuilder.setSampleRate(recorder.sampleRate);
        audioFormatBuilder.setChannelMask(recorder.channelConfig);
        AudioFormat audioFormat = audioFormatBuilder.build();
        builder.setAudioFormat(audioFormat);
        builder.setBufferSizeInBytes(8 * AudioRecord.getMinBufferSize(recorder.sampleRate, recorder.channelConfig, recorder.audioFormat));

        return builder.build();

    }

    public final void configureEncoder(int sampleRate, int bitRate, int inputSize) {
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputSize);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Throwable tr) {
            throw sneakyThrow(tr);
        }
    }

    public final void startRecording() {
        try {
            recorder.audioRecord = createAudioRecord(recorder.audioSource);
        } catch (NullPointerException e) {
            recorder.audioRecord = Workarounds.createAudioRecord(recorder.audioSource, recorder.sampleRate,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        }
        recorder.audioRecord.startRecording();
    }

    public final void queueAudioData(byte[] data) throws IOException, InterruptedException {
        if (sendQueue == null || socket == null) {
            recorder.log.error("Error currently occur of send audio data, sendBlockingQueue[" + sendQueue + "], socketChannel[" + socket + "].");
            throw new IOException("write data error!");
        }
        sendQueue.put(data);
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public final void run() {
        synchronized (recorder.recordLock) {
            if (recorder.recorderModel == 0) {
                try {
                    recorder.recordLock.wait(5 * 1000);
                } catch (InterruptedException e) {
                    recorder.log.error("LOCK_RECORDER_MODEL.wait():", e);
                }
            }
        }

        //compute audio buffer size
        recorder.minBufferSize = AudioRecord.getMinBufferSize(recorder.sampleRate, recorder.channelConfig, recorder.audioFormat);

        boolean success = false;
        if (recorder.recorderModel != 0) {
            recorder.audioSource = recorder.recorderModel == 1 ? MediaRecorder.AudioSource.REMOTE_SUBMIX : MediaRecorder.AudioSource.MIC;

            AudioServer.sendRecordStatus(recorder, true, true);

            sendThread = new MessageQueueThread(this, socket);
            sendThread.start();

            try {
                // Start AudioRecord.
                // On Android 11 audio capture has to be started with an app in the foreground.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                    //simulate app transfer to foreground.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setComponent(new ComponentName("com.android.shell", "com.android.shell.HeapDumpActivity"));
                    ServiceManager.getActivityManager().startActivity(intent);

                    try {
                        int repeatTimes = 5;
                        for (int i = repeatTimes; i > 0; i--) {
                            try {
                                SystemClock.sleep(100);
                                startRecording();
                                break;
                            } catch (Exception e) {
                                if (--repeatTimes == 0) {
                                    Ln.e("Failed to start audio capture");
                                    Ln.e("On Android 11, audio capture must be started in the foreground, make sure that the device is unlocked when starting scrcpy.");
                                    throw e;
                                }
                            }
                        }
                    } finally {
                        ServiceManager.getActivityManager().forceStopPackage("com.android.shell");
                    }
                } else {
                    startRecording();
                }

                configureEncoder(recorder.sampleRate, recorder.bitRate, recorder.minBufferSize * 2);

                //start to encode
                encoder.start();
                success = true;
            } catch (Exception e) {
                recorder.log.error("resumeAudioRecorder:", e);
                success = false;
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
            }

            if (success) {
                recorder.log.info("recorderModel " + recorder.recorderModel
                        + ", bit rate " + recorder.bitRate
                        + ", sample rate " + recorder.sampleRate
                        + ", channel " + recorder.channelConfig
                        + ", bits format " + recorder.audioFormat
                        + ", isExit " + recorder.exiting);


                byte[] buffer = new byte[BUFFER_LENGTH];
                PcmEncodeThread pcmEncodeThread = new PcmEncodeThread(recorder, this);
                pcmEncodeThread.start();
                for (int len = 0; !recorder.exiting; ) {
                    if (len == AudioRecord.ERROR_INVALID_OPERATION) {
                        continue;
                    }
                    try {
                        len = recorder.audioRecord.read(buffer, 0, BUFFER_LENGTH);
                    } catch (Exception e) {
                        recorder.log.error("Read stream failed.", e);
                        break;
                    }
                    if (len <= 0 || AudioRecord.ERROR_INVALID_OPERATION == len) {
                        recorder.log.error("### read bytes: " + len);
                        break;
                    }
                    try {
                        if (pcmEncodeThread.stopped) {
                            throw new Exception("Thread exit");
                        }

                        pcmEncodeThread.queue.put(Arrays.copyOf(buffer, len));
                    } catch (Exception e) {
                        recorder.log.error("### addMsg:", e);
                        break;
                    }
                }

                pcmEncodeThread.stopped = true;
                pcmEncodeThread.interrupt();

                if (encoder != null) {
                    recorder.log.info("close MediaCodec");
                    try {
                        encoder.stop();
                    } catch (Exception e) {
                        recorder.log.info("stop mediaCodec", e);
                    }

                    try {
                        encoder.release();
                    } catch (Exception e) {
                        recorder.log.info("release mediaCodec", e);
                    } finally {
                        encoder = null;
                    }
                }

                recorder.closeAudioRecord();
            }
        } else {
            recorder.log.error("### not get recorder model: " + recorder.recorderModel);
            AudioServer.sendRecordStatus(recorder, false, false);
            success = true;
        }

        try {
            if (sendThread != null) {
                sendThread.exited = true;
                sendThread.interrupt();
                sendThread = null;
            } else {
                sendQueue = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
        } catch (Exception e) {
            recorder.log.error("", e);
        }
        recorder.log.info("audio recorder stop.");
        if (!success) {
            // stop the audio service and notify the controller
            AudioServer.getInstance().exit();
            AudioServer.notifyRecorderStopped(recorder);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
