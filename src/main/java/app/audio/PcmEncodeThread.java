/*
 * Encodes PCM chunks on its own thread: arrays taken from queue are fed into recordTask's
 * MediaCodec encoder, and each output buffer the encoder has ready is copied into a fresh byte
 * array and handed to recordTask.queueAudioData. The encoder is read from recordTask for every
 * chunk, so it may be absent or replaced while the thread runs. stopped is only checked between
 * chunks, so a thread blocked in take keeps waiting until a chunk arrives or it is interrupted.
 */
package app.audio;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public final class PcmEncodeThread extends Thread {
    public ByteBuffer inputBuffer;
    public int inputIndex;
    public MediaCodec.BufferInfo bufferInfo;
    public int outputIndex;
    public ByteBuffer outputBuffer;
    public byte[] outputBytes;
    public final AudioServer owner;
    public boolean stopped;
    public final AudioRecordTask recordTask;
    /**
     * Holds at most 30 pending PCM chunks; it is set to null when the thread exits, so it must not
     * be used after that.
     */
    public ArrayBlockingQueue queue;

    public PcmEncodeThread(AudioServer owner, AudioRecordTask recordTask) {
        this.outputBytes = null;
        this.stopped = false;
        this.queue = new ArrayBlockingQueue(30);
        this.owner = owner;
        this.recordTask = recordTask;
    }

    @Override
    public final void run() {
        super.run();
        AudioServer server = this.owner;
        server.log.info("ThreadPCMHandle run.");
        while (!this.stopped) {
            try {
                byte[] pcm = (byte[]) this.queue.take();
                MediaCodec codec = this.recordTask.encoder;
                // With no encoder the chunk is dropped, not retried.
                if (codec == null) {
                    continue;
                } else {
                    // A timeout of -1 blocks until an input buffer is free, so a stalled encoder
                    // stalls this thread.
                    this.inputIndex = codec.dequeueInputBuffer(-1);
                }
                int i = this.inputIndex;
                if (i >= 0) {
                    this.inputBuffer = this.recordTask.encoder.getInputBuffer(i);
                    ((Buffer) this.inputBuffer).clear();
                    this.inputBuffer.put(pcm);
                    this.recordTask.encoder.queueInputBuffer(this.inputIndex, 0, pcm.length, 0, 0);
                }
                this.bufferInfo = new MediaCodec.BufferInfo();
                // Timeout 0 polls without waiting; any negative result, including the try-again
                // and format-changed codes, ends the drain until the next chunk.
                this.outputIndex = this.recordTask.encoder.dequeueOutputBuffer(this.bufferInfo, 0);
                while (this.outputIndex >= 0) {
                    this.outputBuffer = this.recordTask.encoder.getOutputBuffer(this.outputIndex);
                    ((Buffer) this.outputBuffer).position(this.bufferInfo.offset);
                    ((Buffer) this.outputBuffer).limit(this.bufferInfo.offset + this.bufferInfo.size);
                    this.outputBytes = new byte[this.bufferInfo.size];
                    this.outputBuffer.get(this.outputBytes);
                    this.recordTask.queueAudioData(this.outputBytes);
                    this.recordTask.encoder.releaseOutputBuffer(this.outputIndex, false);
                    this.outputIndex = this.recordTask.encoder.dequeueOutputBuffer(this.bufferInfo, 0);
                }
                continue;
            } catch (IOException e) {
                this.owner.log.error("###handle PCM:", e);
                break;
            } catch (InterruptedException e2) {
                this.owner.log.error("###handle PCM:", e2);
                break;
            } catch (Exception e3) {
                this.owner.log.error("###handle PCM:", e3);
                continue;
            }
        }
        try {
            if (this.inputBuffer != null) {
                ((Buffer) this.inputBuffer).clear();
                this.inputBuffer = null;
            }
            if (this.outputBuffer != null) {
                ((Buffer) this.outputBuffer).clear();
                this.outputBuffer = null;
            }
        } catch (Exception e) {}

        // Marks the thread stopped even when it left the loop because of an error.
        this.stopped = true;
        this.queue.clear();
        this.queue = null;
        this.owner.log.info("ThreadPCMHandle exit.");
    }
}
