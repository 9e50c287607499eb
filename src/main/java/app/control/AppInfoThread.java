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

import app.capture.Log4jLogger;

import com.lornevan.tcg.mobileserver.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class AppInfoThread extends Thread {
    public Log4jLogger logger;

    @Override
    public final void run() {
        super.run();
        this.logger.info("start init App/icon.");

        boolean bInit = false;

        try {
            PackageManager pm = Main.mContext.getPackageManager();
            File path = new File("/data/local/tmp/tcg");
            if (path.canWrite()) {
                // Get App dir
                File File_App_Dir = new File("/data/local/tmp/tcg/App");
                if (!File_App_Dir.exists()) {
                    File_App_Dir.mkdir();
                }

                // Get icon dir
                File File_App_Icon_Dir = new File("/data/local/tmp/tcg/App/icon");
                if (File_App_Icon_Dir.exists()) {
                    File[] existsFiles = File_App_Icon_Dir.listFiles();
                    if (existsFiles != null) {
                        for (File f : existsFiles) {
                            f.delete();
                        }
                    }
                    File_App_Icon_Dir.delete();
                }
                File_App_Icon_Dir.mkdir();

                File appFilePath = new File("/data/local/tmp/tcg/App/app.properties");
                if (!appFilePath.exists()) {
                    appFilePath.createNewFile();
                }
                Properties prop = new Properties();

                Intent launcherintent = new Intent(Intent.ACTION_MAIN);
                launcherintent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> list = pm.queryIntentActivities(launcherintent, 0);
                logger.info("resList: " + list.size());

                for (ResolveInfo resolveInfo : list) {
                    String packageName = (resolveInfo.activityInfo.packageName);
                    prop.setProperty(packageName,
                            (resolveInfo.activityInfo.loadLabel(pm).toString()));

                    if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        continue;
                    }

                    try {
                        File file = new File(File_App_Icon_Dir.getAbsoluteFile() + File.separator
                                + packageName + ".png");
                        FileOutputStream icoStream = new FileOutputStream(file);
                        Drawable icon = pm.getApplicationIcon(packageName);
                        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        icon.setBounds(0, 0, 50, 50);
                        icon.draw(canvas);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, icoStream);
                        icoStream.flush();
                        icoStream.close();
                    } catch (Throwable t) {
                        if (Main.DEBUG) logger.warn("create bitmap " + packageName + ".png:", t);
                    }
                }

                OutputStream os = new FileOutputStream(appFilePath);
                prop.store(os, "");
                os.close();
            } else {
                logger.info("/data/local/tmp/tcg dir can't write!");
            }
            bInit = true;

            saveAppInformation();
        } catch (Exception e) {
            logger.warn("PkgInfoThread:", e);
            if (!bInit) {
                saveAppInformation();
            }
        }

        // App/icon/xxx.png count
        File folder = new File("/data/local/tmp/tcg/App/icon");
        if (folder.listFiles() != null) {
            logger.warn("File[" + folder.getAbsolutePath() + "]: listFiles " + folder.listFiles().length);
        }

        logger.info("end init App/icon.");
    }

    /**
     * 保存所有安装应用信息至文件系统
     */
    public final void saveAppInformation() {

        try {
            PackageManager pm = Main.mContext.getPackageManager();

            File appFile = new File("/data/local/tmp/tcg/App/appInformation.properties");
            if (!appFile.exists()) {
                appFile.createNewFile();
            }

            Intent launcherintent = new Intent(Intent.ACTION_MAIN);
            launcherintent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = pm.queryIntentActivities(launcherintent, 0);
            ArrayList<String> launcherPkgList = new ArrayList<String>();
            for (ResolveInfo resolveinfo : list) {
                launcherPkgList.add((resolveinfo.activityInfo.packageName));
            }

            List<PackageInfo> packages = pm.getInstalledPackages(0);

            Properties prop = new Properties();
            for (PackageInfo pkg : packages) {

                String pkgName = pkg.packageName;

                if (!launcherPkgList.contains(pkgName)) {
                    continue;
                }

                String version = pkg.versionName;
                int buildNumber = pkg.versionCode;
                String Appname = pm.getApplicationLabel(pkg.applicationInfo).toString();
                if (version == null || version.equals("")) {
                    continue;
                }

                String actualVersion = version.split(" ")[0];
                if (actualVersion == null || actualVersion.equals("")) {
                    actualVersion = "";
                } else {
                    int len = actualVersion.length();
                    String tmpVer = "";
                    for (int i = 0; i < len; i++) {
                        String tmp = actualVersion.substring(i, i + 1);
                        try {
                            if (tmp.equals(".") || Integer.parseInt(tmp) > -1) {
                                tmpVer += tmp;
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            break;
                        }
                    }
                    actualVersion = tmpVer;
                }

                if (Appname.equals("")) {
                    continue;
                }

                String tmpv;
                if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                    tmpv = buildNumber + ":" + actualVersion + ":" + Appname + ":" + "system_apk";
                } else {
                    tmpv = buildNumber + ":" + actualVersion + ":" + Appname + ":" + "user_apk";
                }
                if (pkg.applicationInfo.sourceDir.indexOf("/mnt") > -1
                        || pkg.applicationInfo.sourceDir.indexOf("/sdcard") > -1) {
                    tmpv = tmpv + ":" + "sdcar_apk";
                } else {
                    tmpv = tmpv + ":" + "mobile_memory_apk";
                }

                prop.setProperty(pkgName, tmpv);
            }

            OutputStream os = new FileOutputStream(appFile);
            prop.store(os, "");
            os.close();

        } catch (Exception e) {
            logger.error("putAllApkInformationIntoFile():", e);
        }
    }

}
