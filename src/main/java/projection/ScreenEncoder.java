/*
 * Captures the device screen into a hardware H.264 or HEVC encoder and streams each encoded frame
 * over a socket, framed by a 52-byte binary header. changeAttributes (or initProjection, which
 * feeds it JSON params) sets the size, bitrate and rate fields; configureEncoder turns those
 * fields into a MediaCodec and its input Surface. startCodingAndSend then mirrors the display into
 * that Surface and starts one sender thread that loops over drainOutput. stopCodingAndSend and
 * releaseAll tear this down, and initialAndRun restarts the whole chain under a lock. All state
 * lives in public fields of the single instance that getInstance returns, and every socket write
 * goes through writeBytes.
 */
package projection;

import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.ixdelin.scrcpy.device.DisplayInfo;
import com.ixdelin.scrcpy.device.Size;
import com.ixdelin.scrcpy.wrappers.ServiceManager;
import com.ixdelin.scrcpy.wrappers.SurfaceControl;
import com.lornevan.tcg.mobileserver.Main;

import app.account.AccountStatus;

import app.capture.DataUtil;
import app.capture.DeviceHelper;
import app.capture.Log4jLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScreenEncoder  {
	/**
	 * Lazily created singleton; getInstance is synchronized, so concurrent first calls still build
	 * only one instance.
	 */
	public static ScreenEncoder instance = null;
	public final Log4jLogger log=new Log4jLogger("ProjectionH264");

	static {
		Logger.getLogger(ScreenEncoder.class);
	}

	/**
	 * Stopped by releaseAll through its stopRequested flag plus an interrupt.
	 */
	public ConnectionWorkerThread encoderThread = null;
	public Surface mSurface = null;
	public MediaCodec mediaCodec = null;
	public VirtualDisplay virtualDisplay = null;
	public int encodeWidth=720, encodeHeight=1280, screenWidth, screenHeight, requestWidth=640;
	public int frameRate=60, bitrateMode=1, bitrate=16000000/*16Mbps*/, quality=254, iFrameInterval=1;
	public boolean sendWorkerRunning = false;
	public Thread sendThread= null;
	public boolean sendPaused = false;
	/**
	 * Header values shared by sendSuspendData and drainOutput: codec type, video and screen sizes,
	 * rotation, quality, frame type and suspend flag.
	 */
	public final EncodeConfig encodeState;
	public Socket socketClient = null;
	public final ReentrantLock reentrantLock = new ReentrantLock();
	/**
	 * Monitor for initialAndRun, so two restarts cannot interleave their stop, configure and start
	 * steps.
	 */
	public final byte[] lock= new byte[]{0};
	public OutputStream stream = null;
	public final byte[] startLock = { 0 };
	/**
	 * 52-byte header used for suspend/resume messages; its first 52 bytes are also copied into
	 * dataBuffer as the header for frame packets.
	 */
	public final byte[] buffer = new byte[52];
	public final androidx.appcompat.app.ServerHandler handler;
	public ProjectionServer connection = null;
	public boolean changeAttribute = false;
	// 发送的数据包,默认头增加48,实质添加4个字节用于分包
	public final byte[] dataBuffer = new byte[4 * 1000 * 816 + 48 + 4];
	/**
	 * 1 selects AVC; 2 selects HEVC when the device supports it, otherwise AVC is kept.
	 */
	public int encoderType = 1;
	public JSONObject params = null;
	public final ReentrantLock reentrantLockReleaseAll = new ReentrantLock();
	/**
	 * Monitor for writeBytes, so a suspend message and a frame packet never interleave on the
	 * stream.
	 */
	public final byte[] writeLock=new byte[]{0};
	public long lastPtsUs;
	public IBinder surfaceControl;

	//启动初始化
	public ScreenEncoder(){
		// Screen dimensions come from display 0; for rotation 1 or 3 they are swapped without a
		// temporary, so stored values keep the unrotated order. Example 2340x1080 at rotation 1:
		// width=3420, height=3420-1080=2340, width=3420-2340=1080, giving 1080x2340.
		DisplayInfo displayInfo= ServiceManager.getDisplayManager().getDisplayInfo(0);
		Size size=displayInfo.getSize();
		screenWidth=size.getWidth();
		screenHeight=size.getHeight();
		int rotation= displayInfo.getRotation();
		if(rotation==1||rotation==3) {//旋转
			screenWidth=screenWidth+screenHeight;
			screenHeight=screenWidth-screenHeight;
			screenWidth=screenWidth-screenHeight;
		}
		encodeState=new EncodeConfig();
		encodeState.encodeType=6;
		handler = new androidx.appcompat.app.ServerHandler(this, Looper.getMainLooper(), 2);
	}
    /**
     * Instance creation queries the display manager, so the first call needs display services to
     * be available.
     */
    public static synchronized ScreenEncoder getInstance() {
        if (instance == null) {
            instance = new ScreenEncoder();
        }
        return instance;
    }
	/**
	 * Any exception, including a malformed number in the properties file, is only logged; the
	 * codec may then exist without mSurface, which startCodingAndSend detects by checking both.
	 */
	public final void configureEncoder() {
		try {
			// 根据屏幕旋转情况设置视频宽、高
			int encodeWidth=this.encodeWidth;
			int encodeHeight=this.encodeHeight;
			String mimeType=MediaFormat.MIMETYPE_VIDEO_AVC;
			// An existing codec is reused and only reconfigured; stopCodingAndSend nulls it, which
			// is what forces a new codec type to take effect.
			if (mediaCodec == null) {
				// 根据配置选择创建不同的编码器
				if (encoderType==1) {
				} else if (encoderType==2) {
					if (DeviceHelper.supportsHevcEncoder()) {
						mimeType=MediaFormat.MIMETYPE_VIDEO_HEVC;
					}
				}
				mediaCodec = MediaCodec.createEncoderByType(mimeType);
			}
			this.encodeState.rotation = (byte) ServiceManager.getDisplayManager().getDisplayInfo(0).getRotation();
			// Only the local copies are swapped for landscape, so the fields keep portrait order
			// and a later rotation is applied afresh, e.g. 720x1280 encodes as 1280x720 at
			// rotation 1.
			if (this.encodeState.rotation==1/*左横向*/||this.encodeState.rotation==3/*右横向*/ ) {
				encodeWidth=this.encodeHeight;
				encodeHeight=this.encodeWidth;
			}
			log.info("mediaCodec create " + mediaCodec + ", encoder type " + mimeType + ", rotation " + this.encodeState.rotation + ", require width " + encodeWidth + ", require height " + encodeHeight);
			MediaFormat mediaFormat = null;
			int fileIFrameInterval = -1;
			int fileFrameRate = -1;
			int fileBitrateMode = -1;
			int fileBitrate = -1;
			// 可选的编码参数配置文件
			File optionsFile =new File("/data/local/tmp/tcg/MediaFormat.properties");
			// Each key in the optional file overrides only when present and greater than zero;
			// missing keys leave -1, which falls back to the field values below.
			if(optionsFile.exists()){
				//KEY_I_FRAME_INTERVAL
				String key="KEY_I_FRAME_INTERVAL";
				String result = DataUtil.readPropertyFile("ProjectionH264",optionsFile.getAbsolutePath(), key);
				if(!result.equals("")){
					fileIFrameInterval=Integer.parseInt(result);
				}
				//KEY_FRAME_RATE
				key="KEY_FRAME_RATE";
				result = DataUtil.readPropertyFile("ProjectionH264",optionsFile.getAbsolutePath(), key);
				if(!result.equals("")){
					fileFrameRate=Integer.parseInt(result);
				}
				//KEY_BITRATE_MODE
				key="KEY_BITRATE_MODE";
				result = DataUtil.readPropertyFile("ProjectionH264",optionsFile.getAbsolutePath(), key);
				if(!result.equals("")){
					fileBitrateMode=Integer.parseInt(result);
				}
				//KEY_BIT_RATE
				key="KEY_BIT_RATE";
				result = DataUtil.readPropertyFile("ProjectionH264",optionsFile.getAbsolutePath(), key);
				if(!result.equals("")){
					fileBitrate=Integer.parseInt(result);
				}
				log.info("#>>>mKEY_FRAME_RATE=" + fileFrameRate+", mKEY_I_FRAME_INTERVAL="+fileIFrameInterval
						+", mKEY_BITRATE_MODE="+fileBitrateMode+", mKEY_BIT_RATE="+fileBitrate);
			}

			// 配置一个视频编码器
			mediaFormat = MediaFormat.createVideoFormat(mimeType, encodeWidth, encodeHeight);
			// 配置码率
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, fileBitrate > 0 ? fileBitrate : this.bitrate);
			// 设置帧率
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fileFrameRate > 0 ? fileFrameRate : this.frameRate > 0 ? this.frameRate : 60);
			// 设置I帧间隔
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, fileIFrameInterval > 0 /* 间隔多少秒 */ ? fileIFrameInterval : this.iFrameInterval);
			// Tells the encoder to resubmit the last frame when no new one arrives within
			// 1,001,000 microseconds, so a static screen still yields output.
			mediaFormat.setLong("repeat-previous-frame-after", 1001000);
			// 配置颜色格式，COLOR_FormatSurface表示使用输入表面
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			// 设置码率编码的模式
			mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, fileBitrateMode > 0 ? fileBitrateMode : bitrateMode);

			// A non-positive frameRate skips this cap, just as the frame-rate key above then falls
			// back to 60.
			if (frameRate > 0) {
				mediaFormat.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, frameRate);
			}
			if (Main.DEBUG) {
				log.info("mediaFormat: " + mediaFormat);
			}
			// 编码器的type 为视频，格式为上面的配置格式，surface为空，flags=MediaCodec.CONFIGURE_FLAG_ENCODE,表示这是一个编码器。
			mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			// 创建一个输入surface
			mSurface = mediaCodec.createInputSurface();
			// An AVC encoder is reported as 6 and an HEVC one as 8.
			encodeState.encodeType = (byte) (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mimeType) ? 8 : 6);
			encodeState.videoWidth = encodeWidth;
			encodeState.videoHeight = encodeHeight;
			encodeState.quality = (byte) quality;
			encodeState.screenWidth = screenWidth;
			encodeState.screenHeight = screenHeight;
		} catch (Exception ex) {
			log.error("AvcEncoder:", ex);
		}
	}

	public final void changeAttributes(int requestWidth, int quality, int iFrameInter,int qualityRate,
								  int bitrateMode, int fps, int bitrate, boolean isConnect, boolean restartProjection) {
		// Precondition: connection must already be set, since its maximum bitrate is read right
		// after this check.
		if (requestWidth == 1080 && !ProjectionServer.getInstance().supports1080p) {
			log.warn("device is not support 1080 and change to 720!");
			requestWidth = 720;
		}
		int maxSupportBitrateLevel = connection.maxSupportedH264Bitrate;
		// Clamps only when the device reports more than 16 Mbps: with max 20,000,000 a request of
		// 30,000,000 becomes 20,000,000, but with max 10,000,000 the request is kept.
		if (maxSupportBitrateLevel > 16000000/*16Mbps*/
				&& bitrate > maxSupportBitrateLevel) {
			// 按当前设备支持的最大码率进行编码设置
			bitrate = maxSupportBitrateLevel;
			log.warn("bitrate(" + maxSupportBitrateLevel + ") > MaxSupportedH264Bitrate("
					+ connection.maxSupportedH264Bitrate + "), set mBitrate to MaxSupportedH264Bitrate.");
		}
		this.requestWidth = requestWidth;
		this.quality = quality;
		this.frameRate = fps;
		this.bitrate = bitrate;
		this.bitrateMode = bitrateMode;
		int formatIframeInter=1;
		// Maps the requested value to seconds between key frames: 30→1, 45→3, 60→5, 75→10,
		// anything else→1.
		switch (iFrameInter) {
			case 30:
				formatIframeInter = 1;
				break;
			case 45:
				formatIframeInter = 3;
				break;
			case 60:
				formatIframeInter = 5;
				break;
			case 75:
				formatIframeInter = 10;
				break;
			default:
				formatIframeInter = 1;// 默认设置为1s
				break;
		}
		this.iFrameInterval= formatIframeInter;

		// Above-baseline settings for account status 0 or 1 schedule message 7 one minute later;
		// removing first keeps at most one pending.
		if (bitrate > 16000000/*16Mbps*/ || fps > 60 || requestWidth > 640 ) {
			if (AccountStatus.mobileVipStatus == 0 || AccountStatus.mobileVipStatus == 1) {
				handler.removeMessages(7);
				handler.sendEmptyMessageDelayed(7, 1 * 60 * 1000/*轮询间隔1min*/ );
			}
		}
		// Fields are updated here, but the running codec is untouched until configureEncoder runs
		// again.
		Size encodeSize = ProjectionServer.getInstance().computeVideoSize(screenWidth, screenHeight, requestWidth);
		encodeWidth = encodeSize.getWidth();
		encodeHeight = encodeSize.getHeight();
		// A restart request only sets changeAttribute and posts message 100; initialAndRun later
		// clears the flag and posts message 6.
		if (isConnect) {
			if (restartProjection) {
				changeAttribute = true;
				Message message = new Message();
				message.what = 100;
				handler.sendMessage(message);
			}
		}
		if (Main.DEBUG) {
			log.info("change attribute: req_w " + this.requestWidth +
					", quality " + quality + ", iFrameInter " + iFrameInter +",qualityRate "+qualityRate+
					", bitrateMode " + bitrateMode + ", fps " + fps + ",bitrate " + bitrate +
					", virtualScreenWidth*virtualScreenHeight " + encodeWidth + "*" + encodeHeight +
					", screenWidth*screenHeight " + screenWidth + "*" + screenHeight + ", isConnect " + isConnect +
					",restartProjection " + restartProjection + ".");
		}
	}

	public final void initSize() {
		// init current encodeWidth and encodeHeight
		Size encodeSize = ProjectionServer.getInstance().computeVideoSize(screenWidth, screenHeight, encodeWidth);
		encodeWidth = encodeSize.getWidth();
		encodeHeight = encodeSize.getHeight();
		log.info("Screen size: " + screenWidth + "x" + screenHeight + " Initial size: " + encodeWidth + "x" + encodeHeight
				+ ", bitrate:" + this.bitrate);
	}
	public final void initProjection() {
		// Both flags are false, so this only stores settings and never posts the restart message;
		// a missing key leaves the earlier values.
		if (params != null) {
			try {
				changeAttributes(params.getInt("resolution"),
						params.getInt("quality"),
						params.getInt("iFrameInter"),
						params.getInt("qualityRate"),
						params.getInt("bitrateMode"),
						params.getInt("fps"),
						params.getInt("bitrate"),
						false,
						false);
			} catch (JSONException err) {
				log.error("analyze json[" + params + "] error:", err);
			}
		} else {
			log.error("start projection init params error! json is:" + params);
		}
		log.info("initProjection: screenWidth " + screenWidth + ", screenHeight " + screenHeight);
	}

	public final void initialAndRun() {
		synchronized (lock) {
			log.info("initialAndRun: sendLoopRun " + sendWorkerRunning + ", changeAttribute " + changeAttribute + ".");
			sendPaused = false;
			// Stops everything first (with the 50 ms drain wait) so a restart never runs two
			// codecs or sender threads together.
			stopCodingAndSend(true);
			// Without an open socket nothing is configured or started and changeAttribute stays
			// set.
			if (socketClient != null && !socketClient.isClosed()) {
				configureEncoder(); // 这里配置编码器
				startCodingAndSend();
				if (changeAttribute) {
					changeAttribute = false;
					Message msg = new Message();
					msg.arg1 = 1;
					msg.what = 6;
					// Posts message 6 with arg1 1 after 200 ms, once per attribute change.
					handler.sendMessageDelayed(msg, 200);
				}
			} else {
				log.error("### socketClient is invalid!");
			}
		}
	}

	public final boolean isReleased() {
		log.info("isReleased: mediaCodec " + mediaCodec + ", socketClient " + socketClient);
		// Counts as released only when the codec is gone and the socket is absent, closed or shut
		// down in either direction.
		if (mediaCodec == null) {
			if (socketClient == null || socketClient.isClosed() || socketClient.isOutputShutdown() ||
					socketClient.isInputShutdown()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Header layout written per frame: byte 7 frame type, bytes 12–19 presentation time, bytes
	 * 44–47 payload size, payload from byte 52; other header bytes come from sendSuspendData.
	 */
	public final void drainOutput() throws IOException {
		if (mediaCodec == null) {
			return;
		}
		ByteBuffer[] encodeOutputBuffers = mediaCodec.getOutputBuffers();
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		// The first dequeue waits up to 1600 microseconds; afterwards the timeout drops to 0 so
		// queued buffers are drained without waiting, and any negative index ends the call.
		int timeOut = 1600;
		while (true) {
			int outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, timeOut);
			if (outIndex >= 0) {
				// Codec config data is marked 2; a key frame is marked 1 only when flags equal
				// exactly BUFFER_FLAG_KEY_FRAME, while other flag combinations get 0.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
					encodeState.frameType = 2;// encode configure data: SPS+PPS
				} else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
					encodeState.frameType = 1;//encode key frame
				} else {
					encodeState.frameType = 0;// encode common frame
				}
				// flags: MediaCodec.BUFFER_FLAG_CODEC_CONFIG = 2

				lastPtsUs = bufferInfo.presentationTimeUs;
				ByteBuffer outputBuffer = encodeOutputBuffers[outIndex];
				// The payload must fit in dataBuffer after the 52-byte header, i.e. at most
				// 3,264,000 bytes.
				outputBuffer.get(dataBuffer, 52, bufferInfo.size);
				// frame type flag
				dataBuffer[7] = encodeState.frameType;
				if (bufferInfo.size < 1) {
					log.error("### Error bufferInfo.size: " + bufferInfo.size);
				} else {
					System.arraycopy(DataUtil.intToBytes(bufferInfo.size), 0, dataBuffer, 44, 4);
					System.arraycopy(DataUtil.longToBytes(lastPtsUs), 0, dataBuffer, 12, 8);
					// Sends header plus payload, e.g. a 10,000-byte frame writes 10,052 bytes.
					writeBytes(dataBuffer, bufferInfo.size + 52);
				}
				// The buffer goes back to the codec even when the size check fails, so the codec
				// does not run out of output buffers.
				mediaCodec.releaseOutputBuffer(outIndex, false);
				timeOut = 0;
				continue;
			}
			break;
		}
	}

	public final void releaseAll() {
		// tryLock makes a concurrent or nested second call return at once instead of waiting, as
		// happens when the sender thread and another caller fail together.
		boolean lockedFlag = reentrantLockReleaseAll.tryLock();
		if (lockedFlag) {
			try {
				if (encoderThread != null) {
					encoderThread.stopRequested = true;
					try {
						encoderThread.interrupt();
					} catch (Exception e) {
						// ignore Exception
					}
					encoderThread = null;
				}
			} catch (Exception ex) {
				log.error("threadVip exit:", ex);
			}
			try {
				// Teardown runs only when something is still held, so repeated calls are cheap.
				if (socketClient != null || stream != null || mediaCodec != null) {
					log.info("release all resource.");
					log.info("release()");
					handler.removeMessages(7);
					// The codec is stopped before the stream and socket close, so the sender loop
					// stops before its stream goes away.
					stopCodingAndSend(false);
					log.info("release resource completed.");
					if (stream != null) {
						try {
							log.info("release outputStream: outputStream[" + stream + "].");
							stream.close();
						} catch (IOException ex) {
							log.info("outputStream close:", ex);
						}
					}
					if (socketClient != null) {
						try {
							log.info("release resource: socketClient[" + socketClient + "].");
							socketClient.close();
						} catch (IOException ex) {
							log.info("socketClient close:", ex);
						}
					}
					if (connection != null) {
						log.info("release resource: projectionServerConnection[" + connection + "].");
						connection.clientSocket = null;
						connection.stopOrientationThread();
						try {
							connection.unregisterRotationWatcher();
						} catch (Exception e) {
							log.info("unRegisterRotationWatcher:", e);
						}
					}
					// Fields are cleared only after every close attempt, so writeBytes then fails
					// with NullPointerException instead of writing to a closed stream.
					socketClient = null;
					stream = null;
					changeAttribute = false;
					connection = null;
					log.info("release all resource completed.");
				}
			} catch (Exception ex) {
				log.error("release all resource:", ex);
			} finally {
				try {
					reentrantLockReleaseAll.unlock();
				} catch (Exception ex) {
					log.error("reentrantLockReleaseAll unlock:", ex);
				}
			}
		} else {
			log.info("not get lock when release all resource.");
		}
	}

	public final void  sendHandlerMessage(Message message) {
		if (!handler.sendMessage(message)) {
			log.error("sendHandlerMessage \"" + message + "\" failed!");
		}
	}

	//发送暂停or恢复数据
	public final void sendSuspendData(String fromStr, final int suspend, final boolean useThread) {
		// Fills the shared 52-byte buffer and sends it with a zero payload length; bytes 0–43 are
		// also copied into dataBuffer so later frame packets reuse them.
		log.info("sendResuAndSuspData: type " + fromStr + ", suspend " + suspend + ", useThread " + useThread + ".");
		final String fromFlag = fromStr;
		final EncodeConfig encodeState = this.encodeState;
		int msgId=7;
		buffer[0]= (byte) msgId;
		buffer[1]= (byte) 0;
		buffer[5]= encodeState.encodeType;
		buffer[8]= encodeState.quality;
		System.arraycopy(DataUtil.intToBytes(encodeState.screenWidth), 0, buffer, 20,4);
		System.arraycopy(DataUtil.intToBytes(encodeState.screenHeight), 0, buffer, 24,4);
		System.arraycopy(DataUtil.intToBytes(encodeState.videoWidth), 0, buffer, 28,4);
		System.arraycopy(DataUtil.intToBytes(encodeState.videoHeight), 0, buffer, 32,4);
		System.arraycopy(DataUtil.intToBytes(32), 0, buffer, 40, 4);// 上面是32个字节
		int codecSubType=encoderType;
		// Byte 10 is 1 for AVC and 2 for HEVC; with type 2 on a device without HEVC it keeps its
		// previous value.
		if (codecSubType==1) {
			buffer[10] = (byte) 1;
		} else if (codecSubType==2) {
			if(DeviceHelper.supportsHevcEncoder()) {
				buffer[10] = (byte) 2;
			}
		}
		buffer[11] =  encodeState.rotation;
		System.arraycopy(buffer, 0, dataBuffer, 0, buffer.length);
		// The suspend flag goes into byte 4 after the copy, so it rides on this message only and
		// frame headers keep their earlier byte 4.
		encodeState.suspend = (byte) suspend;
		buffer[4] = (byte) suspend;
		System.arraycopy(DataUtil.intToBytes(0),
				0,
				buffer,
				44,
				4);
		// The threaded path waits at most 2 seconds; a write blocked longer keeps running on its
		// daemon thread while this method returns.
		if (useThread) {
			Runnable sendResuRun = new Runnable() {
				@Override
				public void run() {
					try {
						writeBytes(buffer, buffer.length);
					} catch (IOException ex) {
						log.error("can not send data[type " + fromFlag + ", suspend " + suspend + "] ", ex);
						// An I/O failure tears down the whole session, while NullPointerException
						// (no stream) is only logged.
						releaseAll();
					} catch (NullPointerException ex) {
						log.error("can not send data[type " + fromFlag + ", suspend " + suspend + "] ", ex);
					}
				}
			};
			Thread sendResuThread = new Thread(sendResuRun);
			sendResuThread.setDaemon(true);
			sendResuThread.start();
			try {
				log.info("wait at most 2 second for thread die.");
				sendResuThread.join(2000);
			} catch (InterruptedException ex) {
				log.error("Thread join:", ex);
			}
		} else {
			try {
				writeBytes(buffer, buffer.length);
			} catch (IOException ex) {
				log.error("can not send data[type " + fromFlag + ", suspend " + suspend + "] ", ex);
				releaseAll();
			} catch (NullPointerException ex) {
				log.error("can not send data[type " + fromFlag + ", suspend " + suspend + "] ", ex);
			}
		}
		log.info("sendResuAndSuspData complete. "+encodeState.toString());
	}

	//启动显示，发送数据
	public final void startCodingAndSend(){
		final EncodeConfig encodeState = this.encodeState;
		// Needs configureEncoder to have produced both a codec and its input surface; otherwise it
		// only logs.
		if (this.mediaCodec != null && mSurface != null) {
			//第一步：编码器创建虚拟显示
			try {
				Rect videoRect;
				Rect contentRect;
				// Screen fields are stored unrotated, so for rotation 1 or 3 the source rectangle
				// is swapped back to the current landscape size.
				if(encodeState.rotation==1||encodeState.rotation==3) {
					contentRect = new Rect(0, 0, encodeState.screenHeight, encodeState.screenWidth);
				}else {
					contentRect = new Rect(0, 0, encodeState.screenWidth, encodeState.screenHeight);
				}
				try {
					DisplayInfo displayInfo= ServiceManager.getDisplayManager().getDisplayInfo(0);
					surfaceControl= ProjectionServer.createSurfaceDisplay();
					videoRect = new Rect(0, 0, encodeState.videoWidth, encodeState.videoHeight);
					log.info("create display: contentRect " + contentRect + ", videoRect " +
							videoRect + ", rotation " + encodeState.rotation);
					// Mirrors display 0's layer stack into the encoder surface, scaling
					// contentRect to videoRect.
					ProjectionServer.configureDisplay(surfaceControl, mSurface, contentRect,
							videoRect, displayInfo.getLayerStack());
				} catch (Exception ex) {
					// 失败时改用虚拟显示
					virtualDisplay = ServiceManager.getDisplayManager().createVirtualDisplay("vdisplay", encodeState.videoWidth, encodeState.videoHeight, 0, mSurface);
				}
			} catch (Exception ex) {
				log.error("create display:", ex);
				releaseAll();
				return;
			}
			//第三步：编码
			this.mediaCodec.start();
			log.info("mediaCodec.start()");
			
			//第四步：发送数据
			if (sendThread == null || sendThread.isInterrupted() || !sendThread.isAlive()) {
				log.info("create new thread of send screen data.");
				this.sendSuspendData("encAndSendRunnable start", 0, false);
				Runnable encAndSendRun = new Runnable() {
					@Override
					public void run() {
						sendWorkerRunning=true;
						// Stops when stopCodingAndSend clears the flag or interrupts, or when the
						// socket is cleared; while paused it polls every 50 ms without draining.
						while (sendWorkerRunning && !Thread.interrupted()) {
							if (socketClient == null) {
								break;
							}
							if(sendPaused){//停止编码发送数据
								try{
									Thread.sleep(50);
								}catch(Exception e)
								{
								}
								continue;
							}
							try {
								drainOutput();//发送数据
							} catch (IllegalStateException err) {
								log.error("IllegalStateException", err);
								// releaseAll calls stopCodingAndSend, which clears
								// sendWorkerRunning and ends this loop.
								releaseAll();
							} catch (IOException err) {
								log.error("send screen data:", err);
								releaseAll();
							}
						}
					}
				};
				sendThread = new Thread(encAndSendRun);
				sendThread.start();
			}
		} else {
			log.error("### startCodingAndSend: mediaCodec = " + this.mediaCodec + ", mSurface = " + mSurface);
		}
	}

	//停止显示，停止发送数据
	public final void stopCodingAndSend(boolean fromRegionChange) {
		// Serialized by reentrantLock; order is sender stop, codec stop, display teardown, codec
		// release, surface release, so nothing reads from a released codec or surface.
		ReentrantLock reentrantLock = this.reentrantLock;
		try {
			reentrantLock.lock();
			log.info("stop coding and send.");
			boolean wasActive = false;
			sendWorkerRunning = false;
			if (sendThread != null) {
				try {
					sendThread.interrupt();
				} catch (Exception ex) {
				}
				wasActive = true;
			}
			sendThread = null;
			if (mediaCodec != null) {
				try {
					log.info("mediaCodec(" + mediaCodec + ") stop()");
					wasActive = true;
					mediaCodec.stop();
				} catch (Exception ex) {
					log.error("release mediaCodec:", ex);
				}
			}
			// surfaceControl is cleared below even when destroyDisplay throws, so a failed destroy
			// is not retried.
			if (surfaceControl != null) {
				try {
					SurfaceControl.destroyDisplay(surfaceControl);
				} catch (Exception ex) {
					log.error("destroy display:", ex);
				}
			} 
			if (virtualDisplay != null) {
				try {
					virtualDisplay.release();
				} catch (Exception ex) {
					log.error("virtualDisplay release:", ex);
				} finally {
					virtualDisplay = null;
				}
			}
			try {
				if (mediaCodec != null) {
					log.info("mediaCodec.release()");
					mediaCodec.release();
				}
			} catch (Exception ex) {
				log.error("release mediaCodec:", ex);
			}
			try {
				if (mSurface != null) {
					log.info("mSurface.release()");
					mSurface.release();
				}
			} catch (Exception ex) {
				log.error("release mSurface:", ex);
			}
			mediaCodec = null;
			mSurface = null;
			surfaceControl=null;
			// Only a restart that stopped something waits 50 ms, giving the interrupted sender
			// time to finish its current write.
			if (fromRegionChange && wasActive) {
				try {
					// 等待发送线程发送剩余数据
					log.info("wait 50 millisecond to sending remain data.");
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		} finally {
			try {
				reentrantLock.unlock();
			} catch (Exception ex) {
				log.error("reentrantLock unlock:", ex);
			}
		}
	}

	/**
	 * Flushes after every write so each packet leaves at once; a missing stream raises
	 * NullPointerException, which callers catch separately from IOException.
	 */
	public final void writeBytes(byte[] buf,int length) throws IOException{
		synchronized (writeLock){
			if(stream==null){
				throw new NullPointerException("outputStream is null");
			}
			stream.write(buf,0,length);
			stream.flush();
		}
	}

}
