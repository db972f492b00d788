/*
 * Client of the plugin engine's binder. registerConnection binds the host's bridge service and
 * caches the binder in a static field. callProxy writes its arguments as one array, sends them
 * under an integer code and reads back a single value. The typed wrappers turn that value into a
 * result or a default. Until the service connects, every call returns null or that default instead
 * of blocking.
 */
package com.zaltaro.tny.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.zaltaro.tny.ConfigManager;

/** Client of the plugin engine, a service of the host app bound by the action {@code <package>.action.bridge}. */
public class ServiceBridge {
    /**
     * Codes used by the typed wrappers; other callers pass their own codes to callProxy directly,
     * as AppLauncher does with 54.
     */
    private static final int CODE_GET_VERSION = 1;
    private static final int CODE_GET_PACKAGE_INFO = 2;
    private static final int CODE_GET_INT = 3;
    private static final int CODE_SET_LONG_FLAG = 4;
    private static ServiceBridge instance = null;
    /**
     * Volatile because connection callbacks write it on the main thread while calls may read it
     * from any thread.
     */
    private static volatile IBinder engine = null;

    public static synchronized ServiceBridge getInstance() {
        if (instance == null) {
            instance = new ServiceBridge();
        }
        return instance;
    }

    public static void registerConnection(final ServiceConnection conn) {
        Context context = ConfigManager.getInstance().context;
        // For host package com.a the action is com.a.action.bridge, and setPackage keeps the bind
        // inside the host app.
        Intent intent = new Intent(context.getPackageName() + ".action.bridge");
        intent.setPackage(context.getPackageName());
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is stored before the caller's callback runs, so that callback can
                // already make engine calls.
                engine = service;
                conn.onServiceConnected(name, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on disconnect so later calls return null instead of using a dead binder.
                engine = null;
                conn.onServiceDisconnected(name);
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public static boolean isSupported() {
        return engine != null;
    }

    public static Object callProxy(int code, Object[] args) {
        // Read once into a local so a disconnect between the null check and transact cannot swap
        // the binder out.
        IBinder binder = engine;
        if (binder == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeArray(args);
            binder.transact(code, data, reply, 0);
            // This class's loader is passed so Parcelable replies such as PackageInfo can be
            // unmarshalled.
            return reply.readValue(ServiceBridge.class.getClassLoader());
        } catch (RemoteException e) {
            // A RemoteException becomes an unchecked exception naming the code; callProxySafely
            // turns it, and any other exception, into null.
            throw new IllegalStateException("plugin engine call " + code + " failed", e);
        } finally {
            // Both parcels go back to the pool on every path, including the exception path.
            data.recycle();
            reply.recycle();
        }
    }

    public static Object callProxySafely(int code, Object[] args) {
        try {
            return callProxy(code, args);
        } catch (Exception e) {
            return null;
        }
    }

    public int getVersion() {
        Object value = callProxy(CODE_GET_VERSION, null);
        // Any reply that is not an Integer, including null from an unbound engine, reads as 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    public PackageInfo getPackageInfo(String pkg, int flags) {
        Object value = callProxy(CODE_GET_PACKAGE_INFO, new Object[]{pkg, flags});
        return value instanceof PackageInfo ? (PackageInfo) value : null;
    }

    public int getInt(String key, int op) {
        Object value = callProxy(CODE_GET_INT, new Object[]{key, op});
        // Unlike getVersion, a missing or wrong-typed reply reads as -1.
        return value instanceof Integer ? (Integer) value : -1;
    }

    public void setLongFlag(String pkg, long flags) {
        // The reply is ignored, so an unbound engine makes this a silent no-op.
        callProxy(CODE_SET_LONG_FLAG, new Object[]{pkg, flags});
    }
}
