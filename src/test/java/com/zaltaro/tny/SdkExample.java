package com.zaltaro.tny;

import android.app.Application;
import android.os.Environment;

import com.zaltaro.tny.stubs.PluginEngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/** The host's part: run with {@code mvn -q test -Dtest=SdkExample}. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PluginEngineStub.registerFor(app);
        // Robolectric then calls onServiceConnected inside bindService itself rather than on a
        // later looper turn, so any binding the SDK starts is connected before the call that
        // started it returns.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        File hostApk = copyResource("host.apk");
        File gameApk = copyResource("game.apk");
        app.getApplicationInfo().sourceDir = hostApk.getPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        PldaSdkts sdk = PldaSdkts.getInstance();
        System.out.println("0 init: " + sdk.sdkAction(0, app));
        System.out.println("3 install " + gameApk.getName() + ": " + sdk.sdkAction(3, gameApk.getPath()));
        System.out.println("35 start: " + sdk.sdkAction(35, gameApk.getPath()));
        System.out.println("27 installed plugins: " + sdk.sdkAction(27));
        System.out.println("33 running: " + sdk.sdkAction(33, gameApk.getPath()));
    }

    /**
     * createTempFile has already made an empty file at this path, so without REPLACE_EXISTING
     * Files.copy would throw FileAlreadyExistsException.
     */
    private static File copyResource(String name) throws Exception {
        File file = File.createTempFile("example", "-" + name);
        Files.copy(SdkExample.class.getResourceAsStream("/" + name), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return file;
    }
}
