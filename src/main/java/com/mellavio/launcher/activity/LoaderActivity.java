/*
 * Installs the game files: once the bound DownloadService connects and storage permission is held,
 * startInstall runs InitControlHashesTask, which downloads a JSON manifest of relative file names
 * with a hash and size for each and fills fileHashes and fileSizes. On success that task starts
 * DownloadFilesTask, which collects files that are missing, the wrong size or hash-mismatched into
 * fileList and fetches each one through downloadFile, streaming the bytes to disk. Pause, resume
 * and cancel come from buttons, from the service's listener callbacks or from intent actions, and
 * reach the worker threads only through the shared isPaused and isCancelled flags that every loop
 * polls. Progress is shown both on screen and in the service, and a finished install checks the
 * account name before launching the game activity.
 */
package com.mellavio.launcher.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.mellavio.cr.R;
import com.mellavio.cr.core.GTASA;
import com.mellavio.launcher.service.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import session.SelectedAccount;

import config.AppLinks;

import ini.IniFile;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import org.json.simple.parser.JSONParser;

import toast.ToastHelper;

import util.FileDownloader;
import util.FileHasher;

/**
 * Acts as the service's DownloadListener, so notification actions reach the same pause, resume and
 * cancel paths as the buttons. The task fields are touched on the UI thread, while the two atomic
 * flags are also read by background threads.
 */
public class LoaderActivity extends AppCompatActivity implements DownloadService.DownloadListener {

    private Handler handler;
    private TextView titleText;
    private TextView fileProgressInfo;
    private ProgressBar loadProgressBar;
    private TextView progressText;
    private ProgressBar interProgressBar;
    private LinearLayout controlButtonsLayout;
    private Button pauseButton, resumeButton, cancelButton, repeatButton;
    private File hashesFile;
    private DownloadService downloadService;
    private boolean isBound = false;
    /**
     * Read by the hashes loop, the file loop and the byte copy in downloadFile on worker threads,
     * so it is atomic; a true value makes those loops sleep in place rather than exit.
     */
    private AtomicBoolean isPaused = new AtomicBoolean(false);
    /**
     * Once true, every worker loop returns its failure value at its next check; only startInstall
     * sets it back to false.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean(false);

    /**
     * Starts work only after the binder arrives, because the tasks report progress through
     * downloadService. The install needs both the service and storage permission, and it starts on
     * whichever of the two comes last.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadService = binder.getService();
            downloadService.setListener(LoaderActivity.this);
            isBound = true;

            // A pending pause means a download was already under way, so reconnecting only
            // refreshes the buttons instead of starting a new install, which would reset all
            // state.
            if (isPausedRequested) {
                postDownloadingState();
            } else {
                // Проверяем разрешения перед запуском нового процесса
                if (hasStoragePermission() && !isTaskRunning()) {
                    startInstall();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag; every service call elsewhere checks isBound first, so the
            // service simply stops receiving progress.
            isBound = false;
        }
    };
    /**
     * Both maps are keyed by the path relative to the install directory and are filled together by
     * InitControlHashesTask and read by DownloadFilesTask; a key is in one map only if it is in
     * the other.
     */
    private final HashMap<String, String> fileHashes = new HashMap<>();
    private final HashMap<String, Long> fileSizes = new HashMap<>();
    private InitControlHashesTask hashesTask = null;
    private DownloadFilesTask downloadTask = null;
    /**
     * Plain flag kept on the UI thread alongside isPaused; when the service reconnects it tells a
     * paused session apart from a fresh start.
     */
    private boolean isPausedRequested = false;
    /**
     * Relative names still to fetch. DownloadFilesTask rebuilds the list only when it is empty, so
     * resetDownloadState must clear it for a new check to happen.
     */
    private List<String> fileList = new ArrayList<>();
    /**
     * Index in fileList of the file being downloaded; the download loop begins from this value, so
     * it must be zero for a full pass.
     */
    private int downloadedIndex = 0;
    private int totalFileCount = 0;
    private String currentFileName = "";
    /**
     * Last whole percent sent to the service for the current file, so the service is called only
     * when the integer value changes.
     */
    private int lastPercent = 0;
    private int skippedCount = 0;
    /**
     * Tears everything down and leaves the screen for PreLoadActivity. The flag is set first so
     * worker threads, which never look at the task fields, stop at their next poll, and
     * cancel(true) also interrupts their sleeps. The service is told to cancel when bound;
     * otherwise it is stopped directly, because it was started with startService and would keep
     * running.
     */
    private void cancelDownload() {
        android.util.Log.d("LoaderActivity", "Cancel download requested");

        // 1. Set cancellation flag first
        isCancelled.set(true);
        isPaused.set(false);

        // 2. Stop all running tasks
        if (hashesTask != null) {
            hashesTask.cancel(true);
            hashesTask = null;
        }

        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        // 3. Reset all download state completely
        resetDownloadState();

        // 4. Update UI immediately
        postControlsVisible(false);
        // Called directly rather than posted, so this method expects to run on the UI thread,
        // which handleIntent, the button handlers and the listener callbacks all ensure.
        repeatButton.setVisibility(View.VISIBLE);
        runOnUiThread(this::showCancelledState);

        // 5. Stop the service
        if (isBound) {
            downloadService.cancelDownload();
        } else {
            // If service not bound, stop it directly
            stopService(new Intent(this, DownloadService.class));
        }

        // 6. Clear notifications
        NotificationManagerCompat.from(getApplicationContext()).cancel(2);

        // 7. Show confirmation
        showToast("Загрузка отменена");

        // 8. Navigate to PreLoadActivity
        startActivity(new Intent(this, PreLoadActivity.class));
        // Finishing leads to onDestroy, which sees isCancelled set and asks the service to cancel
        // once more before unbinding.
        finish();
    }
    /**
     * Fetches one URL into filePath on the calling worker thread and returns a status: 200 after a
     * full copy, the server's code for any other HTTP status, and -1 for a directory failure,
     * interruption, cancellation or IOException. DownloadFilesTask treats only 200 as success, so
     * any other return stops the whole run. expectedSize, taken from the manifest, stands in when
     * the server sends no Content-Length.
     */
    private int downloadFile(String urlString, String filePath, Long expectedSize) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // Set connection and read timeouts
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            // Keep the connection alive; ask for the bytes as they are, since they are saved unchanged
            urlConnection.setRequestProperty("Connection", "keep-alive");
            urlConnection.setRequestProperty("Accept-Encoding", "identity");

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            Log.d("downloadFileInThread", "URL: " + urlString + ", Response: " + responseCode);

            // Checked before the old file is deleted, so a failing status leaves any existing copy
            // in place.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("downloadFileInThread", "Ошибка при загрузке: Код " + responseCode + " для " + urlString);
                return responseCode;
            }

            // Remove the old file and create parent directories if they don't exist
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            File parentDir = file.getParentFile();
            if (!parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    Log.e("downloadFileInThread", "Failed to create directory: " + parentDir.getPath());
                    return -1;
                }
            }

            file.createNewFile();
            InputStream inputStream = urlConnection.getInputStream();
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            byte[] buffer = new byte[65536];
            int bufferLength;
            long downloadedSize = 0;
            // getContentLength returns -1 when the header is missing; the check below then
            // replaces it with the manifest size.
            long totalSize = urlConnection.getContentLength();
            long lastUpdateTime = 0;
            long startTime = System.currentTimeMillis();
            long lastDownloadedSize = 0;
            double speed = 0; // in MB/s

            // If content length is unknown, use expected size from hashes
            if (totalSize <= 0 && expectedSize != null) {
                totalSize = expectedSize;
                Log.w("downloadFileInThread", "Using expected file size: " + totalSize);
            }

            if (totalSize <= 0) {
                Log.w("downloadFileInThread", "Unknown file size for: " + urlString);
            }

            // Each read fills up to 64 KiB. Pause is checked after the read and before the write,
            // so a chunk read just before a pause stays in the buffer and is written after resume,
            // and no bytes are lost.
            while ((bufferLength = inputStream.read(buffer)) != -1) {
                // Wait while the download is paused
                while (isPaused.get() && !isCancelled.get()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }

                // Closes both streams before returning -1, which the caller treats as a stop.
                if (isCancelled.get()) {
                    fileOutputStream.close();
                    inputStream.close();
                    return -1;
                }

                fileOutputStream.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                // Screen and service updates happen at most once per 500 ms, so a fast link does
                // not flood the UI thread with posts.
                long currentTime = System.currentTimeMillis();

                // Update the UI with download progress
                if (currentTime - lastUpdateTime > 500) {
                    // Calculate download speed
                    if (currentTime - startTime > 1000) {
                        // Speed is the bytes since the last sample divided by the seconds since
                        // that sample: 3,145,728 new bytes over 1500 ms gives 3.0 / 1.5 = 2.0
                        // MB/s. startTime then moves forward, so each figure covers only the
                        // latest window. Samples less than a second apart report 0, which drops
                        // the speed from the text.
                        speed = (downloadedSize - lastDownloadedSize) / 1024.0 / 1024.0 / ((currentTime - startTime) / 1000.0);
                        lastDownloadedSize = downloadedSize;
                        startTime = currentTime;
                    } else {
                        speed = 0;
                    }

                    // Format sizes with one decimal place
                    String downloadedMB;
                    String totalMB;
                    String unit;

                    // The unit is chosen by the total size, not by the bytes so far: a 5 MB file
                    // shows 0.5/5.0 MB early on, while a 900 KB file shows 450.0/900.0 KB. An
                    // unknown total (zero or below) always takes the KB branch.
                    if (totalSize >= 1024 * 1024) {
                        downloadedMB = String.format("%.1f", (double) downloadedSize / (1024 * 1024));
                        totalMB = String.format("%.1f", (double) totalSize / (1024 * 1024));
                        unit = "MB";
                    } else {
                        downloadedMB = String.format("%.1f", (double) downloadedSize / 1024);
                        totalMB = String.format("%.1f", (double) totalSize / 1024);
                        unit = "KB";
                    }

                    // Format string with speed info if available
                    String infoText;
                    if (totalSize > 0) {
                        if (speed > 0) {
                            infoText = String.format("%s: %s/%s %s (%.1f MB/s)",
                                    currentFileName, downloadedMB, totalMB, unit, speed);
                        } else {
                            infoText = String.format("%s: %s/%s %s",
                                    currentFileName, downloadedMB, totalMB, unit);
                        }
                    } else {
                        // If total size is unknown, just show downloaded size
                        infoText = String.format("%s: %s %s",
                                currentFileName, downloadedMB, totalSize >= 1024 * 1024 ? "MB" : "KB");
                    }

                    // Posted because this code runs on a worker thread; infoText is effectively
                    // final, so the lambda can capture it.
                    runOnUiThread(() -> setTitleText(infoText));

                    // Update service progress
                    if (isBound && totalSize > 0) {
                        // Integer percent of this file: 3 MB of 8 MB gives 0.375 * 100 = 37.
                        int progress = (int) ((downloadedSize / (float) totalSize) * 100);
                        if (progress != lastPercent) {
                            lastPercent = progress;
                            downloadService.setCurrentFile(currentFileName, progress, 100);
                        }
                    }

                    lastUpdateTime = currentTime;
                }
            }

            // Report the finished file to the service
            if (isBound && totalSize > 0) {
                // Sent even when the last throttled update stopped short of 100, so the service
                // always ends a file of known size at full.
                downloadService.setCurrentFile(currentFileName, 100, 100);
            }

            fileOutputStream.close();
            inputStream.close();

            Log.d("downloadFileInThread", "File downloaded successfully: " + filePath +
                    " (" + downloadedSize + " bytes)");
            return HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e("downloadFileInThread", "Ошибка IOException: " + e.getMessage() + " для " + urlString, e);
        }

        return -1;
    }
    /**
     * Maps the three action strings, which arrive with the launch intent or through onNewIntent,
     * onto the same methods the buttons use. A null intent, a null action or any other action does
     * nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        switch (intent.getAction()) {
            case "com.mellavio.launcher.ACTION_PAUSE":
                pauseDownload();
                break;
            case "com.mellavio.launcher.ACTION_RESUME":
                resumeDownload();
                break;
            case "com.mellavio.launcher.ACTION_CANCEL":
                cancelDownload();
                break;
        }
    }
    /**
     * Below API 23 the install-time grant is enough. From 23 on, both read and write must be
     * granted, and if either is missing the install waits for onRequestPermissionsResult.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // На API 23+ проверяем разрешения
        return checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Binds the views once. The control row and the repeat button start hidden and appear only
     * when DownloadFilesTask has files to fetch or when a run has failed; savedInstanceState is
     * not read.
     */
    private void initViews(Bundle savedInstanceState) {
        titleText = findViewById(R.id.brp_launcher_load_progress_titile);
        fileProgressInfo = findViewById(R.id.brp_launcher_file_progress_info);
        loadProgressBar = findViewById(R.id.brp_launcher_load_progress_bar);
        progressText = findViewById(R.id.brp_launcher_load_progress_text);
        interProgressBar = findViewById(R.id.brp_launcher_load_progress_bar_inter);
        controlButtonsLayout = findViewById(R.id.control_buttons_layout);
        pauseButton = findViewById(R.id.pause_button);
        resumeButton = findViewById(R.id.resume_button);
        cancelButton = findViewById(R.id.cancel_button);
        repeatButton = findViewById(R.id.repeat_button);
        controlButtonsLayout.setVisibility(View.GONE);
        repeatButton.setVisibility(View.GONE);

        repeatButton.setOnClickListener(this::onRepeatClicked);
    }


    /**
     * Swaps the determinate bar for the indeterminate one, the same swap that follows a failed or
     * finished run.
     */
    private void showCancelledState() {
        titleText.setText("Загрузка отменена");
        fileProgressInfo.setText("");
        loadProgressBar.setVisibility(View.INVISIBLE);
        interProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Showing the row also posts the downloading layout, so the pause button appears, not the
     * resume button.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            controlButtonsLayout.setVisibility(View.VISIBLE);
            postDownloadingState();
        } else {
            controlButtonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Layout while paused: resume replaces pause, and cancel stays available.
     */
    private void showPausedState() {
        pauseButton.setVisibility(View.GONE);
        resumeButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        fileProgressInfo.setText("Приостановлено");
    }

    /**
     * Shows how far the loop has reached against totalFileCount; while the fourth of eight files
     * downloads, downloadedIndex is 3 and the text reads 3/8.
     */
    private void showDownloadingState() {
        pauseButton.setVisibility(View.VISIBLE);
        resumeButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        fileProgressInfo.setText(downloadedIndex + "/" + totalFileCount + " файлов");
    }

    /**
     * Only sets the flags. Worker loops see isPaused at their next poll and sleep until it clears,
     * so nothing is cancelled and the current position in fileList is kept.
     */
    private void pauseDownload() {
        isPaused.set(true);
        isPausedRequested = true;
        postPausedState();
        if (isBound) {
            downloadService.pauseDownload();
        }
        showToast("Загрузка приостановлена");
    }

    /**
     * Returns every counter, list and map to its empty starting state, so the next
     * DownloadFilesTask rebuilds fileList from scratch. Only the task references are dropped here;
     * callers cancel the tasks themselves first, and isCancelled is left as it is.
     */
    private void resetDownloadState() {
        android.util.Log.d("LoaderActivity", "Resetting download state");

        // Clear all collections
        fileList.clear();

        // Reset counters
        downloadedIndex = 0;
        totalFileCount = 0;
        currentFileName = "";
        lastPercent = 0;
        skippedCount = 0;

        // Reset flags
        isPaused.set(false);
        isPausedRequested = false;

        // Clear file data
        fileHashes.clear();
        fileSizes.clear();

        // Reset tasks
        hashesTask = null;
        downloadTask = null;
    }

    /**
     * Clearing isPaused releases the sleeping loop of whichever task is running, and it continues
     * from the chunk or file where it stopped.
     */
    private void resumeDownload() {
        isPaused.set(false);
        isPausedRequested = false;
        postDownloadingState();
        if (isBound) {
            downloadService.resumeDownload();
        }
        showToast("Загрузка возобновлена");
    }

    /**
     * Entry point for every run, whether from the service connection, a permission grant or the
     * repeat button. The old tasks are cancelled before resetDownloadState drops their references,
     * and isCancelled is cleared so the new tasks do not stop at their first check.
     */
    private void startInstall() {
        android.util.Log.d("InstallGame", "Starting game installation");

        // 1. Cancel any existing tasks first
        if (hashesTask != null) {
            hashesTask.cancel(true);
        }

        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        // 2. Reset all state flags
        isPaused.set(false);
        isCancelled.set(false);
        isPausedRequested = false;

        // 3. Reset download state to ensure clean start
        resetDownloadState();

        // 4. UI setup for download
        loadProgressBar.setVisibility(View.VISIBLE);
        interProgressBar.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.VISIBLE);
        fileProgressInfo.setVisibility(View.VISIBLE);
        repeatButton.setVisibility(View.GONE);
        // Progress values throughout are whole percents, hence the fixed maximum of 100.
        loadProgressBar.setMax(100);

        // 5. Update service progress
        if (isBound) {
            downloadService.setProgress("Начало загрузки...", 0, 100);
        }

        // 6. Start hashes loading
        hashesTask = new InitControlHashesTask();
        // AppLinks.gamePath is the install root; the task fills the hash and size maps and, on
        // success, starts DownloadFilesTask from onPostExecute.
        hashesTask.execute(AppLinks.gamePath);
    }


    /**
     * Returns 1 when the manifest was fetched and fully parsed, and 0 on any failure, interruption
     * during a pause, or cancellation; onPostExecute branches on that value.
     */
    private class InitControlHashesTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            String installDir = params[0];
            File installDirectory = new File(installDir);

            // Creates the install root if it is absent; an existing non-directory at that path
            // also ends up here and fails, because mkdirs then returns false.
            if (!installDirectory.exists() || !installDirectory.isDirectory()) {
                if (!installDirectory.mkdirs()) {
                    Log.e("Install Game", "Failed to create directory: " + installDir);
                    return 0;
                }
            }

            // Скачиваем файл с хешами
            String url = AppLinks.filesBase + "SAMP/api.json";
            // The manifest is saved inside the install tree at the same relative path it has on
            // the server.
            String destFile = installDir + "/" + "SAMP/api.json";
            hashesFile = new File(destFile);

            // A failed delete is only logged; the download that follows is expected to replace the
            // file.
            if (hashesFile.exists() && !hashesFile.delete()) {
                Log.e("Install Game", "Failed to delete existing hashes file");
            }

            Log.d("InitControlHashesTask", "Starting download of hashes from: " + url);
            final int downloadResult = FileDownloader.download(url, destFile);
            Log.d("InitControlHashesTask", "Download result: " + downloadResult);

            if (downloadResult == HttpURLConnection.HTTP_OK) {
                final JSONParser parser = new JSONParser();

                try {
                    // A 200 response with an empty body leaves a zero-length file, which is
                    // treated like a failed download.
                    if (hashesFile.exists() && hashesFile.length() != 0) {
                        JSONObject hashesObject;
                        try (FileReader reader = new FileReader(destFile)) {
                            hashesObject = (JSONObject) parser.parse(reader);
                        }
                        // Each key is a relative path, and each value is an array of at least two
                        // items: the hash string first, the size second.
                        Set<String> fileLinks = hashesObject.keySet();
                        final int total = fileLinks.size();
                        Log.d("InitControlHashesTask", "Total files to process: " + total);

                        int processed = 0;
                        for (String fileName : fileLinks) {
                            // Check for cancellation or pause
                            if (isCancelled() || isCancelled.get()) {
                                Log.d("InitControlHashesTask", "Task cancelled");
                                return 0;
                            }

                            // Sleeps in half-second steps while paused and leaves at once on
                            // cancel; the check after the loop catches a cancel that arrived
                            // during the sleep.
                            while (isPaused.get() && !isCancelled.get()) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    return 0;
                                }
                            }

                            if (isCancelled.get()) {
                                return 0;
                            }

                            // Counted before validation, so skipped entries still move the bar
                            // toward 100%.
                            processed++;
                            JSONArray jsonArray = (JSONArray) hashesObject.get(fileName);
                            // Entries that are missing or too short are skipped rather than
                            // failing the run.
                            if (jsonArray == null || jsonArray.size() < 2) {
                                Log.w("InitControlHashesTask", "Invalid JSON array for key: " + fileName);
                                continue;
                            }

                            // Names that resolve outside the install root, such as ../x, are
                            // dropped, so they never reach fileHashes and are never written.
                            if (!isInsideDirectory(installDirectory, fileName)) {
                                Log.w("InitControlHashesTask", "File path outside install directory for key: " + fileName);
                                continue;
                            }

                            // json-simple parses whole numbers as Long, which the size cast relies
                            // on; a value of another type throws and fails the run through the
                            // catch below.
                            String hash = (String) jsonArray.get(0);
                            Long size = (Long) jsonArray.get(1);
                            if (hash != null && size != null) {
                                fileHashes.put(fileName, hash);
                                fileSizes.put(fileName, size);
                            }

                            // Share of entries handled so far: 3 of 8 gives 0.375 * 100 = 37.
                            final int percent = (int) (((float) processed / total) * 100);
                            final String progressInfo = processed + "/" + total + " файлов";

                            runOnUiThread(() -> {
                                titleText.setText("Подготовка файлов...");
                                fileProgressInfo.setText(progressInfo);
                                progressText.setText(percent + "%");
                                loadProgressBar.setProgress(percent);
                            });

                            if (isBound) {
                                downloadService.setProgress("Подготовка файлов...", percent, 100);
                            }

                            Log.d("InitControlHashesTask", "Processed file: " + fileName + " (" + processed + "/" + total + ")");
                        }
                        Log.d("InitControlHashesTask", "Successfully processed all files: " + fileHashes.size());
                        // Reports success even when every entry was skipped; DownloadFilesTask
                        // then finds nothing to fetch and returns 1.
                        return 1;
                    } else {
                        Log.e("InitControlHashesTask", "Hashes file not created or empty");
                    }
                } catch (Exception e) {
                    Log.e("InitControlHashesTask", "Ошибка загрузки контрольных хешей: " + e.getMessage(), e);
                }
            } else {
                Log.e("InitControlHashesTask", "Failed to download hashes file. HTTP code: " + downloadResult);
            }
            return 0;
        }

        /**
         * Runs on the UI thread, so it can touch views directly. Clearing hashesTask first lets
         * isTaskRunning report idle before the next step.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            hashesTask = null;
            // On failure the repeat button is shown, and it calls startInstall again.
            if (result == 0) {
                Log.e("InitControlHashesTask", "Failed to load control hashes");
                showToast("Ошибка загрузки файлов конфигурации");
                loadProgressBar.setVisibility(View.INVISIBLE);
                interProgressBar.setVisibility(View.VISIBLE);
                // Закрываем уведомление при ошибке
                if (isBound) {
                    downloadService.cancelDownload();
                }
                postControlsVisible(false);
                repeatButton.setVisibility(View.VISIBLE);
            } else {
                Log.d("InitControlHashesTask", "Control hashes loaded successfully, starting file download");
                if (isBound) {
                    downloadService.setProgress("Начало загрузки файлов...", 0, 100);
                }
                downloadTask = new DownloadFilesTask();
                // Files are checked against the same root the manifest was placed in.
                downloadTask.execute(new File(AppLinks.gamePath));
            }
        }

        /**
         * Called instead of onPostExecute after cancel(true). The downloaded manifest is removed
         * and the service is told to cancel, but this path does not show the repeat button.
         */
        @Override
        protected void onCancelled() {
            Log.d("InitControlHashesTask", "Task cancelled");
            if (hashesFile != null && hashesFile.exists()) {
                hashesFile.delete();
            }
            hashesTask = null;
            loadProgressBar.setVisibility(View.INVISIBLE);
            interProgressBar.setVisibility(View.VISIBLE);
            if (isBound) {
                downloadService.cancelDownload();
            }
            postControlsVisible(false);
            super.onCancelled();
        }
    }
    /**
     * Starts the service before binding so that it keeps running once the activity unbinds, then
     * binds to it for the listener link. Work begins only in onServiceConnected or
     * onRequestPermissionsResult, whichever finds both the binding and the permission in place.
     * The request code 1000 matches the check in onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        initViews(savedInstanceState);
        handler = new Handler();

        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        handleIntent(getIntent());

        // Clears keep-screen-on, so the screen may turn off during a long download.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
            requestPermissions(new String[]{
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1000);
        }
    }
    /**
     * Unbinds even while tasks are running; they then stop sending progress to the service, since
     * each service call checks isBound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isCancelled.get() && isBound) {
            downloadService.cancelDownload();
        }

        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Leaving the screen does not pause anything; the toast appears only while a task is running
     * and not paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Не останавливаем загрузку при сворачивании
        if (isBound && (hashesTask != null || downloadTask != null) && !isPaused.get()) {
            // Загрузка продолжается в фоне, уведомления обновляются
            showToast("Загрузка продолжается в фоне. Следите за прогрессом в уведомлениях.");
        }
    }
    /**
     * A grant leads to an install only when the service is already bound; otherwise
     * onServiceConnected starts the install when the binder arrives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1000) {
            if (hasStoragePermission()) {
                // Разрешения получены, можно продолжить
                if (isBound && !isTaskRunning()) {
                    startInstall();
                }
            }
        }
    }
    /**
     * A task field is non-null from creation until its onPostExecute or onCancelled runs, or until
     * a reset drops it.
     */
    private boolean isTaskRunning() {
        return hashesTask != null || downloadTask != null;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the check. A
     * separator is appended to the root first: with root /data/game, a name resolving to
     * /data/gamex/a does not match /data/game/. The root itself also fails, because its path lacks
     * the trailing separator. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, String name) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = new File(baseDir, name).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Works in two steps: it builds fileList from the maps unless the list already holds names,
     * then downloads each name from downloadedIndex on. Returns 1 on success or when nothing needs
     * fetching, and 0 on any failure, cancel or interruption.
     */
    private class DownloadFilesTask extends AsyncTask<File, Void, Integer> {
        /**
         * Number of names being handled: first the count to hash-check, then the size of fileList.
         */
        private int fileCount = 0;

        @Override
        protected Integer doInBackground(File... files) {
            String absolutePath = files[0].getPath();

            try {
                // Инициализируем список файлов только если он еще не был создан
                if (fileList.isEmpty()) {
                    Log.d("DownloadFilesTask", "Creating new file list for download");

                    // Create a list of files to check
                    List<String> filesToCheck = new ArrayList<>();

                    // First pass: check file sizes for all files
                    for (String fileName : fileHashes.keySet()) {
                        // Check for cancellation
                        if (isCancelled() || isCancelled.get()) {
                            Log.d("DownloadFilesTask", "Task cancelled during file list creation");
                            return 0;
                        }

                        String filePath = absolutePath + "/" + fileName;
                        File file = new File(filePath);

                        // A missing file or a size mismatch is downloaded; a file of the right size has its hash checked
                        if (!file.exists() || file.length() != fileSizes.get(fileName)) {
                            fileList.add(fileName);
                        } else {
                            filesToCheck.add(fileName);
                        }
                    }

                    fileCount = filesToCheck.size();

                    Log.d("DownloadFilesTask", "Files to check: " + fileCount);

                    // Both lists are empty only when the maps are, that is, when the manifest gave
                    // no usable entries.
                    if (fileCount == 0 && fileList.isEmpty()) {
                        Log.d("DownloadFilesTask", "No files need download");
                        return 1; // Nothing to download
                    }

                    // Second pass: check hashes of the files found above
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    List<String> finalFilesToDownload = new ArrayList<>();

                    // Two worker threads hash files in parallel. futures keeps the order of
                    // submission, so index i in futures matches index i in filesToCheck.
                    ExecutorService executor = Executors.newFixedThreadPool(2);
                    List<Future<Boolean>> futures = new ArrayList<>();

                    Log.d("DownloadFilesTask", "Checking file hashes...");

                    for (String fileName : filesToCheck) {
                        futures.add(executor.submit(() -> needsUpdate(absolutePath, fileName, md)));
                    }
                    // The checks already submitted still run; the threads end when they are done
                    executor.shutdown();

                    // get blocks until that check ends; an exception in a check surfaces here as
                    // an ExecutionException and fails the task through the outer catch.
                    for (int i = 0; i < futures.size(); i++) {
                        if (futures.get(i).get()) {
                            finalFilesToDownload.add(filesToCheck.get(i));
                        }
                    }

                    // Names with a size mismatch come first in fileList, followed by those with a
                    // hash mismatch, each group in map iteration order.
                    fileList.addAll(finalFilesToDownload);
                }

                fileCount = fileList.size();
                // totalFileCount feeds the counter shown by showDownloadingState.
                totalFileCount = fileCount;
                Log.d("DownloadFilesTask", "Files to download: " + fileCount);

                // Nothing to fetch: success without showing the controls.
                if (fileCount == 0) {
                    Log.d("DownloadFilesTask", "No files need to be updated");
                    return 1;
                }

                // UI setup
                runOnUiThread(() -> {
                    titleText.setText("Загрузка файлов...");
                    fileProgressInfo.setText("0/" + fileCount + " файлов");
                    progressText.setText("0%");
                    loadProgressBar.setProgress(0);
                    // The pause and cancel row appears only once real downloads begin; the hashing
                    // phase shows no control buttons.
                    postControlsVisible(true);
                });

                // Update service progress
                if (isBound) {
                    downloadService.setProgress("Загрузка файлов...", 0, 100);
                }

                Log.d("DownloadFilesTask", "Starting download of " + fileCount + " files");

                // Скачиваем файлы
                for (int i = downloadedIndex; i < fileList.size(); i++) {
                    // Check for cancellation or pause
                    if (isCancelled() || isCancelled.get()) {
                        Log.d("DownloadFilesTask", "Download cancelled at file " + i);
                        return 0;
                    }

                    // The same pause and cancel polling as in InitControlHashesTask, applied
                    // between files, while downloadFile also checks between chunks.
                    while (isPaused.get() && !isCancelled.get()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return 0;
                        }
                    }

                    if (isCancelled.get()) {
                        return 0;
                    }

                    // Stored before the download so that a pause or the downloading layout shows
                    // the position of this file.
                    downloadedIndex = i;
                    String fileName = fileList.get(downloadedIndex);
                    // Only the part after the last slash is shown, so SAMP/api.json becomes
                    // api.json.
                    currentFileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                    String filePath = absolutePath + "/" + fileName;
                    // The server tree mirrors the install tree, so the relative name serves as
                    // both the URL path and the file path.
                    String url = AppLinks.filesBase + fileName;

                    // Skip existing system files that shouldn't be overwritten
                    if (!(fileName.equals("gta_sa.set") ||
                            fileName.equals("gtasatelem.set") ||
                            fileName.equals("SAMP/settings.ini") ||
                            fileName.equals("SAMP/logcat.log") ||
                            fileName.equals("SAMP/crash.log") ||
                            fileName.equals("Adjustable.cfg") ||
                            fileName.equals("texdb/samp/samp.txt") ||
                            fileName.equals("texdb/samp/samp.dxt.dat") ||
                            fileName.equals("texdb/samp/samp.dxt.tmb") ||
                            fileName.equals("texdb/samp/samp.dxt.toc") ||
                            fileName.equals("SAMP/api.json") ||
                            fileName.equals("SAMP/servers.json") ||
                            fileName.equals("SAMP/news.json") ||
                            fileName.equals("SAMP/test.json") ||
                            fileName.equals("SAMP/avil.apk")) || !new File(filePath).exists()) {

                        Log.d("DownloadFilesTask", "Downloading file: " + fileName + " (" + (downloadedIndex + 1) + "/" + fileCount + ")");

                        // One-based position for display, so the first file shows 1/8.
                        final int currentFileIndex = downloadedIndex + 1;
                        runOnUiThread(() -> fileProgressInfo.setText(currentFileIndex + "/" + fileCount + " файлов"));

                        // Update notification
                        if (isBound) {
                            downloadService.setCurrentFile(currentFileName, 0, 100);
                        }

                        // Runs on this worker thread and blocks until the file is done, cancelled
                        // or failed, including any time spent paused.
                        int downloadResult = downloadFile(url, filePath, fileSizes.get(fileName));

                        if (downloadResult == HttpURLConnection.HTTP_OK) {
                            // Overall share is by file count, not bytes: finishing file 3 of 8
                            // gives 37%.
                            int percent = (int) ((currentFileIndex / (float) fileCount) * 100);
                            runOnUiThread(() -> {
                                progressText.setText(percent + "%");
                                loadProgressBar.setProgress(percent);
                                titleText.setText(currentFileName);
                                fileProgressInfo.setText(currentFileIndex + "/" + fileCount + " файлов");
                            });

                            // Update overall progress
                            if (isBound) {
                                downloadService.setProgress(currentFileName, percent, 100);
                            }
                        } else {
                            Log.e("DownloadFilesTask", "Failed to download file: " + fileName);
                            // One failed file ends the run; the repeat button then starts over
                            // with a new manifest and a full recheck.
                            return 0;
                        }
                    } else {
                        Log.d("DownloadFilesTask", "Skipping system file: " + fileName);
                    }
                }

                Log.d("DownloadFilesTask", "All files downloaded successfully");
                return 1;

            } catch (Exception e) {
                Log.e("DownloadFilesTask", "Ошибка загрузки: " + e.getMessage(), e);
                return 0;
            }
        }
        /**
         * True when the file cannot be hashed (a null result) or its hash differs from the
         * manifest entry; exceptions from FileHasher propagate into the future.
         */
        private Boolean needsUpdate(String absolutePath, String fileName, MessageDigest md) throws Exception {
            String file = absolutePath + "/" + fileName;
            String fileHash = FileHasher.hash(file, md);
            boolean needsUpdate = fileHash == null || !fileHash.equals(fileHashes.get(fileName));

            if (needsUpdate) {
                Log.d("DownloadFilesTask", "File needs update: " + fileName);
            }

            return needsUpdate;
        }
        /**
         * Cleanup for both outcomes: the manifest is deleted, the bar is swapped back and a
         * notification is cancelled.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (hashesFile != null && hashesFile.exists()) {
                hashesFile.delete();
            }

            downloadTask = null;

            loadProgressBar.setVisibility(View.INVISIBLE);
            interProgressBar.setVisibility(View.VISIBLE);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.cancel(2);

            // If the pause flag is still set, the service is paused rather than cancelled.
            if (result == 0) {
                Log.d("DownloadFilesTask", "Download failed or cancelled");
                if (isBound) {
                    if (isPaused.get()) {
                        downloadService.pauseDownload();
                    } else {
                        downloadService.cancelDownload();
                    }
                }
                postControlsVisible(false);
                repeatButton.setVisibility(View.VISIBLE);
            } else {
                Log.d("DownloadFilesTask", "Download completed successfully");
                if (isBound) {
                    downloadService.notifyCompleted();
                }
                // Cleared before leaving, so no counters or lists outlive the run.
                resetDownloadState();
                try {
                    // The game launches only when the client name in the settings file equals
                    // SelectedAccount.gameNick and that nick is not empty; any mismatch, including
                    // a missing name, leads to MainActivity.
                    IniFile settingsIni = new IniFile(new File(AppLinks.settingsPath));
                    String clientName = settingsIni.get("client", "name");
                    settingsIni.close();
                    final String selectedNick = SelectedAccount.gameNick;

                    if (Objects.equals(clientName, selectedNick) && !TextUtils.isEmpty(selectedNick)) {
                        startActivity(new Intent(getApplicationContext(), GTASA.class));
                    } else {
                        ToastHelper.makeText(getApplicationContext(), "Вы не выбрали аккаунт, либо пытаетесь войти в чужой аккаунт. Используйте личный кабинет.", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    }
                    finish();
                } catch (IOException e) {
                    Log.e("DownloadFilesTask", "Error reading settings: " + e.getMessage());
                    // A settings read error also leads to MainActivity instead of the game.
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                }
            }
        }

        /**
         * Runs in place of onPostExecute after cancel(true), with the same service and button
         * handling as the failure branch above.
         */
        @Override
        protected void onCancelled() {
            Log.d("DownloadFilesTask", "Download task cancelled");
            if (hashesFile != null && hashesFile.exists()) {
                hashesFile.delete();
            }
            downloadTask = null;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.cancel(2);

            if (isBound) {
                if (isPaused.get()) {
                    downloadService.pauseDownload();
                } else {
                    downloadService.cancelDownload();
                }
            }
            postControlsVisible(false);
            repeatButton.setVisibility(View.VISIBLE);
            super.onCancelled();
        }
    }
    /**
     * Target of the title update that downloadFile posts.
     */
    private void setTitleText(String s) {
        titleText.setText(s);
    }
    /**
     * Adapter so that a click on the repeat button reaches the same handler as the public
     * onRepeatButtonClick.
     */
    private void onRepeatClicked(View v) {
        onRepeatButtonClick(v);
    }
    /**
     * Posting lets worker threads request these view changes; even on the UI thread, the change
     * runs on a later pass of the message loop.
     */
    private void postControlsVisible(boolean visible) {
        runOnUiThread(() -> setControlsVisible(visible));
    }

    private void postPausedState() {
        runOnUiThread(this::showPausedState);
    }

    private void postDownloadingState() {
        runOnUiThread(this::showDownloadingState);
    }
    /**
     * Service callbacks are moved to the UI thread because the handlers touch views and task
     * fields directly.
     */
    @Override
    public void onPauseRequested() {
        runOnUiThread(this::pauseDownload);
    }

    @Override
    public void onCancelRequested() {
        // When user cancels from notification, use the full cancel method
        runOnUiThread(this::cancelDownload);
    }

    @Override
    public void onResumeRequested() {
        runOnUiThread(this::resumeDownload);
    }
    /**
     * Uses the application context, so the toast can still appear while the activity finishes, as
     * happens right after cancelDownload shows one.
     */
    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Public handlers take a View, the form that android:onClick in a layout expects; cancel,
     * pause and resume share their paths with the notification actions.
     */
    public void onCancelButtonClick(View view) {
        cancelDownload();
    }

    public void onPauseButtonClick(View view) {
        pauseDownload();
    }

    public void onRepeatButtonClick(View view) {
        // Restart the installation
        startInstall();
    }

    public void onResumeButtonClick(View view) {
        resumeDownload();
    }
}
