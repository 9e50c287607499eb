package app.control;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.lornevan.tcg.mobileserver.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import app.capture.Log4jLogger;

public final class PackageInfoThread extends Thread {
	public Log4jLogger log;

	public void writeAppInformation() {
		try {
			PackageManager pm = Main.mContext.getPackageManager();
			String filename = "/data/local/tmp/tcg/App/appInformation.properties";
			File file = new File(filename);
			if (!file.exists()) {
				file.createNewFile();
			}

			// Load list of packages with MAIN/LAUNCHER activities (eligible for launch)
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> launchables = pm.queryIntentActivities(mainIntent, 0);
			ArrayList<String> pkgHasMainActivity = new ArrayList<String>();
			for (ResolveInfo launchable : launchables) {
				pkgHasMainActivity.add(launchable.activityInfo.packageName);
			}

			List<PackageInfo> packages = pm.getInstalledPackages(0);
			Properties pro = new Properties();

			for (PackageInfo pi : packages) {
				String packageName = pi.packageName;
				if (!pkgHasMainActivity.contains(packageName)) {
					continue;
				}
				String version = pi.versionName;
				int versionCode = pi.versionCode;
				String appname = pm.getApplicationLabel(pi.applicationInfo).toString();

				if (version == null || version.equals("")) {
					continue;
				}
				{
					String[] appversions = version.split(" ");
					version = appversions[0];

					if (version == null || version.equals("")) {
						version = "";
					} else {
						String tmp = "";
						for (int i = 0, len = version.length(); i < len; ++i) {
							String s = version.substring(i, i + 1);
							try {
								if (!(s.equals(".") || Integer.parseInt(s) > -1)) {
									continue;
								}
								tmp += s;
							} catch (Exception e) {
								break;
							}
						}
						version = tmp;
					}

				}

				if (appname.equals(""))
					continue;

				if ((pi.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM)) > 0) {
					pro.setProperty(packageName, versionCode + ":" + version + ":" + appname + ":" + "system_apk"
							+ ((pi.applicationInfo.sourceDir.indexOf("/mnt") > -1
									|| pi.applicationInfo.sourceDir.indexOf("/sdcard") > -1) ? ":sdcar_apk"
											: ":mobile_memory_apk"));

				}
				else {
					pro.setProperty(packageName, versionCode + ":" + version + ":" + appname + ":" + "user_apk"
							+ ((pi.applicationInfo.sourceDir.indexOf("/mnt") > -1
									|| pi.applicationInfo.sourceDir.indexOf("/sdcard") > -1) ? ":sdcar_apk"
											: ":mobile_memory_apk"));
				}
			}
			FileOutputStream fos = new FileOutputStream(file);
			pro.store(fos, "");
			fos.close();
		} catch (Exception e) {
			log.error("putAllApkInformationIntoFile():", e);
		}

	}

	@Override
	public void run() {
		super.run();
		log.info("start init App/icon.");
		boolean can_write = false;
		try {
			PackageManager pm = com.lornevan.tcg.mobileserver.Main.mContext.getPackageManager();

			File check_tcg = new File("/data/local/tmp/tcg");
			if (check_tcg.canWrite()) {
				File t = new File("/data/local/tmp/tcg/" + "App");
				if (!t.exists()) {
					t.mkdir();
				}
				File tcg_icon_file = new File("/data/local/tmp/tcg/" + "App" + "/icon");
				if (tcg_icon_file.exists()) {
					File f[] = tcg_icon_file.listFiles();

					if (f != null)
						for (File file : f)
							file.delete();
					tcg_icon_file.delete();
				}
				tcg_icon_file.mkdir();

				t = new File("/data/local/tmp/tcg/" + "App" + "/" + "app.properties");
				{
					if (!t.exists()) {
						t.createNewFile();
					}
				}
				Properties pro = new Properties();
				// Load list of packages with MAIN/LAUNCHER activities (eligible for launch)
				Intent appsIntent = new Intent(Intent.ACTION_MAIN);
				appsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> resList = pm.queryIntentActivities(appsIntent, 0);
				log.info("resList: " + resList.size());
				for (ResolveInfo ri : resList) {
					String appname = ri.activityInfo.loadLabel(pm).toString();
					String packagename = ri.activityInfo.packageName;

					pro.setProperty(packagename, appname);

					if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
						continue;

					try {
						File f = new File(tcg_icon_file.getAbsoluteFile() + File.separator + packagename + ".png");
						FileOutputStream out = new FileOutputStream(f);
						Drawable icon = pm.getApplicationIcon(packagename);

						Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						icon.setBounds(0, 0, 50, 50);
						icon.draw(canvas);

						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
					} catch (Throwable ex) {
						if (Main.DEBUG)
							log.warn("create bitmap " + packagename + ".png:", ex);
					}
				}

				FileOutputStream fos = new FileOutputStream(t);
				pro.store(fos, "");
				fos.close();
			} else {
				log.info("/data/local/tmp/tcg dir can't write!");
			}
			can_write = true;
			writeAppInformation();

		} catch (Exception e) {
			log.warn("PkgInfoThread:", e);
			if (!can_write)
				writeAppInformation();
		}

		File iconDir = new File("/data/local/tmp/tcg/" + "App" + "/icon");
		if (iconDir.listFiles() != null)
			log.warn("File[" + iconDir.getAbsolutePath() + "]: listFiles " + iconDir.listFiles().length);
		log.info("end init App/icon.");
	}
}
