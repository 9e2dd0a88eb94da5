/*
 * Runs a started and bound Android service that keeps a foreground notification for a game
 * download and passes taps on its Pause, Resume and Cancel buttons to a registered
 * DownloadListener. A client binds through LocalBinder, sets a listener, and pushes state with
 * setProgress and setCurrentFile; each push redraws the notification unless paused is set. Button
 * taps arrive as PendingIntents that start the service again with an action string, which
 * onStartCommand hands to handleAction to flip paused, redraw and call the listener. Every
 * notification uses id 1001 on the download_channel channel, so progress, paused, completed and
 * cancelled cards replace one another in one slot.
 */
package com.mellavio.launcher.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mellavio.cr.R;
import com.mellavio.launcher.activity.LoaderActivity;

public class DownloadService extends Service {
    /**
     * Name and percent of the file being fetched; updateNotification adds them to the expanded
     * text only when the name is non-empty and the percent is above zero.
     */
    private String currentFileName = "";
    private int currentFileProgress = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same LocalBinder for every bind, so all clients reach this one service
        // instance.
        return binder;
    }

    /**
     * Callbacks for notification button taps; the service itself only changes its notification and
     * leaves the actual pausing, resuming or cancelling of the transfer to the listener.
     */
    public interface DownloadListener {
        void onCancelRequested();
        void onPauseRequested();
        void onResumeRequested();
    }

    /**
     * When no listener is set, Cancel stops the service directly, while Pause and Resume only
     * change the notification.
     */
    private DownloadListener listener;
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Client-side resume: clears the flag and redraws the progress card but, unlike the RESUME
     * button, does not call the listener.
     */
    public void resumeDownload() {
        Log.d("DownloadService", "Resume download called from activity");
        paused = false;
        updateNotification();
    }


    private NotificationManager notificationManager;
    /**
     * Percent from 0 to 100, shown in the text and used as the progress bar value against a fixed
     * max of 100.
     */
    private int progress = 0;
    private String title = "";
    /**
     * While true, setProgress and setCurrentFile store their values without redrawing, so the
     * paused card stays up until a resume.
     */
    private boolean paused = false;


    private final IBinder binder = new LocalBinder();


    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * The action string is what onStartCommand dispatches on; FLAG_UPDATE_CURRENT refreshes an
     * existing matching PendingIntent, and FLAG_IMMUTABLE sets the mutability flag that recent
     * Android versions require.
     */
    private PendingIntent createServiceIntent(String action, int requestCode) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction(action);
        Log.d("DownloadService", "Creating PendingIntent for action: " + action +
                " with requestCode: " + requestCode);

        return PendingIntent.getService(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private PendingIntent createLoaderIntent() {
        Intent intent = new Intent(this, LoaderActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing LoaderActivity forward instead of stacking
        // a new copy on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before any notification is posted, so it is created here, once
        // per service instance.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createChannel();
    }

    private void createChannel() {
        // Channels exist only from Android 8.0 (API 26); on older versions NotificationCompat
        // ignores the channel id and the priority set on each builder takes the place of the
        // channel importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "download_channel",
                    "Загрузка игры",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Прогресс загрузки файлов игры");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DownloadService", "onStartCommand called with action: " +
                (intent != null ? intent.getAction() : "null"));

        // A start without an action, such as a plain start or a sticky restart with a null intent,
        // only redraws the progress card, which also puts the service into the foreground.
        if (intent != null && intent.getAction() != null) {
            handleAction(intent.getAction());
        } else {
            updateNotification();
        }
        // START_STICKY asks the system to recreate the service after it is killed, then call
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("DownloadService", "Service destroyed");
        super.onDestroy();
    }

    private void handleAction(String action) {
        Log.d("DownloadService", "Handling action: " + action);

        // An action not listed below matches no case and does nothing.
        switch (action) {
            case "com.mellavio.launcher.ACTION_PAUSE":
                Log.d("DownloadService", "Pause action received");
                paused = true;
                showPausedNotification();

                if (listener != null) listener.onPauseRequested();
                break;

            case "com.mellavio.launcher.ACTION_RESUME":
                Log.d("DownloadService", "Resume action received");
                paused = false;
                updateNotification();
                if (listener != null) listener.onResumeRequested();
                break;

            case "com.mellavio.launcher.ACTION_CANCEL":
                Log.d("DownloadService", "Cancel action received");
                // With a listener, cancelling is left entirely to it and nothing is shown or
                // stopped here; without one, the service shows the cancelled card and stops
                // itself.
                if (listener != null) {
                    listener.onCancelRequested();
                } else {
                    stopNow();
                }
                break;
        }
    }

    private void stopNow() {
        Log.d("DownloadService", "Stopping service directly");
        showCancelledNotification();
        // Passing false keeps the notification, so the cancelled card just posted under the same
        // id stays visible after the service leaves the foreground.
        stopForeground(false);
        stopSelf();
    }

    private void showCancelledNotification() {
        Log.d("DownloadService", "Showing cancelled notification");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download_channel")
                .setSmallIcon(R.drawable.avillogo)
                .setContentTitle("Загрузка отменена")
                .setContentText("Загрузка игры была отменена")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(createLoaderIntent());

        Notification notification = builder.build();

        // Same id as the foreground card, so it replaces the ongoing progress notification instead
        // of adding a second one.
        notificationManager.notify(1001, notification);
    }

    private void updateNotification() {
        Log.d("DownloadService", "Updating notification - Progress: " + progress +
                "%, Paused: " + paused);

        String contentText = title;
        // Example: title "Files" with progress 42 gives "Files (42%)"; at progress 0 only the
        // title is shown.
        if (progress > 0) {
            contentText = String.format("%s (%d%%)", title, progress);
        }

        String detailedText = contentText;
        // Example: file "a.bin" at 10% adds a second line "Текущий файл: a.bin (10%)", visible
        // only in the expanded BigTextStyle view.
        if (currentFileProgress > 0 && !currentFileName.isEmpty()) {
            detailedText += String.format("\nТекущий файл: %s (%d%%)",
                    currentFileName, currentFileProgress);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download_channel")
                .setSmallIcon(R.drawable.avillogo)
                .setContentTitle("Загрузка игры")
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(detailedText))
                .setProgress(100, progress, false)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(createLoaderIntent())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(false);

        // Request codes 1 and 2 here and 3 and 4 in the paused card give each button its own
        // PendingIntent request code.
        builder.addAction(createAction(
                R.drawable.avillogo,
                "Пауза",
                "com.mellavio.launcher.ACTION_PAUSE",
                 1
        ));

        builder.addAction(createAction(
                R.drawable.avillogo,
                "Отмена",
                "com.mellavio.launcher.ACTION_CANCEL",
                2
        ));

        // Calling startForeground on every update both posts the new card under id 1001 and keeps
        // the service in the foreground; the first such call is what turns the started service
        // into a foreground one.
        startForeground(1001, builder.build());
    }

    private void showPausedNotification() {
        Log.d("DownloadService", "Updating paused notification");

        String contentText;
        // Only a non-empty file name adds the second line here, whereas updateNotification also
        // needs a positive percent, so a 0% file is still listed while paused.
        if (!currentFileName.isEmpty()) {
            contentText = "Загрузка приостановлена" + String.format("\nПоследний файл: %s (%d%%)", currentFileName, currentFileProgress);
        } else {
            contentText = "Загрузка приостановлена";
        }

        // An indeterminate bar (max 0, indeterminate true) replaces the percent bar while paused,
        // and the buttons switch to Resume and Cancel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download_channel")
                .setSmallIcon(R.drawable.avillogo)
                .setContentTitle("Загрузка игры")
                .setContentText("Загрузка приостановлена")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setProgress(0, 0, true)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(createLoaderIntent())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(false);


        builder.addAction(createAction(
                R.drawable.avillogo,
                "Продолжить",
                "com.mellavio.launcher.ACTION_RESUME",
                3
        ));

        builder.addAction(createAction(
                R.drawable.avillogo,
                "Отмена",
                "com.mellavio.launcher.ACTION_CANCEL",
                4
        ));

        startForeground(1001, builder.build());
    }


    private NotificationCompat.Action createAction(int iconId, String title, String action, int requestCode) {
        return new NotificationCompat.Action.Builder(
                iconId,
                title,
                createServiceIntent(action, requestCode)
        ).build();
    }

    /**
     * The values are always stored even while paused, so the next redraw after a resume shows the
     * latest progress.
     */
    public void setProgress(String title, int progress, int total) {
        this.title = title;
        this.progress = progress;

        if (!paused) {
            updateNotification();
        }

    }

    public void setCurrentFile(String fileName, int fileProgress, int total) {
        this.currentFileName = fileName;
        this.currentFileProgress = fileProgress;

        if (!paused) {
            updateNotification();
        }
    }

    // Для отмены загрузки
    public void cancelDownload() {
        // Same sequence as stopNow; unlike the Cancel button path, it never calls the listener.
        Log.d("DownloadService", "Cancel download called");
        showCancelledNotification();
        stopForeground(false);
        stopSelf();
    }

    /**
     * Replaces the ongoing notification with a dismissible one under the same id, then stops the
     * service. stopForeground(false) leaves that notification in place.
     */
    public void notifyCompleted() {
        Log.d("DownloadService", "Download completed");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "download_channel")
                .setSmallIcon(R.drawable.avillogo)
                .setContentTitle("Загрузка завершена")
                .setContentText("Игра успешно загружена")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(createLoaderIntent());

        Notification notification = builder.build();


        notificationManager.notify(1001, notification);
        stopForeground(false);
        stopSelf();
    }

    /**
     * Client-side pause: sets the flag and shows the paused card but, unlike the Pause button,
     * does not call onPauseRequested.
     */
    public void pauseDownload() {
        Log.d("DownloadService", "Pause download called from activity");
        paused = true;
        showPausedNotification();
    }
}
