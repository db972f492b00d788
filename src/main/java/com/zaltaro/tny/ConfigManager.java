/*
 * Singleton that keeps the app context and reads plugin config files in java.util.Properties
 * format into ConfigInfo. A config comes either from a file on disk or from the first entry under
 * APK_CONFIG_DIR inside an APK, and both paths share parse. init must run before
 * ServiceBridge.registerConnection, which reads the public context field. isLargeGame asks the
 * plugin engine for a package's APK and checks its size, and httpGet fetches a URL body as text.
 */
package com.zaltaro.tny;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zaltaro.tny.bridge.ServiceBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ConfigManager {
    /**
     * Entry prefix of config files inside an APK; SdkUtil's extractor also checks it to record the
     * extracted config's file name.
     */
    static final String APK_CONFIG_DIR = "assets/extract/3rd/config/";
    private static ConfigManager instance = null;
    /**
     * Set by init, which SdkUtil.init calls; ServiceBridge reads it to bind the engine service.
     */
    public Context context = null;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /** Reads a config file; a relative path in it is taken from the folder that holds 3rd/. */
    public static ConfigInfo readConfig(String file) {
        File configFile = new File(file);
        try (InputStream is = new FileInputStream(configFile)) {
            // Worked path: for /s/game_res/3rd/config/game.cfg the parents are config, then 3rd,
            // and getParent gives /s/game_res, so a path of 3rd/apk/game.apk becomes
            // /s/game_res/3rd/apk/game.apk.
            return parse(is, configFile.getParentFile().getParentFile().getParent());
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable or missing file yields null rather than a partial ConfigInfo.
            return null;
        }
    }

    public ConfigInfo readApkConfig(String apkPath) {
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Only the first file entry under the config prefix is parsed, in the zip's own
                // entry order; directories are skipped.
                if (!entry.isDirectory() && entry.getName().startsWith(APK_CONFIG_DIR)) {
                    try (InputStream is = zipFile.getInputStream(entry)) {
                        // A null baseDir leaves path as written, since an entry inside an APK has
                        // no folder to resolve a relative path against.
                        return parse(is, null);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the APK has no config entry or cannot be opened.
        return null;
    }

    private static ConfigInfo parse(InputStream is, String baseDir) throws IOException {
        Properties props = new Properties();
        props.load(is);
        ConfigInfo info = new ConfigInfo();
        info.id = props.getProperty("id");
        info.versionCode = props.getProperty("versionCode");
        info.subVersion = props.getProperty("subVersion");
        info.path = props.getProperty("path");
        // Absolute paths and a missing path are kept unchanged; only a relative path with a known
        // base is rewritten.
        if (info.path != null && baseDir != null && !new File(info.path).isAbsolute()) {
            info.path = new File(baseDir, info.path).getAbsolutePath();
        }
        // Missing numeric keys default to 0; a value that is not a number throws
        // NumberFormatException, which is not an IOException and so leaves readConfig and
        // readApkConfig uncaught.
        info.size = Long.parseLong(props.getProperty("size", "0"));
        info.flags = Integer.parseInt(props.getProperty("flags", "0"));
        info.options = Integer.parseInt(props.getProperty("options", "0"));
        return info;
    }

    public boolean isLargeGame(String pkg) {
        PackageInfo info = ServiceBridge.getInstance().getPackageInfo(pkg, 0);
        // The threshold is 1048576 * 20 = 20971520 bytes and the test is strictly greater, so
        // exactly 20 MiB is not large. An unbound engine gives null package info and so false.
        return info != null && info.applicationInfo != null && info.applicationInfo.sourceDir != null
                && new File(info.applicationInfo.sourceDir).length() > 1048576 * 20;
    }

    /**
     * Timeouts are in milliseconds and are passed straight to HttpURLConnection. The body is
     * decoded as UTF-8, and any IOException, including the one getInputStream throws for an HTTP
     * error status, returns null.
     */
    public static String httpGet(String url, boolean followRedirects, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(followRedirects);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                // Disconnect runs on success and failure alike, so the connection is released
                // whichever way the read ends.
                conn.disconnect();
            }
        }
    }
}
