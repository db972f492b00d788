/*
 * Declares the SDK's public operations: init and exit, app lists keyed by String, removal,
 * platform and game URLs, download control, data clearing, cache building, launching with an
 * Intent, and backing up or restoring data for a package to a path.
 */
package com.zaltaro.tny;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public interface IPdatSdkts {
    void sdkInit(Context context);

    void sdkExit();

    Map<String, Map> getLocalAppList();

    Map<String, Map> getServerAppList();

    Map<String, Map> getAllAppList();

    void removeApp(String id);

    void setPlatformUrl(String url);

    void setGameUrl(String url);

    void useCustomizedDownloadNotify(boolean enabled);

    boolean isVmRunnable(String pkgname);

    boolean downloadApp(String id);

    boolean downloadAppIcon(String id);

    void stopDownloadingApp(String id);

    void clearAppData(String id);

    void clearAppDataByPkgName(String id);

    boolean makeAppCache(String id);

    boolean startApp(String id, Intent intent);

    void backupAppData(String pkg, String path);

    void restoreAppData(String pkg, String path);
}
