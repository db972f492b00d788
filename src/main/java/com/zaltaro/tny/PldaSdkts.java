/*
 * Manages plugin packages kept under the app's gameplugins data directory, and hands most of the
 * work to ServiceBridge proxy calls, a downloader obtained by reflection, and native methods.
 * Callers reach these operations through sdkAction. It casts its varargs by action code and
 * returns a direct result, null, or a Boolean built from a long result. sdkInit must run first. It
 * stores the static appContext that extraction, backup, restore and package lookups read, creates
 * the downloader, starts the download companion service and looks up a spare domain on a
 * background thread. Plugin archives can be extracted from the app's own assets, installed into
 * the bridge, launched, stopped, backed up and restored. SharedPreferences files carry backup
 * paths and per-package backup flags from one call to the next.
 */
package com.zaltaro.tny;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import com.zaltaro.tny.bridge.ServiceBridge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

/**
 * Its ServiceConnection callbacks do nothing, so connection events change no state held here.
 */
public class PldaSdkts implements ServiceConnection, IPdatSdkts {
    /**
     * Created lazily by getInstance; the private constructor means every instance comes from
     * there.
     */
    private static PldaSdkts instance = null;
    /**
     * Stored by sdkInit and read by the static helpers and most actions, so sdkInit must have run
     * before those actions are called.
     */
    private static Context appContext = null;
    /**
     * Filled reflectively in sdkInit; when that lookup fails it stays null, and the list, detail
     * and download methods then return null or false.
     */
    private AppDownloader appDownloader = null;
    /**
     * Cached ServiceBridge singleton, filled on first use by getBridge.
     */
    private ServiceBridge bridge = null;
    /**
     * Matched by substring in isBlockedPackage; a hit adds a flag bit when a package is installed
     * through the bridge.
     */
    private String[] blockedPackages = {"com.tencent.mm", "com.tencent.mobileqq", "com.tencent.mobileqqi", "com.tencent.qqlite", "com.facebook.katana", "com.whatsapp", "com.viber.voip"};
    /**
     * True only after the constructor loaded the native library; setNativeState, action 0 and
     * installPlugin check it before native work.
     */
    static boolean libLoaded = false;
    static String logTag = "";
    /**
     * Base path given to action 0, stored only after nativeInit accepted it without throwing.
     */
    static String basePath;
    /**
     * MODE_MULTI_PROCESS exists from Honeycomb on and makes the preference files opened with it
     * reload values written by other processes; older releases fall back to MODE_PRIVATE.
     */
    static final int PREFS_MODE = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;

    /**
     * Loading the library here sets libLoaded for the life of the process; any Throwable, such as
     * a missing library, is logged and leaves the flag false, so the native calls guarded by it
     * are skipped.
     */
    private PldaSdkts() {
        try {
            System.loadLibrary("");
            libLoaded = true;
        } catch (Throwable e) {
            Log.d(logTag, "");
        }
    }

    /**
     * Deletes depth-first: children go before their directory, because File.delete fails on a
     * non-empty directory. A null listing still falls through to one delete attempt, whose failure
     * is ignored.
     */
    static void deleteRecursively(File f) {
        if (f.isFile()) {
            f.delete();
            return;
        }
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        f.delete();
    }

    /**
     * Copies through a 64 KB direct buffer: each read fills it, flip exposes the bytes read for
     * the write, clear resets it, and a read of 0 or -1 ends the loop. The finally block runs even
     * when the copy throws; it forces the destination channel to storage, and syncs the output
     * descriptor only if it is still valid at that point.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel source = null;
        FileChannel destination = null;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(destFile);
            source = fis.getChannel();
            destination = fos.getChannel();
            ByteBuffer buffer = ByteBuffer.allocateDirect(65536);
            while (source.read(buffer) > 0) {
                ((Buffer) buffer).flip();
                destination.write(buffer);
                ((Buffer) buffer).clear();
            }
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.force(true);
                destination.close();
            }
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.flush();
                FileDescriptor fdf = fos.getFD();
                if (fdf != null && fdf.valid()) {
                    fdf.sync();
                }
                fos.close();
            }
        }
    }

    /**
     * Removes everything under dest except entries whose absolute path contains includeDir, which
     * callers pass as the plugin's PluginInfo path. Only direct children are tested: a matching
     * child is kept whole and any other is deleted recursively. The final delete of dest fails
     * while a kept child remains, so dest survives in that case.
     */
    private void deleteExcept(File dest, String includeDir) {
        if (dest.isFile()) {
            String path = dest.getAbsolutePath();
            if (!path.contains(includeDir)) {
                dest.delete();
                return;
            }
            return;
        }
        File[] files = dest.listFiles();
        if (files != null) {
            for (File child : files) {
                String path2 = child.getAbsolutePath();
                if (!path2.contains(includeDir)) {
                    deleteRecursively(child);
                }
            }
        }
        dest.delete();
    }

    /**
     * Mirrors a file or tree into destPath by replacing the leading prefix of each source path.
     * For example, prefix /a/p, source /a/p/lib/x.so and destPath /b/p give /b/p/lib/x.so. An
     * IOException is rethrown unchecked and ends the rest of the walk. Every caller in this class
     * passes a null excludeStr.
     */
    private void copyFilesTo(File f, String destPath, String prefix, String excludeStr) {
        if (f.isFile()) {
            try {
                String filePath = f.getAbsolutePath();
                String path = destPath + filePath.substring(prefix.length());
                // Parent directories are created and any existing target file is deleted before
                // copyFile writes the new one.
                new File(path).getParentFile().mkdirs();
                File ofile = new File(path);
                if (ofile.exists() && ofile.isFile()) {
                    ofile.delete();
                }
                copyFile(f, new File(path));
                return;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // When excludeStr is set, the directory exactly at prefix + excludeStr is not descended
        // into, but only when copying into the device data directory.
        if (excludeStr != null) {
            if (destPath.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                String path2 = f.getAbsolutePath();
                String fpath = prefix + excludeStr;
                if (path2.equals(fpath)) {
                    return;
                }
            }
        }
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                copyFilesTo(child, destPath, prefix, excludeStr);
            }
        }
    }

    /**
     * Works like copyFilesTo but skips any file or child whose absolute path contains excludeStr.
     * When copying into the data directory, it also skips the directory whose path equals prefix +
     * excludeStr2. Backup passes the plugin's main class file and PluginInfo; restore passes the
     * dex inside PluginInfo and lib.
     */
    private void copyFilesExcluding(File f, String destPath, String prefix, String excludeStr, String excludeStr2) {
        if (f.isFile()) {
            try {
                String filePath = f.getAbsolutePath();
                // This is a substring test on the full path, so excludeStr is given as the full
                // path of the one file to leave out.
                if (!filePath.contains(excludeStr)) {
                    String path = destPath + filePath.substring(prefix.length());
                    new File(path).getParentFile().mkdirs();
                    File ofile = new File(path);
                    if (ofile.exists() && ofile.isFile()) {
                        ofile.delete();
                    }
                    copyFile(f, new File(path));
                    return;
                }
                return;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // prefix + excludeStr2 is joined with no separator, so callers pass a prefix ending in a
        // slash.
        if (destPath.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
            String path2 = f.getAbsolutePath();
            String fpath = prefix + excludeStr2;
            if (path2.equals(fpath)) {
                return;
            }
        }
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                // Children are filtered here as well, so an excluded directory is never walked.
                if (!child.getAbsolutePath().contains(excludeStr)) {
                    copyFilesExcluding(child, destPath, prefix, excludeStr, excludeStr2);
                }
            }
        }
    }

    public static boolean isLibLoaded() {
        return libLoaded;
    }

    /**
     * Asks proxy code 67 with the feature and package name; a non-Boolean reply or a thrown
     * exception yields false.
     */
    private boolean isFeatureEnabled(String feature, String packageName) {
        Boolean ret = false;
        try {
            Object retObj = ServiceBridge.callProxy(67, new Object[]{feature, packageName});
            if (retObj instanceof Boolean) {
                ret = (Boolean) retObj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.booleanValue();
    }

    /**
     * Copies one plugin archive out of the extract/3rd/jar or extract/3rd/apk folder of an APK
     * into path. It returns 0 on success and 1 when the arguments are empty, path has no slash or
     * the APK is missing. It returns 2 when the chosen entry is a directory, 3 when free space is
     * short, and 4 for any other failure, including finding no entry. Native state is 0 while the
     * zip is handled and is set back to 1 on every return after that point.
     */
    private int extractPlugin(String inApkPath, String path) {
        if (path == null || path.length() == 0 || path.lastIndexOf("/") == -1 || inApkPath == null || inApkPath.length() == 0) {
            return 1;
        }
        File inApkFile = new File(inApkPath);
        if (!inApkFile.exists()) {
            return 1;
        }
        // The folder keeps its trailing slash: /x/y/p.apk gives /x/y/.
        String folderPath = path.substring(0, path.lastIndexOf("/") + 1);
        new File(folderPath).mkdirs();
        boolean ret = false;
        try {
            setNativeState(0);
            ZipFile zipFile = new ZipFile(inApkFile);
            byte[] buffer = new byte[1024];
            ZipEntry entry = null;
            try {
                // For the app's own APK the asset listing names the archive; any other APK is
                // scanned entry by entry.
                boolean app = inApkPath.equals(appContext.getApplicationInfo().sourceDir);
                if (app) {
                    AssetManager assets = appContext.getAssets();
                    String[] jars = assets.list("extract/3rd/jar");
                    String prefix = "assets/extract/3rd/jar/";
                    // The jar folder wins; the apk folder is listed only when the jar folder lists
                    // nothing.
                    if (jars == null || jars.length == 0) {
                        jars = assets.list("extract/3rd/apk");
                        prefix = "assets/extract/3rd/apk/";
                    }
                    // Skips names that end in neither .jar nor .apk and are at most 3 characters
                    // long, and stops at the first name that ends in one of those or is longer. If
                    // every name is skipped, the first is used: a listing of ab and abc ends with
                    // index 2 and falls back to ab. An empty listing makes jars[0] throw, and the
                    // catch below then leaves no entry.
                    int index = 0;
                    while (index < jars.length && !jars[index].endsWith(".jar") && !jars[index].endsWith(".apk")
                            && jars[index].length() <= 3) {
                        index++;
                    }
                    entry = zipFile.getEntry(prefix + jars[index == jars.length ? 0 : index]);
                } else {
                    // Stops at the first non-directory entry under either folder whose name ends
                    // in .jar or .apk or is longer than 3 characters. If nothing stops the loop,
                    // entry holds the last entry scanned, and the folder check below filters it.
                    Enumeration<?> e = zipFile.entries();
                    while (e.hasMoreElements()) {
                        entry = (ZipEntry) e.nextElement();
                        int start = entry.getName().indexOf("extract/3rd/jar/");
                        if (start == -1) {
                            start = entry.getName().indexOf("extract/3rd/apk/");
                        }
                        if (start != -1 && !entry.isDirectory()) {
                            String name2 = entry.getName();
                            if (name2.endsWith(".jar") || name2.endsWith(".apk")) {
                                break;
                            } else if (name2.length() > 3) {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            SdkUtil tutil = SdkUtil.getInstance();
            tutil.init(appContext);
            if (entry != null) {
                int start2 = entry.getName().indexOf("extract/3rd/jar/");
                if (start2 == -1) {
                    start2 = entry.getName().indexOf("extract/3rd/apk/");
                }
                if (start2 != -1) {
                    if (entry.isDirectory()) {
                        zipFile.close();
                        setNativeState(1);
                        return 2;
                    }
                    // The entry's uncompressed size must not exceed the free space, plus 20 MB
                    // when the target is under /data. A 5 MB entry needs 25 MB free on /data and 5
                    // MB elsewhere.
                    long space = SdkUtil.getFreeSpace(new File(folderPath));
                    long requiredSize = entry.getSize();
                    if (folderPath.startsWith("/data")) {
                        requiredSize += 1048576 * 20;
                    }
                    if (requiredSize > space) {
                        zipFile.close();
                        setNativeState(1);
                        return 3;
                    }
                    String copyPath = path + "";
                    new File(copyPath).getParentFile().mkdirs();
                    OutputStream os = null;
                    InputStream is = null;
                    try {
                        os = new BufferedOutputStream(new FileOutputStream(copyPath));
                        is = new BufferedInputStream(zipFile.getInputStream(entry));
                        // Copies in 1 KB chunks until end of stream; ret becomes true only after
                        // both streams have closed without error.
                        while (true) {
                            int readCount = is.read(buffer, 0, 1024);
                            if (readCount == -1) {
                                break;
                            }
                            os.write(buffer, 0, readCount);
                        }
                        is.close();
                        os.flush();
                        os.close();
                        new File(copyPath).renameTo(new File(path));
                        ret = true;
                    } catch (Exception ex) {
                        if (is != null) {
                            is.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    }
                }
            }
            zipFile.close();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // Native state is restored even when the zip handling threw; errors from this call are
        // ignored.
        try {
            setNativeState(1);
        } catch (Exception e4) {
        }
        return ret ? 0 : 4;
    }

    /**
     * Looks for an exact processName match in the list returned by proxy code 40. A non-List reply
     * counts as no processes, and any exception yields false. A null name returns false at once,
     * so callers can pass the result of a failed package lookup straight in.
     */
    private static boolean isProcessRunning(String name) {
        if (name == null) {
            return false;
        }
        boolean ret = false;
        try {
            ServiceBridge.getInstance().getVersion();
            Object retObj = ServiceBridge.callProxy(40, new Object[0]);
            List<ActivityManager.RunningAppProcessInfo> runningApps = retObj instanceof List ? (List) retObj : new ArrayList(0);
            if (runningApps != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : runningApps) {
                    if (appProcess != null && name.equals(appProcess.processName)) {
                        ret = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * The bridge singleton is cached on first use, and later calls reuse the cached reference.
     */
    final ServiceBridge getBridge() {
        if (this.bridge == null) {
            this.bridge = ServiceBridge.getInstance();
        }
        return this.bridge;
    }

    /**
     * Reports a package through proxy code 44, but only when the bridge version is 3 or higher;
     * null or empty names are ignored.
     */
    private void reportPluginUse(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return;
        }
        if (getBridge().getVersion() >= 3) {
            ServiceBridge.callProxy(44, new Object[]{packageName});
        }
    }

    /**
     * Reads the package name from the APK file, confirms the bridge has package info for it, then
     * asks proxy code 54 to start a launcher intent for that package. The bridge connection is
     * registered first when ServiceBridge reports no support. Returns true once package info is
     * found, whether or not the bridge version allowed the launch call. Missing inputs, an unknown
     * package or an exception return false.
     */
    private boolean startPlugin(Context context, String inApkPath) {
        if (inApkPath == null || inApkPath.length() == 0) {
            return false;
        }
        File inApkFile = new File(inApkPath);
        if (!inApkFile.exists() || context == null) {
            return false;
        }
        try {
            ServiceBridge sbridge = getBridge();
            if (!ServiceBridge.isSupported()) {
                Log.d(logTag, "start service not ready");
                ServiceBridge.registerConnection(getInstance());
            }
            String pkg = getPackageNameFromApk(context, inApkPath);
            PackageInfo packageinfo = sbridge.getPackageInfo(pkg, 0);
            if (packageinfo == null) {
                Log.d(logTag, "startAppNew pkg not installed " + pkg);
                return false;
            }
            // The intent names only the package and the launcher category; FLAG_ACTIVITY_NEW_TASK
            // is needed to start an activity from a non-Activity context.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(pkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (sbridge.getVersion() >= 3) {
                ServiceBridge.callProxy(54, new Object[]{intent});
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Installs a plugin APK or archive into the bridge and tags the result with flag bits. A
     * positive install value means success. When the library is loaded and the path ends in
     * neither .apk nor .jar, the value comes from proxy code 66; otherwise it comes from getInt on
     * the path with a fixed code. On success a large game gets 1048576 and a blocked package gets
     * 4194304, so both together give 5242880. SdkUtil.cleanup then runs when checkPlugin accepts
     * the path.
     */
    private boolean installPlugin(Context context, String inApkPath) {
        if (!(inApkPath == null || inApkPath.length() == 0)) {
            File inApkFile = new File(inApkPath);
            if (!inApkFile.exists() || context == null) {
                return false;
            }
            // For APKs outside external storage and this app's data dir, the package name is read
            // before installing; for those inside, it is read only after a successful install.
            boolean apkInPlugin = inApkPath.startsWith(Environment.getExternalStorageDirectory().toString()) || inApkPath.startsWith(context.getApplicationInfo().dataDir);
            String prePkg = null;
            if (!apkInPlugin) {
                prePkg = getPackageNameFromApk(context, inApkPath);
            }
            ServiceBridge sbridge = getBridge();
            try {
                // Proxy code 8 is called first with errors ignored, ahead of the support check
                // below.
                ServiceBridge.callProxySafely(8, null);
            } catch (Exception e) {
            }
            if (!ServiceBridge.isSupported()) {
                Log.d(logTag, "make service not ready");
                ServiceBridge.registerConnection(this);
            }
            boolean ret = false;
            try {
                int value = -1;
                if (libLoaded && !inApkPath.endsWith(".apk") && !inApkPath.endsWith(".jar")) {
                    Object val = ServiceBridge.callProxy(66, new Object[0]);
                    // A non-Integer proxy reply maps to -1111, which is then logged as a failure.
                    value = val instanceof Integer ? ((Integer) val).intValue() : -1111;
                } else {
                    value = sbridge.getInt(inApkPath, 65538);
                }
                // A zero value is neither logged nor counted as success.
                if (value < 0) {
                    Log.d("installApp", "installApp = " + value);
                }
                if (value > 0) {
                    ret = true;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (ret) {
                String pkg = prePkg;
                if (prePkg == null) {
                    pkg = getPackageNameFromApk(context, inApkPath);
                }
                long flags = 0;
                if (ConfigManager.getInstance().isLargeGame(pkg)) {
                    flags = 1048576;
                }
                if (isBlockedPackage(pkg)) {
                    flags |= 4194304;
                }
                if (flags != 0) {
                    sbridge.setLongFlag(pkg, flags);
                }
                if (SdkUtil.checkPlugin(inApkPath, context)) {
                    SdkUtil.cleanup(context);
                }
            }
            return ret;
        }
        return false;
    }

    /**
     * Matches by substring, so any name containing a listed entry counts, for example a listed
     * entry with .lite appended. Null or empty names are never blocked.
     */
    final boolean isBlockedPackage(String pkg) {
        if (pkg != null && pkg.length() != 0) {
            int i = 0;
            while (i < this.blockedPackages.length) {
                if (pkg.contains(this.blockedPackages[i])) {
                    return true;
                }
                i++;
            }
            return false;
        }
        return false;
    }

    /**
     * Reads the package name of an archive with PackageManager.getPackageArchiveInfo. Returns null
     * for empty input, a missing file, a null context, a parse exception or no package info. Only
     * packageName is returned, although sourceDir and publicSourceDir are pointed at the archive
     * from Froyo on.
     */
    static String getPackageNameFromApk(Context context, String inApkPath) {
        PackageInfo pkgInfo;
        if (inApkPath == null || inApkPath.length() == 0) {
            return null;
        }
        File inApkFile = new File(inApkPath);
        if (!inApkFile.exists() || context == null) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            pkgInfo = packageManager.getPackageArchiveInfo(inApkPath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
            pkgInfo = null;
        }
        if (pkgInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = pkgInfo.applicationInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && appInfo != null) {
            appInfo.sourceDir = inApkPath;
            appInfo.publicSourceDir = inApkPath;
        }
        return appInfo == null ? null : appInfo.packageName;
    }

    /**
     * The first call runs the constructor, and with it the library load.
     */
    public static PldaSdkts getInstance() {
        if (instance == null) {
            instance = new PldaSdkts();
        }
        return instance;
    }

    /**
     * Chooses the file plugins load from: the extracted copy recorded in the extractInfo
     * preferences while it is still valid, otherwise the app's own APK. An extracted copy that is
     * missing, has another id or is older than the config inside the APK has its config and file
     * deleted. If autoExtract is set, a background ExtractThread then writes a new copy into a
     * game_res folder on external storage or in the data dir.
     */
    private static String resolveSourcePath(boolean autoExtract) {
        boolean canExtract;
        SdkUtil util = SdkUtil.getInstance();
        SharedPreferences extractInfo = appContext.getSharedPreferences("extractInfo", PREFS_MODE);
        String inApkPath = appContext.getApplicationInfo().sourceDir;
        ConfigManager cm = ConfigManager.getInstance();
        cm.init(appContext);
        ConfigInfo configInApk = cm.readApkConfig(inApkPath);
        String extractPath = extractInfo.getString("resExtracted", null);
        String configFile = extractInfo.getString("components", "");
        ConfigInfo configExtracted = null;
        // The extracted config lives at resExtracted + 3rd/config/ + the components name; nothing
        // is read when no extraction path is stored.
        if (!(extractPath == null || configFile == null)) {
            File ecf = new File(extractPath + "3rd/config/" + configFile);
            if (ecf.exists()) {
                configExtracted = ConfigManager.readConfig(extractPath + "3rd/config/" + configFile);
            }
        }
        // When no extracted config can be read, the stored update information is dropped.
        if (configExtracted == null) {
            appContext.getSharedPreferences("updateInfo", PREFS_MODE).edit().remove("updateInfo").commit();
        }
        int flags = 0;
        if (configInApk != null) {
            flags = configInApk.flags;
        }
        // Re-extracts when the APK's version code is higher and its sub-version not lower, or the
        // version codes match and the APK's sub-version is higher. For example, APK 5/2 against
        // extracted 4/2 re-extracts, 4/3 against 4/2 re-extracts, and 5/1 against 4/2 keeps the
        // extracted copy.
        if (configExtracted == null || configExtracted.path == null || !new File(configExtracted.path).exists() || !configInApk.id.equals(configExtracted.id)
                || (Integer.parseInt(configInApk.versionCode) > Integer.parseInt(configExtracted.versionCode) && Integer.parseInt(configInApk.subVersion) >= Integer.parseInt(configExtracted.subVersion))
                || (Integer.parseInt(configInApk.versionCode) == Integer.parseInt(configExtracted.versionCode) && Integer.parseInt(configInApk.subVersion) > Integer.parseInt(configExtracted.subVersion))) {
            String pkgName = appContext.getPackageName();
            // Deleting the old extracted file here makes the final check fall back to the APK path
            // until a new extraction has finished.
            if (extractPath != null) {
                try {
                    File ecf2 = new File(extractPath + "3rd/config/" + configFile);
                    ecf2.delete();
                    if (!(configExtracted == null || configExtracted.path == null)) {
                        File ccf = new File(configExtracted.path);
                        ccf.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String dexDir = null;
            boolean hasSD = SdkUtil.isSdCardMounted();
            long dataSpace = 0;
            // External storage is used when its free space exceeds the config size by more than
            // 1024 bytes. Otherwise the data partition needs the size plus 20 MB, so a 30 MB
            // config needs more than 50 MB free on /data. When neither fits, dexDir stays null and
            // no extraction starts.
            long sdSpace = hasSD ? SdkUtil.getFreeSpace(GadaJNIts.getStorageRoot()) : 0;
            if (sdSpace > configInApk.size + 1024) {
                dexDir = new StringBuffer(GadaJNIts.getStorageRoot()).append(File.separator).append(util.getSdkDirName()).append(File.separator).append(".").append(pkgName).append(File.separator).toString();
            }
            if (dexDir == null) {
                dataSpace = SdkUtil.getFreeSpace("/data/");
                if (dataSpace > configInApk.size + (1048576 * 20)) {
                    dexDir = new StringBuffer(appContext.getApplicationInfo().dataDir).append(File.separator).toString();
                }
            }
            Log.d(logTag, "sdFree=" + sdSpace + ", dataFree=" + dataSpace + ", inapk.size=" + configInApk.size + ", util.isExtracting() = " + util.extracting);
            // The extracting flag is set before the thread starts, so a second call during
            // extraction does not start another thread.
            if (autoExtract && dexDir != null && !util.extracting) {
                // Option bit 8192 forces canExtract; otherwise only configs under 20 MB get it.
                if ((configInApk.options & 8192) != 0) {
                    canExtract = true;
                } else {
                    canExtract = configInApk.size < 1048576 * 20;
                }
                String resFolder = new StringBuffer(dexDir).append("game_res/").toString();
                util.extracting = true;
                util.new ExtractThread("extract", inApkPath, resFolder, canExtract, flags).start();
            }
        }
        if (configExtracted != null && configExtracted.path != null && new File(configExtracted.path).exists()) {
            return configExtracted.path;
        }
        return inApkPath;
    }

    /**
     * Single entry point keyed by action code. Most cases cast args by position, so an argument of
     * the wrong type throws ClassCastException to the caller unless that case catches it. Cases
     * that return directly give their own object or null. Cases 13, 35, 39 and 41 break out and
     * yield Boolean.valueOf(result != 0).
     */
    public Object sdkAction(int action, Object... args) {
        long result = 0;
        Integer proxyResult = null;
        switch (action) {
            case 0:
                // Action 0 initialises the SDK; the arguments are the context and an optional base
                // path.
                if (args != null && args.length > 0) {
                    Context context = (Context) args[0];
                    String bp = null;
                    if (args.length > 1) {
                        bp = (String) args[1];
                    }
                    // The library is loaded again only if the constructor already loaded it.
                    // nativeInit and basePath are set only for a non-empty path, and load or init
                    // failures are logged without stopping sdkInit.
                    if (libLoaded) {
                        try {
                            System.loadLibrary("");
                            if (bp != null && bp.length() > 0) {
                                nativeInit(bp);
                                basePath = bp;
                            }
                        } catch (Exception e) {
                            Log.d(logTag, "");
                        } catch (Error e2) {
                            Log.d(logTag, "");
                        }
                    }
                    sdkInit(context);
                }
                return null;
            case 1:
                sdkExit();
                return null;
            case 2:
                // Action 2 returns true as soon as the launch thread has started, not when the app
                // is up.
                if (args != null && args.length > 0) {
                    Intent iIntent = null;
                    String packageName = (String) args[0];
                    if (args.length > 1 && (args[1] instanceof Intent)) {
                        iIntent = (Intent) args[1];
                    }
                    return Boolean.valueOf(startApp(packageName, iIntent));
                }
                return null;
            case 3:
                if (args != null && args.length > 0) {
                    return Boolean.valueOf(makeAppCache((String) args[0]));
                }
                return null;
            case 4:
                if (args != null && args.length > 0) {
                    clearAppData((String) args[0]);
                }
                return null;
            case 5:
                if (args != null && args.length > 1) {
                    backupAppData((String) args[0], (String) args[1]);
                }
                return null;
            case 6:
                if (args != null && args.length > 1) {
                    restoreAppData((String) args[0], (String) args[1]);
                }
                return null;
            case 7:
                if (args != null && args.length > 0) {
                    clearAppDataByPkgName((String) args[0]);
                }
                return null;
            case 8:
                if (args != null && args.length > 0) {
                    return Boolean.valueOf(isVmRunnable((String) args[0]));
                }
                return null;
            case 9:
                if (args != null && args.length > 0) {
                    return getAppDetails((String) args[0]);
                }
                return null;
            case 10:
                return getLocalAppList();
            case 11:
                return getServerAppList();
            case 12:
                return getAllAppList();
            // A String argument starts the downloader. A Map is read key by key, and the result
            // then reports whether the downloader is already running. Any other argument gives
            // false.
            case 13:
                if (args != null && args.length > 0) {
                    boolean running = false;
                    if (args[0] instanceof String) {
                        result = downloadApp((String) args[0]) ? 1 : 0;
                        break;
                    } else if (!(args[0] instanceof Map)) {
                        result = 0;
                        break;
                    } else {
                        Map<String, Object> dparam = (Map) args[0];
                        int type = ((Integer) dparam.get("type")).intValue();
                        String gid = (String) dparam.get("gameId");
                        String lic = (String) dparam.get("gameLib");
                        String gname = (String) dparam.get("gameName");
                        String packageUrl = (String) dparam.get("url");
                        int gtype = ((Integer) dparam.get("gameType")).intValue();
                        int nettype = ((Integer) dparam.get("nettype")).intValue();
                        String savepath = (String) dparam.get("savePath");
                        long filesize = ((Long) dparam.get("size")).longValue();
                        String version = (String) dparam.get("version");
                        String gamelevel = (String) dparam.get("level");
                        String forceupdate = (String) dparam.get("forceUpdate");
                        String iconurl = (String) dparam.get("icon");
                        int isonly = ((Integer) dparam.get("")).intValue();
                        String ncfg = (String) dparam.get("cfgPath");
                        int downloadType = ((Integer) dparam.get("downloadType")).intValue();
                        boolean patching = ((Boolean) dparam.get("patch")).booleanValue();
                        String startCmd = (String) dparam.get("");
                        String xor = (String) dparam.get("");
                        String uni = (String) dparam.get("");
                        boolean autodl = ((Boolean) dparam.get("autodl")).booleanValue();
                        String fnotify = (String) dparam.get("notifyTitle");
                        String snotify = (String) dparam.get("notifyMsg");
                        DownloadTask adupdate = new DownloadTask(gid, lic, gname, packageUrl, gtype, nettype, savepath, ncfg, filesize, version, gamelevel, forceupdate, iconurl, isonly, patching, startCmd, xor, uni, autodl, ((Integer) dparam.get("flag")).intValue(), fnotify, snotify);
                        adupdate.type = type;
                        if (this.appDownloader != null) {
                            running = this.appDownloader.isRunning();
                        }
                        result = running ? 1 : 0;
                        break;
                    }
                } else {
                    return null;
                }
            case 14:
                if (args != null && args.length > 0) {
                    stopDownloadingApp((String) args[0]);
                }
                return null;
            case 15:
                if (args != null && args.length > 0) {
                    return Boolean.valueOf(downloadAppIcon((String) args[0]));
                }
                return null;
            case 16:
                if (args != null && args.length > 0) {
                    removeApp((String) args[0]);
                }
                return null;
            case 17:
                if (args != null && args.length > 0) {
                    setGameUrl((String) args[0]);
                }
                return null;
            case 18:
                if (args != null && args.length > 0) {
                    setPlatformUrl((String) args[0]);
                }
                return null;
            case 19:
                if (args != null && args.length > 0) {
                    useCustomizedDownloadNotify(((Boolean) args[0]).booleanValue());
                }
                return null;
            case 20:
                if (args != null && args.length > 1) {
                    handleSdkReceiver((Context) args[0], (Intent) args[1]);
                }
                return null;
            case 21:
                if (args != null && args.length > 0) {
                    return Boolean.valueOf(AppLauncher.launch((String) args[0]));
                }
                return null;
            case 22:
                if (args != null && args.length > 0) {
                    AppLauncher.launch((String) args[0], "");
                }
                return null;
            case 23:
                if (args != null && args.length > 0) {
                    AppLauncher.launch((String) args[0], "");
                }
                return null;
            // Action 24 records the platform name in platform_wlist with the value 1.
            case 24:
                if (args != null && args.length > 0) {
                    String pf = (String) args[0];
                    if (appContext != null && pf != null && pf.length() != 0) {
                        SharedPreferences.Editor editor = appContext.getSharedPreferences("platform_wlist", PREFS_MODE).edit();
                        editor.putInt(pf, 1);
                        editor.commit();
                    }
                }
                return null;
            // Action 25 stores the directory used by the backup and restore actions 26 and 28.
            case 25:
                if (args != null && args.length > 0) {
                    String dir = (String) args[0];
                    if (dir != null) {
                        SharedPreferences.Editor editor2 = appContext.getSharedPreferences("platform", PREFS_MODE).edit();
                        editor2.putString("backup_path", dir);
                        editor2.commit();
                    }
                }
                return null;
            // Action 26 backs up gameplugins/<name> from the data dir into backup_path/<name>/.
            // Type 0 copies the whole tree, type 1 copies only PluginInfo and lib, and type 2
            // copies everything but the main class file. With the remove flag, types 0 and 2 then
            // delete the plugin except PluginInfo and record the backup path and a flag in
            // platform_bapps: type 0 stores 3, and type 2 ORs in 2.
            case 26:
                if (args != null && args.length > 2) {
                    String pName = (String) args[0];
                    Integer bat = (Integer) args[1];
                    Boolean rm = (Boolean) args[2];
                    int batType = bat != null ? bat.intValue() : 0;
                    boolean removeFlag = rm != null ? rm.booleanValue() : false;
                    String backuppath = appContext.getSharedPreferences("platform", PREFS_MODE).getString("backup_path", "");
                    // Nothing happens unless there is both a package name and a stored backup
                    // path.
                    if (backuppath == null || pName == null || pName.length() <= 0 || backuppath.length() <= 0) {
                        return null;
                    }
                    File bf = new File(backuppath);
                    if (!bf.exists() || !bf.isDirectory()) {
                        bf.mkdirs();
                    }
                    String pluginDataDir = appContext.getApplicationInfo().dataDir;
                    String pluginDir = pluginDataDir + "/gameplugins/" + pName;
                    File plugin = new File(pluginDir);
                    String backupPath = backuppath.endsWith(File.separator) ? backuppath : backuppath + File.separator;
                    try {
                        if (!plugin.exists()) {
                            return null;
                        }
                        // Optimised class files end in .odex before Ice Cream Sandwich and in .dex
                        // from then on.
                        String classFileExt = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ".odex" : ".dex";
                        SharedPreferences sp = appContext.getSharedPreferences("platform_bapps", PREFS_MODE);
                        SharedPreferences spPapps = appContext.getSharedPreferences("platform_papps", PREFS_MODE);
                        int flag = sp.getInt(pName, 0);
                        if (batType != 0) {
                            switch (batType) {
                                case 1:
                                    File appInfo = new File(pluginDir + "/PluginInfo");
                                    copyFilesTo(appInfo, backupPath + pName + "/", pluginDir, null);
                                    try {
                                        copyFilesTo(new File(pluginDir + "/lib"), backupPath + pName + "/", pluginDir, null);
                                    } catch (Exception e) {
                                    }
                                    break;
                                case 2:
                                    String outfilepath = pluginDir + "/" + pName;
                                    // If no <name> class file exists, the first file in the plugin
                                    // directory with that extension is used instead, minus its
                                    // extension: /d/gameplugins/p/base.dex gives
                                    // /d/gameplugins/p/base.
                                    if (!new File(outfilepath + classFileExt).exists()) {
                                        File[] files = plugin.listFiles();
                                        if (files != null) {
                                            int count = files.length;
                                            int pos = 0;
                                            while (true) {
                                                if (pos >= count) {
                                                    break;
                                                } else if (files[pos].isFile() && files[pos].getName().endsWith(classFileExt)) {
                                                    String fpath = files[pos].getAbsolutePath();
                                                    int index = fpath.lastIndexOf(".");
                                                    if (index >= 0) {
                                                        outfilepath = fpath.substring(0, index);
                                                    }
                                                    break;
                                                } else {
                                                    pos++;
                                                }
                                            }
                                        }
                                    }
                                    // The class file is excluded by its full path; PluginInfo is
                                    // skipped only when the backup path lies under the device data
                                    // directory.
                                    copyFilesExcluding(plugin, backupPath + pName + "/", pluginDir + "/", outfilepath + classFileExt, "PluginInfo");
                                    if (removeFlag) {
                                        deleteExcept(plugin, pluginDir + "/PluginInfo");
                                        sp.edit().putInt(pName, flag | 2).commit();
                                        spPapps.edit().putString(pName, backuppath).commit();
                                        break;
                                    }
                                    break;
                                default:
                                    return null;
                            }
                        } else {
                            try {
                                copyFilesTo(plugin, backupPath + pName + "/", pluginDir, null);
                                if (removeFlag) {
                                    // Removal after a full backup also drops the dex kept inside
                                    // PluginInfo, and stores flag 3, overwriting any earlier
                                    // value.
                                    deleteExcept(plugin, pluginDir + "/PluginInfo");
                                    new File(pluginDir + "/PluginInfo/dex/" + pName + classFileExt).delete();
                                    sp.edit().putInt(pName, 3).commit();
                                    spPapps.edit().putString(pName, backuppath).commit();
                                }
                            } catch (Exception e) {
                            }
                        }
                        return null;
                    } catch (Exception e) {
                        return null;
                    }
                }
                return null;
            case 27:
                // Action 27 lists plugin package names from the bridge, using proxy code 26 on
                // bridge version 2 or higher and code 7 below that. It returns null when there is
                // no gameplugins directory, and an empty list for a non-List reply.
                String pluginDataDir2 = appContext.getApplicationInfo().dataDir;
                if (!new File(pluginDataDir2 + "/gameplugins").exists()) {
                    return null;
                }
                List<String> list = new ArrayList<>();
                List<PackageInfo> apps = null;
                Object value1;
                if (getBridge().getVersion() >= 2) {
                    value1 = ServiceBridge.callProxy(26, new Object[0]);
                } else {
                    value1 = ServiceBridge.callProxy(7, new Object[0]);
                }
                if (value1 instanceof List) {
                    apps = (List) value1;
                }
                if (apps != null) {
                    for (PackageInfo packageInfo : apps) {
                        list.add(packageInfo.packageName);
                    }
                }
                return list;
            case 28:
                // Action 28 restores gameplugins/<name> from a backup. It tries the per-package
                // path saved by a removing backup first and falls back to backup_path. Type 0
                // copies everything back and forgets both preference entries, and type 1 copies
                // PluginInfo and lib. Type 2 clears bit 2 of the package's flag, then copies the
                // rest except the dex under PluginInfo and the lib directory.
                if (args != null && args.length > 1) {
                    String pName2 = (String) args[0];
                    Integer bat2 = (Integer) args[1];
                    int batType2 = bat2 != null ? bat2.intValue() : 0;
                    SharedPreferences spBB = appContext.getSharedPreferences("platform", PREFS_MODE);
                    SharedPreferences spPapps2 = appContext.getSharedPreferences("platform_papps", PREFS_MODE);
                    String backuppath2 = null;
                    if (pName2 != null && pName2.length() > 0) {
                        backuppath2 = spPapps2.getString(pName2, "");
                    }
                    if (backuppath2 == null || backuppath2.length() == 0) {
                        backuppath2 = spBB.getString("backup_path", "");
                    }
                    if (pName2 == null || pName2.length() <= 0 || backuppath2 == null || backuppath2.length() <= 0) {
                        return null;
                    }
                    File bf2 = new File(backuppath2);
                    if (!bf2.exists() || !bf2.isDirectory()) {
                        bf2.mkdirs();
                    }
                    String pluginDir2 = appContext.getApplicationInfo().dataDir + "/gameplugins/" + pName2;
                    String backupPath2 = backuppath2.endsWith(File.separator) ? backuppath2 : backuppath2 + File.separator;
                    String backupPkgPath = backupPath2 + pName2 + "/";
                    File backupPkg = new File(backupPkgPath);
                    try {
                        if (!backupPkg.exists()) {
                            return null;
                        }
                        String classFileExt2 = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ".odex" : ".dex";
                        SharedPreferences sp2 = appContext.getSharedPreferences("platform_bapps", PREFS_MODE);
                        int flag2 = sp2.getInt(pName2, 0);
                        if (batType2 != 0) {
                            switch (batType2) {
                                case 1:
                                    copyFilesTo(new File(backupPkgPath + "PluginInfo"), pluginDir2 + "/", backupPkgPath, null);
                                    copyFilesTo(new File(backupPkgPath + "lib"), pluginDir2 + "/", backupPkgPath, null);
                                    break;
                                case 2:
                                    String outfilepath2 = backupPkgPath + pName2;
                                    // Clearing bit 2 keeps the other bits, for example 3 & -3 = 1;
                                    // a zero result removes both preference entries instead.
                                    if ((flag2 & 2) == 2) {
                                        int flag3 = flag2 & -3;
                                        if (flag3 == 0) {
                                            sp2.edit().remove(pName2).commit();
                                            spPapps2.edit().remove(pName2).commit();
                                        } else {
                                            sp2.edit().putInt(pName2, flag3).commit();
                                        }
                                    }
                                    if (!new File(outfilepath2 + classFileExt2).exists()) {
                                        File[] backupFiles = backupPkg.listFiles();
                                        if (backupFiles != null) {
                                            int count2 = backupFiles.length;
                                            int pos2 = 0;
                                            while (true) {
                                                if (pos2 >= count2) {
                                                    break;
                                                } else if (backupFiles[pos2].isFile() && backupFiles[pos2].getName().endsWith(classFileExt2)) {
                                                    String fpath2 = backupFiles[pos2].getAbsolutePath();
                                                    int index2 = fpath2.lastIndexOf(".");
                                                    if (index2 >= 0) {
                                                        fpath2.substring(0, index2);
                                                    }
                                                    break;
                                                } else {
                                                    pos2++;
                                                }
                                            }
                                        }
                                    }
                                    // The lib directory is skipped only when the target lies under
                                    // the device data directory, as copyFilesExcluding checks.
                                    copyFilesExcluding(backupPkg, pluginDir2 + "/", backupPkgPath, backupPkgPath + "PluginInfo/dex/" + pName2 + classFileExt2, "lib");
                                    break;
                                default:
                                    return null;
                            }
                        } else {
                            try {
                                copyFilesTo(backupPkg, pluginDir2 + "/", backupPkgPath, null);
                                sp2.edit().remove(pName2).commit();
                                spPapps2.edit().remove(pName2).commit();
                            } catch (Exception e) {
                            }
                        }
                        return null;
                    } catch (Exception e) {
                        return null;
                    }
                } else {
                    return null;
                }
            // Action 29 takes an APK path and reports its package name; action 30 reports a
            // package name as given.
            case 29:
                String p1 = null;
                if (args != null && args.length > 0) {
                    p1 = (String) args[0];
                }
                if (appContext != null) {
                    // An empty path is passed on unchanged, and reportPluginUse then ignores it.
                    if (!(p1 == null || p1.length() <= 0)) {
                        p1 = getPackageNameFromApk(appContext, p1);
                    }
                    reportPluginUse(p1);
                }
                return null;
            case 30:
                String pl = null;
                if (args != null && args.length > 0) {
                    pl = (String) args[0];
                }
                if (appContext != null && pl != null && pl.length() != 0) {
                    reportPluginUse(pl);
                }
                return null;
            // Action 31 extracts into args[0], from args[1] when given or else from the app's own
            // APK, and returns extractPlugin's status code as an Integer.
            case 31:
                String inApkPath2 = null;
                String path = null;
                if (args != null && args.length > 0) {
                    path = (String) args[0];
                    if (args.length > 1) {
                        inApkPath2 = (String) args[1];
                    }
                }
                if (inApkPath2 == null) {
                    inApkPath2 = appContext.getApplicationInfo().sourceDir;
                }
                return new Integer(extractPlugin(inApkPath2, path));
            case 32:
                // Without a flag argument, no automatic extraction is started.
                return resolveSourcePath(args != null && args.length > 0 ? ((Boolean) args[0]).booleanValue() : false);
            case 33:
                String pl2 = null;
                if (args != null && args.length > 0) {
                    pl2 = (String) args[0];
                }
                if (pl2 != null) {
                    pl2 = getPackageNameFromApk(appContext, pl2);
                }
                return Boolean.valueOf(isProcessRunning(pl2));
            // Action 34 stops the package read from the given APK, with proxy code 25 on bridge
            // version 2 or higher and code 6 below that.
            case 34:
                String pl3 = null;
                if (args != null && args.length > 0) {
                    pl3 = (String) args[0];
                }
                String stopPkg = getPackageNameFromApk(appContext, pl3);
                if (stopPkg != null) {
                    try {
                        if (getBridge().getVersion() >= 2) {
                            ServiceBridge.callProxy(25, new Object[]{stopPkg});
                        } else {
                            ServiceBridge.callProxy(6, new Object[]{stopPkg});
                        }
                    } catch (Exception e6) {
                        e6.printStackTrace();
                    }
                }
                return null;
            // Action 35 turns the startPlugin result into the Boolean return; an exception leaves
            // it false.
            case 35:
                String pl4 = null;
                try {
                    if (args != null && args.length > 0) {
                        pl4 = (String) args[0];
                    }
                    result = startPlugin(appContext, pl4) ? 1 : 0;
                } catch (Exception e7) {
                    e7.printStackTrace();
                }
                break;
            case 36:
                try {
                    if (args != null && args.length > 1) {
                        return Boolean.valueOf(isFeatureEnabled((String) args[0], (String) args[1]));
                    }
                    return null;
                } catch (Exception e8) {
                    e8.printStackTrace();
                    return null;
                }
            case 37:
                // Action 37 saves the proxy config string, or removes it when the string is null,
                // then hands it to nativeNPX; a native failure leaves proxyResult null.
                try {
                    if (args != null && args.length > 0) {
                        String cproxy = (String) args[0];
                        Log.d(logTag, "proxy cfg " + cproxy);
                        if (appContext != null) {
                            SharedPreferences proxySP = appContext.getSharedPreferences("client_proxy", PREFS_MODE);
                            if (cproxy != null) {
                                proxySP.edit().putString("cproxy", cproxy).commit();
                            } else {
                                proxySP.edit().remove("cproxy").commit();
                            }
                        }
                        proxyResult = Integer.valueOf(nativeNPX(cproxy));
                    }
                } catch (Exception e9) {
                    e9.printStackTrace();
                } catch (Error e9) {
                    Log.d(logTag, "");
                }
                // continues into the proxy dispatch shared with action 38
            case 38:
                // args[0] selects a proxy call and args[1] and args[2] are two strings. Selectors
                // 1 and 2 return an Integer from codes 59 and 60, with -1111 for a non-Integer
                // reply; 3 and 4 return a Boolean from codes 61 and 62. A null selector means 1.
                // Any other selector, or an exception such as a failed cast, returns proxyResult,
                // which only action 37 sets. When entered from action 37, args[0] holds the config
                // string, so the Integer cast throws and the native result is returned.
                if (args != null) {
                    try {
                        if (args.length > 0) {
                            Integer proxyType = (Integer) args[0];
                            int proxyAction = proxyType != null ? proxyType.intValue() : 1;
                            String firstArg;
                            String secondArg;
                            Object proxyRet;
                            switch (proxyAction) {
                                case 1:
                                    firstArg = (String) args[1];
                                    secondArg = (String) args[2];
                                    proxyRet = ServiceBridge.callProxy(59, new Object[]{firstArg, secondArg});
                                    return proxyRet instanceof Integer ? (Integer) proxyRet : Integer.valueOf(-1111);
                                case 2:
                                    firstArg = (String) args[1];
                                    secondArg = (String) args[2];
                                    proxyRet = ServiceBridge.callProxy(60, new Object[]{firstArg, secondArg});
                                    return proxyRet instanceof Integer ? (Integer) proxyRet : Integer.valueOf(-1111);
                                case 3:
                                    firstArg = (String) args[1];
                                    secondArg = (String) args[2];
                                    proxyRet = ServiceBridge.callProxy(61, new Object[]{firstArg, secondArg});
                                    return Boolean.valueOf(proxyRet instanceof Boolean && ((Boolean) proxyRet).booleanValue());
                                case 4:
                                    firstArg = (String) args[1];
                                    secondArg = (String) args[2];
                                    proxyRet = ServiceBridge.callProxy(62, new Object[]{firstArg, secondArg});
                                    return Boolean.valueOf(proxyRet instanceof Boolean && ((Boolean) proxyRet).booleanValue());
                                default:
                                    return proxyResult;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return proxyResult;
            case 39:
                // Action 39 passes an integer to proxy code 76, using 0 when it is missing or not
                // an Integer; the result is true only for a Boolean true reply.
                int n = 0;
                if (args != null && args.length > 0) {
                    try {
                        n = ((Integer) args[0]).intValue();
                    } catch (Exception e10) {
                    }
                }
                Object retObj = ServiceBridge.callProxy(76, new Object[]{n});
                if (retObj instanceof Boolean && ((Boolean) retObj).booleanValue()) {
                    result = 1;
                    break;
                }
                result = 0;
                break;
            case 40:
                // Action 40 returns the bridge's PackageInfo for a name and flags; a wrong
                // argument type or a bridge exception returns null.
                String pn = null;
                int queryFlags = 0;
                if (args != null) {
                    try {
                        if (args.length > 0) {
                            pn = (String) args[0];
                            if (args.length > 1) {
                                Integer fl = (Integer) args[1];
                                if (fl != null) {
                                    queryFlags = fl.intValue();
                                }
                            }
                        }
                    } catch (Exception e11) {
                        e11.printStackTrace();
                        return null;
                    }
                }
                try {
                    return getBridge().getPackageInfo(pn, queryFlags);
                } catch (Exception e12) {
                    e12.printStackTrace();
                    return null;
                }
            case 41:
                // Action 41 queries getInt with a fixed code for the given name; a positive value
                // gives true.
                if (args == null || args.length <= 0) {
                    return null;
                }
                String pl5 = (String) args[0];
                int msg = getBridge().getInt(pl5, -2147418110);
                if (msg > 0) {
                    result = 1;
                }
                break;
            default:
                return null;
        }
        return Boolean.valueOf(result != 0);
    }

    @Override
    public void sdkInit(Context context) {
        // A null context makes the whole call do nothing and leaves appContext unchanged.
        if (context != null) {
            appContext = context;
            try {
                System.loadLibrary("");
            } catch (Throwable th) {
            }
            SdkUtil.getInstance().init(appContext);
            try {
                // The downloader class is found by name, and its static getInstance and its
                // setContext are called reflectively. getServerAppList is only looked up, so its
                // absence also counts as failure.
                Class<?> downloaderClass = Class.forName("");
                Method getSLMethod = downloaderClass.getDeclaredMethod("getServerAppList");
                Method getMethod = downloaderClass.getDeclaredMethod("getInstance");
                getMethod.setAccessible(true);
                this.appDownloader = (AppDownloader) getMethod.invoke(null);
                Method ctxMethod = downloaderClass.getDeclaredMethod("setContext", Context.class);
                ctxMethod.setAccessible(true);
                ctxMethod.invoke(this.appDownloader, appContext);
            } catch (Exception e) {
                Log.d(logTag, "No VM version");
            }
            // The companion service action is whichever intent resolves in this package:
            // .action.dlcomp first, then .action.downloadcomp, and dlcomp anyway when neither
            // does.
            boolean ext = false;
            String packagename = context.getPackageName();
            String actionname = context.getPackageName() + ".action.dlcomp";
            PackageManager pkgManager = appContext.getPackageManager();
            List<ResolveInfo> pkgAppsList = pkgManager.queryIntentServices(new Intent(packagename + ".action.dlcomp"), 0);
            if (pkgAppsList != null && pkgAppsList.size() > 0) {
                ext = true;
                actionname = packagename + ".action.dlcomp";
            }
            if (!ext) {
                List<ResolveInfo> pkgAppsList2 = pkgManager.queryIntentServices(new Intent(packagename + ".action.downloadcomp"), 0);
                if (pkgAppsList2 != null && pkgAppsList2.size() > 0) {
                    actionname = packagename + ".action.downloadcomp";
                }
            }
            Intent dlcompservice = new Intent(actionname);
            // Limiting the intent to this package lets startService accept it on releases that
            // reject implicit service intents.
            dlcompservice.setPackage(appContext.getPackageName());
            appContext.startService(dlcompservice);
            // The spare-domain lookup runs off the calling thread because it makes a blocking HTTP
            // request with two 12000 ms timeouts.
            new Thread() {
                @Override
                public final void run() {
                    ConfigManager cmgr = ConfigManager.getInstance();
                    Log.d("VerdaonManagerts", "querySpareDomain entered");
                    SdkUtil util = SdkUtil.getInstance();
                    // The query carries the channel and sub-channel ids from SdkUtil.
                    StringBuilder sburl = new StringBuilder("http://spare-lookup.example/getdomain.php");
                    sburl.append("?chid=" + util.getChannelId());
                    sburl.append("&subchid=" + util.getSubChannelId());
                    try {
                        Log.d("VerdaonManagerts", "querySpareDomain getURL:" + sburl.toString());
                        String result = ConfigManager.httpGet(sburl.toString(), false, 12000, 12000);
                        Log.d("VerdaonManagerts", "querySpareDomain result:" + result);
                        String result2 = result == null ? "" : result;
                        // An empty reply stores an empty spareDomain, in a file opened with
                        // MODE_PRIVATE rather than PREFS_MODE.
                        if (result2 == null || result2.length() == 0) {
                            cmgr.context.getSharedPreferences("domain", Context.MODE_PRIVATE).edit().putString("spareDomain", "").commit();
                            return;
                        }
                        InputStream is = null;
                        if (!(result2 == null || result2.trim().equals(""))) {
                            is = new ByteArrayInputStream(result2.getBytes());
                        }
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setInput(is, "UTF-8");
                        int event = parser.getEventType();
                        String tagName = "dlist";
                        // Each dlist start tag overwrites spareDomain with its dmname attribute,
                        // so the last such tag in the reply wins.
                        while (event != XmlPullParser.END_DOCUMENT) {
                            switch (event) {
                                case XmlPullParser.START_DOCUMENT:
                                    break;
                                case XmlPullParser.START_TAG:
                                    if (parser.getName().equalsIgnoreCase(tagName)) {
                                        String domain = parser.getAttributeValue("", "dmname");
                                        Log.d("VerdaonManagerts", "querySpareDomain domain:" + domain);
                                        cmgr.context.getSharedPreferences("domain", PREFS_MODE).edit().putString("spareDomain", domain).commit();
                                    }
                                default:
                            }
                            event = parser.next();
                        }
                        is.close();
                    } catch (Exception e) {
                        Log.d("VerdaonManagerts", "querySpareDomain e=" + e);
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    @Override
    public void sdkExit() {
        // Reads update_info as a decimal string. If bit 0 or bit 1 is set, it stores the value
        // with bit 1 cleared and kills this process. For example, 3 is stored as 1 and the process
        // ends; a stored 1 stays 1 and triggers the kill again on each later exit.
        if (appContext != null) {
            SharedPreferences sp = appContext.getSharedPreferences("platform", PREFS_MODE);
            int flag = Integer.parseInt(sp.getString("update_info", "0"));
            if ((flag & 3) != 0) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("update_info", String.valueOf(flag & -3));
                editor.commit();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    @Override
    public Map<String, Map> getLocalAppList() {
        // Returns null until sdkInit has obtained the downloader; the server and full lists below
        // follow the same rule.
        if (this.appDownloader == null) {
            return null;
        }
        return this.appDownloader.getLocalList();
    }

    @Override
    public Map<String, Map> getServerAppList() {
        if (this.appDownloader == null) {
            return null;
        }
        return this.appDownloader.getServerList();
    }

    @Override
    public Map<String, Map> getAllAppList() {
        if (this.appDownloader == null) {
            return null;
        }
        return this.appDownloader.getAllList();
    }

    @Override
    public void removeApp(String id) {
    }

    @Override
    public void setPlatformUrl(String url) {
    }

    @Override
    public void setGameUrl(String url) {
    }

    @Override
    public void useCustomizedDownloadNotify(boolean enabled) {
    }

    @Override
    public boolean isVmRunnable(String pkgname) {
        return true;
    }

    public Map<String, Object> getAppDetails(String id) {
        // The id gates the call but is not passed to the downloader.
        if (this.appDownloader == null || id == null || id.length() == 0) {
            return null;
        }
        return this.appDownloader.getDetails();
    }

    @Override
    public boolean downloadApp(String id) {
        // The id is not passed on; the downloader's start result is returned.
        if (this.appDownloader == null) {
            return false;
        }
        return this.appDownloader.start();
    }

    @Override
    public boolean downloadAppIcon(String id) {
        if (this.appDownloader == null) {
            return false;
        }
        return this.appDownloader.downloadIcon();
    }

    @Override
    public void stopDownloadingApp(String id) {
    }

    @Override
    public void clearAppData(String id) {
        // id is an APK path whose package name picks the gameplugins subdirectory to delete;
        // clearAppDataByPkgName below takes the package name directly.
        if (!(id == null || id.length() == 0)) {
            Context context = appContext;
            if (context != null) {
                String pkgName = getPackageNameFromApk(appContext, id);
                String dataDir = appContext.getApplicationInfo().dataDir;
                File bapps = new File(dataDir + "/gameplugins/" + pkgName);
                if (bapps.exists()) {
                    deleteRecursively(bapps);
                }
            }
        }
    }

    @Override
    public void clearAppDataByPkgName(String id) {
        if (!(id == null || id.length() == 0)) {
            Context context = appContext;
            if (context != null) {
                String dataDir = context.getApplicationInfo().dataDir;
                File bapps = new File(dataDir + "/gameplugins/" + id);
                if (bapps.exists()) {
                    deleteRecursively(bapps);
                }
            }
        }
    }

    @Override
    public boolean makeAppCache(String id) {
        // Uses the appContext stored by sdkInit.
        return installPlugin(appContext, id);
    }

    @Override
    public boolean startApp(String id, Intent intent) {
        return startAppAsync(appContext, id, intent);
    }

    /**
     * Checks the APK path on the caller's thread, then does the slow work on a new thread. There
     * it resolves the package and tells the bridge whether it is already running, with proxy 59 if
     * it is and 60 if not, passing the package and the APK path. It then launches the package with
     * the intent as a URI string and polls until its process appears. The return value only says
     * that the thread started.
     */
    public final boolean startAppAsync(Context context, String id, Intent intent) {
        if (id == null || id.length() == 0) {
            return false;
        }
        File fapk = new File(id);
        if (!fapk.exists() || context == null) {
            return false;
        }
        try {
            new Thread() {
                Context ctx = null;
                String pkg = null;
                Intent params = null;

                {
                    // The instance initializer copies the captured parameters into the thread's
                    // own fields.
                    this.ctx = context;
                    this.pkg = id;
                    this.params = intent;
                }

                @Override
                public void run() {
                    String pkgname;
                    if (this.pkg == null || this.pkg.length() == 0) {
                        pkgname = null;
                    } else {
                        pkgname = PldaSdkts.getPackageNameFromApk(PldaSdkts.appContext, this.pkg);
                    }
                    boolean isrunning = PldaSdkts.isProcessRunning(pkgname);
                    try {
                        if (isrunning) {
                            ServiceBridge.callProxy(59, new Object[]{pkgname, this.pkg});
                        } else {
                            ServiceBridge.callProxy(60, new Object[]{pkgname, this.pkg});
                        }
                    } catch (Exception e) {
                    }
                    try {
                        AppLauncher.launch(pkgname, this.params != null ? this.params.toUri(0) : null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        long timeout = 0;
                        // wait up to 20 seconds for the launched process to appear
                        while (timeout < 20000 && !PldaSdkts.isProcessRunning(pkgname)) {
                            // Polls every 200 ms, so at most 100 checks; the outcome is not
                            // reported to the caller.
                            Thread.sleep(200);
                            timeout += 200;
                        }
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    } catch (Throwable ex2) {
                        ex2.printStackTrace();
                    }
                }
            }.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void backupAppData(String pkg, String path) {
        // pkg is an APK path resolved to a package name; its plugin tree under gameplugins is
        // mirrored into path/<package>/, after a separator is added to path if missing.
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        String pkg2 = getPackageNameFromApk(appContext, pkg);
        String pluginDataDir = appContext.getApplicationInfo().dataDir;
        File pluginpath = new File(pluginDataDir + "/gameplugins/" + pkg2);
        if (pluginpath.exists()) {
            copyFilesTo(pluginpath, path + pkg2 + "/", pluginDataDir + "/gameplugins/" + pkg2, null);
        }
    }

    @Override
    public void restoreAppData(String pkg, String path) {
        // Reverse of backupAppData: path/<package> is copied back into gameplugins/<package>/, and
        // nothing happens when no backup exists.
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        String pkg2 = getPackageNameFromApk(appContext, pkg);
        String pluginDataDir = appContext.getApplicationInfo().dataDir;
        File pluginpath = new File(path + pkg2);
        if (pluginpath.exists()) {
            copyFilesTo(pluginpath, pluginDataDir + "/gameplugins/" + pkg2 + "/", path + pkg2, null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * On a connectivity broadcast with an active, available and connected network, restarts the
     * download companion service with checkPeriod set, choosing the action as sdkInit does. Any
     * other action, or no active network, does nothing.
     */
    public static void handleSdkReceiver(Context context, Intent intent) {
        if (context != null && intent != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                boolean available = networkInfo.isAvailable();
                boolean connected = networkInfo.isConnected();
                if (available && connected) {
                    String packagename = context.getPackageName();
                    String actionname = context.getPackageName() + ".action.dlcomp";
                    PackageManager pkgManager = context.getPackageManager();
                    boolean backcheck = false;
                    List<ResolveInfo> pkgAppsList = pkgManager.queryIntentServices(new Intent(packagename + ".action.dlcomp"), 0);
                    if (pkgAppsList != null && pkgAppsList.size() > 0) {
                        backcheck = true;
                        actionname = packagename + ".action.dlcomp";
                    }
                    if (!backcheck) {
                        List<ResolveInfo> pkgAppsList2 = pkgManager.queryIntentServices(new Intent(packagename + ".action.downloadcomp"), 0);
                        if (pkgAppsList2 != null && pkgAppsList2.size() > 0) {
                            actionname = packagename + ".action.downloadcomp";
                        }
                    }
                    Intent dlcompservice = new Intent(actionname);
                    dlcompservice.putExtra("checkPeriod", true);
                    dlcompservice.setPackage(context.getPackageName());
                    context.startService(dlcompservice);
                }
            }
        }
    }

    public native boolean rA(String str);

    public native void sh(int i);

    public native int iAx(String str);

    public native void nativeInit(String str);

    public native int nativeNPX(String str);

    /**
     * Forwards state to native code only when the library loaded; an Exception or Error from the
     * native call is logged and swallowed, so extractPlugin can call this without checks.
     */
    public final void setNativeState(int state) {
        if (libLoaded) {
            try {
                sh(state);
            } catch (Exception e) {
                Log.d(logTag, "set ex");
            } catch (Error e2) {
                Log.d(logTag, "set err");
            }
        }
    }

    /**
     * Calls iAx without checking libLoaded; any Exception or Error, such as the
     * UnsatisfiedLinkError raised when the library is absent, returns 0.
     */
    public final int runNativeCheck(String classname) {
        try {
            return iAx(classname);
        } catch (Exception e) {
            return 0;
        } catch (Error e2) {
            return 0;
        }
    }

    /**
     * Installs into the bridge, by package name, an app that is already on the device. It returns
     * true without installing when the APK lies in external storage or this app's data dir, when
     * the package name cannot be read, or when the package has no launch intent. Otherwise the
     * result is whether getInt with a fixed code returned a positive value. On success the same
     * flag bits as in installPlugin are applied, and a companion plugin is installed once.
     */
    public final boolean installApp(Context context, String inApkPath) {
        if (inApkPath == null || inApkPath.length() == 0) {
            return false;
        }
        File inApkFile = new File(inApkPath);
        if (!inApkFile.exists() || context == null) {
            return false;
        }
        boolean apkInPlugin = inApkPath.startsWith(Environment.getExternalStorageDirectory().toString()) || inApkPath.startsWith(context.getApplicationInfo().dataDir);
        boolean hasMapp = true;
        String prePkg = null;
        if (!apkInPlugin) {
            prePkg = getPackageNameFromApk(context, inApkPath);
        }
        ServiceBridge sbridge = getBridge();
        try {
            ServiceBridge.callProxySafely(8, null);
        } catch (Exception e) {
        }
        if (!ServiceBridge.isSupported()) {
            Log.d(logTag, "make service not ready");
            ServiceBridge.registerConnection(this);
        }
        if (prePkg == null) {
            return true;
        }
        try {
            PackageManager pm = context.getPackageManager();
            try {
                if (pm.getLaunchIntentForPackage(prePkg) == null) {
                    hasMapp = false;
                }
            } catch (Exception e2) {
                hasMapp = false;
            }
            if (!hasMapp) {
                return true;
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        boolean ret = false;
        try {
            int value = sbridge.getInt(prePkg, -2147418110);
            if (value < 0) {
                Log.d("installApp", "installApp = " + value);
            }
            if (value > 0) {
                ret = true;
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        if (ret) {
            String pkg = prePkg;
            long flags = 0;
            if (ConfigManager.getInstance().isLargeGame(pkg)) {
                flags = 1048576;
            }
            if (isBlockedPackage(pkg)) {
                flags |= 4194304;
            }
            if (flags != 0) {
                sbridge.setLongFlag(pkg, flags);
            }
            SdkUtil.getInstance().init(context);
            // Builds a fixed plugin name from literal pieces. When that plugin's PluginInfo
            // directory is missing under /data/data/<this package>/gameplugins, the plugin found
            // at SdkUtil.getPluginDir is installed through installPlugin.
            StringBuilder sb = new StringBuilder("");
            sb.append(".");
            sb.append("");
            sb.append("cent");
            sb.append(".");
            sb.append("");
            sb.append("");
            sb.append("");
            sb.append("");
            if (!new File("/data/data/" + context.getPackageName() + "/gameplugins/" + sb.toString() + "/PluginInfo").exists()) {
                String spath = SdkUtil.getPluginDir(context, sb.toString());
                getInstance().installPlugin(context, spath);
            }
        }
        return ret;
    }
}
