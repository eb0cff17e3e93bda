/*
 * Robolectric tests that start MainActivity through its full lifecycle and check which page its
 * web view loads. The static helpers are also used by the plug-in tests: start builds the
 * activity, appView reads CordovaActivity's private web view, and lastLoadedUrl reads the URL the
 * WebView shadow last received.
 */
package com.drasara.npclwnf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.bugsnag.android.Bugsnag;
import com.drasara.tswrapper.TSWrapper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as Android does, then points Bugsnag at a receiver on this machine. */
    public static MainActivity start(String bugsnagEndpoint) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bugsnag.setEndpoint(bugsnagEndpoint);
        return activity;
    }

    public static CordovaWebView appView(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        // appView is not public on CordovaActivity, so access checks are turned off to read it.
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    public static String lastLoadedUrl(CordovaActivity activity) throws Exception {
        return shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl();
    }

    @Test
    public void startLoadsBundledPageWithPluginFromConfig() throws Exception {
        MainActivity activity = start("http://127.0.0.1:9/");
        assertEquals("file:///android_asset/www/index.html", lastLoadedUrl(activity));
        assertTrue(appView(activity).getPluginManager().getPlugin("TSWrapper") instanceof TSWrapper);
    }

    @Test
    public void startLoadsDownloadedFilesOnceAnUpdateCompleted() throws Exception {
        // Committed before start so that onCreate already sees the flag and loads the files-folder
        // copy.
        RuntimeEnvironment.getApplication().getSharedPreferences(TSWrapper.TS_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(TSWrapper.LOAD_FROM_INTERNAL, true).commit();
        MainActivity activity = start("http://127.0.0.1:9/");
        assertEquals("file://" + activity.getFilesDir() + "/www/index.html", lastLoadedUrl(activity));
    }
}
