/*
 * Starts the Cordova app and sets up Bugsnag error reporting. It then loads either the configured
 * launch page or, once the stored flag is set, index.html from the internal path under the app's
 * files folder.
 */
package com.drasara.npclwnf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bugsnag.android.Bugsnag;
import com.drasara.tswrapper.TSWrapper;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bugsnag.init(this);
        // after a completed update the app loads the downloaded files
        SharedPreferences settings = getSharedPreferences(TSWrapper.TS_PREFS, Context.MODE_PRIVATE);
        // The flag defaults to false, so a fresh install loads launchUrl.
        if (settings.getBoolean(TSWrapper.LOAD_FROM_INTERNAL, false)) {
            loadInternal();
        } else {
            loadUrl(launchUrl);
        }
    }

    public void loadInternal() {
        loadUrl("file://" + getFilesDir() + TSWrapper.getInternalPath() + "index.html");
    }
}
