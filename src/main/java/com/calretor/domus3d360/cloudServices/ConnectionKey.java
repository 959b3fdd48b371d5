package com.calretor.domus3d360.cloudServices;

import android.os.Build;

import com.calretor.domus3d360.BuildConfig;

/**
 * Class generator of the ecnrypted key to make safe the REST connection.
 */
public class ConnectionKey {

    int versionCode = BuildConfig.VERSION_CODE;

    /**
     * Generates the key
     *
     * @return the key
     */
    public String getEncryptKey() {

        // Fields joined by underscores: client key, versionCode, Unix time in seconds, device
        // model. The key changes every second.
        return String.format("%s_%s_%s_%s", "YOUR_CLIENT_KEY", versionCode, Long.toString(System.currentTimeMillis() / 1000), Build.MODEL);
    }
}
