/*
 * Robolectric tests of the sdkAction calls that go through the plugin engine stub held in the base
 * class's engine field. They cover installing from an APK once the binder connects, and the engine
 * flags set for large and blocked APKs. They also cover installing an app the device already has,
 * starting, stopping and listing plugins, use reports, and feature and engine queries. Most
 * actions take either the APK path or the package name, and the tests assert the raw values
 * sdkAction returns.
 */
package com.zaltaro.tny;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zaltaro.tny.bridge.ServiceBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EngineJobsTest extends SdkTestBase {

    @Test
    public void installFromApkBindsTheEngineFirst() {
        // With binding made asynchronous, the first install returns false because no engine is
        // bound yet; idling the main looper delivers onServiceConnected, so isSupported turns
        // true.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false);
        assertEquals(false, sdk.sdkAction(3, gameApk.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ServiceBridge.isSupported());

        // The retry succeeds and sets no engine flags for an ordinary APK; an empty path returns
        // false.
        assertEquals(true, sdk.sdkAction(3, gameApk.getPath()));
        assertTrue(new File(pluginDir(), "PluginInfo/base.apk").exists());
        assertEquals(0, engine.getFlags(GAME));
        assertEquals(false, sdk.sdkAction(3, ""));
    }

    @Test
    public void largeAndBlockedPluginsAreFlaggedInTheEngine() throws Exception {
        // Copies blocked.apk and adds a large stored entry so the APK exceeds the 20 MiB threshold
        // of ConfigManager.isLargeGame.
        File large = tmp.newFile("large.apk");
        try (ZipFile in = new ZipFile(copyResource("blocked.apk"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(large))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                out.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream is = in.getInputStream(entry)) {
                    is.transferTo(out);
                }
            }
            // 21 * 1048576 = 22020096 bytes, above the 20971520-byte threshold.
            byte[] padding = new byte[21 * 1048576];
            CRC32 crc = new CRC32();
            crc.update(padding);
            ZipEntry pad = new ZipEntry("assets/padding");
            // STORED keeps the zeros uncompressed so the file really grows, and a stored entry
            // needs its size and CRC set before putNextEntry.
            pad.setMethod(ZipEntry.STORED);
            pad.setSize(padding.length);
            pad.setCrc(crc.getValue());
            out.putNextEntry(pad);
            out.write(padding);
        }

        assertEquals(true, sdk.sdkAction(3, large.getPath()));
        // Expects both flag bits together on the package, one combined value of 5242880.
        assertEquals(1048576 | 4194304, engine.getFlags("com.whatsapp.game"));
    }

    @Test
    public void installsAnAppTheDeviceHas() throws Exception {
        // Registers the game as installed on the device with a launcher activity, so installApp
        // and queries 40 and 41 find it through the package manager.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo game = app.getPackageManager().getPackageArchiveInfo(gameApk.getPath(), 0);
        game.applicationInfo.sourceDir = gameApk.getPath();
        pm.installPackage(game);
        ComponentName main = new ComponentName(GAME, GAME + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        assertTrue(sdk.installApp(app, gameApk.getPath()));
        // Action 40 returns the PackageInfo, and action 41 is true for the installed package and
        // false for an absent one.
        assertEquals(GAME, ((PackageInfo) sdk.sdkAction(40, GAME)).packageName);
        assertEquals(true, sdk.sdkAction(41, GAME));
        assertEquals(false, sdk.sdkAction(41, "com.example.absent"));
    }

    @Test
    public void startsAndLaunchesInstalledPlugins() throws Exception {
        // Starting with 35 fails before the plugin is installed.
        assertEquals(false, sdk.sdkAction(35, gameApk.getPath()));
        sdk.sdkAction(3, gameApk.getPath());

        // 35 starts the plugin, 33 reports it running and 34 stops it; 21 starts it by package
        // name instead of path.
        assertEquals(true, sdk.sdkAction(35, gameApk.getPath()));
        assertEquals(true, sdk.sdkAction(33, gameApk.getPath()));
        sdk.sdkAction(34, gameApk.getPath());
        assertEquals(true, sdk.sdkAction(21, GAME));
        assertEquals(true, sdk.sdkAction(33, gameApk.getPath()));
        sdk.sdkAction(34, gameApk.getPath());
        // Action 2 completes asynchronously, so waitFor polls 33 until running; a second action 2
        // then ends with the engine stub recording transaction 59.
        assertEquals(true, sdk.sdkAction(2, gameApk.getPath()));
        waitFor(() -> (Boolean) sdk.sdkAction(33, gameApk.getPath()));
        assertEquals(true, sdk.sdkAction(2, gameApk.getPath()));
        waitFor(() -> engine.getCalls().contains(59));
    }

    @Test
    public void listsQueriesAndStopsPlugins() {
        sdk.sdkAction(3, gameApk.getPath());
        // Action 27 lists installed plugin packages, and action 40 accepts PackageManager flags.
        assertEquals(Collections.singletonList(GAME), sdk.sdkAction(27));
        PackageInfo info = (PackageInfo) sdk.sdkAction(40, GAME, PackageManager.GET_ACTIVITIES);
        assertEquals(GAME, info.packageName);
        // A freshly installed plugin is not running until 35 starts it, and 34 stops it again.
        assertEquals(false, sdk.sdkAction(33, gameApk.getPath()));

        sdk.sdkAction(35, gameApk.getPath());
        assertEquals(true, sdk.sdkAction(33, gameApk.getPath()));
        sdk.sdkAction(34, gameApk.getPath());
        assertEquals(false, sdk.sdkAction(33, gameApk.getPath()));
    }

    @Test
    public void reportsUseToTheEngine() {
        sdk.sdkAction(3, gameApk.getPath());
        // Action 29 takes the APK path and 30 the package, and each reports the package once to
        // the engine.
        sdk.sdkAction(29, gameApk.getPath());
        sdk.sdkAction(30, GAME);
        assertEquals(Arrays.asList(GAME, GAME), engine.getReported());
    }

    @Test
    public void featureProxyAndEngineCallsMapTheEnginesAnswer() {
        sdk.sdkAction(3, gameApk.getPath());
        // Action 36 is true for an installed package and false for an absent one. Action 38
        // answers per type, 1 or true. Action 39 is false before start and true after 35 starts
        // the plugin.
        assertEquals(true, sdk.sdkAction(36, "feature", GAME));
        assertEquals(false, sdk.sdkAction(36, "feature", "com.example.absent"));
        assertEquals(1, sdk.sdkAction(38, 2, GAME, gameApk.getPath()));
        assertEquals(true, sdk.sdkAction(38, 3, GAME, gameApk.getPath()));
        assertEquals(false, sdk.sdkAction(39, 1));
        sdk.sdkAction(35, gameApk.getPath());
        assertEquals(1, sdk.sdkAction(38, 1, GAME, gameApk.getPath()));
        assertEquals(true, sdk.sdkAction(38, 4, GAME, gameApk.getPath()));
        assertEquals(true, sdk.sdkAction(39, 1));
    }
}
