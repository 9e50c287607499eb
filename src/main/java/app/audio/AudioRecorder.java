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

import app.monitor.TaggedLogger;

import com.ixdelin.scrcpy.FakeContext;
import com.ixdelin.scrcpy.Workarounds;
import com.ixdelin.scrcpy.util.Ln;
import com.ixdelin.scrcpy.wrappers.ServiceManager;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import lombok.SneakyThrows;

/**
 * Records PCM for host, configures an AAC encoder, and hands the read buffers to a BufferPool. The
 * encoded audio leaves through sendQueue and sendThread.
 */
public final class AudioRecorder implements Runnable {
  public final ApkConnection host;

  public ArrayBlockingQueue sendQueue;
  public MessageQueueThread sendThread;
  public SocketChannel socket;
  public MediaCodec encoder;

  public AudioRecorder(ApkConnection connection, SocketChannel socketChannel) {
    this.host = connection;
    // With 2048 pending chunks, sendAudioData blocks until the send thread takes one.
    this.sendQueue = new ArrayBlockingQueue(2048);
    this.socket = socketChannel;
    connection.reset();
  }

  public final AudioRecord createAudioRecord(int audioSource) {
    AudioRecord.Builder builder = new AudioRecord.Builder();
    if (Build.VERSION.SDK_INT >= 31) {
      builder.setContext(FakeContext.get());
    }

    builder.setAudioSource(audioSource);
    AudioFormat.Builder formatBuilder = new AudioFormat.Builder();
    formatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
    formatBuilder.setSampleRate(this.host.sampleRate);
    // The format is fixed to 16-bit stereo at host.sampleRate, while the buffer size below uses
    // the host's channelConfig and audioFormat.
    formatBuilder.setChannelMask(AudioFormat.CHANNEL_IN_STEREO);
    AudioFormat format = formatBuilder.build();
    builder.setAudioFormat(format);
    ApkConnection connection = this.host;
    // The record buffer is eight times the minimum. For example, a 4096-byte minimum gives 32768
    // bytes.
    builder.setBufferSizeInBytes(AudioRecord.getMinBufferSize(connection.sampleRate, connection.channelConfig, connection.audioFormat) * 8);
    return builder.build();
  }

  @SneakyThrows
  public final void configureEncoder(int sampleRate, int bitRate, int maxInputSize) {
    // Create encoder
    this.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
    // Two channels, to match the stereo capture.
    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    MediaCodec codec = this.encoder;
    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
  }

  public final void startRecording() {
    ApkConnection connection = this.host;

    // Only a NullPointerException falls back to Workarounds.createAudioRecord. Other exceptions
    // reach run and count as a failed start.
    try {
      connection.audioRecord = this.createAudioRecord(connection.audioSource);
    } catch (NullPointerException e) {
      connection.audioRecord = Workarounds.createAudioRecord(connection.audioSource, connection.sampleRate, 12, 2, 12, 2);
    }

    connection.audioRecord.startRecording();
  }

  public final void sendAudioData(byte[] data) throws IOException, InterruptedException {
    // Both fields become null during shutdown. The IOException then tells the caller to stop
    // producing.
    if (this.sendQueue != null && this.socket != null) {
      this.sendQueue.put(data);
    } else {
      this.host.log.error(
          "Error currently occur of send audio data, sendBlockingQueue["
              + this.sendQueue
              + "], socketChannel["
              + this.socket
              + "].");
      throw new IOException("write data error!");
    }
  }

  @Override
  public final void run() {

    // When recorderModel is still 0, waits up to 5 s for it to be set. wait releases the lock, and
    // the model is checked only once afterwards.
    synchronized(this.host.lockRecorderModel) {
      if (this.host.recorderModel == 0) {
        try {
          this.host.lockRecorderModel.wait(5000L);
        } catch (InterruptedException e) {
          this.host.log.errorWithCause("LOCK_RECORDER_MODEL.wait():", e);
        }
      }
    }

    // Initialize sample buffer size
    ApkConnection connection = this.host;
    // The encoder's max input size is twice this value. For example, 3840 gives 7680.
    connection.minBufferSize = AudioRecord.getMinBufferSize(connection.sampleRate, connection.channelConfig, connection.audioFormat);
    // false only when starting the recorder failed
    boolean completed = false;

    // break recording skips completed = true. Only a failure to start the recorder or the encoder
    // leads to onStartFailed and cleanup.
    recording: {
      connection = this.host;
      int model = connection.recorderModel;
      if (model != 0) {
        // Select the audio source from the recorder model
        connection.audioSource = model == 1 ? MediaRecorder.AudioSource.REMOTE_SUBMIX : MediaRecorder.AudioSource.MIC;

        ApkConnection.notifyStatus(this.host, true, true);
        // create audio thread to send data to mobile
        (this.sendThread = new MessageQueueThread(this, this.socket)).start();

        try {
          // Check we are on android 11
          if (Build.VERSION.SDK_INT == 30) {
            // Audio capture on Android 11 needs an app in the foreground
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName("com.android.shell", "com.android.shell.HeapDumpActivity"));
            ServiceManager.getActivityManager().startActivity(intent);

            // Five attempts 100 ms apart, about 0.5 s in total. The last failure is rethrown. The
            // shell package is force-stopped whether or not recording started.
            int attempts = 5;

            try {
              while (attempts > 0) {
                SystemClock.sleep(100L);
                try {
                  this.startRecording();
                  break;
                } catch (Exception e) {
                  if (--attempts == 0) {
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
            this.startRecording();
          }

          // Configure encoder with twice the minimum buffer size
          ApkConnection current = this.host;
          this.configureEncoder(current.sampleRate, current.bitRate, current.minBufferSize * 2);
          // And open
          this.encoder.start();

        } catch (Exception e) {
          ApkConnection current = this.host;
          current.log.errorWithCause("resumeAudioRecorder:", e);
          if (this.encoder != null) {
            this.encoder.release();
            this.encoder = null;
          }
          break recording;
        }

        ApkConnection current = this.host;
        current.log.info("recorderModel " + current.recorderModel + ", bit rate " + current.bitRate + ", sample rate " + current.sampleRate + ", channel " + current.channelConfig + ", bits format " + current.audioFormat + ", isExit " + current.isExit);

        byte[] buffer = new byte[4096];
        BufferPool pool = new BufferPool(current, this);
        pool.start();
        int readBytes = 0;

        while (!current.isExit) {
          if (-3 == readBytes) {
            continue;
          }

          // Try read bytes -> task emit
          try {
            readBytes = current.audioRecord.read(buffer, 0, 4096);
          } catch (Exception e) {
            current.log.errorWithCause("Read stream failed.", e);
            break;
          }

          // A zero or negative read ends recording.
          if (readBytes <= 0 || readBytes == -3) {
            current.log.error("### read bytes: " + readBytes);
            break;
          }

          try {
            // If the pool thread has exited, recording stops instead of putting into a queue
            // nobody drains.
            if (pool.exited) {
              throw new Exception("Thread exit");
            }

            pool.queue.put(Arrays.copyOf(buffer, readBytes));
          } catch (Exception e) {
            current.log.errorWithCause("### addMsg:", e);
            break;
          }
        }

        // The pool is stopped before the encoder is stopped and released.
        pool.exited = true;
        pool.interrupt();
        if (this.encoder != null) {
          TaggedLogger log = current.log;
          log.info("close MediaCodec");

          try {
            this.encoder.stop();
          } catch (Exception e) {
            log.infoWithCause("stop mediaCodec", e);
          }

          try {
            this.encoder.release();
          } catch (Exception e) {
            log.infoWithCause("release mediaCodec", e);
          } finally {
            this.encoder = null;
          }
        }
        current.reset();
      } else {
        // Entry early failure
        TaggedLogger log = connection.log;
        log.error("### not get recorder model: " + this.host.recorderModel);
        // A missing model only reports status. completed is still set, so onStartFailed is not
        // called.
        ApkConnection.notifyStatus(this.host, false, false);
      }
      completed = true;
    }

    try {
      MessageQueueThread thread = this.sendThread;
      // When a send thread exists, it empties and drops sendQueue itself on exit. Otherwise the
      // queue is dropped here.
      if (thread != null) {
        thread.exited = true;
        thread.interrupt();
        this.sendThread = null;
      } else {
        this.sendQueue = null;
      }

      SocketChannel channel = this.socket;
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

        this.socket = null;
      }
    } catch (Exception e) {
      TaggedLogger log = this.host.log;
      log.errorWithCause("", e);
    }

    this.host.log.info("audio recorder stop.");
    // if starting failed
    if (!completed) {
      ApkConnection.getInstance().onStartFailed();
      ApkConnection.cleanup(this.host);
    }
  }
}
