/*
 * Launches a package by building an intent and handing it to the plugin engine as proxy call 54.
 * The intent is either parsed from a URI or is a plain main/launcher intent.
 */
package com.zaltaro.tny;

import android.content.Intent;

import com.zaltaro.tny.bridge.ServiceBridge;

import java.net.URISyntaxException;

/** Launches an installed plugin through the plugin engine. */
public class AppLauncher {
    public static boolean launch(String pkg) {
        return launch(pkg, null);
    }

    public static boolean launch(String pkg, String uri) {
        Intent intent;
        // A null or empty uri falls back to the launcher intent, while a malformed one returns
        // false before the engine is called.
        if (uri != null && uri.length() > 0) {
            try {
                intent = Intent.parseUri(uri, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // setPackage runs after parsing, so it replaces any package the URI named and the intent
        // always targets pkg.
        intent.setPackage(pkg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Boolean.TRUE.equals turns a null reply, as callProxy gives when no engine is bound, into
        // false.
        return Boolean.TRUE.equals(ServiceBridge.callProxy(54, new Object[]{intent}));
    }
}
