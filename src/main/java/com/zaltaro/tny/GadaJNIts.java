/*
 * Returns the absolute path of the primary external storage directory.
 */
package com.zaltaro.tny;

import android.os.Environment;

public class GadaJNIts {
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
