/*
 * Launcher home screen that loads a server list and a test-mode config from a REST API with
 * Retrofit, shows servers and news in horizontal lists, and decides whether the player may start
 * the game. A play request goes from onPlayClicked to verifyAccountAndStart, then to
 * AccountCheckTask, which asks the account API whether the username exists. Its onPostExecute
 * applies the test rules again and then either calls scheduleRecheck or prepareDownload.
 * scheduleRecheck leads to requestPermissionsAndStart and launchNextScreen; prepareDownload shows
 * a size panel whose yes button runs startInstall. Every gate reads the shared fields testConfig,
 * servers and selectedIndex, and testConfig stays null until loadTestConfig succeeds, so checks
 * made before then skip the test rules. Permission results come back through
 * onRequestPermissionsResult and onActivityResult, which call requestPermissionsAndStart again to
 * resume the chain.
 */
package com.mellavio.launcher.activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellavio.cr.R;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import session.SelectedAccount;

import model.NewsItem;
import model.ServerInfo;
import model.TestConfig;

import api.ApiService;

import adapter.NewsAdapter;
import adapter.ServerAdapter;

import util.GameFilesChecker;
import util.InstallPermissionHelper;

import toast.ToastHelper;

import ui.ActivityHelper;

import ini.IniFile;

import config.AppLinks;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity
{

    /**
     * Set in onCreate and cleared in onDestroy, so it refers to the live activity only between
     * those two calls.
     */
    private static MainActivity instance;
    public TextView uidText;
    public ImageView accountButton;
    public TextView uidCopyView;
    public ConstraintLayout closedPanel;
    public TextView dismissText;
    public TextView newsTitle;
    public ImageView noButton;
    public RecyclerView newsList;
    public TextView serversTitle;
    public RecyclerView serverList;
    public ConstraintLayout closedContainer;
    public ConstraintLayout errorPanel;
    public ImageView telegramButton;
    public ImageView yesButton;
    public TextView sizeText;
    public Button settingsButton;
    public TextView welcomeText;
    private ConstraintLayout overlayPanel;
    /**
     * Null until loadTestConfig gets a successful response. Every gate checks for null first and
     * treats null as test mode switched off.
     */
    private TestConfig testConfig;
    private boolean configLoaded = false;

    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    private NewsAdapter newsAdapter;
    /**
     * Backing list of serverAdapter. loadServers refills it from the same response as servers, so
     * an adapter position and an index into servers name the same server.
     */
    private ArrayList<ServerInfo> serverItems = new ArrayList<>();
    private ServerAdapter serverAdapter;
    private ArrayList<ServerInfo> servers = new ArrayList<>();
    /**
     * Index into servers used by onPlayClicked, startInstall and launchNextScreen. Each of them
     * bounds-checks it, because servers is empty until the server request completes.
     */
    private int selectedIndex = 0;
    private Activity hostActivity;
    /**
     * Read only in onPostExecute. The value 0 lets a "v6.3" server go to scheduleRecheck, and 1
     * makes it report that an install is still running.
     */
    private int installState = 0;
    /**
     * Starts empty, so the UID labels show the prefix with nothing after it if the settings file
     * can't be read.
     */
    private String uid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView must run before any findViewById call below, or those lookups return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hostActivity = this;

        ActivityHelper.init(this);

        // Loaded once here and reused by the external-link button on every click.
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.btn_click);


        welcomeText = findViewById(R.id.textView13);
        closedContainer = findViewById(R.id.zbt_closed);
        accountButton = findViewById(R.id.acc);
        uidCopyView = findViewById(R.id.textView7);
        // Bound to the same view id as closedContainer, so both fields refer to one layout.
        // showOverlay and hideOverlay use this one.
        closedPanel = findViewById(R.id.zbt_closed);
        dismissText = findViewById(R.id.textView26);
        overlayPanel = findViewById(R.id.zbt_overlay);
        newsTitle = findViewById(R.id.textView3);
        newsList = findViewById(R.id.rvNews);
        serversTitle = findViewById(R.id.textView4);
        serverList = findViewById(R.id.rvServers);
        errorPanel = findViewById(R.id.errore);
        sizeText = findViewById(R.id.txtves);
        telegramButton = findViewById(R.id.errortg);
        yesButton = findViewById(R.id.btnyes);
        noButton = findViewById(R.id.btnno);
        settingsButton = findViewById(R.id.brp_launcher_settings_btn);

        // Both lists scroll horizontally, one row of cards each.
        newsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        serverList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        newsAdapter = new NewsAdapter(this, newsItems);
        serverAdapter = new ServerAdapter(this, serverItems, this);

        newsList.setAdapter(newsAdapter);
        serverList.setAdapter(serverAdapter);
        // Assigned only after the adapters are attached, so anything reaching the activity through
        // this field finds its lists ready.
        instance = this;

        // Чтение настроек для отображения UID
        try
        {
            // Opens the INI file at AppLinks.settingsPath and takes the UID from section "hud",
            // key "hud_scale_y_14". On IOException the failure is logged and uid keeps its empty
            // default.
            IniFile config = new IniFile(new File(AppLinks.settingsPath));
            uid = config.get("hud", "hud_scale_y_14");
        }
        catch (IOException e)
        {
            Log.e("INI_ERROR", "Error reading settings", e);
        }

        // Same view id as uidCopyView, so uidText and uidCopyView are one view under two names.
        uidText = findViewById(R.id.textView7);
        uidText.setText("Ваш UID: " + uid);

        // Default text for the closed-test panel. loadTestConfig replaces it with the server's
        // message when test mode is enabled.
        welcomeText.setText(
                "Уважаемый игрок, на данный момент на нашем проекте проходит закрытое бета тестирование.\n" +
                        "Это значит, что доступ к игре ограничен и зайти могут только участники ЗБТ.\n" +
                        "Для того, чтобы принять участие в ЗБТ - Вы можете оставить заявление на участие на форуме нашего проекта.\n\n" +
                        "Ваш UID: " + uid
        );

        // Each call enqueues its own request, and each successful response clears and refills both
        // server lists, so whichever response arrives last decides the contents.
        loadServers();
        loadServers();
        // Runs asynchronously. Until its callback arrives, testConfig is null and the overlay
        // stays in its layout-defined state.
        loadTestConfig();
        // Posted on every onCreate, and it replaces the previous one because showNotification uses
        // a fixed notification id.
        showNotification("С возвращением!", "Мы благодарим Вас за то, что Вы играете на нашем проекте :)");

        // Настройка обработчиков событий
        welcomeText.setOnClickListener(v -> onUidTextClick(v));
        uidCopyView.setOnClickListener(v -> onUidCopyClick(v));

        telegramButton.setOnClickListener(v -> openTelegram(anim, v));

        dismissText.setOnClickListener(v -> onCloseClick(v));
        settingsButton.setOnClickListener(v -> onSettingsClick(v));
        yesButton.setOnClickListener(v -> onInstallClick(v));
        noButton.setOnClickListener(v -> onBackClick(v));
        accountButton.setOnClickListener(v -> onAccountClick(v));

        if (servers != null && !servers.isEmpty())
        {
            Log.d("MainActivity", "First server URL: " + servers.get(0).getUrl());
        }

        // Replaces the process-wide default handler for every thread. Any uncaught exception is
        // logged, then the process is killed instead of showing the system crash dialog.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable)
            {
                Log.e("CRASH", "App crashed: " + throwable.getMessage());
                throwable.printStackTrace();

                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
        // Subscribes this install to the "all" messaging topic on every launch; repeated
        // subscriptions to the same topic have no extra effect.
        FirebaseMessaging.getInstance().subscribeToTopic("all");
    }
    private void openTelegram(Animation anim, View v)
    {
        // Plays the shared click animation and, in the same call, opens the fixed URI with
        // ACTION_VIEW in whatever app handles it.
        v.startAnimation(anim);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/launcher"));
        startActivity(intent);
    }

    /**
     * Sends a HEAD request so only headers are fetched, then returns the Content-Length. Below API
     * N the length is never read, so the result is 0. getContentLengthLong gives -1 when the
     * header is absent, and any exception also returns -1. The call blocks on the network, so it
     * must run off the UI thread, as updateServerSize does.
     */
    private long fetchFileSize(String urlString)
    {
        try
        {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.connect();
            long fileSize = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                fileSize = conn.getContentLengthLong();
            }
            return fileSize;
        }
        catch (Exception e)
        {
            Log.e("SIZE_ERROR", "Error getting file size", e);
            return -1;
        }
    }

    /**
     * Sizes of zero or less, from an old API level, a missing header or an error, all show the
     * unknown-size text. Example: 52428800 bytes / 1048576 = 50.0, shown as "Размер: 50.0 MB".
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    private void showFileSize(long fileSize)
    {
        if (fileSize > 0)
        {
            double fileSizeMB = fileSize / (1024.0 * 1024.0);
            sizeText.setText(String.format("Размер: %.1f MB", fileSizeMB));
        }
        else
        {
            sizeText.setText("Размер неизвестен");
        }
    }
    /**
     * Making the overlay clickable and focusable lets it take touches and focus, so the views
     * under the closed-test panel can't be used while it is up.
     */
    public void showOverlay()
    {
        closedPanel.setVisibility(View.VISIBLE);
        overlayPanel.setVisibility(View.VISIBLE);
        overlayPanel.setClickable(true);
        overlayPanel.setFocusable(true);
    }

    /**
     * Exact reverse of showOverlay. It is also the fallback whenever the test config fails to
     * load.
     */
    public void hideOverlay()
    {
        closedPanel.setVisibility(View.GONE);
        overlayPanel.setVisibility(View.GONE);
        overlayPanel.setClickable(false);
        overlayPanel.setFocusable(false);
    }

    /**
     * Undoes the visibility changes made by prepareDownload: the size panel hides and the lists
     * and settings button return.
     */
    private void showServerList()
    {

        errorPanel.setVisibility(View.GONE);
        newsTitle.setVisibility(View.VISIBLE);
        serversTitle.setVisibility(View.VISIBLE);
        newsList.setVisibility(View.VISIBLE);
        serverList.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the worker thread started by prepareDownload. The size is fetched there and posted
     * back with runOnUiThread, because sizeText may only be changed on the UI thread.
     */
    private void updateServerSize(ServerInfo server)
    {
        final long fileSize = fetchFileSize(server.getUrl());
        runOnUiThread(() -> showFileSize(fileSize));
    }

    /**
     * Waits 150 ms on a Timer thread and then returns to the UI thread. There it reads the login
     * flag again, since testConfig may have arrived in the meantime, and starts the permission
     * chain. Below API M the chain is not started, because requestPermissionsAndStart uses the API
     * 23 permission calls.
     */
    private void scheduleRecheck()
    {
        new Timer().schedule(new TimerTask()
        {
            private void recheck()
            {
                if (testConfig != null && testConfig.isEnabled() && !testConfig.isLoginEnabled())
                {
                    ToastHelper.error( MainActivity.this, "Вход на сервер временно отключен", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    requestPermissionsAndStart();
                }
            }

            @Override
            public void run()
            {
                runOnUiThread(() -> recheck());
            }
        }, 150);
    }

    /**
     * Builds a new Retrofit client on each call and enqueues getServers. On Android, Retrofit
     * delivers callbacks on the main thread, which is why the adapter can be notified directly. On
     * failure the existing lists are left as they are and a toast is shown using the application
     * context.
     */
    private void loadServers()
    {
        String baseUrl = AppLinks.serversApi;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService service = retrofit.create(ApiService.class);
        service.getServers().enqueue(new Callback<List<ServerInfo>>()
        {
            @Override
            public void onResponse(Call<List<ServerInfo>> call, Response<List<ServerInfo>> response)
            {
                if (response.isSuccessful() && response.body() != null)
                {
                    servers.clear();
                    servers.addAll(response.body());
                    serverItems.clear();
                    serverItems.addAll(servers);
                    serverAdapter.notifyDataSetChanged();
                }
                else
                {
                    Log.e("SERVER_ERROR", "Response not successful");
                    ToastHelper.errorWithIcon( getApplicationContext(), "Не удалось загрузить информацию о серверах.", Toast.LENGTH_SHORT, true).show();
                }
            }

            @Override
            public void onFailure(Call<List<ServerInfo>> call, Throwable t)
            {
                Log.e("NETWORK_ERROR", "Request failed", t);
                ToastHelper.errorWithIcon( getApplicationContext(), "Ошибка сети: " + t.getMessage(), Toast.LENGTH_SHORT, true).show();
            }
        });
    }

    /**
     * On success it stores the config and either shows the overlay with the server's message or
     * hides the overlay. On a bad response or a network error it only hides the overlay, so
     * testConfig keeps its earlier value, which is null on first load, and the play gates run
     * without test rules.
     */
    private void loadTestConfig()
    {
        String baseUrl = AppLinks.serversApi;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService service = retrofit.create(ApiService.class);
        service.getTestConfig().enqueue(new Callback<TestConfig>()
        {
            @Override
            public void onResponse(Call<TestConfig> call, Response<TestConfig> response)
            {
                if (response.isSuccessful() && response.body() != null)
                {
                    testConfig = response.body();
                    configLoaded = true;

                    if (testConfig.isEnabled())
                    {
                        welcomeText.setText(testConfig.getMessage());
                        showOverlay();
                    }
                    else
                    {
                        hideOverlay();
                    }
                }
                else
                {
                    Log.e("TEST_CONFIG", "Failed to load test config");
                    hideOverlay();
                }
            }

            @Override
            public void onFailure(Call<TestConfig> call, Throwable t)
            {
                Log.e("TEST_CONFIG", "Network error", t);
                hideOverlay();
            }
        });
    }

    /**
     * Checks run in a fixed order: servers loaded, index in range, then the test rules. The login
     * flag is checked before the server filter. A null allowed-servers list turns the filter off.
     * Example: allowed ["A"] with the selected server named "B" shows the not-available toast and
     * stops.
     */
    public void onPlayClicked()
    {
        if (servers.isEmpty())
        {
            ToastHelper.error( this, "Серверы не загружены", Toast.LENGTH_SHORT).show();
            return;
        }

        if (selectedIndex < 0 || selectedIndex >= servers.size())
        {
            ToastHelper.error( this, "Неверный выбор сервера", Toast.LENGTH_SHORT).show();
            return;
        }

        ServerInfo server = servers.get(selectedIndex);

        if (testConfig != null && testConfig.isEnabled())
        {
            if (!testConfig.isLoginEnabled())
            {
                ToastHelper.error( this, "Вход на сервер временно отключен", Toast.LENGTH_SHORT).show();
                return;
            }

            if (testConfig.isServerFilterEnabled() && testConfig.getAllowedServers() != null &&
                    !testConfig.getAllowedServers().contains(server.getName()))
            {
                ToastHelper.error( this, "Этот сервер не доступен для тестирования", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        verifyAccountAndStart(server);
    }

    /**
     * Requires a login first, via AccountActivity.isLoggedIn. The username comes from the
     * "account_prefs" preferences and defaults to "". A null testers list lets everyone through.
     * The server request runs on an AsyncTask, and onPostExecute checks the test rules again
     * because the config can arrive while that request is running.
     */
    private void verifyAccountAndStart(ServerInfo server)
    {
        if (!AccountActivity.isLoggedIn(this))
        {
            ToastHelper.error( this, "Для начала игры пройдите авторизацию в личном кабинете.", Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences prefs = getSharedPreferences("account_prefs", MODE_PRIVATE);
        String username = prefs.getString("username", "");

        if (testConfig != null && testConfig.isEnabled())
        {
            if (testConfig.isTestersOnly())
            {
                if (testConfig.getTesters() != null &&
                        !testConfig.getTesters().contains(username))
                {
                    ToastHelper.error( this, "Вы не являетесь участником бета-тестирования", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // The ServerInfo is passed into the task, so the result is applied to the server chosen
        // now even if selectedIndex changes before the response.
        new AccountCheckTask(server).execute(username);
    }

    /**
     * Handler for the yes button on the size panel. It checks the testers list again, then checks
     * every input on the way to the download URL before handing it to LoaderActivityLauncher as
     * the "APK_URL" extra. Each failure logs, shows a toast and returns, leaving this screen as it
     * is.
     */
    private void startInstall()
    {
        try
        {
            Log.d("INSTALL", "Starting beta test confirmation");

            if (testConfig != null && testConfig.isEnabled() && testConfig.isTestersOnly())
            {
                SharedPreferences prefs = getSharedPreferences("account_prefs", MODE_PRIVATE);
                String username = prefs.getString("username", "");

                if (testConfig.getTesters() != null &&
                        !testConfig.getTesters().contains(username))
                {
                    ToastHelper.error( this, "Вы не являетесь участником бета-тестирования", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (servers == null)
            {
                String errorMsg = "mServers is null";
                Log.e("INSTALL", errorMsg);
                ToastHelper.error( this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (servers.isEmpty())
            {
                String errorMsg = "Список серверов пуст";
                Log.e("INSTALL", errorMsg);
                ToastHelper.error( this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            if (selectedIndex < 0 || selectedIndex >= servers.size())
            {
                String errorMsg = "Неверный индекс сервера: " + selectedIndex + ", размер списка: " + servers.size();
                Log.e("INSTALL", errorMsg);
                ToastHelper.error( this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            // The server is taken from servers at selectedIndex at the moment of the tap, not from
            // the server that prepareDownload received.
            ServerInfo server = servers.get(selectedIndex);
            if (server == null)
            {
                String errorMsg = "Сервер с индексом " + selectedIndex + " не найден";
                Log.e("INSTALL", errorMsg);
                ToastHelper.error( this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            String downloadUrl = server.getUrl();
            if (downloadUrl == null || downloadUrl.isEmpty())
            {
                String errorMsg = "URL сервера пуст";
                Log.e("INSTALL", errorMsg);
                ToastHelper.error( this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            Log.d("INSTALL", "Starting LoaderActivityLauncher with URL: " + downloadUrl);

            // The inner try reports a failure to start the activity on its own. finish() runs only
            // after startActivity returns, so this screen stays if the launch throws.
            try
            {
                Intent intent = new Intent(getApplicationContext(), LoaderActivityLauncher.class);
                intent.putExtra("APK_URL", downloadUrl);

                startActivity(intent);
                finish();
            }
            catch (Exception e)
            {
                String errorMsg = "Ошибка запуска установки: " + e.getMessage();
                Log.e("INSTALL", errorMsg, e);
                ToastHelper.error( this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            String errorMsg = "Критическая ошибка: " + e.getMessage();
            Log.e("INSTALL", errorMsg, e);
            ToastHelper.error( this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * From API O it opens the per-app unknown-sources screen with request code 102, and
     * onActivityResult continues the flow. Older versions open the general security settings
     * without waiting for a result, so the user has to press play again afterwards.
     */
    private void requestInstallPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 102);
        }
        else
        {
            startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
        }
    }

    /**
     * Hides the lists and the settings button behind the size panel, shows a placeholder, and
     * fetches the real size on a new thread. The yes and no buttons on this panel lead to
     * startInstall and showServerList.
     */
    private void prepareDownload(ServerInfo server)
    {
        errorPanel.setVisibility(View.VISIBLE);
        newsTitle.setVisibility(View.INVISIBLE);
        serversTitle.setVisibility(View.INVISIBLE);
        newsList.setVisibility(View.INVISIBLE);
        serverList.setVisibility(View.INVISIBLE);
        settingsButton.setVisibility(View.INVISIBLE);

        sizeText.setText("Получение размера...");
        new Thread(() -> updateServerSize(server)).start();
    }

    /**
     * Last gate before leaving this screen. In test mode it blocks when downloads are disabled and
     * no game files exist, when login is off, when the user is not a tester, or when the selected
     * server is filtered out. The server filter is skipped when selectedIndex is out of range.
     * After the gates, existing game files go to LoaderActivity and missing ones to
     * PreLoadActivity.
     */
    private void launchNextScreen()
    {
        if (testConfig != null && testConfig.isEnabled())
        {
            if (!testConfig.isDownloadEnabled() && !GameFilesChecker.hasGameFiles())
            {
                ToastHelper.error( this, "Скачивание файлов игры временно отключено. Игра может не запуститься.", Toast.LENGTH_LONG).show();
                return;
            }

            if (!testConfig.isLoginEnabled())
            {
                ToastHelper.error( this, "Вход на сервер временно отключен", Toast.LENGTH_SHORT).show();
                return;
            }

            if (testConfig.isTestersOnly())
            {
                SharedPreferences prefs = getSharedPreferences("account_prefs", MODE_PRIVATE);
                String username = prefs.getString("username", "");

                if (testConfig.getTesters() != null &&
                        !testConfig.getTesters().contains(username))
                {
                    ToastHelper.error( this, "Вы не являетесь участником бета-тестирования", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (testConfig.isServerFilterEnabled())
            {
                if (selectedIndex >= 0 && selectedIndex < servers.size())
                {
                    ServerInfo selectedServer = servers.get(selectedIndex);
                    if (selectedServer != null && testConfig.getAllowedServers() != null &&
                            !testConfig.getAllowedServers().contains(selectedServer.getName()))
                    {
                        ToastHelper.error( this, "Этот сервер не доступен для тестирования", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }

        if (GameFilesChecker.hasGameFiles())
        {
            startActivity(new Intent(this, LoaderActivity.class));
        }
        else
        {
            startActivity(new Intent(this, PreLoadActivity.class));
        }
        // Finishing removes this screen from the back stack, and onDestroy then releases the
        // server adapter.
        finish();
    }

    /**
     * From API O this is the per-app permission. Before O it is the global INSTALL_NON_MARKET_APPS
     * setting, where 1 means allowed. A missing setting is logged and counts as not allowed.
     */
    private boolean canInstallUnknownApps()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return getPackageManager().canRequestPackageInstalls();
        }
        else
        {
            try
            {
                int property = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
                return property == 1;
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e("INSTALL_PERM", "Error checking install permission", e);
            }
            return false;
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 101 is the storage request made through InstallPermissionHelper. An empty
        // grantResults, which happens when the request is cancelled, counts as a denial.
        if (requestCode == 101)
        {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                ToastHelper.warning( this, "Разрешение на хранилище отклонено", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // A grant calls the chain again, which moves on to its next missing permission.
                requestPermissionsAndStart();
            }
        }
        else if (requestCode == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            requestPermissionsAndStart();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 102 comes from requestInstallPermission. The result code is ignored and the
        // permission is queried again directly. If it was not granted, nothing happens.
        if (requestCode == 102)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls())
            {
                launchNextScreen();
            }
        }
    }

    private void showNotification(String title, String message)
    {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is needed from API O. Creating a channel that already exists with the same
        // id changes nothing, so running this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("channel_id", "Channel Name", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Tapping the notification reopens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id")
                .setSmallIcon(R.drawable.avillogo)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // The fixed id 1 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(1, builder.build());
    }

    // ========== ОБРАБОТЧИКИ СОБЫТИЙ ==========
    private void onUidTextClick(View v)
    {
        // Both UID views copy the same uid field, which was read once in onCreate.
        copyUid(uid);
    }

    private void onUidCopyClick(View v)
    {
        copyUid(uid);
    }

    private void onCloseClick(View v)
    {
        // Only hides the panel. The test rules still apply when the user presses play.
        hideOverlay();
    }

    private void onSettingsClick(View v)
    {
        openSettings();
    }

    private void onInstallClick(View v)
    {
        startInstall();
    }

    private void onBackClick(View v)
    {
        // Returns from the size panel to the lists without starting anything.
        showServerList();
    }

    private void onAccountClick(View v)
    {
        openAccount();
    }

    // ========== ДЕЙСТВИЯ ==========
    public void requestPermissionsAndStart()
    {
        // Permissions are requested in order: RECORD_AUDIO (code 1000), then
        // InstallPermissionHelper (code 101), then unknown-app installs. Each missing one is
        // requested and the method returns. The result callbacks call this method again, so the
        // chain resumes at the first step still missing, and launchNextScreen runs only when all
        // three pass.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1000);
            return;
        }
        if (!InstallPermissionHelper.hasPermission(this))
        {
            InstallPermissionHelper.requestPermission(this, 101);
            return;
        }
        if (!canInstallUnknownApps())
        {
            requestInstallPermission();
        }
        else
        {
            launchNextScreen();
        }
    }

    public void openSettings()
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        // finish() after startActivity, so this screen is destroyed instead of waiting on the back
        // stack.
        startActivity(intent);
        finish();
    }

    private void copyUid(String uid)
    {
        // Copies even an empty uid, and the success toast is shown either way.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("UID", uid);
        clipboard.setPrimaryClip(clip);
        ToastHelper.success( this, "UID скопирован", Toast.LENGTH_SHORT).show();
    }

    public void openAccount()
    {
        Intent intent = new Intent(this, AccountActivity.class);
        // Same pattern as openSettings: this screen finishes once the account screen is started.
        startActivity(intent);
        finish();


    }


    // ========== АСИНХРОННЫЕ ЗАДАЧИ ==========
    private class AccountCheckTask extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Fixed at construction, so onPostExecute works on the server that was chosen when the
         * check started.
         */
        private ServerInfo server;
        /**
         * Stays empty when the server answered 200. onPostExecute uses a non-empty value to tell a
         * failed request apart from an account that doesn't exist.
         */
        private String errorMessage = "";

        public AccountCheckTask(ServerInfo server)
        {
            this.server = server;
        }

        /**
         * Runs off the UI thread. It POSTs {"username": ...} as JSON with 5-second connect and
         * read timeouts, reads only the first line of the response, and returns its "exists"
         * boolean. A missing key or malformed JSON throws and is reported as a connection error.
         */
        @Override
        protected Boolean doInBackground(String... params)
        {
            String username = params[0];
            try
            {
                URL url = new URL(AppLinks.accountApi + "check_account");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("username", username);

                OutputStream os = conn.getOutputStream();
                os.write(jsonParam.toString().getBytes());
                os.flush();
                os.close();

                // getResponseCode is what sends the request and waits for the answer. For example,
                // a 500 response gives "Ошибка сервера: 500".
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = reader.readLine();
                    reader.close();
                    JSONObject result = new JSONObject(line);
                    return result.getBoolean("exists");
                }
                else
                {
                    errorMessage = "Ошибка сервера: " + responseCode;
                    return false;
                }
            }
            catch (Exception e)
            {
                Log.e("MainActivity", "Check account error", e);
                errorMessage = "Ошибка соединения";
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean exists)
        {
            // Runs on the UI thread. The nick chosen in the account list is compared below with
            // the client name stored in the game's INI file.
            String selectedNick = SelectedAccount.gameNick;
            SharedPreferences prefs = null;
            IniFile settingsIni = null;
            try
            {
                // If the INI file can't be read, the whole flow stops with a toast, whatever the
                // account check returned.
                settingsIni = new IniFile(new File(AppLinks.settingsPath));
            }
            catch (IOException e)
            {
                Log.e("INI_ERROR", "Error reading settings", e);
                ToastHelper.error( MainActivity.this, "Не удалось прочитать настройки игры", Toast.LENGTH_SHORT).show();
                return;
            }
            String clientName = settingsIni.get("client", "name");
            try
            {
                settingsIni.save();
            }
            catch (IOException e)
            {
                Log.e("INI_ERROR", "Error saving settings", e);
            }

            // The test rules are applied again here because testConfig may have loaded or changed
            // while the request was running.
            if (exists)
            {
                if (testConfig != null && testConfig.isEnabled())
                {
                    if (testConfig.isTestersOnly())
                    {
                        prefs = getSharedPreferences("account_prefs", MODE_PRIVATE);
                        String username = prefs.getString("username", "");

                        if (testConfig.getTesters() != null &&
                                !testConfig.getTesters().contains(username))
                        {
                            ToastHelper.error( MainActivity.this, "Вы не являетесь участником бета-тестирования", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    if (testConfig.isServerFilterEnabled())
                    {
                        if (testConfig.getAllowedServers() != null &&
                                !testConfig.getAllowedServers().contains(server.getName()))
                        {
                            ToastHelper.error( MainActivity.this, "Этот сервер временно недоступен для тестирования", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    if (!testConfig.isLoginEnabled())
                    {
                        ToastHelper.error( MainActivity.this, "Вход на сервер временно отключен", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Branches are tried in order. A "v6.3" version with installState 0 and a matching
                // non-empty nick goes to scheduleRecheck. Any other version goes to
                // prepareDownload. The remaining "v6.3" cases report why they stopped: install
                // running, no nick, or a different nick. Example: version "v6.3.1", installState
                // 0, clientName "Nick_A", gameNick "Nick_A" takes the first branch.
                if (server.getVersion().contains("v6.3") && installState == 0 && Objects.equals(clientName, selectedNick) && !TextUtils.isEmpty(selectedNick))
                {
                    ToastHelper.info( MainActivity.this, "Версия " + server.getVersion(), Toast.LENGTH_SHORT).show();
                    scheduleRecheck();
                }
                else if(!server.getVersion().contains("v6.3"))
                {
                    prepareDownload(server);
                }
                else if (installState == 1)
                {
                    ToastHelper.error( MainActivity.this, "Дождитесь завершения установки", Toast.LENGTH_SHORT).show();
                }
                else if (TextUtils.isEmpty(selectedNick))
                {
                    ToastHelper.error( MainActivity.this, "Вы не выбрали аккаунт, сделать это можно через список аккаунтов в личном кабинете.", Toast.LENGTH_SHORT).show();
                }
                else if (!Objects.equals(clientName, selectedNick))
                {
                    ToastHelper.error( MainActivity.this, "Вы собираетесь войти через чужой аккаунт, выберите аккаунт через личный кабинет.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    prepareDownload(server);
                }
            }
            else if (!errorMessage.isEmpty())
            {
                ToastHelper.error( MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
            else
            {
                // The server said the account doesn't exist, so every key in account_prefs,
                // including the username, is removed before the user is asked to sign in again.
                prefs = getSharedPreferences("account_prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                editor.apply();
                ToastHelper.error( MainActivity.this, "Ваш аккаунт не найден. Пожалуйста, войдите снова.", Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    protected void onDestroy()
    {
        // Releases the adapter's resources. The null check covers a destroy that happens before
        // onCreate reached the adapter setup.
        if (serverAdapter != null)
        {
            serverAdapter.release();
        }
        // Clears the static reference so the finished activity is no longer reachable through it.
        // testConfig is also dropped, so a new instance starts without test rules until its own
        // load completes.
        instance = null;
        testConfig = null;
        super.onDestroy();
    }
}
