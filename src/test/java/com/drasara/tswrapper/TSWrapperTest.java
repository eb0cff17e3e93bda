/*
 * Robolectric tests for the TSWrapper plug-in. Each test calls its actions through execute with a
 * callback that captures the PluginResult. A local HttpServer serves the manifest and its files,
 * counts requests per path and collects Bugsnag report bodies. Tests build the manifest with
 * serve, point the plug-in at it with setManifestUrl, check for an update, start the download and
 * run the main looper until LOAD_FROM_INTERNAL is stored. They then check the www copy in the
 * files folder, manifest.db rows and request counts.
 */
package com.drasara.tswrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.drasara.npclwnf.MainActivity;
import com.drasara.npclwnf.MainActivityTest;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The plug-in's jobs, called as the plug-in manager calls them for the page, against a manifest served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TSWrapperTest {
    private HttpServer server;
    private String host;
    /**
     * Bodies served per request path; a path with no entry answers 404.
     */
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    /**
     * Requests per path; a path never requested has no key, so tests assert null rather than zero.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Bodies posted to /bugsnag, one per report received.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * File entries of the served manifest, grown by each serve call and written into
     * /manifest.json every time.
     */
    private final JSONArray files = new JSONArray();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into host.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every request is counted before it is answered, including the /bugsnag posts and the
            // /moved redirect.
            hits.merge(path, 1, Integer::sum);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The request body is read in full for every path, but only /bugsnag keeps it.
            exchange.getRequestBody().transferTo(body);
            byte[] page = pages.get(path);
            if (path.equals("/bugsnag")) {
                reports.add(body.toString(StandardCharsets.UTF_8));
                // An empty page makes the reply below a 200 with no body.
                page = new byte[0];
            } else if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", host + "/manifest.json");
                // Length -1 means no body, so the client has to follow the Location header to
                // reach /manifest.json.
                exchange.sendResponseHeaders(301, -1);
                exchange.close();
                return;
            }
            // A missing page answers 404, and a null or empty page gets length -1, so neither
            // sends bytes; for example /missing has no entry and gets 404 with no body.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null || page.length == 0 ? -1 : page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (page != null) out.write(page);
            }
        });
        server.start();
        // Served as HTML so that checkForUpdate receives a manifest that is not JSON.
        pages.put("/notjson", "<html>".getBytes(StandardCharsets.UTF_8));
        // The activity starts after the server so that Bugsnag reports reach /bugsnag on it.
        activity = MainActivityTest.start(host + "/bugsnag");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private TSWrapper plugin() throws Exception {
        // The instance the activity's plug-in manager created, looked up by its service name.
        return (TSWrapper) MainActivityTest.appView(activity).getPluginManager().getPlugin("TSWrapper");
    }

    private PluginResult exec(String action, Object... args) throws Exception {
        PluginResult[] result = new PluginResult[1];
        // The callback ignores its web view and only keeps the result, so nothing reaches a page.
        plugin().execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext("TSWrapper1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        });
        // Read straight after execute, so an action that answers later leaves this null, and ok or
        // error would then fail on it.
        return result[0];
    }

    private JSONObject ok(String action, Object... args) throws Exception {
        PluginResult result = exec(action, args);
        // Compared by ordinal because getStatus returns the status as an int.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getStrMessage());
    }

    private String error(String action, Object... args) throws Exception {
        PluginResult result = exec(action, args);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    /** Serves a file and lists it in the manifest. */
    private void serve(String name, String bundleKeys, String body, int lastUpdated) throws Exception {
        pages.put("/files/" + name, body.getBytes(StandardCharsets.UTF_8));
        // md5 is "md5-" plus the body's String hashCode, so a test can compute the value the DB
        // should hold. size is the character count, which equals the byte count for this ASCII
        // text.
        files.put(new JSONObject().put("name", name).put("size", body.length()).put("md5", "md5-" + body.hashCode())
                .put("last_updated", lastUpdated).put("last_updated_ISO", "iso-" + lastUpdated).put("bundle_keys", bundleKeys));
        // The whole manifest is rebuilt on each call, taking this file's lastUpdated as its own
        // date and listing every file served so far under two bundle names.
        pages.put("/manifest.json", new JSONObject().put("manifest_version", "2").put("base_url", host + "/files/")
                .put("last_updated", lastUpdated).put("last_updated_ISO", "iso-" + lastUpdated)
                .put("bundles", new JSONArray().put("initial").put("extra")).put("files", files)
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveBundles() throws Exception {
        // Only index.html is in initial; shared.js lists both extra and more, and other.js is in a
        // bundle no test requests.
        serve("index.html", "initial", "<p>new</p>", 1700000000);
        serve("extra.js", "extra", "var extra;", 1700000000);
        serve("shared.js", "extra,more", "var shared;", 1700000000);
        serve("other.js", "other", "var other;", 1700000000);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(TSWrapper.TS_PREFS, Context.MODE_PRIVATE);
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 1000 times about 10 ms apart, roughly ten seconds, running queued
        // main-looper tasks between checks so that work posted to the main thread can happen.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held within the time allowed.
        assertTrue(done.getAsBoolean());
    }

    /**
     * A full update: set the URL, require that an update is needed, start the download with the
     * given restart choice, then wait until LOAD_FROM_INTERNAL is stored.
     */
    private void update(boolean restartAfterComplete) throws Exception {
        ok("setManifestUrl", host + "/manifest.json");
        assertTrue(ok("checkForUpdate").getBoolean("needsUpdate"));
        ok("startDownload", restartAfterComplete);
        waitFor(() -> prefs().getBoolean(TSWrapper.LOAD_FROM_INTERNAL, false));
    }

    private File downloaded(String name) {
        // The same www folder under the files folder that MainActivity loads from.
        return new File(activity.getFilesDir(), "www/" + name);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(downloaded(name).toPath()), StandardCharsets.UTF_8);
    }

    /** The named column of a file's manifest_entry row; null where there is no row. */
    private String column(String name, String column) {
        // A separate helper opens the same manifest.db, so the rows the plug-in wrote are visible
        // here.
        SQLiteDatabase db = new ManifestEntryDbHelper(activity).getReadableDatabase();
        try (Cursor cursor = db.query("manifest_entry", new String[]{column}, "name = ?", new String[]{name}, null, null, null)) {
            // getString returns INTEGER columns as text, so last_updated reads as "1700000001".
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private List<String> queued() throws Exception {
        List<String> names = new ArrayList<>();
        // filesForDownload holds what checkForUpdate queued; only the names are compared.
        for (FileToDownload ftd : plugin().filesForDownload) {
            names.add(ftd.entry.getString("name"));
        }
        return names;
    }

    @Test
    public void setManifestUrlRefusesAnEmptyUrl() throws Exception {
        // An empty URL gets an error result, while a real one answers success 1.
        assertEquals("Expected a url.", error("setManifestUrl", ""));
        assertEquals(1, ok("setManifestUrl", host + "/manifest.json").getInt("success"));
    }

    @Test
    public void checkForUpdateFollowsRedirectAndQueuesInitialFiles() throws Exception {
        serveBundles();
        // /moved answers 301 to /manifest.json, so a successful check shows the redirect was
        // followed.
        ok("setManifestUrl", host + "/moved");
        JSONObject answer = ok("checkForUpdate");
        assertEquals(1, answer.getInt("success"));
        assertTrue(answer.getBoolean("needsUpdate"));
        // No bundle was requested, so only the initial file index.html is queued.
        assertEquals(Arrays.asList("index.html"), queued());
    }

    @Test
    public void checkForUpdateWithoutManifestAnswersError() throws Exception {
        // A 404 and a non-JSON body each still give an OK result, carrying success 0 and the same
        // error text.
        for (String path : new String[]{"/missing", "/notjson"}) {
            ok("setManifestUrl", host + path);
            JSONObject answer = ok("checkForUpdate");
            assertEquals(0, answer.getInt("success"));
            assertEquals("Unable to get manifest", answer.getString("error"));
        }
    }

    @Test
    public void startDownloadSavesFilesAndReloadsFromThem() throws Exception {
        serve("index.html", "initial", "<p>new</p>", 1700000000);
        serve("js/app.js", "initial", "var app;", 1700000001);
        // Passing true is expected to reload the web view from the downloaded index.html, which
        // the last assertion checks.
        update(true);
        assertEquals("<p>new</p>", read("index.html"));
        assertEquals("var app;", read("js/app.js"));
        assertEquals("md5-" + "var app;".hashCode(), column("js/app.js", "md5"));
        assertEquals("1700000001", column("js/app.js", "last_updated"));
        assertEquals("file://" + activity.getFilesDir() + "/www/index.html", MainActivityTest.lastLoadedUrl(activity));

        ok("setManifestUrl", host + "/manifest.json");
        // The stored entries now match the served manifest, so a second check finds nothing to
        // fetch.
        assertFalse(ok("checkForUpdate").getBoolean("needsUpdate"));
    }

    @Test
    public void startDownloadRefusesNamesOutsideWww() throws Exception {
        // The name reaches above www with "..", so the file must not appear in the files folder,
        // and /x, where the path /files/../x resolves, must not be requested.
        serve("../x", "initial", "outside", 1700000000);
        ok("setManifestUrl", host + "/manifest.json");
        ok("checkForUpdate");
        ok("startDownload", false);
        assertFalse(new File(activity.getFilesDir(), "x").exists());
        assertNull(hits.get("/x"));
    }

    @Test
    public void failedDownloadIsRetriedThenReported() throws Exception {
        serve("index.html", "initial", "<p>new</p>", 1700000000);
        serve("gone.js", "initial", "var gone;", 1700000000);
        // gone.js stays listed in the manifest, but every fetch of it gets 404.
        pages.remove("/files/gone.js");
        // a folder where the file goes: fetched, but it can't be saved
        serve("unsaved.js", "initial", "var unsaved;", 1700000000);
        downloaded("unsaved.js").mkdirs();
        update(false);
        // Each failing file is fetched once and then retried MAX_NUM_RETRIES times; with 3 retries
        // that would be 4 requests.
        assertEquals(1 + TSWrapper.MAX_NUM_RETRIES, (int) hits.get("/files/gone.js"));
        assertEquals(1 + TSWrapper.MAX_NUM_RETRIES, (int) hits.get("/files/unsaved.js"));
        // The report is sent in the background, so the test waits until it arrives; both failed
        // names are in this one report.
        waitFor(() -> reports.size() == 1);
        String report = reports.get(0);
        assertTrue(report.contains("FailedDownloadException"));
        assertTrue(report.contains("Failed Downloads"));
        assertTrue(report.contains("gone.js"));
        assertTrue(report.contains("unsaved.js"));
    }

    @Test
    public void pausedDownloadWaitsUntilResumed() throws Exception {
        serve("index.html", "initial", "<p>old</p>", 1700000000);
        update(false);
        // Paused with no download running, so the next download is held from its start.
        ok("pauseDownload");

        // Drops the old index.html entry so that serve can list it again with new content and a
        // later date.
        files.remove(0);
        serve("index.html", "initial", "<p>new</p>", 1700000100);
        serve("app.js", "initial", "var app;", 1700000100);
        assertTrue(ok("checkForUpdate").getBoolean("needsUpdate"));
        ok("startDownload", false);
        TSWrapper plugin = plugin();
        // each queued download has a pool thread, held before it fetches anything
        waitFor(() -> plugin.downloadPool.getActiveCount() == 2);
        // The one request to index.html came from the first update; neither file has been
        // requested while paused.
        assertEquals(1, (int) hits.get("/files/index.html"));
        assertNull(hits.get("/files/app.js"));

        ok("resumeDownload");
        // Once numberDone reaches numberQueued, every queued file has finished after the resume.
        waitFor(() -> plugin.numberDone == plugin.numberQueued);
        assertEquals("<p>new</p>", read("index.html"));
        assertEquals("var app;", read("app.js"));
    }

    @Test
    public void checkDownloadProgressCountsEveryByte() throws Exception {
        serve("index.html", "initial", "<p>new</p>", 1700000000);
        serve("app.js", "initial", "var app;", 1700000000);
        update(false);
        JSONObject progress = ok("checkDownloadProgress");
        // "<p>new</p>" is 10 bytes and "var app;" is 8, so both counts are 18 when everything has
        // been read.
        assertEquals(18, progress.getInt("bytesToRead"));
        assertEquals(18, progress.getInt("bytesRead"));
        assertEquals(2, progress.getInt("numberFinished"));
        assertEquals(2, progress.getInt("numberUnfinished"));
    }

    @Test
    public void reloadAppLoadsDownloadedIndex() throws Exception {
        // The files-folder path is loaded even though no update has run.
        ok("reloadApp");
        assertEquals("file://" + activity.getFilesDir() + "/www/index.html", MainActivityTest.lastLoadedUrl(activity));
    }

    @Test
    public void downloadBundleRequestAddsEachKeyOnce() throws Exception {
        ok("downloadBundleRequest", "extra");
        // A repeated key and an empty key each give an error; accepted keys come back joined by
        // commas in the order they were added.
        assertEquals("duplicate bundle key found", error("downloadBundleRequest", "extra"));
        assertEquals("Expected a bundle_key.", error("downloadBundleRequest", ""));
        ok("downloadBundleRequest", "more");
        assertEquals("extra,more", ok("getBundlesNeeded").getString("bundlesNeeded"));
    }

    @Test
    public void requestedBundleIsDownloadedWithInitialFiles() throws Exception {
        serveBundles();
        ok("downloadBundleRequest", "extra");
        update(false);
        assertEquals("var extra;", read("extra.js"));
        assertEquals("var shared;", read("shared.js"));
        assertTrue(downloaded("index.html").exists());
        // other.js is in no requested bundle, so it is neither saved nor requested.
        assertFalse(downloaded("other.js").exists());
        assertNull(hits.get("/files/other.js"));
    }

    @Test
    public void deleteBundleDropsFilesNoOtherBundleNeeds() throws Exception {
        serveBundles();
        ok("downloadBundleRequest", "extra");
        ok("downloadBundleRequest", "more");
        update(false);
        // extra.js goes from disk and DB, but shared.js stays because the still-needed bundle more
        // lists it too.
        ok("deleteBundle", "extra");
        assertArrayEquals(new String[]{"more"}, ok("getBundlesNeeded").getString("bundlesNeeded").split(","));
        assertFalse(downloaded("extra.js").exists());
        assertNull(column("extra.js", "name"));
        assertEquals("var shared;", read("shared.js"));
        assertEquals("shared.js", column("shared.js", "name"));
    }

    @Test
    public void sqliteCallsReadWhatUpdateStoredUntilClearDB() throws Exception {
        serve("index.html", "initial", "<p>new</p>", 1700000000);
        update(false);
        TSWrapper plugin = plugin();
        // The stored last_updated comes back as the string "1700000000".
        assertEquals("1700000000", plugin.getEntryByName("index.html").get("last_updated"));
        // createEntry returns the new row id, which is then used to read the row back.
        long id = plugin.createEntry(new JSONObject().put("name", "new.js").put("size", 1).put("bundle_keys", "initial"));
        assertEquals("new.js", plugin.getEntryByID(id).get("name"));
        // The manifest_detail values that the update stored from the served manifest.
        JSONObject manifest = plugin.getManifestFromDB();
        assertEquals(host + "/files/", manifest.getString("base_url"));
        assertEquals("2", manifest.getString("manifest_version"));

        plugin.clearDB();
        // After clearDB the manifest object has no keys and manifest_entry has no rows.
        assertEquals(0, plugin.getManifestFromDB().length());
        assertEquals(0, DatabaseUtils.queryNumEntries(new ManifestEntryDbHelper(activity).getReadableDatabase(), "manifest_entry"));
    }
}
