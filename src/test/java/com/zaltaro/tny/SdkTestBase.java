package com.zaltaro.tny;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.zaltaro.tny.bridge.ServiceBridge;
import com.zaltaro.tny.stubs.PluginEngineStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's side of every test: a fresh engine stand-in, the committed APKs, and an initialised SDK. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * pluginDir builds the game's plugin folder from this package name.
     */
    static final String GAME = "com.example.game";

    /**
     * JUnit deletes this folder and everything copied into it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * All of these are reassigned in setUpHost before every test.
     */
    Application app;
    PluginEngineStub engine;
    PldaSdkts sdk;
    File gameApk;
    File hostApk;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new engine is registered for every test, so its recorded calls, reports and flags
        // start empty instead of carrying over from an earlier test.
        engine = PluginEngineStub.registerFor(app);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        gameApk = copyResource("game.apk");
        hostApk = copyResource("host.apk");
        app.getApplicationInfo().sourceDir = hostApk.getPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the bridge and the SDK are static singletons: drop the engine that an earlier test bound
        Field bound = ServiceBridge.class.getDeclaredField("engine");
        bound.setAccessible(true);
        // The first null is the receiver, which is allowed because the field is static.
        bound.set(null, null);
        sdk = PldaSdkts.getInstance();
        sdk.sdkAction(0, app);
    }

    /**
     * Each call makes a new subfolder of the rule's folder, so the copy keeps its plain resource
     * name without clashing. A missing resource makes getResourceAsStream return null, and
     * Files.copy then throws NullPointerException.
     */
    File copyResource(String name) throws Exception {
        File file = new File(tmp.newFolder(), name);
        try (InputStream is = getClass().getResourceAsStream("/" + name)) {
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    File pluginDir() {
        return new File(app.getApplicationInfo().dataDir, "gameplugins/" + GAME);
    }

    /**
     * Checks the condition up to 100 times with 50 ms sleeps between checks, so it waits about
     * five seconds at most and stops early once the condition holds. For example, a condition that
     * turns true after 120 ms is seen after three sleeps. The assert runs the condition once more
     * and fails the test if it is still false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
