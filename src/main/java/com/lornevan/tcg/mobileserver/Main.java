package com.lornevan.tcg.mobileserver;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.Display;

import app.audio.AudioServer;

import app.capture.CommandRunner;
import app.capture.DataUtil;
import app.capture.DeviceHelper;
import app.capture.Log4jLogger;
import app.capture.ScreenShot;
import app.capture.TaskExecutor;

import com.ixdelin.scrcpy.Workarounds;
import com.ixdelin.scrcpy.device.Size;
import com.ixdelin.scrcpy.wrappers.ServiceManager;

import app.control.ApkCommThread;
import app.control.AppInfoThread;
import app.control.ControlServer;
import app.control.CrashLogger;
import app.control.Transmitter;
import app.control.MaServerThread;
import app.control.MainTaskRunner;

import network.discovery.UdpServerThread;

import protocol.ControlMessage;

import projection.ProjectionServer;
import projection.ScreenEncoder;
import projection.ScreenProjector;

import sharefile.FrameIO;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.UUID;

public class Main {
	public static final String TAG = "ms_tcg(3.0.46.16143)"; // 日志标签
	public static Log4jLogger mLog4j = new Log4jLogger(TAG); // log4j初始化
	public static boolean DEBUG = false; // 调试开关

	// 移动服务器端主线程: 12022
	private static AppInfoThread threadGetAllApkInformation = null; // 获取已安装应用列表
	private static ApkCommThread threadCommunicationWithAPK = null; // 与安装的APK通信
	// MO与MA服务器通信线程
	private static MaServerThread threadCommunicationWithMA = null; // 监听MA端服务 
	// MO控制服务
	private static ControlServer threadControlServer = null; // 监听控制服务
	// udp服务
	private static UdpServerThread thread_udp_12025_server = null; // 12025 udp 服务
	
	// 上下文
	public static Context mContext = null;
	
	
	

	public static void main(String[] args) {
		if (args != null && args.length > 0) {
			mLog4j.info("### args: " +Arrays.toString(args));
			
			// Matching runs on Arrays.toString output, shaped "[a, b]". So "-d, true" matches only
			// when "-d" and "true" are adjacent arguments. "exit" and "screenshot" match any
			// argument containing them. The -d checks run first and win.
			if (Arrays.toString(args).contains("-d, true")) {
				DeviceHelper.sendCommandToServer(true); 
				System.exit(0);
				return;
			} else if (Arrays.toString(args).contains("-d, false")) {
				DeviceHelper.sendCommandToServer(false); 
				System.exit(0);
				return;
			} 
			
			if (Arrays.toString(args).contains("exit")) {
				ByteBuffer buffer = null;
				ControlMessage cmdData = null;
				SocketChannel exitSocketChannel = null;
				try {
					// Talks to the 12022 port this program binds below, so it reaches an instance
					// that is already running and sends it command code 105.
					exitSocketChannel = SocketChannel.open(new InetSocketAddress("127.0.0.1", 12022));
					exitSocketChannel.configureBlocking(true); // 配置为阻塞模式
					cmdData = new ControlMessage(null, 105, 0);
					buffer = cmdData.toBuffer(); 
					DeviceHelper.writeFully(exitSocketChannel, buffer);
					Thread.sleep(50);
					
				} catch (java.lang.Exception e) {
					new Log4jLogger("ms_tcg(3.0.46.16143) ManageApp").info("send Cmd to remote Server[12022]:", e);
				} finally {
					// buffer is set only after cmdData, so cmdData is non-null whenever release
					// runs.
					if (buffer != null) {
						cmdData.release(buffer); 
					}
					if (exitSocketChannel != null) {
						try {
							exitSocketChannel.close();
						} catch (IOException ee) {
							ee.printStackTrace();
						}
					}
				}
				System.exit(0);
				return;
			} else if (Arrays.toString(args).contains("screenshot")) {
				// 截图逻辑
				try {
					// Needs args[1] to args[7]. Missing or non-integer values throw, are printed,
					// and the process still waits and exits.
					ScreenShot screenShot = new ScreenShot(Integer.valueOf(args[1]),Integer.valueOf(args[2]),Integer.valueOf(args[3]),
												  Integer.valueOf(args[4]),Integer.valueOf(args[5]),Integer.valueOf(args[6]),
												  args[7]);
					screenShot.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 等待截图任务完成
				try {
					// System.exit follows after a fixed 3 s, ending every thread whether or not
					// the capture has finished.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				System.exit(0);
				return;
			}
		}
		
		ServerSocketChannel serverChannel = null;
		try {
			// ------ MS server [12022] ------
			serverChannel = ServerSocketChannel.open();
			// Bound before any worker starts, and the channel is handed to ApkCommThread. If the
			// port is taken, the catch below calls exitApp.
			serverChannel.socket().bind(new InetSocketAddress(12022));

			// 未捕获异常处理
			Thread.setDefaultUncaughtExceptionHandler(new CrashLogger());
			
			mLog4j.info("------------------ Mobile Server start ------------------");
			mLog4j.info(android.os.Build.MANUFACTURER + " " + DeviceHelper.getDeviceModel() + ", SDK_INT " + android.os.Build.VERSION.SDK_INT
					+ ", CODENAME " + android.os.Build.VERSION.CODENAME);
			
			// 应用解除限制
			Workarounds.apply();
			// 系统上下文
			mContext = Workarounds.getSystemContext();
			
			// threadGetAllApkInformation
			if (mContext != null) {
				threadGetAllApkInformation = new AppInfoThread(); // 安装的应用列表
				threadGetAllApkInformation.logger = new Log4jLogger("ThreadGetAllApkInformation"); // 获取已安装应用列表
				threadGetAllApkInformation.start();
			}
			
			TaskExecutor.execute(new MainTaskRunner(0));
			TaskExecutor.execute(new MainTaskRunner(1));
			
			// ---- start ApkCommThread -----
			threadCommunicationWithAPK = new ApkCommThread(serverChannel); // 与安装的APK通信
			threadCommunicationWithAPK.start();
			// ---- start MaServerThread -----
			threadCommunicationWithMA = new MaServerThread();
			// This handler uses the main looper, which handles messages only once Looper.loop()
			// runs below.
			threadCommunicationWithMA.timeoutHandler = new androidx.appcompat.app.ServerHandler(threadCommunicationWithMA, Looper.getMainLooper(), 6);
			threadCommunicationWithMA.start();
			
			// ---- start ControlServer -----
			threadControlServer = new ControlServer();
			threadControlServer.apkListener = threadCommunicationWithAPK; // 监听APK状态
			// Both cross-links are set before ControlServer starts.
			threadCommunicationWithAPK.controlService = threadControlServer;
			threadControlServer.start();
			
			// UDP服务
			thread_udp_12025_server = new UdpServerThread();
			thread_udp_12025_server.start();
			
			// Audio starts only on API 30 and up; exitApp stops it under the same check.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				AudioServer.getInstance().messenger = threadControlServer; 
				AudioServer.getInstance().controller = threadCommunicationWithAPK; 
				AudioServer.getInstance().start();
			}
			
			// ---- if share files model 
			if (FrameIO.isShareFileMode()) {
				mLog4j.info("share file model");
				Transmitter transmitter = Transmitter.getInstance();
				// All four share-file channels and buffers must exist; otherwise the process
				// exits.
				if (transmitter.controlChannel1 == null || transmitter.controlBuffer1 ==null
					|| transmitter.controlChannel2 == null || transmitter.controlBuffer2 ==null) {
					mLog4j.error("###Failed initialization share file model!");
					exitApp();
				} else {
					FrameIO.initShareFileMode();
				}
			}
			
			// Blocks the main thread. The next log line runs only if the loop quits.
			Looper.loop();
			mLog4j.info("------------------ Mobile Server exit ------------------");

		} catch (Exception e) {
			mLog4j.info("### Failed start Mobile Server(12022):", e);
			exitApp();
		}

	}

	/**
	 * 退出客户端及相关服务
	 */
	public static void exitApp() {
		// 告知APK退出
		mLog4j.info("Mobile Server is exiting.");

		// One try covers all thread shutdowns. A throwable here skips the later stops and is
		// logged only when DEBUG is set. Video and audio release has its own try, and System.exit
		// is always reached.
		try {
			if (threadCommunicationWithAPK != null) {
				threadCommunicationWithAPK.log.info("invoke exit().");
				threadCommunicationWithAPK.stopped = true;
				// 关闭服务端口
				threadCommunicationWithAPK.closeServerSocket();
				threadCommunicationWithAPK.interrupt();
			}

			if (threadCommunicationWithMA != null) {
				threadCommunicationWithMA.log.info("invoke exit().");
				threadCommunicationWithMA.stopped = true;
				// 关闭服务端口
				if (threadCommunicationWithMA.serverSocket != null) {
					try {
						threadCommunicationWithMA.serverSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// In its own try so that a failure still reaches interrupt().
				try {
					threadCommunicationWithMA.closeAcceptedSocket();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				threadCommunicationWithMA.interrupt();
			}

			if (threadControlServer != null) {
				threadControlServer.exit();
			}
			
			if (threadGetAllApkInformation != null) {
				threadGetAllApkInformation.logger.info("invoke exit().");
				threadGetAllApkInformation.interrupt();
			}
			
			if (thread_udp_12025_server != null) {
				thread_udp_12025_server.stopped = true;
				thread_udp_12025_server.closeSocket();
				thread_udp_12025_server.interrupt();
			}
			
			// 停止投影传输
			ProjectionServer.getInstance().stopServer();
			
			Transmitter.releaseAll();
		} catch (Throwable t) {
			if (DEBUG) {
				mLog4j.info("exit:", t);
			}
		}
		
		// 释放视频
		try {
			ScreenEncoder.getInstance().releaseAll();
			ScreenProjector.getInstance().releaseAll();
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				AudioServer.getInstance().exit();
			}
		} catch (Throwable t) {
			if (DEBUG) {
				mLog4j.info("exit:", t);
			}
		}

		mLog4j.info("Mobile Server exit.");
		System.exit(0);
	}

	/** check MediaCodec support for Reflect projection */
	private static boolean reflectProjection = false;

	public static boolean isReflectProjection() {
		return reflectProjection;
	}

	public static void setReflectProjection(boolean reflectProjection) {
		Main.reflectProjection = reflectProjection;
	}

	public static void detectProjectionSupport() {
		ProjectionServer server = ProjectionServer.getInstance();
		boolean supportReflect = false;
		Size size;
		try {
			size = ServiceManager.getDisplayManager().getDisplayInfo(Display.DEFAULT_DISPLAY).getSize();
		} catch (Exception e) {
			server.log.error("canUseReflect:", e);
			size = null;
		}
		if (size != null) {
			// Widths above 1080 test the native width (supportsOriginalSize); widths of 1080 and up test
			// 1080 (supports1080p). Then 720 and 640 are tried until one works. Width 1440 tests
			// 1440, 1080, and 720 only if 1080 failed. If the size is unknown, reflect stays false
			// and no codec is tested.
			if (size.getWidth() > 1080) {
				ProjectionServer.getInstance().supportsOriginalSize = server.testMediaCodec(size.getWidth());
			}
			// 检测设备支持的分辨率
			if (size.getWidth() >= 1080) {
				ProjectionServer.getInstance().supports1080p = server.testMediaCodec(1080);
				supportReflect = ProjectionServer.getInstance().supports1080p;
			}
			if (!supportReflect) {
				supportReflect = server.testMediaCodec(720);
			}
			if (!supportReflect) {
				supportReflect = server.testMediaCodec(640);
			}
		}
		setReflectProjection(supportReflect);
		// Each bitrate query has its own try, so one failure does not skip the other.
		try {
			ProjectionServer.getInstance().maxSupportedH264Bitrate = ProjectionServer.getAvcMaxBitrate();
		} catch (Throwable th) {
			server.log.error("setMaxSupportedH264Bitrate:", th);
		}
		try {
			ProjectionServer.getInstance().maxSupportedH265Bitrate = ProjectionServer.getHevcMaxBitrate();
		} catch (Throwable th) {
			server.log.error("setMaxSupportedH265Bitrate:", th);
		}
		mLog4j.info("# Projection reflect " + isReflectProjection() + ", SupportOriginalSize " + ProjectionServer.getInstance().supportsOriginalSize + ", support1080 "
				+ ProjectionServer.getInstance().supports1080p + ", getMaxSupportedH264Bitrate() " + ProjectionServer.getInstance().maxSupportedH264Bitrate
				+ ", getMaxSupportedH265Bitrate() " + ProjectionServer.getInstance().maxSupportedH265Bitrate);

		try {
			// 1 means tablet, 2 means other, -1 means detection threw.
			DeviceHelper.status = DeviceHelper.isTablet() ? 1 : 2;
		} catch (Exception e) {
			DeviceHelper.status = -1;
		}
	}
	
	/**
	 * mobile identity, mobile_sn and serialno
	 */
	public static void saveMobileIdentity() {
		// sn和序列号
		File confFile = new File("/data/local/tmp/tcg/ma.conf");
		// 如果配置文件不存在，则自动创建
		if (!confFile.exists()) {
			try {
				File parentDir = confFile.getParentFile(); // 获取父目录
				// The path is absolute, so getParentFile is non-null. A failure is only logged,
				// and reading goes on.
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
				confFile.createNewFile();
			} catch (Exception e) {
				mLog4j.warn("mkdirs(/data/local/tmp/tcg/ma.conf): ", e);
			}
		}
		String mobileId = DataUtil.readPropertyFile("MobileInformationUtil", "/data/local/tmp/tcg/ma.conf", "SN");
		if (mobileId.isEmpty()) {
			// A UUID without dashes has 32 hex digits; the first 12 are kept. It is saved, so
			// later runs reuse it.
			mobileId = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 12);
			DataUtil.saveMobileConfig("SN", mobileId);
			mLog4j.info("save mobileId: " + mobileId);
		}
		
		String serialno = DataUtil.readPropertyFile("MobileInformationUtil", "/data/local/tmp/tcg/ma.conf", "serial_number_of_adb");
		if (serialno.isEmpty()) {
			try {
				String serialNumber = null;
				// getprop runs with a 5000 ms limit. Empty or blank output is not saved, so the
				// next call tries again.
				String raw = CommandRunner.runShell("getprop ro.serialno", 5000L).output;
				if (raw != null) {
					String tmp = raw.trim();
					if (!tmp.isEmpty()) {
						serialNumber = tmp;
					}
				}
				if (serialNumber != null && !serialNumber.isEmpty()) {
					DataUtil.saveMobileConfig("serial_number_of_adb", serialNumber);
					mLog4j.info("save serialNumber: " + serialNumber);
				}
			} catch (Exception e) {
				mLog4j.error("create serialNumber:", e);
			}
		}
	}
	
}
