/*
 * Captures one screen frame and delivers it as BMP, PNG, JPEG or raw pixels. A constructor fixes
 * the format, quality, crop rectangle and save/send flags, either from arguments or decoded from a
 * ControlMessage. start() normalises the rectangle, creates an ImageReader surface and registers
 * an ImageListener on a background HandlerThread. It then points a SurfaceControl display at the
 * surface, or a virtual display if that fails. processImage turns an Image into the requested
 * output, optionally writes it to fileName, and reports a status code plus optional bytes to the
 * callback. release tears down the reader, surface, thread and displays.
 */
package app.capture;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.view.Surface;

import com.ixdelin.scrcpy.device.DisplayInfo;
import com.ixdelin.scrcpy.device.Size;
import com.ixdelin.scrcpy.wrappers.DisplayManager;
import com.ixdelin.scrcpy.wrappers.ServiceManager;
import com.ixdelin.scrcpy.wrappers.SurfaceControl;
import com.lornevan.tcg.mobileserver.Main;

import app.control.BufferPool;
import app.control.ControlReadThread;
import protocol.ControlMessage;
import input.SizeAligner;
import callback.ResultCallback;
import projection.ImageListener;
import projection.ProjectionServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public final class ScreenShot {

	public final Log4jLogger logger = new Log4jLogger("ScreenShot");

	public HandlerThread handlerThread;
	public VirtualDisplay virtualDisplay = null;
	public ImageReader imageReader;
	public Surface surface;
	public Image image;
	public Thread thread = null;
	public IBinder displayToken;
	
	public final byte[] bufferLock = {(byte) 0};

	public final byte[] frameLock = {(byte) 0};
	
	// 释放时清零
	public final byte[] runningFlag = {(byte) 1};

	public final int saveFile; //! 是否保存文件
	public ControlMessage request;
	public final ResultCallback callback; 
	public int scale; //! 是否截屏图像尺寸
	public final int type;
	public final int quality; //! 图片质量
	public int left; //! 采集区域的左上x坐标 （0-屏幕宽）
	public int top; //! 采集区域的左上y坐标 （0-屏幕高）
	public int right; //! 采集区域的右下x坐标 （0-屏幕宽）
	public int bottom; //! 采集区域的右下y坐标 （0-屏幕高）
	public boolean sendData; //! 是否返回图像数据
	public String fileName; //! 文件名称
	/**
	 * Size of display 0, read at construction; start() uses it for default bounds and for the
	 * full-screen reader.
	 */
	public final Size deviceSize;

	/**
	 * File-only capture: saveFile is fixed to 1, scale stays 0, sendData is false and callback is
	 * null, so processImage writes the file and reports nothing.
	 */
	public ScreenShot(int shotType, int imageQuality, int leftCoord, int topCoord, int rightCoord, int bottomCoord, String fileName) {
		callback = null;
		this.type = shotType;
		this.quality = imageQuality;
		this.left = leftCoord;
		this.top = topCoord;
		this.right = rightCoord;
		this.bottom = bottomCoord;
		this.fileName = fileName;
		saveFile = 1;
		DisplayManager displayManager = ServiceManager.getDisplayManager();
		DisplayInfo displayInfo = displayManager.getDisplayInfo(0);
		deviceSize = displayInfo.getSize();
	}

	public ScreenShot(ControlMessage message, ResultCallback resultCallback) {
		this.request = message;
		DisplayManager displayManager = ServiceManager.getDisplayManager();
		DisplayInfo displayInfo = displayManager.getDisplayInfo(0);
		deviceSize = displayInfo.getSize();

		// The payload is copied into a pooled buffer, read sequentially as ints, and returned to
		// the pool at the end of this constructor.
		ByteBuffer bufferData = BufferPool.getInstance().copyToBuffer(message.payload);
		int parameterType = message.value;
		// Value 33 has bit 0x20 cleared, leaving 1: no save, no scale, type 1 (BMP).
		if (parameterType == 33) {
			parameterType &= ~0x20;
		}

		// Packed layout: the top byte is the save flag, the next byte is scale, and the low 16
		// bits are the format. For example, 0x01000003 means save to file, no scaling, type 3
		// (JPEG).
		saveFile = parameterType >> 24;
		scale = (parameterType >> 16) & 0xff;
		type = parameterType & 0xffff;

		//截屏质量
		quality = bufferData.getInt();
		//采集区域的左上x,y坐标 （0-屏幕宽或者高）
		left = bufferData.getInt();
		top = bufferData.getInt();
		//采集区域的右下角x,y坐标（0-屏幕宽）
		right = bufferData.getInt();
		bottom = bufferData.getInt();

		// When saving, one int after the rectangle is skipped and all remaining bytes form the
		// file name in the default charset. sendData stays false, so only a status is returned.
		// Otherwise the image bytes are sent instead of saved.
		if (saveFile == 1) {
			bufferData.getInt(); // 跳过
			byte[] nameBytes = new byte[bufferData.remaining()];
			bufferData.get(nameBytes);
			fileName = new String(nameBytes);
		} else {
			sendData = true;
		}

		// With scale set, each coordinate is passed through SizeAligner.align together with the
		// matching device dimension.
		if (scale > 0) {
			left = SizeAligner.align(left, deviceSize.getWidth());
			top = SizeAligner.align(top, deviceSize.getHeight());
			right = SizeAligner.align(right, deviceSize.getWidth());
			bottom = SizeAligner.align(bottom, deviceSize.getHeight());
		}

		BufferPool.getInstance().release(bufferData);
		this.callback = resultCallback;
	}

	/**
	 * Reads everything from screenShot's fields, so it needs a constructed and started capture.
	 * The callback, when set, must be a ControlReadThread or the cast throws.
	 */
	public static void processImage(ScreenShot screenShot, Image filterImage) {
		int imageFlag = 0;
		// On API levels above TIRAMISU, start() captured the full screen, so the crop rectangle is
		// applied here. Below that, the reader already holds just the region.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
			imageFlag = 1;
		}
		Bitmap resultBitmap;

		int srcWidth = filterImage.getWidth();
		int srcHeight = filterImage.getHeight();

		Image.Plane[] planes = filterImage.getPlanes();
		ByteBuffer buffer = planes[0].getBuffer();
		int pixelSize = planes[0].getPixelStride();
		// Rows may be wider than the image. For example, width 1080, pixel stride 4 and row stride
		// 4352 give 32 padding bytes and a 1088-pixel bitmap, so copyPixelsFromBuffer consumes
		// whole rows.
		int rowPadding = planes[0].getRowStride() - pixelSize * srcWidth;
		int bitmapWidth = srcWidth + rowPadding / pixelSize;
		if (Main.DEBUG) {
			screenShot.logger.info(
					"fix bmp: " + srcWidth + "," + srcHeight + " -> " + bitmapWidth + "," + srcHeight);
		}

		Bitmap tmpBitmap = Bitmap.createBitmap(bitmapWidth, srcHeight, Bitmap.Config.ARGB_8888);
		tmpBitmap.copyPixelsFromBuffer(buffer);
		if (imageFlag != 0) {
			resultBitmap = Bitmap.createBitmap(tmpBitmap, screenShot.left, screenShot.top, screenShot.right - screenShot.left, screenShot.bottom - screenShot.top);
		} else {
			// Trims the padding columns back off to the image's own width.
			resultBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, srcWidth, srcHeight);
		}

		try {
			buffer.clear();
		} catch (Exception e) {
			screenShot.logger.error("close object:", e);
		}

		boolean dataSend = screenShot.sendData;
		int saveImage = screenShot.saveFile;
		ControlMessage msg = screenShot.request;
		ResultCallback capResult = screenShot.callback;
		String filePath = screenShot.fileName;
		int imageFormat = screenShot.type;

		// Type 1 is handled here and then passes through the switch, which has no case for it.
		// Types other than 1 to 4 produce no output and no callback.
		if (imageFormat == 1) {
			// BMP
			if (saveImage == 1) {
				File imageFile = new File(filePath);
				// Succeeds when there is no parent, it exists, or it could be created. Otherwise a
				// set callback gets status -13 and nothing is written.
				boolean success = imageFile.getParentFile() == null || imageFile.getParentFile().exists() || imageFile.getParentFile().mkdirs();
				if (!success) {
					screenShot.logger.error("failed to create file(" + filePath + ")!");
					if (capResult != null) {
						((ControlReadThread) capResult).outputScreenData2(-13, msg, null);
					}
					return;
				}

				// A save failure sends -4 and returns, so no success status follows.
				try {
					DeviceHelper.saveBitmap(resultBitmap, filePath);
				} catch (Exception e) {
					screenShot.logger.error("save file(" + filePath + ")", e);
					if (capResult != null) {
						((ControlReadThread) capResult).outputScreenData2(-4, msg, null);
					}
					return;
				}
			}

			// Status 0 carries the encoded bytes only when sendData is set, else null; an encoding
			// failure sends -4 instead.
			if (capResult != null) {
				try {
					byte[] imgData = null;
					if (dataSend) {
						imgData = DeviceHelper.encodeBmp(resultBitmap);
					}
					((ControlReadThread) capResult).outputScreenData2(0, msg, imgData);
				} catch (Exception e) {
					screenShot.logger.error("", e);
					((ControlReadThread) capResult).outputScreenData2(-4, msg, null);
				}
			}
		}

		int imageQuality = screenShot.quality;
		switch (imageFormat) {
			case 2:
				// PNG
				ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
				// PNG is lossless, so Android ignores the quality value here; it only matters in
				// the JPEG branch.
				resultBitmap.compress(Bitmap.CompressFormat.PNG, imageQuality, pngStream);
				if (saveImage == 1) {
					File imageFile = new File(filePath);
					boolean success = imageFile.getParentFile() == null || imageFile.getParentFile().exists() || imageFile.getParentFile().mkdirs();
					if (!success) {
						screenShot.logger.error("failed to create  file(" + filePath + ")!");
						if (capResult != null) {
							((ControlReadThread) capResult).outputScreenData2(-13, msg, null);
						}
						return;
					}

					// A write failure sends -4 and returns before any success status.
					try {
						FileOutputStream fileOutputStream = new FileOutputStream(filePath);
						fileOutputStream.write(pngStream.toByteArray());
						fileOutputStream.close();
					} catch (Exception e) {
						screenShot.logger.error("create JPG file(" + filePath + "):", e);
						if (capResult != null) {
							((ControlReadThread) capResult).outputScreenData2(-4, msg, null);
						}
						return;
					}
				}

				if (capResult != null) {
					try {
						byte[] imgData = null;
						if (dataSend) {
							imgData = pngStream.toByteArray();
						}
						((ControlReadThread) capResult).outputScreenData2(0, msg, imgData);
					} catch (Exception e) {
						screenShot.logger.error("", e);
						((ControlReadThread) capResult).outputScreenData2(-4, msg, null);
					}
				}
				break;
			case 3:
				// JPEG
				ByteArrayOutputStream jpgStream = new ByteArrayOutputStream();
				resultBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, jpgStream);
				if (saveImage == 1) {
					File imageFile = new File(filePath);
					boolean success = imageFile.getParentFile() == null || imageFile.getParentFile().exists() || imageFile.getParentFile().mkdirs();
					if (!success) {
						screenShot.logger.error("failed to create  file(" + filePath + ")!");
						if (capResult != null) {
							((ControlReadThread) capResult).outputScreenData2(-13, msg, null);
						}
						return;
					}

					try {
						FileOutputStream fileOutputStream = new FileOutputStream(filePath);
						fileOutputStream.write(jpgStream.toByteArray());
						fileOutputStream.close();
					} catch (Exception e) {
						screenShot.logger.error("create JPG file(" + filePath + "):", e);
						if (capResult != null) {
							((ControlReadThread) capResult).outputScreenData2(-4, msg, null);
						}
						return;
					}
				}

				if (capResult != null) {
					try {
						byte[] imgData = null;
						if (dataSend) {
							imgData = jpgStream.toByteArray();
						}
						((ControlReadThread) capResult).outputScreenData2(0, msg, imgData);
					} catch (Exception e) {
						screenShot.logger.error("", e);
						((ControlReadThread) capResult).outputScreenData2(-4, msg, null);
					}
				}
				break;
			// Raw pixels in the bitmap's ARGB_8888 memory layout with no header, sized by
			// getByteCount (row bytes times height); rgbBuffer.array() is the whole backing array.
			case 4:
				// RGB
				ByteBuffer rgbBuffer = ByteBuffer.allocate(resultBitmap.getByteCount());
				resultBitmap.copyPixelsToBuffer(rgbBuffer);
				if (saveImage == 1) {
					File imageFile = new File(filePath);
					boolean success = imageFile.getParentFile() == null || imageFile.getParentFile().exists() || imageFile.getParentFile().mkdirs();
					if (!success) {
						screenShot.logger.error("failed to create  file(" + filePath + ")!");
						if (capResult != null) {
							((ControlReadThread) capResult).outputScreenData2(-13, msg, null);
						}
						return;
					}

					try {
						FileOutputStream fileOutputStream = new FileOutputStream(filePath);
						fileOutputStream.write(rgbBuffer.array());
						fileOutputStream.close();
					} catch (Exception e) {
						screenShot.logger.error("create JPG file(" + filePath + "):", e);
						if (capResult != null) {
							((ControlReadThread) capResult).outputScreenData2(-4, msg, null);
						}
						return;
					}
				}

				if (capResult != null) {
					try {
						byte[] imgData = null;
						if (dataSend) {
							imgData = rgbBuffer.array();
						}
						((ControlReadThread) capResult).outputScreenData2(0, msg, imgData);
					} catch (Exception e) {
						screenShot.logger.error("", e);
						((ControlReadThread) capResult).outputScreenData2(-4, msg, null);
					}
				}
				break;
		}
	}

	/**
	 * Clears runningFlag first, then frees each resource in its own try so one failure does not
	 * stop the rest. Fields are nulled in finally, so a repeated call skips whatever is already
	 * gone.
	 */
	public static void release(ScreenShot capture) {
		capture.runningFlag[0] = (byte) 0;
		if (capture.imageReader != null) {
            try {
                capture.imageReader.close();
            } catch (Exception e) {
                capture.logger.error("release ", e);
            } finally {
                capture.imageReader = null;
            }
		}

		if (capture.surface != null) {

            try {
                capture.surface.release();
            } catch (Exception e) {
                capture.logger.error("release mSurface:", e);
            } finally {
			    capture.surface = null;
            }
		}

		if (capture.handlerThread != null) {
			capture.handlerThread.quit();
			capture.handlerThread = null;
		}

		if (capture.displayToken != null) {
            try {
                SurfaceControl.destroyDisplay(capture.displayToken);
            } catch (Exception e) {
                capture.logger.error("destroy display:", e);
            } finally {				
			    capture.displayToken = null;
            }
		}

		if (capture.virtualDisplay != null) {
            try {
                capture.virtualDisplay.release();
            } catch (Exception e) {
                capture.logger.error("virtualDisplay release:", e);
            } finally {
			    capture.virtualDisplay = null;
            }
		}
	}

	public final void start() {
		Rect sourceRect, renderRect;
		ImageReader imageReader;
		if (Main.DEBUG) {
			logger.info(toString());
		}

		// 默认显示永远不会是负值，所以初始化为零
		if (left < 0) {
			left = 0;
		}

		//不建议使用负值，所以初始化为零
		if (top < 0) {
			top = 0;
		}

		// A non-positive right or bottom means the device edge, so an all-zero rectangle captures
		// the whole screen.
		if (right <= 0) {
			right = deviceSize.getWidth();
		}

		if (bottom <= 0) {
			bottom = deviceSize.getHeight();
		}

		// Above TIRAMISU, capture is full-screen into a two-image reader and cropping happens
		// later in processImage. Older levels size a single-image reader to the region and pass
		// the region as renderRect.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
			sourceRect = new Rect(0, 0, deviceSize.getWidth(), deviceSize.getHeight());
			renderRect = new Rect(0, 0, deviceSize.getWidth(), deviceSize.getHeight());
			imageReader = ImageReader.newInstance(deviceSize.getWidth(), deviceSize.getHeight(), PixelFormat.RGBA_8888, 2);
		} else {
			sourceRect = new Rect(0, 0, right - left, bottom - top);
			renderRect = new Rect(left, top, right, bottom);
			imageReader = ImageReader.newInstance(right - left, bottom - top, PixelFormat.RGBA_8888, 1);
		}

		this.imageReader = imageReader;
		this.surface = this.imageReader.getSurface();
		// The thread must be started before its looper backs the handler that receives
		// image-available callbacks.
		handlerThread = new HandlerThread("ScreenShot", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		Handler handler = new Handler(handlerThread.getLooper());
		imageReader.setOnImageAvailableListener(new ImageListener(1, this), handler);
		try {
			// Any failure creating or configuring the SurfaceControl display falls back to a
			// full-device virtual display rendering into the same surface.
			displayToken = ProjectionServer.createSurfaceDisplay();
			DisplayInfo displayInfo = ServiceManager.getDisplayManager().getDisplayInfo(0);
			ProjectionServer.configureDisplay(displayToken, this.surface, renderRect, sourceRect, displayInfo.getLayerStack());

		} catch (Exception e) {
			this.virtualDisplay = ServiceManager.getDisplayManager().createVirtualDisplay("sigma", deviceSize.getWidth(),
					deviceSize.getHeight(), 0, surface);
		}
	}

	/**
	 * Used by start() for debug logging; the bit field is always printed as 0.
	 */
	@Override
	public final String toString() {
		return "ScreenShot{" +
				"isSaveFile=" + saveFile +
				", isScale=" + scale +
				", type=" + type +
				", quality=" + quality +
				", left=" + left +
				", top=" + top +
				", right=" + right +
				", bottom=" + bottom +
				", bit=" + 0 +
				", device width=" + deviceSize.getWidth() +
				", device height=" + deviceSize.getHeight() +
				", fileName='" + fileName + '\'' +
				'}';
	}
}
