/*
 * Robolectric tests of SDK init and exit, extraction of the embedded plugin, and resolution of the
 * plugin's source path. Init reads the channel id from manifest metadata and fetches a spare
 * domain through a local stub server. Source path lookup returns the host APK while a background
 * extraction runs, and the extracted APK once it has finished. A stale extracted config triggers a
 * fresh extraction, and installing the extracted APK removes the extraction folder and its record.
 */
package com.zaltaro.tny;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;

import com.zaltaro.tny.stubs.SpareDomainServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InitExtractTest extends SdkTestBase {

    @Test
    public void initStartsTheDownloadServiceAndStoresTheSpareDomain() throws Exception {
        // Puts chid c7 into the host's manifest metadata, which SdkUtil.getChannelId reads.
        Bundle metaData = new Bundle();
        metaData.putString("chid", "c7");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        try (SpareDomainServer server = new SpareDomainServer(Collections.singletonMap("c7", "spare.example.net"))) {
            // System proxy properties send HttpURLConnection traffic to the local stub, which
            // answers channel c7 with the spare domain, so no real network is used.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            shadowOf(app).clearStartedServices();
            // Action 0 initialises the SDK and starts <package>.action.dlcomp aimed at the host's
            // own package.
            sdk.sdkAction(0, app);

            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(app.getPackageName() + ".action.dlcomp", started.getAction());
            assertEquals(app.getPackageName(), started.getPackage());
            // The spare domain arrives asynchronously, so the test polls the domain preferences.
            waitFor(() -> "spare.example.net".equals(prefs("domain").getString("spareDomain", null)));
        } finally {
            // Cleared in finally so later tests do not route through the closed stub.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void exitWithPendingUpdateClearsTheFlagAndEndsTheProcess() {
        // With a pending update_info of 3, exit (action 1) rewrites it to 1 and kills the process,
        // which ShadowProcess records.
        prefs("platform").edit().putString("update_info", "3").commit();
        sdk.sdkAction(1);
        assertEquals("1", prefs("platform").getString("update_info", null));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void extractsTheEmbeddedPlugin() throws Exception {
        File out = new File(tmp.getRoot(), "out/plugin.apk");
        // Action 31 writes the plugin embedded in host.apk to the output path and returns 0,
        // byte-identical to the game APK. An empty path returns 1, and an APK with nothing
        // embedded returns 4.
        assertEquals(0, sdk.sdkAction(31, out.getPath(), copyResource("host.apk").getPath()));
        assertArrayEquals(Files.readAllBytes(gameApk.toPath()), Files.readAllBytes(out.toPath()));

        assertEquals(1, sdk.sdkAction(31, ""));
        assertEquals(4, sdk.sdkAction(31, out.getPath(), gameApk.getPath()));
    }

    @Test
    public void resolvesTheSourcePathThroughExtraction() throws Exception {
        // The first lookup returns the host APK while extraction runs in the background, and
        // waitFor polls the extracting flag until it clears.
        assertEquals(hostApk.getPath(), sdk.sdkAction(32, true));
        waitFor(() -> !SdkUtil.getInstance().extracting);
        String extracted = (String) sdk.sdkAction(32, true);
        File resFolder = new File(Environment.getExternalStorageDirectory(),
                "tny/." + app.getPackageName() + "/game_res");
        // After extraction the path comes from the config's relative path under game_res, and
        // update_info reads 1.
        assertEquals(new File(resFolder, "3rd/apk/game.apk").getPath(), extracted);
        assertEquals("1", prefs("platform").getString("update_info", null));

        // an older extracted config than the APK's is extracted again
        File config = new File(resFolder, "3rd/config/game.cfg");
        // Rewriting versionCode=1 to 0 makes the extracted config older than the one inside the
        // APK.
        Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()))
                .replace("versionCode=1", "versionCode=0").getBytes());
        // Lookup with false returns the host APK and deletes the stale extracted APK; lookup with
        // true then extracts again and later returns the same path.
        assertEquals(hostApk.getPath(), sdk.sdkAction(32, false));
        assertFalse(new File(extracted).exists());
        assertEquals(hostApk.getPath(), sdk.sdkAction(32, true));
        waitFor(() -> !SdkUtil.getInstance().extracting);
        assertEquals(extracted, sdk.sdkAction(32, true));

        // once installed, the extracted copy is no longer needed
        assertEquals(true, sdk.sdkAction(3, extracted));
        assertFalse(resFolder.exists());
        assertFalse(prefs("extractInfo").contains("resExtracted"));
    }
}
