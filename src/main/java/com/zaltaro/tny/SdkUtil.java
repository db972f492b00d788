/*
 * Singleton helper that shares its context with ConfigManager and answers storage, channel and
 * installed-APK questions. ExtractThread copies every file under assets/extract/ from an APK into
 * a resource folder. Once done, it records the folder and the config file name in the extractInfo
 * preferences and clears the shared extracting flag. checkPlugin reads that record to tell whether
 * an installed APK came from the folder, and cleanup deletes the folder and the record together.
 */
package com.zaltaro.tny;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SdkUtil {
    private static final String EXTRACT_PREFIX = "assets/extract/";
    private static SdkUtil instance = null;
    private Context context = null;
    /**
     * Volatile so a thread polling it sees the false that ExtractThread writes in its finally
     * block.
     */
    volatile boolean extracting = false;

    public static synchronized SdkUtil getInstance() {
        if (instance == null) {
            instance = new SdkUtil();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // ConfigManager gets the same context, which lets ServiceBridge bind after SdkUtil is
        // initialised.
        ConfigManager.getInstance().init(context);
    }

    public static long getFreeSpace(File file) {
        // A path that does not exist reports 0 instead of the space on some parent volume.
        return file.exists() ? file.getUsableSpace() : 0;
    }

    public static long getFreeSpace(String path) {
        return getFreeSpace(new File(path));
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public String getSdkDirName() {
        return "tny";
    }

    public String getChannelId() {
        return getMetaData("chid");
    }

    public String getSubChannelId() {
        return getMetaData("subchid");
    }

    /**
     * Any metadata type is turned into text with String.valueOf, so an integer 7 gives "7". An
     * absent key, absent metadata or unknown package gives the empty string.
     */
    private String getMetaData(String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /** The APK of the app of that name that the device has installed, null when there is none. */
    public static String getPluginDir(Context context, String pkg) {
        try {
            return context.getPackageManager().getApplicationInfo(pkg, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            // An app the device lacks yields null instead of an exception.
            return null;
        }
    }

    private static SharedPreferences extractInfo(Context context) {
        return context.getSharedPreferences("extractInfo", PldaSdkts.PREFS_MODE);
    }

    /** Whether the installed APK lies in the SDK's extraction folder, which is then no longer needed. */
    public static boolean checkPlugin(String apkPath, Context context) {
        String resFolder = extractInfo(context).getString("resExtracted", null);
        // A plain prefix test: a folder of /s/game_res matches /s/game_res/3rd/apk/game.apk. A
        // null record or null path gives false.
        return resFolder != null && apkPath != null && apkPath.startsWith(resFolder);
    }

    public static void cleanup(Context context) {
        SharedPreferences info = extractInfo(context);
        String resFolder = info.getString("resExtracted", null);
        if (resFolder != null) {
            // The folder is deleted before its record is removed, so the record never outlives
            // files that still exist.
            PldaSdkts.deleteRecursively(new File(resFolder));
        }
        // commit writes synchronously, so a checkPlugin call right after already sees no record.
        info.edit().remove("resExtracted").remove("components").commit();
    }

    /**
     * Worker that extracts one APK's embedded files; the outer SdkUtil supplies the context and
     * the extracting flag.
     */
    public class ExtractThread extends Thread {
        private final String inApkPath;
        private final String resFolder;
        private final boolean canExtract;
        private final int flags;

        public ExtractThread(String name, String inApkPath, String resFolder, boolean canExtract, int flags) {
            super(name);
            this.inApkPath = inApkPath;
            this.resFolder = resFolder;
            this.canExtract = canExtract;
            this.flags = flags;
        }

        @Override
        public void run() {
            try {
                // With canExtract false the thread touches no files but still clears the flag.
                if (canExtract) {
                    extract();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so a waiter polling extracting is released even after an
                // IOException.
                extracting = false;
            }
        }

        private void extract() throws IOException {
            String components = null;
            try (ZipFile zipFile = new ZipFile(inApkPath)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory() || !entry.getName().startsWith(EXTRACT_PREFIX)) {
                        continue;
                    }
                    // The prefix is stripped, so assets/extract/3rd/config/game.cfg lands at
                    // resFolder/3rd/config/game.cfg.
                    File out = new File(resFolder, entry.getName().substring(EXTRACT_PREFIX.length()));
                    // Creates the parent folders each entry needs, since zip entries need not come
                    // after their directories.
                    out.getParentFile().mkdirs();
                    try (InputStream is = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = is.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }
                    }
                    if (entry.getName().startsWith(ConfigManager.APK_CONFIG_DIR)) {
                        // Keeps the file name, e.g. game.cfg, of the last config entry copied;
                        // stays null when the APK has none.
                        components = out.getName();
                    }
                }
            }
            // Written only after every entry is copied; an IOException skips it, so a partial
            // extraction is never recorded as done.
            extractInfo(context).edit().putString("resExtracted", resFolder).putString("components", components).commit();
            // The constructor's flags are stored as a string under update_info in the platform
            // preferences.
            context.getSharedPreferences("platform", PldaSdkts.PREFS_MODE).edit()
                    .putString("update_info", String.valueOf(flags)).commit();
        }
    }
}
