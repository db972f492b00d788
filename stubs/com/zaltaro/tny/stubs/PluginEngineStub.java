/*
 * Stand-in for the plugin engine: the host app's service that installs game APKs and runs them as
 * plugins. The engine is a host program and is not rebuilt here; this Binder keeps the installed
 * plugins, the running ones and their flags, and answers the SDK's bridge calls from that state.
 */
package com.zaltaro.tny.stubs;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class PluginEngineStub extends Binder {
    private final Context context;
    private final Map<String, PackageInfo> installed = new LinkedHashMap<>();
    private final Set<String> running = new LinkedHashSet<>();
    private final Map<String, Long> flags = new HashMap<>();
    private final List<String> reported = new ArrayList<>();
    private final List<Integer> calls = new ArrayList<>();

    public PluginEngineStub(Context context) {
        this.context = context;
    }

    /** Makes this engine the service that the application binds for the bridge's intent. */
    public static PluginEngineStub registerFor(Application app) {
        PluginEngineStub engine = new PluginEngineStub(app);
        Intent intent = new Intent(app.getPackageName() + ".action.bridge").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app.getPackageName(), "PluginEngine"), engine);
        return engine;
    }

    public synchronized long getFlags(String pkg) {
        return flags.getOrDefault(pkg, 0L);
    }

    public synchronized List<String> getReported() {
        return new ArrayList<>(reported);
    }

    public synchronized List<Integer> getCalls() {
        return new ArrayList<>(calls);
    }

    /**
     * Every transaction code is answered and reported as handled, and the flags argument is
     * ignored. android.os.Binder's own onTransact, by contrast, returns false for a code it does
     * not handle.
     */
    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flagsArg) {
        calls.add(code);
        Object[] args = data.readArray(getClass().getClassLoader());
        reply.writeValue(answer(code, args));
        return true;
    }

    private Object answer(int code, Object[] args) {
        String first = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
        switch (code) {
            case 1:
                return 3;
            case 2:
                return installed.get(first);
            case 3:
                return install(first, (Integer) args[1]);
            case 4:
                flags.put(first, (Long) args[1]);
                return null;
            case 7:
            case 26:
                return new ArrayList<>(installed.values());
            case 40:
                List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
                for (String pkg : running) {
                    processes.add(new ActivityManager.RunningAppProcessInfo(pkg, 0, new String[]{pkg}));
                }
                return processes;
            case 54:
                String pkg = ((Intent) args[0]).getPackage();
                if (!installed.containsKey(pkg)) {
                    return false;
                }
                running.add(pkg);
                return true;
            case 6:
            case 25:
                return running.remove(first);
            case 8:
                return true;
            case 44:
                reported.add(first);
                return installed.containsKey(first);
            case 59:
                return running.contains(first) ? 1 : 0;
            case 60:
                return installed.containsKey(first) ? 1 : 0;
            case 61:
                return installed.containsKey(first);
            case 62:
                return running.contains(first);
            case 66:
                return installed.size();
            case 67:
                return installed.containsKey((String) args[1]);
            case 76:
                return running.size() >= (Integer) args[0];
            default:
                return null;
        }
    }

    /** Op 65538 installs the APK at a path; op -2147418110 installs an app that the device has. */
    private int install(String key, int op) {
        String apkPath = key;
        if (op == -2147418110) {
            try {
                apkPath = context.getPackageManager().getApplicationInfo(key, 0).sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                return -3;
            }
        } else if (op != 65538) {
            return -1;
        }
        PackageInfo info = apkPath == null ? null : context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            return -2;
        }
        File dir = new File(context.getApplicationInfo().dataDir, "gameplugins/" + info.packageName + "/PluginInfo");
        File copy = new File(dir, "base.apk");
        try {
            dir.mkdirs();
            Files.copy(new File(apkPath).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return -4;
        }
        info.applicationInfo.sourceDir = copy.getPath();
        installed.put(info.packageName, info);
        return 1;
    }
}
