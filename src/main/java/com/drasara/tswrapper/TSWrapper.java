/*
 * Implements a Cordova plugin that keeps a local copy of web content in step with a remote JSON
 * manifest. The JavaScript side sends named commands to execute(), which sets the manifest URL,
 * records which optional bundles are wanted, checks for updates, and starts, pauses or resumes
 * downloads. An update check fetches the manifest over HTTP, compares each listed file with rows
 * in a SQLite table of entries, creates rows for new files and queues the files that need
 * fetching. Queued files are fetched asynchronously into the app's files/www directory, and each
 * success or failure updates shared counters that decide when to retry failed files or finish.
 * Finishing reports failures through Bugsnag, sets a preference flag so later launches load the
 * internal copy, and can reload the app at once.
 */
package com.drasara.tswrapper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.bugsnag.android.BeforeNotify;
import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.Bugsnag;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drasara.npclwnf.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* This class will serve as the 'glue' between the Cordova UI webView and the native SQLite DB.
*/
public class TSWrapper extends CordovaPlugin {

    /**
     * Each constant's name matches an action string the JavaScript side may send, because
     * execute() maps the action to a constant with Commands.valueOf.
     */
    private enum Commands {
        startDownload,
        pauseDownload,
        resumeDownload,
        checkDownloadProgress,
        checkForUpdate,
        setManifestUrl,
        reloadApp,
        downloadBundleRequest,
        deleteBundle,
        getBundlesNeeded
    }

    /**
     * Set to true by _startDownload; pause and resume act on the pool only after this is set.
     */
    private boolean downloadStarted = false;

    //Strings used throughout the class
    private static final String TAG = "TSWRAPPER";
    /**
     * Name of the private SharedPreferences file that holds the comma-separated bundlesNeeded list
     * and the LOAD_FROM_INTERNAL flag.
     */
    public static final String TS_PREFS = "TS_PREFS";
    /**
     * Preference key that completedUpdate sets to true once a download round has finished.
     */
    public static final String LOAD_FROM_INTERNAL = "LOAD_FROM_INTERNAL";
    private static final String WWW_DIR = "www";
    /**
     * Bundle key that marks a file as always wanted; such files skip the bundlesNeeded filter in
     * _checkForUpdate.
     */
    public static final String DEFAULT_BUNDLE = "initial";

    /**
     * Caps the retry rounds: checkDoneDownloading retries failed files only while numberRetries is
     * below this, so at most five rounds follow the first pass.
     */
    public static final int MAX_NUM_RETRIES = 5;
    public static final int NUM_DOWNLOADS = 3;

    /**
     * Static so that the static resolveInternalFile can reach the files directory; initialize()
     * fills it with the application context.
     */
    public static Context context;
    private String manifestUrl = "";
    private String manifestVersion = "";
    /**
     * Download bookkeeping shared with the response handlers: a round is over once numberDone plus
     * numberFailed reaches numberQueued.
     */
    public int numberQueued = 0;
    public int numberDone = 0;
    public int numberFailed = 0;
    public int numberRetries = 0;
    /**
     * Holds one filename/error map per failure in the current round; retryDownload clears it and
     * the Bugsnag callback empties it after attaching it to a report.
     */
    public ArrayList<Map<String, String>> failedDownloadErrors = new ArrayList<Map<String, String>>();
    /**
     * bytesRead grows from onProgress deltas, while bytesToRead is the sum of the manifest sizes
     * of the queued files; both are only reported by checkDownloadProgress.
     */
    public int bytesRead = 0;
    public int bytesToRead = 0;
    /**
     * Last manifest parsed by getManifest; downloadEntry and updateManifestDB read base_url and
     * other keys from it, so getManifest must run first.
     */
    public JSONObject downloadedManifest = new JSONObject();
    public AsyncHttpClient client = new AsyncHttpClient();
    /**
     * The HTTP client is bound to this pool in the constructor, so pausing the pool is how
     * downloads are paused.
     */
    public PausableThreadPoolExecutor downloadPool = PausableThreadPoolExecutor.newPausableThreadPool();
    /**
     * filesForDownload is filled by _checkForUpdate and walked by _startDownload, while
     * filesToRetry collects the entries that failed in the current round.
     */
    public ArrayList<FileToDownload> filesForDownload;
    public ArrayList<FileToDownload> filesToRetry;
    public String bundlesNeeded;
    /**
     * Taken from the first argument of the startDownload command; when true, completedUpdate
     * reloads the app from internal storage.
     */
    private boolean restartAfterComplete;
    /**
     * Opened by _getManifestFromDB and closed by closeManifestDB, so they hold the manifest_detail
     * connection between those two calls.
     */
    SQLiteDatabase db;
    ManifestDetailDbHelper mDbHelper;

    public TSWrapper() {
        mDbHelper = null;
        db = null;
        // Routing the client's requests through downloadPool lets _pauseDownload and
        // _resumeDownload control downloads already handed to the client.
        client.setThreadPool(downloadPool);
        filesForDownload = new ArrayList<FileToDownload>();
        filesToRetry = new ArrayList<FileToDownload>();
        restartAfterComplete = false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // context must be set here before any command runs, since the preference, database and
        // file helpers all read it.
        super.initialize(cordova, webView);
        setContext(cordova.getActivity().getApplicationContext());
    }

    public void setContext(Context ctx) {
        TSWrapper.context = ctx.getApplicationContext();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean isValidAction = true;
        // The switch below runs the handler named by the action string; each handler answers
        // through callbackContext itself.
        Commands cmd = Commands.valueOf(action);

        switch (cmd) {
            case startDownload:
                // Only startDownload reads a typed argument before dispatch: a boolean that
                // decides whether the app reloads after the update completes.
                restartAfterComplete = args.getBoolean(0);
                startDownload(callbackContext);
                break;
            case pauseDownload:
                pauseDownload(callbackContext);
                break;
            case resumeDownload:
                resumeDownload(callbackContext);
                break;
            case checkDownloadProgress:
                checkDownloadProgress(callbackContext);
                break;
            case checkForUpdate:
                checkForUpdate(callbackContext);
                break;
            case setManifestUrl:
                setManifestUrl(args.getString(0), callbackContext);
                break;
            case reloadApp:
                reloadApp(callbackContext);
                break;
            case downloadBundleRequest:
                downloadBundleRequest(args.getString(0), callbackContext);
                break;
            case deleteBundle:
                deleteBundle(args.getString(0), callbackContext);
                break;
            case getBundlesNeeded:
                getBundlesNeeded(callbackContext);
                break;
            default:
                isValidAction = false;
        }


        return isValidAction;
    }

    /**
     * Adds a bundle key to the comma-separated bundlesNeeded preference, which _checkForUpdate
     * reads to decide which non-initial files to fetch; a key already in the list is rejected with
     * an error callback.
     */
    public void downloadBundleRequest(String bundleKey, CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("downloadBundleRequest");
        if (bundleKey != null && bundleKey.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(TS_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            String bundlesNeeded = settings.getString("bundlesNeeded", "");


            // An empty preference means no bundles are wanted yet, so the key is stored alone
            // without a separator.
            if (bundlesNeeded.length() > 0) {
                //  bundlesNeeded exists already. We need to make sure that it does not contain teh same bundle_key
                String[] bundlesNeededArr = bundlesNeeded.split(",");

                for (int i=0; i < bundlesNeededArr.length; i++) {
                    if (bundlesNeededArr[i].equals(bundleKey)) {
                        // error
                        callbackContext.error("duplicate bundle key found");
                        return;
                    }
                }
                // Example: a stored "maps,audio" plus key "video" becomes "maps,audio,video".
                bundlesNeeded = bundlesNeeded + "," + bundleKey;
                editor.putString("bundlesNeeded", bundlesNeeded);
            } else {
                editor.putString("bundlesNeeded", bundleKey);
            }
            // apply() writes the preference in the background; the in-memory value is updated at
            // once, so a later getString in this process sees the new list.
            editor.apply();
            JSONObject r = new JSONObject();
            try {
                r.put("success", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(r.toString());

        } else {
            callbackContext.error("Expected a bundle_key.");
        }
    }

    /**
     * Returns the raw comma-separated bundlesNeeded string, empty when nothing was requested.
     */
    public void getBundlesNeeded(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("getBundlesNeeded");
        SharedPreferences settings = context.getSharedPreferences(TS_PREFS, Context.MODE_PRIVATE);
        String bundlesNeeded = settings.getString("bundlesNeeded", "");
        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
            r.put("bundlesNeeded", bundlesNeeded);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(r.toString());
    }

    /**
     * The reload is posted to the UI thread by cordovaLoadFromHomeDir, so success is reported
     * before the reload has actually run.
     */
    public void reloadApp(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("reloadApp");
        cordovaLoadFromHomeDir();
        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(r.toString());
    }

    /**
     * The underscore setters change state without a callback; setManifestUrl and _checkForUpdate
     * wrap them.
     */
    public void _setManifestUrl(String url) {
        this.manifestUrl = url;
    }

    public void _setManifestVersion(String version) {
        this.manifestVersion = version;
    }

    /**
     * Rejects a null or empty URL; the URL is only checked for syntax later, when getManifest
     * builds a URL object from it.
     */
    public void setManifestUrl(String url, CallbackContext callbackContext) {
        if (url != null && url.length() > 0) {
            this._setManifestUrl(url);
            JSONObject r = new JSONObject();
            try {
                r.put("success", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(r.toString());
        } else {
            callbackContext.error("Expected a url.");
        }
    }

    /**
     * Writes a downloaded file to its save path and reports success, failure and progress
     * back to the owning TSWrapper so the download queue can be tracked and retried.
     */
    public class TSAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
        /**
         * ftd is the queued entry this response belongs to, and myBytesWritten is the last running
         * total seen in onProgress, used to work out per-call deltas.
         */
        String savePath;
        TSWrapper tsw;
        FileToDownload ftd;
        String fileName;
        int myBytesWritten;

        /**
         * fileName is read once from the entry's name so that failure logs and error reports can
         * name the file; a missing name leaves it empty and is only logged.
         */
        public TSAsyncHttpResponseHandler(TSWrapper tsw, String savePath, FileToDownload ftd) {
            super();
            this.savePath = savePath;
            this.tsw = tsw;
            this.ftd = ftd;
            fileName = "";
            myBytesWritten = 0;
            try {
                fileName = this.ftd.entry.getString("name");
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onStart() {
        }

        /**
         * Overwrites the file created by downloadEntry with the whole response body, then reports
         * success; if the file cannot be opened or written, the failure is reported instead, so
         * every response ends in exactly one of the two callbacks.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

            FileOutputStream outStream;
            try {
                outStream = new FileOutputStream(new File(savePath));
                try {
                    outStream.write(response);
                } finally {
                    outStream.close();
                }
                // fileDownloaded records the manifest details in SQLite only after the bytes are
                // on disk, so a failed write never marks the entry as current.
                tsw.fileDownloaded(ftd); // at this point the queue can move forward
            } catch (FileNotFoundException e) { // FileOutputStream
                Log.e(TAG, "save exception", e);
                tsw.fileFailed(ftd, fileName, e);
            } catch (IOException e) { // outStream.write() or close()
                Log.e(TAG, "save exception", e);
                tsw.fileFailed(ftd, fileName, e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            Log.e(TAG, "File failed to download: " + fileName);
            Log.e(TAG, "exception", e);
            tsw.fileFailed(ftd, fileName, e);
        }

        /**
         * bytesWritten is a running total for this request, so only the increase since the last
         * call is added to the shared bytesRead.
         */
        @Override
        public void onProgress(int bytesWritten, int totalSize) {
            super.onProgress(bytesWritten, totalSize);
            // Example: reports of 1000 and then 2500 bytes add 1000 and then 1500, for 2500 in
            // total.
            final int lastBytes = bytesWritten - myBytesWritten;
            myBytesWritten = bytesWritten;
            tsw.bytesRead += lastBytes;
        }

        @Override
        public void onRetry(int retryNo) {
            super.onRetry(retryNo);
        }
    }

    /**
     * Counts the failure, queues the entry for the next retry round, keeps the error for the
     * Bugsnag report, and then checks whether the round has ended.
     */
    public void fileFailed(FileToDownload ftd, String filename, Throwable e) {
        numberFailed++;
        filesToRetry.add(ftd);

        Map<String, String> errorData = new HashMap<String, String>();
        errorData.put("filename", filename);
        errorData.put("error", e.toString());

        Bugsnag.leaveBreadcrumb("Failed Download", BreadcrumbType.STATE, errorData);
        failedDownloadErrors.add(errorData);

        // Failures count toward round completion, so a round still ends when some files never
        // arrive.
        checkDoneDownloading();
    }

    /**
     * Writes the full entry details into the manifest_entry row, counts the file as done and
     * checks whether the round is over; returns the number of rows updated, or 0 if the JSON could
     * not be read, in which case the file is not counted.
     */
    public int fileDownloaded(FileToDownload ftd) {
        int num = 0;
        try {
            // The row was created earlier by createEntry without md5 or last_updated; filling them
            // in here means the next update check sees the file as current.
            num = updateEntry(ftd.entry);
            numberDone++;
            checkDoneDownloading();
            filesForDownload.remove(ftd);
        } catch (JSONException e) {
            Log.e(TAG, "update exception", e);
        }
        return num;
    }

    private void cordovaLoadFromHomeDir() {
        Bugsnag.leaveBreadcrumb("cordovaLoadFromHomeDir");
        Log.d(TAG, "loading INTERNAL");
        // WebView and activity work must run on the UI thread, and the download callbacks that
        // reach completedUpdate may be on other threads.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity m = (MainActivity) TSWrapper.this.cordova.getActivity();
                m.loadInternal();
            }
        });
    }

    /**
     * Sends one non-fatal Bugsnag report for the failed downloads of the finished round.
     */
    public void sendFailedDownloadReport() {
        Bugsnag.leaveBreadcrumb("sendFailedDownloadReport");
        Log.e(TAG, "sendFailedDownloadReport");

        // The callback runs before each report is sent; for a FailedDownloadException it attaches
        // each recorded failure as a "Failed Downloads" tab entry keyed by filename and then
        // empties the list.
        Bugsnag.beforeNotify(new BeforeNotify() {
            @Override
            public boolean run(com.bugsnag.android.Error error) {
                Throwable exception = error.getException();
                if (exception instanceof FailedDownloadException) {
                    for (Map<String, String> failedDownloadError : failedDownloadErrors) {
                        error.addToTab("Failed Downloads", failedDownloadError.get("filename"), failedDownloadError);
                    }
                    failedDownloadErrors.clear();
                }
                error.setContext(TSWrapper.context.getPackageName());
                // Returning true lets the report be sent.
                return true;
            }
        });

        Bugsnag.notify(new FailedDownloadException());
    }

    /**
     * Runs once per round after all retries are used up or every file has succeeded.
     */
    public void completedUpdate() {
        Bugsnag.leaveBreadcrumb("completedUpdate");

        if (this.numberFailed > 0) {
            // numberFailed is reset before reporting, while the failure details stay in
            // failedDownloadErrors until the Bugsnag callback attaches and clears them.
            this.numberFailed = 0;
            sendFailedDownloadReport();
        }
        SharedPreferences settings = context.getSharedPreferences(TS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The flag is written whether or not some files still failed after the last retry.
        editor.putBoolean(LOAD_FROM_INTERNAL, true);
        editor.apply();
        // update the preferences
        // set a variable so on the next load it knows to load from internal
        if (restartAfterComplete) {
            // load new files
            cordovaLoadFromHomeDir();
        }
    }

    /**
     * Called after every success or failure and from nowhere else in this class, so completion and
     * retry are decided by the callback that finishes the last outstanding file.
     */
    public void checkDoneDownloading() {
        Log.d(TAG, "Done downloading? " + this.numberDone + " of " + this.numberQueued + " (" + this.numberFailed + " failed)");
        // Example: 10 queued, 8 done and 2 failed gives 10 >= 10, which starts a retry;
        // retryDownload resets numberFailed to 0 and keeps numberDone, so after both retried files
        // succeed the totals read 10 done and 0 failed, and the update completes.
        if (this.numberDone + this.numberFailed >= this.numberQueued) {
            if (this.numberFailed > 0) {
                if (this.numberRetries < MAX_NUM_RETRIES) {
                    retryDownload();
                } else {
                    Bugsnag.leaveBreadcrumb("Hit max number of retries; continuing with failed downloads");
                    Log.d(TAG, "Hit max number of retries; continuing with failed downloads");
                    completedUpdate();
                }
            } else {
                completedUpdate();
            }
        }
    }

    /**
     * Relative path of the content directory, "/www/" on Unix-like paths, meant to be appended to
     * the files directory.
     */
    public static String getInternalPath() {
        return File.separator + WWW_DIR + File.separator;
    }

    /**
     * Maps a manifest file name to a file under files/www, with "." and ".." segments and symlinks
     * resolved by getCanonicalFile before the check.
     */
    private static File resolveInternalFile(String name) throws IOException {
        File base = new File(context.getFilesDir() + getInternalPath()).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        // Requiring base plus a separator as prefix rejects names that resolve outside the
        // directory, such as "../x", which resolves to files/x, as well as the base directory
        // itself.
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("File name outside of internal directory: " + name);
        }
        return file;
    }

    /**
     * The download URL is base_url plus the file name, joined without adding a separator, so
     * base_url is expected to end with one.
     */
    public void downloadEntry(FileToDownload ftd) throws JSONException {
        Log.d(TAG, "Downloading " + ftd.entry.getString("name"));
        String url = this.downloadedManifest.getString("base_url") + ftd.entry.getString("name");
        File saveFile;
        try {
            saveFile = resolveInternalFile(ftd.entry.getString("name"));
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
            fileFailed(ftd, ftd.entry.getString("name"), e);
            return;
        }
        // Parent directories are created and an empty file is made before the request, so
        // onSuccess only has to open and overwrite a path that exists.
        if (!saveFile.exists()) {
            saveFile.getParentFile().mkdirs(); // create the directory chain
            try {
                saveFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "exception", e);
                fileFailed(ftd, ftd.entry.getString("name"), e);
                return;
            }
        }
        String savePath = saveFile.getPath();

        // The request is asynchronous and its result comes back through the handler's callbacks,
        // so this method returns before the file is fetched.
        this.client.get(url, new TSAsyncHttpResponseHandler(TSWrapper.this, savePath, ftd));
        Log.d(TAG, "get async sent");
    }

    /**
     * Walks every entry queued by _checkForUpdate; a JSON error in one entry stops the loop and
     * propagates to startDownload.
     */
    public void _startDownload() throws MalformedURLException, JSONException {
        Log.d(TAG, "_startDownload");
        this.downloadStarted = true;
        for (FileToDownload ftd : this.filesForDownload) {
            downloadEntry(ftd);
        }
    }

    /**
     * Reports success 0 only if queuing hit a JSON or URL error; the value only means the requests
     * were issued, not that the files arrived.
     */
    public void startDownload(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("startDownload");
        int success = 1;
        try {
            _startDownload();
        } catch (JSONException e) {
            success = 0;
            Log.e(TAG, "exception", e);
        } catch (MalformedURLException e) {
            success = 0;
            Log.e(TAG, "exception", e);
        }
        JSONObject r = new JSONObject();
        try {
            r.put("success", success);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(r.toString());
    }

    /**
     * Starts the next retry round with only the files that failed in the one before.
     */
    public void retryDownload() {
        numberRetries++;
        Bugsnag.leaveBreadcrumb("retryDownload: attempt " + numberRetries + ", downloading " + numberFailed + " failed files");
        Log.d(TAG, "retryDownload: attempt " + numberRetries + ", downloading " + numberFailed + " failed files");
        // Resetting numberFailed while keeping numberDone lets the completion check in
        // checkDoneDownloading work against the same numberQueued across rounds.
        numberFailed = 0;
        failedDownloadErrors.clear();
        // The list is copied and cleared before any request is issued, so failures in the new
        // round are collected in a fresh filesToRetry.
        ArrayList<FileToDownload> filesToRetryCopy = new ArrayList<FileToDownload>(filesToRetry);
        filesToRetry.clear();

        try {
            _retryDownload(filesToRetryCopy);
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }
    }

    public void _retryDownload(ArrayList<FileToDownload> filesToRetry) throws JSONException {
        Log.d(TAG, "_retryDownload");
        for (FileToDownload ftd : filesToRetry) {
            downloadEntry(ftd);
        }
    }

    /**
     * Pausing the pool holds the client's requests; the public pauseDownload calls this only after
     * downloads have started.
     */
    public void _pauseDownload() {
        Log.e(TAG, "...pausing...");
        this.downloadPool.pause();
    }

    public void _resumeDownload() {
        Log.d(TAG, "...resuming...");
        this.downloadPool.resume();
    }

    public void pauseDownload(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("pauseDownload");
        if (this.downloadStarted) {
            this._pauseDownload();
        }
        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(r.toString());
    }

    public void resumeDownload(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("resumeDownload");
        if (this.downloadStarted) {
            this._resumeDownload();
        }
        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(r.toString());
    }

    /**
     * numberUnfinished carries numberQueued, the count of all files queued, while numberFinished
     * is the count of successes.
     */
    public void checkDownloadProgress(CallbackContext callbackContext) {
        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
            r.put("bytesRead", this.bytesRead);
            r.put("bytesToRead", this.bytesToRead);
            r.put("numberFinished", this.numberDone);
            r.put("numberUnfinished", this.numberQueued);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(r.toString());
    }

    /**
     * Thrown by getManifest on any network, status or parse problem; checkForUpdate turns it into
     * success 0 with an error message.
     */
    public class FailedManifestException extends Exception {
    }

    /**
     * Used only as the exception for the failed-download Bugsnag report, which the beforeNotify
     * callback recognises by type.
     */
    public class FailedDownloadException extends Exception {
    }
    /**
     * Fetches the manifest and compares each of its files against the entries stored in SQLite.
     * Files that are new, or newer with a different md5, are queued in filesForDownload.
     *
     * @return A boolean, true if update is required, false if not
     */

    public boolean _checkForUpdate() throws JSONException, FailedManifestException {
        // needsUpdate turns true if the manifest's top-level last_updated is newer than the stored
        // one, or if any file is queued.
        boolean needsUpdate = false;
        boolean needsBundleLogic = false;

        // get the settings so we can check the bundlesNeeded value
        SharedPreferences settings = context.getSharedPreferences(TS_PREFS, Context.MODE_PRIVATE);
        // The wanted bundles are split once here and matched against each file's own
        // comma-separated bundle_keys in the loop below.
        String bundlesNeeded = settings.getString("bundlesNeeded", "");
        String[] bundlesNeededArr = bundlesNeeded.split(",");

        //make sure we get a valid manifest, or else throw error
        try {
            // A malformed manifest URL ends the check with false, while network, status or parse
            // failures leave as FailedManifestException.
            this.getManifest();
        } catch (MalformedURLException e) {
            return needsUpdate;
        }
        // An empty object when no manifest was stored yet, so optInt("last_updated") below gives 0
        // and any positive downloaded timestamp marks an update.
        JSONObject storedManifest = getManifestFromDB();

        //check for manifest_version
        this._setManifestVersion(downloadedManifest.getString("manifest_version"));

        //set flag for using bundle_logic
        if (Integer.parseInt(manifestVersion) >= 2) {
            // Bundle filtering is on only for manifest version 2 or later with a non-empty bundles
            // array; otherwise every listed file is compared.
            if (downloadedManifest.getJSONArray("bundles").length() > 0) {
                needsBundleLogic =  true;
            } else {
                needsBundleLogic =  false;
            }
        }
        Log.d(TAG, "Bundle downloads enabled? " + needsBundleLogic);
        Bugsnag.leaveBreadcrumb("Bundle downloads enabled? " + needsBundleLogic);
        //check to make sure we have files
        JSONArray files;
        try {
            // A manifest without a files array ends the check with false and nothing queued.
            files = this.downloadedManifest.getJSONArray("files");
        } catch (JSONException e) {
            Log.e(TAG, "manifest exception: " + e.toString());
            Log.d(TAG, this.downloadedManifest.toString());
            return needsUpdate;
        }
        //check top-level last updated.
        Log.d(TAG, "manifest update: " + this.downloadedManifest.getInt("last_updated") + ">" + storedManifest.optInt("last_updated"));
        // Example: downloaded last_updated 1700 against a stored 1600 sets needsUpdate even if no
        // file changed.
        if (this.downloadedManifest.getInt("last_updated") > storedManifest.optInt("last_updated"))
            needsUpdate = true;

        //instantiate a database for file entries and then query it
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        // One query reads every stored entry, and the cursor is rewound and scanned again for each
        // manifest file.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String[] projection = {
                "_id",
                "name",
                "bundle_keys",
                "last_updated_ISO",
                "last_updated",
                "md5",
                "size"
        };
        String[] selectionArgs = {};
        String selection = "";
        Cursor cursor = db.query("manifest_entry", projection, selection, selectionArgs, null, null, null);
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);
            boolean entryInDB = false;
            boolean needsEntryUpdate = true;
            // position before the first row so the scan below includes every row
            cursor.moveToPosition(-1);
            // enforce the if bundles exist, only mark those that are requried
            // check for bundle_keys here to determine what bundles the file
            // is needed.  Compare against local value

            if (needsBundleLogic && !entry.getString("bundle_keys").equals(DEFAULT_BUNDLE)) {
                // With bundles requested, a non-initial file is wanted only if one of its bundle
                // keys is in bundlesNeeded; example: file keys "maps,audio" and wanted "audio"
                // match, so the file is compared below.
                if (bundlesNeeded.length() > 0) {
                    //file isn't autodownload
                    //assume the file does not need to be downloaded unless we determine
                    // that in the next comparison
                    needsEntryUpdate = false;
                    //check if the bundle_key this file belongs to matches anything in bundlesNeeded
                    String entryBundles = entry.getString("bundle_keys");
                    String[] bundlesEntryArr = entryBundles.split(",");

                    // The inner break only leaves the scan of this entry's keys; once set,
                    // needsEntryUpdate stays true for the rest of the outer loop.
                    for (int a=0; a < bundlesNeededArr.length; a++) {
                        for (int b=0; b < bundlesEntryArr.length; b++) {
                            if (bundlesNeededArr[a].equals(bundlesEntryArr[b])) {
                                // set needsEntryUpdate to true
                                needsEntryUpdate = true;
                                break;
                            }
                        }
                    }
                } else {
                    // the value is not "initial", but there is nothing in in bundlesneeded so we no do download
                    needsEntryUpdate = false;
                    // With no bundles requested, a non-initial file is marked as present so that
                    // no row is created and nothing is queued.
                    entryInDB = true;
                }

            }

            // storedVals ends up holding the row that matched by name, or the last row scanned if
            // none matched, and is handed to FileToDownload.
            ContentValues storedVals = new ContentValues();
            if (!needsBundleLogic || needsEntryUpdate) {
                // Linear scan by name: both flags are reset for each row, so they describe only
                // the matching row, or end false when no row matches.
                while (cursor.moveToNext()) {
                    entryInDB = false;
                    needsEntryUpdate = false;
                    storedVals = new ContentValues();

                    DatabaseUtils.cursorRowToContentValues(cursor, storedVals);
                    if (storedVals.getAsString("name").equals(entry.getString("name"))) {
                        entryInDB = true;
                        // A row without last_updated was created but never completed by
                        // fileDownloaded, so the file is fetched again.
                        if (storedVals.getAsInteger("last_updated") == null) {
                            needsEntryUpdate = true;
                        } else {
                            // Both conditions must hold: example, manifest last_updated 200
                            // against stored 150 with the same md5 is not queued, while a
                            // different md5 is.
                            if (entry.getInt("last_updated") > storedVals.getAsInteger("last_updated")
                                    && !entry.getString("md5").equals(storedVals.getAsString("md5"))) {
                                needsEntryUpdate = true;
                            }
                        }
                        break;
                    }
                }
            } else {
                // does not need bundle_key, so mark as in the DB
                Log.d(TAG, "This entry is not needed, contains BUNDLE_KEYS: " + entry.getString("bundle_keys"));
                // Skipped files are treated as present so that the block below neither creates a
                // row nor queues them.
                entryInDB = true; // mark this so we don't create the entry
            }

            // A file with no stored row gets one now, with only name, size and bundle keys, and is
            // always queued.
            if (!entryInDB) {
                this.createEntry(entry);
                needsEntryUpdate = true;
            }
            if (needsEntryUpdate) {
                needsUpdate = true;
                // Each queued file adds its manifest size to bytesToRead and one to numberQueued,
                // which checkDoneDownloading uses to detect the end of the round.
                FileToDownload ftd = new FileToDownload(entry, storedVals, entryInDB);
                filesForDownload.add(ftd);
                bytesToRead += entry.getInt("size");
                this.numberQueued++;
            }
        }
        cursor.close();
        db.close();
        mDbHelper.close();
        // The stored manifest header is replaced during the check, before any file is downloaded.
        updateManifestDB();

        return needsUpdate;
    }
    /**
     * Copies base_url, manifest_version and the timestamps from downloadedManifest into the single
     * manifest_detail row, updating the first row if one exists or inserting one otherwise.
     */
    public void updateManifestDB() {
        Log.d(TAG, "update manifest in the db");
        // This cursor comes from the field-held connection opened by _getManifestFromDB, while the
        // write below uses its own helper; both are closed at the end.
        Cursor manCursor = _getManifestFromDB();
        ContentValues newManifest = new ContentValues();
        try {
            newManifest.put( "base_url", this.downloadedManifest.getString( "base_url" ) );
            newManifest.put( "manifest_version", this.downloadedManifest.getString( "manifest_version" ) );
            newManifest.put( "last_updated", this.downloadedManifest.getInt( "last_updated" ) );
            newManifest.put( "last_updated_ISO", this.downloadedManifest.getString( "last_updated_ISO" ) );
        } catch( JSONException e ) {
            Log.e( TAG, "exception", e );
        }

        ManifestDetailDbHelper mDbHelper = new ManifestDetailDbHelper( context );
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if( manCursor.moveToFirst() ) {
            String whereClause = "_id = ?";
            String[] whereArgs = new String[]{ manCursor.getString( 0 ) };

            db.update( "manifest_detail", newManifest, whereClause, whereArgs );
        } else {
            db.insert("manifest_detail", ManifestDetailContract.ManifestDetail.COLUMN_NAME_NULLABLE, newManifest);
        }
        manCursor.close();
        db.close();
        mDbHelper.close();
        // closeManifestDB closes the field-held connection only after manCursor has been closed.
        closeManifestDB();
    }
    /**
     * Reads the first row whose name matches and returns its name and last_updated as strings; a
     * matching row must exist, because the cursor is read without checking moveToNext.
     */
    public Map getEntryByName(String name) {
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String[] projection = {
                "_id",
                "name",
                "size",
                "last_updated_ISO",
                "last_updated"
        };
        String selection = "name = ?";
        String[] selectionArgs = {name};
        Cursor cursor = db.query("manifest_entry", projection, selection, selectionArgs, null, null, null);
        cursor.moveToNext();
        Map data = new HashMap<String, String>();
        data.put("name", cursor.getString(1));
        data.put("last_updated", cursor.getString(4));
        cursor.close();
        db.close();
        mDbHelper.close();
        return data;
    }

    /**
     * Same as getEntryByName but matched on the row id, with the same need for an existing row.
     */
    public Map getEntryByID(long rowID) {
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String[] projection = {
                "_id",
                "name",
                "size",
                "last_updated_ISO",
                "last_updated"
        };
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(rowID)};
        Cursor cursor = db.query("manifest_entry", projection, selection, selectionArgs, null, null, null);
        cursor.moveToNext();
        Map data = new HashMap<String, String>();
        data.put("name", cursor.getString(1));
        data.put("last_updated", cursor.getString(4));
        cursor.close();
        db.close();
        mDbHelper.close();
        return data;
    }

    /**
     * Inserts a row with only name, size and, for version 2 manifests, bundle_keys; returns the
     * new row id from SQLiteDatabase.insert.
     */
    public long createEntry(JSONObject entry) {
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Leaving out md5 and last_updated marks the row as incomplete until fileDownloaded fills
        // them in.
        ContentValues values = modifyEntry(entry, false);
        long newRowId = db.insert("manifest_entry", ManifestEntryContract.ManifestEntry.COLUMN_NAME_NULLABLE, values);
        db.close();
        mDbHelper.close();
        return newRowId;
    }

    /**
     * Empties both tables; a failure on one is logged and the other is still cleared.
     */
    public void clearDB() {
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            db.delete("manifest_entry", null, null);
        } catch (SQLiteException e) {
            Log.d(TAG, "unable to delete manifest entries");
            Log.e(TAG, e.toString());
        }
        db.close();
        mDbHelper.close();
        ManifestDetailDbHelper mDbHelper2 = new ManifestDetailDbHelper(context);
        SQLiteDatabase db2 = mDbHelper2.getWritableDatabase();
        try {
            db2.delete("manifest_detail", null, null);
        } catch (SQLiteException e) {
            Log.d(TAG, "unable to delete manifest detail");
            Log.e(TAG, e.toString());
        }
        db2.close();
        mDbHelper2.close();
    }

    /**
     * Removes a bundle key from the bundlesNeeded preference, then deletes the files, and their
     * rows, whose bundle keys no longer match any remaining wanted bundle.
     */
    public void deleteBundle(String bundleKey, CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("deleteBundle");
        SharedPreferences settings = context.getSharedPreferences(TS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String bundlesNeeded = settings.getString("bundlesNeeded", "");

        //
        // Remove the bundleKey from bundlesNeeded
        //
        String newBundlesNeeded = "";

        // Example: "maps,audio,video" without "audio" is rebuilt as "maps,video,", and
        // String.split drops the trailing empty string, so later splits give ["maps", "video"].
        String[] bundlesNeededArr = bundlesNeeded.split(",");

        for (int i = 0; i < bundlesNeededArr.length; i++) {
            if (!bundlesNeededArr[i].equals(bundleKey)) {
                newBundlesNeeded = newBundlesNeeded + bundlesNeededArr[i] + ",";
            }
        }
        // drop a leading comma
        if (newBundlesNeeded.length() >= 1 && ",".equals(newBundlesNeeded.substring(0, 1))) {
            newBundlesNeeded = newBundlesNeeded.substring(1);
        }
        // The rebuilt list keeps its trailing comma when stored.
        Log.d(TAG, "NEW bundlesNeeded value " + newBundlesNeeded);

        editor.putString("bundlesNeeded", newBundlesNeeded);
        editor.apply();


        //
        // Loop through the files in the manifest.db
        //
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        // Files are deleted from disk and from the table while the outer cursor is still open on
        // the same connection.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String[] projection = {
                "name",
                "bundle_keys"
        };
        // LIKE with wildcards on both sides matches the key anywhere in bundle_keys, including
        // inside a longer key, so each row is checked again by exact key below.
        String selection = "bundle_keys like ?";
        String[] selectionArgs = {"%" + bundleKey + "%"};

        //cursor-->list of files with the bundleKey requested
        Cursor cursor = db.query("manifest_entry", projection, selection, selectionArgs, null, null, null);
        //To delete the file from the filesystem based on the filename, which is in projection index 0
        while(cursor.moveToNext()) {
            // Starts false for each row and turns true when any of the row's keys is still in the
            // remaining wanted list.
            boolean multiBundleNeeded = false;

            bundlesNeededArr = newBundlesNeeded.split(",");
            String[] entryBundlesArr = cursor.getString(1).split(",");

            // Example: a row keyed "maps,audio" with "maps" still wanted is kept, while a row
            // keyed only "audio" is deleted.
            for (int i=0; i < bundlesNeededArr.length; i++) {
                for (int b=0; b < entryBundlesArr.length; b++) {
                    if (bundlesNeededArr[i].equals(entryBundlesArr[b])) {
                        // this file is still needed by another bundle, so don't delete
                        multiBundleNeeded = true;
                    }
                }
            }
            if (!multiBundleNeeded) {
                //no remaining bundle needs this file, so remove it
                Log.d(TAG, "Deleting" + cursor.getString(0));
                try {
                    // The stored name goes through resolveInternalFile, so a name resolving
                    // outside files/www throws and that row is skipped and logged.
                    File file = resolveInternalFile(cursor.getString(0));
                    file.delete();
                    String projection2[] = {
                            "name",
                            "bundle_keys",
                            "last_updated",
                            "md5"
                    };
                    String selection1 = "name = ?";
                    String selectionArgs1[] = {cursor.getString(0)};
                    // This second query only logs the row that is about to be deleted.
                    Cursor cursor2 = db.query("manifest_entry", projection2, selection1, selectionArgs1, null, null, null);
                    while(cursor2.moveToNext()) {
                        Log.d(TAG, "\nName :" + cursor2.getString(0) + " \n Bundle_Keys: "+ cursor2.getString(1) + "\nLast Updated: " + cursor2.getString(2) + "\nMD5: "+ cursor2.getString(3));
                    }
                    cursor2.close();
                    // After deleting the file from the disk we now remove it from the DB
                    String whereClause = "name= ?";
                    String[] whereArgs = {cursor.getString(0)};
                    // The row is removed so that a later update check sees the file as absent.
                    int num = db.delete("manifest_entry", whereClause, whereArgs);
                    Log.d(TAG, "deleting entry: " + cursor.getString(0) + " rows affected "+ num);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }

            }
        }
        cursor.close();

        db.close();
        mDbHelper.close();


        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(r.toString());
    }

    /**
     * Writes the full details of a downloaded file into the row with the same name and returns the
     * number of rows changed.
     */
    public int updateEntry(JSONObject entry) throws JSONException {
        ManifestEntryDbHelper mDbHelper = new ManifestEntryDbHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // With include_details set, md5, last_updated and last_updated_ISO are written, which
        // stops _checkForUpdate from queuing the file again.
        ContentValues dbEntry = modifyEntry(entry, true);
        String whereClause = "name = ?";
        String[] whereArgs = {dbEntry.getAsString("name")};
        int num = db.update("manifest_entry", dbEntry, whereClause, whereArgs);
        db.close();
        mDbHelper.close();
        return num;
    }

    /**
     * Builds the column values for an entry; a missing JSON key is logged and the values read
     * before it are still returned.
     */
    public ContentValues modifyEntry(JSONObject entry, boolean include_details) {
        ContentValues values = new ContentValues();
        try {
            values.put("name", entry.getString("name"));
            values.put("size", entry.getString("size"));
            //if the manifest is v2 or later then it should have a key entry called bundle_keys
            if (Integer.parseInt(manifestVersion) >= 2) {
                // manifestVersion must already hold a number set by _checkForUpdate, since
                // Integer.parseInt throws NumberFormatException otherwise.
                values.put("bundle_keys", entry.getString("bundle_keys"));
            }

            if (include_details) {
                values.put("md5", entry.getString("md5"));
                values.put("last_updated", entry.getInt("last_updated"));
                values.put("last_updated_ISO", entry.getString("last_updated_ISO"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }
        return values;
    }

    /**
     * Always answers through the success callback, with success 0 and, for manifest failures, an
     * error message when the check could not run.
     */
    public void checkForUpdate(CallbackContext callbackContext) {
        Bugsnag.leaveBreadcrumb("checkForUpdate");
        JSONObject r = new JSONObject();
        try {
            r.put("success", 1);
            // The check also fills filesForDownload and the counters, so it must run before
            // startDownload.
            r.put("needsUpdate", this._checkForUpdate());
        } catch (JSONException e) {
            Log.e(TAG, "checkForUpdate: " + e.toString());
            try {
                r.put("success", 0);
            } catch (JSONException e2) {
                Log.e(TAG, "checkForUpdate: " + e2.toString());
            }
        } catch (FailedManifestException e) {
            Log.e(TAG, "checkForUpdate: " + e.toString());
            try {
                r.put("success", 0);
                r.put("error", "Unable to get manifest");
            } catch (JSONException e2) {
                Log.e(TAG, "checkForUpdate: " + e2.toString());
            }
        }
        // Callers tell failure apart by the success field rather than by an error callback.
        callbackContext.success(r.toString());
    }

    /**
     * Opens the manifest_detail database into the mDbHelper and db fields and returns a cursor
     * over all rows; the caller must close the cursor and then call closeManifestDB.
     */
    private Cursor _getManifestFromDB() {
        mDbHelper = new ManifestDetailDbHelper(context);
        db = mDbHelper.getWritableDatabase();
        String[] projection = {
                "_id",
                "base_url",
                "manifest_version",
                "last_updated_ISO",
                "last_updated"
        };
        String[] selectionArgs = {};
        String selection = "";
        // An empty selection with no arguments returns every row.
        return db.query("manifest_detail", projection, selection, selectionArgs, null, null, null);
    }

    /**
     * Closes the connection stored in the fields by the last _getManifestFromDB call.
     */
    private void closeManifestDB(){
        mDbHelper.close();
        db.close();
    }

    /**
     * Returns the first stored manifest row as JSON, or an empty object when the table has no
     * rows.
     */
    public JSONObject getManifestFromDB() {
        Cursor cursor = _getManifestFromDB();
        JSONObject returnObj = new JSONObject();
        // Only the first row is read; updateManifestDB keeps the table at one row by updating that
        // row in place.
        if (cursor.moveToFirst()) {
            try
            {
                returnObj.put("_id", cursor.getString(0));
                returnObj.put("base_url", cursor.getString(1));
                returnObj.put("manifest_version", cursor.getString(2));
                returnObj.put("last_updated_ISO", cursor.getString(3));
                returnObj.put("last_updated", cursor.getInt(4));
            }
            catch (JSONException e) {
                Log.e(TAG, "exception", e);
            }
        }
        cursor.close();
        closeManifestDB();
        return returnObj;
    }

    /**
     * Fetches and parses the manifest, storing it in downloadedManifest before returning it.
     */
    public JSONObject getManifest() throws MalformedURLException, FailedManifestException {
        //follow a single 301 redirection from the manifest URL
        Bugsnag.leaveBreadcrumb("getManifest");

        BufferedReader input;
        HttpURLConnection conn;
        StringBuilder response = new StringBuilder();
        String line;
        // This URL is built outside the try, so a malformed manifest URL leaves as
        // MalformedURLException, which _checkForUpdate turns into a false result.
        URL u = new URL(this.manifestUrl);
        try {
            conn = (HttpURLConnection) u.openConnection();
            // Only a 301 is followed, and only once; any other status, including a second
            // redirect, falls through to the 200 check.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                // A malformed or missing Location here throws inside the try, and since
                // MalformedURLException is an IOException it becomes FailedManifestException.
                URL redirectURL = new URL(conn.getHeaderField("Location"));
                Log.d(TAG, "Redirecting to URL: " + redirectURL);
                conn = (HttpURLConnection) redirectURL.openConnection();
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Lines are joined without their line breaks, which does not change the meaning of
                // the JSON.
                input = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8192);
                try {
                    while ((line = input.readLine()) != null)
                        response.append(line);
                } catch (IOException e) {
                    Log.e(TAG, "getM exception 3", e);
                    Log.e(TAG, e.toString());
                    input.close();
                    throw new FailedManifestException();
                }
                input.close();
                try {
                    // downloadedManifest is replaced only when the body parses, so a bad body
                    // leaves the previous manifest in place.
                    this.downloadedManifest = new JSONObject(response.toString());
                    return this.downloadedManifest;
                } catch (JSONException e) {
                    Log.e(TAG, "getM exception 1", e);
                    Log.e(TAG, e.toString());
                    throw new FailedManifestException();
                }
            } else {
                // Calling getResponseCode again returns the status already received rather than
                // issuing a new request.
                Log.e(TAG, "NOT 200 response got: " + conn.getResponseCode());
                throw new FailedManifestException();
            }
        } catch (IOException e) {
            // Any I/O error while connecting or reading the status is turned into
            // FailedManifestException.
            Log.e(TAG, "getM exception 2", e);
            Log.e(TAG, e.toString());
            throw new FailedManifestException();
        }
    }
}
