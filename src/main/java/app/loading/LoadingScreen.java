/*
 * Drives a connection screen's views and lets the user pick one of three servers, then hands the
 * chosen address to the native event queue activity. Button taps and the server picker go through
 * scheduleConnect, which waits briefly on a Timer thread and then runs connect on the UI thread.
 * The chosen index lives in serverIndex, is read from the settings INI file at construction and is
 * written back before each connect. Progress codes from outside arrive through setState and are
 * shown as status text.
 */
package app.loading;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mellavio.cr.R;
import com.nvidia.devtech.NvEventQueueActivity;

import ui.ViewAnimations;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import toast.ToastHelper;

import ini.IniFile;

import config.AppLinks;

public class LoadingScreen {
    /**
     * A weak reference, so this helper does not keep a finished activity alive; every entry point
     * checks that it is still present and not finishing.
     */
    private final WeakReference<Activity> activityRef;
    public ConstraintLayout loadingLayout;
    public TextView statusText;
    private Button retryButton;
    public ConstraintLayout serversLayout;
    public ImageView serverOneButton, serverTwoButton, serversToggleButton;
    public TextView titleText, serverOneName, serverTwoName;
    /**
     * Holds only the most recent pending connect, so a new tap can cancel it before it fires.
     */
    private Timer timer;
    /**
     * Valid values are 0, 1 and 2; each one picks a server name in serverName and a port in
     * connect.
     */
    private int serverIndex = 0;
    private boolean connecting = false;

    /**
     * All views must already be in the activity's inflated layout, because each lookup below
     * assumes it finds a view.
     */
    public LoadingScreen(Activity activity) {
        this.activityRef = new WeakReference<>(activity);

        Animation buttonClickAnim = AnimationUtils.loadAnimation(activity, R.anim.button_click);

        this.loadingLayout = activity.findViewById(R.id.bloading_screen);
        this.loadingLayout.setVisibility(View.GONE);
        this.statusText = activity.findViewById(R.id.textView2);
        this.retryButton = activity.findViewById(R.id.button);

        this.serversLayout = activity.findViewById(R.id.serversmy);
        this.serverOneButton = activity.findViewById(R.id.imageView8);
        this.serverTwoButton = activity.findViewById(R.id.imageView9);
        this.serversToggleButton = activity.findViewById(R.id.imageView4);
        this.titleText = activity.findViewById(R.id.textView16);
        this.serverOneName = activity.findViewById(R.id.textView18);
        this.serverTwoName = activity.findViewById(R.id.textView25);

        // Initialize server index
        serverIndex = loadServerIndex();

        retryButton.setText("Повторить");

        retryButton.setOnClickListener(view -> {
            view.startAnimation(buttonClickAnim);
            scheduleConnect();
        });

        serversToggleButton.setOnClickListener(view -> {
            view.startAnimation(buttonClickAnim);
            updateServerNames(); // Update names before showing
            // The names are refreshed before the list opens, so the two buttons always show the
            // servers other than the current one.
            serversLayout.setVisibility(serversLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        });

        serverOneButton.setOnClickListener(view -> {
            view.startAnimation(buttonClickAnim);
            switchServer(1);
        });

        serverTwoButton.setOnClickListener(view -> {
            view.startAnimation(buttonClickAnim);
            switchServer(2);
        });
    }

    public void showLoading() {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            ViewAnimations.show(loadingLayout, true);
        }
    }

    public void hideLoading() {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            ViewAnimations.hide(loadingLayout, true);
        }
    }

    /**
     * Callers may be on any thread, so the view update is posted to the UI thread.
     */
    public void setState(int state) {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showState(state));
        }
    }

    /**
     * Codes 0 to 9 each set a status message. Only 5 and 9 reveal the retry button, 1 and the
     * default case show the loading layout, and 4 hides it.
     */
    private void showState(int state) {
        switch (state) {
            case 0:
                statusText.setText("Подключение к серверу...");
                break;
            case 1:
                statusText.setText("Вход в игру..");
                showLoading();
                break;
            case 2:
                statusText.setText("Потеряно соединение с сервером...");
                connecting = false;
                break;
            case 3:
                statusText.setText("Загрузка завершена...");
                break;
            case 4:
                hideLoading();
                statusText.setText("Загрузка игры...");
                break;
            case 5:
                statusText.setText("Вы были заблокированы сервером");
                retryButton.setVisibility(View.VISIBLE);
                connecting = false;
                break;
            case 6:
                statusText.setText("Утеряно соединение с сервером");
                connecting = false;
                break;
            case 7:
                statusText.setText("Попытка подключения неудачна");
                connecting = false;
                break;
            case 8:
                statusText.setText("Сервер полон");
                connecting = false;
                break;
            case 9:
                statusText.setText("Неверный пароль подключения к серверу");
                retryButton.setVisibility(View.VISIBLE);
                connecting = false;
                break;
            default:
                showLoading();
                connecting = false;
                break;
        }
    }
    /**
     * The new index comes from the button's label rather than its position. For example, with
     * serverIndex 0 the labels read МОСКВА and СМОЛЕНСК, so button one gives 1 and button two
     * gives 2. If a label matches neither case, the index stays unchanged but a reconnect still
     * starts.
     */
    private void switchServer(int button) {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            if (button == 1) {
                if ("МОСКВА".equals(serverOneName.getText().toString())) {
                    serverIndex = 1;
                } else if ("УСПЕНСК".equals(serverOneName.getText().toString())) {
                    serverIndex = 0;
                }
            } else if (button == 2) {
                if ("СМОЛЕНСК".equals(serverTwoName.getText().toString())) {
                    serverIndex = 2;
                } else if ("МОСКВА".equals(serverTwoName.getText().toString())) {
                    serverIndex = 1;
                }
            }
            saveServerIndex(serverIndex);
            connecting = true;
            scheduleConnect();
        }
    }

    /**
     * Returns 0 when the settings file cannot be read, which selects the first server.
     */
    private int loadServerIndex() {
        try {
            IniFile iniFile = new IniFile(new File(AppLinks.settingsPath));
            return iniFile.get("gui", "snow", int.class);
        } catch (IOException e) {
            Log.e("LoadingScreen", "Error reading server position:", e);
            return 0; // Default
        }
    }

    /**
     * A write error is only logged, so the in-memory index keeps working for this session even
     * when it cannot be saved.
     */
    private void saveServerIndex(int index) {
        try {
            IniFile iniFile = new IniFile(new File(AppLinks.settingsPath));
            iniFile.set("gui", "snow", index);
            iniFile.save();
        } catch (IOException e) {
            Log.e("LoadingScreen", "Error saving server position:", e);
        }
    }

    /**
     * After cancel, purge clears any cancelled tasks, and setting the field to null lets the next
     * call tell that nothing is pending.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Each call replaces any pending connect, so several quick taps lead to one connect, 50 ms
     * after the last tap.
     */
    private void scheduleConnect() {
        cancelTimer();
        // The timer is kept in a local as well as the field, so the task cancels its own timer
        // even after the field has been replaced or cleared.
        Timer connectTimer = new Timer();
        timer = connectTimer;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task runs once, so its timer's thread ends with it
                connectTimer.cancel();
                Activity activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> connect());
                }
            }
        };
        // The task runs on the Timer thread, which is why it posts connect to the UI thread
        // instead of touching views itself.
        timer.schedule(task, 50);
    }

    /**
     * Any index outside 0 to 2 gives a fallback label instead of throwing.
     */
    private String serverName(int index) {
        switch (index) {
            case 0: return "УСПЕНСК";
            case 1: return "МОСКВА";
            case 2: return "СМОЛЕНСК";
            default: return "Неизвестный сервер";
        }
    }

    /**
     * Any other index leaves the labels as they were.
     */
    private void updateServerNames() {
        if (serverIndex == 0) { // УСПЕНСК active, show МОСКВА and СМОЛЕНСК
            serverOneName.setText("МОСКВА");
            serverTwoName.setText("СМОЛЕНСК");
        } else if (serverIndex == 1) { // МОСКВА active, show УСПЕНСК and СМОЛЕНСК
            serverOneName.setText("УСПЕНСК");
            serverTwoName.setText("СМОЛЕНСК");
        } else if (serverIndex == 2) { // СМОЛЕНСК active, show УСПЕНСК and МОСКВА
            serverOneName.setText("УСПЕНСК");
            serverTwoName.setText("МОСКВА");
        }
    }

    /**
     * Saves the index again, so a retry without a server switch still keeps the current choice. It
     * then resets the screen: the loading layout, server list and retry button are hidden and the
     * status goes back to the connecting text.
     */
    private void connect() {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            saveServerIndex(serverIndex);
            hideLoading();
            statusText.setText("Подключение к серверу...");
            serversLayout.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            ToastHelper.makeText(activity, "Подключение к серверу: " + serverName(serverIndex), Toast.LENGTH_SHORT, true).show();
            // Only the port depends on the index: 0 uses 8888, 1 uses 7016, and any other value
            // falls to 7999.
            if (serverIndex == 0) {
                NvEventQueueActivity.getInstance().setServer("203.0.113.1", 8888, serverIndex);
            } else if (serverIndex == 1) {
                NvEventQueueActivity.getInstance().setServer("203.0.113.1", 7016, serverIndex);
            } else {
                NvEventQueueActivity.getInstance().setServer("203.0.113.1", 7999, serverIndex);
            }
        }
    }
}
