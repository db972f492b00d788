/*
 * Robolectric tests of the data jobs behind sdkAction on an installed plugin. These cover clearing
 * by APK path and by package, folder backup and restore, and typed backups with type and removal
 * flag. They also cover the whitelist and client-proxy preferences and the connectivity receiver.
 * Each test installs the bundled game APK with action 3, then plants data files in the plugin
 * folder. It checks the resulting files and preference entries rather than return values.
 */
package com.zaltaro.tny;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DataJobsTest extends SdkTestBase {

    /** An installed plugin with data, native code and a compiled dex beside its PluginInfo. */
    private void installWithData() throws Exception {
        // Action 3 installs from the APK path, creating the plugin folder with
        // PluginInfo/base.apk, and the writes add data beside it.
        sdk.sdkAction(3, gameApk.getPath());
        write("files/save.dat");
        write("lib/libgame.so");
        write("classes.dex");
    }

    private void write(String name) throws Exception {
        File file = new File(pluginDir(), name);
        file.getParentFile().mkdirs();
        // Each file holds its own relative name, so every planted file is non-empty and distinct.
        Files.write(file.toPath(), name.getBytes());
    }

    /**
     * Action 4 clears by APK path and action 7 by package name, and both remove the whole plugin
     * folder; the reinstall between them is needed because the first clear deleted everything.
     */
    @Test
    public void clearsPluginDataByApkAndByPackage() throws Exception {
        installWithData();
        sdk.sdkAction(4, gameApk.getPath());
        assertFalse(pluginDir().exists());

        installWithData();
        sdk.sdkAction(7, GAME);
        assertFalse(pluginDir().exists());
    }

    /**
     * Action 5 backs up into a per-package subfolder of the given folder, and action 6 copies it
     * back after action 7 has wiped the plugin.
     */
    @Test
    public void backsUpAndRestoresPluginData() throws Exception {
        installWithData();
        File backup = tmp.newFolder("backup");
        sdk.sdkAction(5, gameApk.getPath(), backup.getPath());
        assertTrue(new File(backup, GAME + "/files/save.dat").exists());

        sdk.sdkAction(7, GAME);
        sdk.sdkAction(6, gameApk.getPath(), backup.getPath());
        assertTrue(new File(pluginDir(), "files/save.dat").exists());
    }

    @Test
    public void typedBackupTypes0And1RoundTrip() throws Exception {
        installWithData();
        File backup = tmp.newFolder("typed");
        // Action 25 sets the folder that the typed backup 26 and restore 28 use.
        sdk.sdkAction(25, backup.getPath());

        // Type 1 without removal copies PluginInfo and lib into the backup and leaves the plugin
        // in place; deleting the .so then proves restore 28 with type 1 brings it back.
        sdk.sdkAction(26, GAME, 1, false);
        assertTrue(new File(backup, GAME + "/PluginInfo/base.apk").exists());
        assertTrue(new File(backup, GAME + "/lib/libgame.so").exists());
        new File(pluginDir(), "lib/libgame.so").delete();
        sdk.sdkAction(28, GAME, 1);
        assertTrue(new File(pluginDir(), "lib/libgame.so").exists());

        // Type 0 with removal deletes the data but keeps PluginInfo/base.apk. It records 3 in
        // platform_bapps and the backup folder in platform_papps, and restore 28 clears both
        // marks.
        sdk.sdkAction(26, GAME, 0, true);
        assertFalse(new File(pluginDir(), "files/save.dat").exists());
        assertTrue(new File(pluginDir(), "PluginInfo/base.apk").exists());
        assertEquals(3, prefs("platform_bapps").getInt(GAME, 0));
        assertEquals(backup.getPath(), prefs("platform_papps").getString(GAME, null));
        sdk.sdkAction(28, GAME, 0);
        assertRestoredAndUnmarked();
    }

    @Test
    public void typedBackupKeepsThePluginWhenTheCopyFails() throws Exception {
        installWithData();
        File backup = tmp.newFolder("typed");
        sdk.sdkAction(25, backup.getPath());
        // A plain file where the package's backup folder would go makes the copy fail.
        Files.write(new File(backup, GAME).toPath(), new byte[0]);

        // After the failed copy the plugin's data must still exist and no backup mark is recorded,
        // so removal happens only after a successful copy.
        sdk.sdkAction(26, GAME, 0, true);
        assertTrue(new File(pluginDir(), "files/save.dat").exists());
        assertFalse(prefs("platform_bapps").contains(GAME));
    }

    /**
     * Checks the state every typed restore must leave: data back in place and neither preference
     * mark present.
     */
    private void assertRestoredAndUnmarked() {
        assertTrue(new File(pluginDir(), "files/save.dat").exists());
        assertFalse(prefs("platform_bapps").contains(GAME));
        assertFalse(prefs("platform_papps").contains(GAME));
    }

    @Test
    public void typedBackupType2LeavesTheDexAndKeepsRemovalFlags() throws Exception {
        installWithData();
        // A compiled dex is planted where the plugin folder keeps its dex files.
        write("PluginInfo/dex/" + GAME + ".dex");
        File backup = tmp.newFolder("typed");
        sdk.sdkAction(25, backup.getPath());

        sdk.sdkAction(26, GAME, 2, true);
        assertTrue(new File(backup, GAME + "/files/save.dat").exists());
        // Type 2 leaves classes.dex out of the backup while still removing the plugin's data and
        // recording 2 in platform_bapps.
        assertFalse(new File(backup, GAME + "/classes.dex").exists());
        assertFalse(new File(pluginDir(), "files/save.dat").exists());
        assertEquals(2, prefs("platform_bapps").getInt(GAME, 0));
        assertEquals(backup.getPath(), prefs("platform_papps").getString(GAME, null));

        File dex = new File(pluginDir(), "PluginInfo/dex/" + GAME + ".dex");
        // The dex is rewritten before restore; reading recompiled afterwards shows that a type 2
        // restore does not overwrite the plugin's dex.
        Files.write(dex.toPath(), "recompiled".getBytes());
        sdk.sdkAction(28, GAME, 2);
        assertRestoredAndUnmarked();
        assertEquals("recompiled", new String(Files.readAllBytes(dex.toPath())));
    }

    @Test
    public void whitelistsAndStoresTheClientProxy() {
        // Action 24 stores 1 for the package in platform_wlist.
        sdk.sdkAction(24, GAME);
        assertEquals(1, prefs("platform_wlist").getInt(GAME, 0));
        // Action 37 returns null and keeps the host:port string as given under cproxy in
        // client_proxy.
        assertNull(sdk.sdkAction(37, "127.0.0.1:8888"));
        assertEquals("127.0.0.1:8888", prefs("client_proxy").getString("cproxy", null));
    }

    @Test
    public void networkChangeStartsTheDownloadServiceOnlyWhenConnected() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Clearing first means only services started by this test are seen.
        shadowOf(app).clearStartedServices();
        // A disconnected Wi-Fi network: action 20 with a connectivity broadcast must start no
        // service.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        sdk.sdkAction(20, app, change);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        sdk.sdkAction(20, app, change);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".action.dlcomp", started.getAction());
        assertTrue(started.getBooleanExtra("checkPeriod", false));

        // a broadcast that reaches a fresh process before the SDK was initialised
        Field appContext = PldaSdkts.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        // Nulling the static field by reflection reproduces an uninitialised SDK;
        // handleSdkReceiver must still start the service from the context it is given.
        appContext.set(null, null);
        PldaSdkts.handleSdkReceiver(app, change);
        assertEquals(app.getPackageName() + ".action.dlcomp", shadowOf(app).getNextStartedService().getAction());
    }
}
