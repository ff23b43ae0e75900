/*
 * On every resume, reads the relay base URL from this package's manifest meta-data and asks
 * MaterialsUpdater to check for a newer "Stable" release, logging only the no-update and error
 * outcomes under the tag SRM.
 */
package com.ellelix.srm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public final class MainActivity extends Activity {
    private static final String TAG = "SRM";

    @Override
    protected void onResume() {
        super.onResume();
        String relayBaseUrl = null;
        try {
            relayBaseUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("relayBaseUrl");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // The check is started from onResume, not onCreate, so bringing the app back to the front
        // repeats it.
        MaterialsUpdater.checkInstalledWithRetry(this, relayBaseUrl, getPackageName(), "Stable", new MaterialsUpdater.Callback() {
            @Override
            public void onNoUpdate() {
                Log.i(TAG, "No update available");
            }

            @Override
            public void onError(Exception error) {
                Log.w(TAG, "Update check failed: " + error);
            }
        });
    }
}
