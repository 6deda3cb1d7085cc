package com.jalrevik.android.app.client.app;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A phone's external storage, mounted from the moment the app's process starts (Robolectric's is not), so that
 * CoreManager.onCreate finds it for the log, the caches and the start's storage check.
 */
@Implements(Environment.class)
public class MountedStorage extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
