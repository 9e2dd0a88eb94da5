/*
 * Covers MainActivity, the home screen, and the screens it opens. start serves a one-server list
 * with a given version, a test-config JSON and a 3 MiB apk, builds the activity, waits until the
 * list holds that server and lays the list out so its row can be clicked. logIn registers and
 * verifies an account through post, stores its username in account_prefs, and sets the selected
 * nick and the nick in settings.ini. Because these are set separately, tests can make them
 * disagree. The tests check the UID text, the test overlay and its gates, the clipboard, links,
 * the version-mismatch update panel, the install-permission detour and LoaderActivityLauncher's
 * apk download.
 */
package com.mellavio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.mellavio.cr.R;
import com.mellavio.launcher.activity.AccountActivity;
import com.mellavio.launcher.activity.LoaderActivity;
import com.mellavio.launcher.activity.LoaderActivityLauncher;
import com.mellavio.launcher.activity.MainActivity;
import com.mellavio.launcher.activity.PreLoadActivity;
import com.mellavio.launcher.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import config.AppLinks;
import ini.IniFile;
import session.SelectedAccount;

public class HomeScreenTest extends LauncherTestBase {
    private MainActivity start(String version, String testConfig) throws IOException {
        serve("SAMP/servers.json", "[{\"name\":\"Успенск\",\"version\":\"" + version + "\",\"url\":\"" + base + "SAMP/avil.apk\"}]");
        serve("SAMP/test.json", testConfig);
        // 3 × 1024 × 1024 = 3145728 bytes, which the update panel shows as a size of 3.0 MB.
        serve("SAMP/avil.apk", "x".repeat(3 * 1024 * 1024));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvServers);
        // Waits until the single served entry is in the adapter, so the list request has
        // completed.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        // Without measure and layout the RecyclerView creates no child views, and getChildAt(0)
        // would return null.
        list.layout(0, 0, 1000, 300);
        return activity;
    }

    private void play(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvServers);
        // Clicking the only row is how the play flow for that server starts.
        list.getChildAt(0).performClick();
    }

    private void logIn(String username, String gameNick, String iniName) throws IOException {
        post("register", "{\"username\":\"" + username + "\",\"code\":\"1\"}");
        post("verify", "{\"username\":\"" + username + "\",\"code\":\"1\",\"password\":\"p\"}");
        // commit() writes at once, so the activity sees the username as soon as this returns; the
        // login state follows this key, as playNeedsLoginAndKnownAccount shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("account_prefs", Context.MODE_PRIVATE)
                .edit().putString("username", username).commit();
        SelectedAccount.gameNick = gameNick;
        // The nick in settings.ini is written separately from SelectedAccount.gameNick, so the
        // account check compares two values the test controls.
        IniFile ini = new IniFile(new File(AppLinks.settingsPath));
        ini.set("client", "name", iniName);
        ini.save();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsUidServersNotificationAndNoOverlay() throws Exception {
        write(new File(AppLinks.settingsPath), "[hud]\nhud_scale_y_14 = 4242\n");
        MainActivity activity = start("v6.3", "{\"enabled\":false}");

        // The UID text comes from the hud_scale_y_14 value in settings.ini.
        assertEquals("Ваш UID: 4242", text(activity, R.id.textView7));
        TextView name = ((RecyclerView) activity.findViewById(R.id.rvServers)).getChildAt(0).findViewById(R.id.server_name);
        assertEquals("Успенск", name.getText().toString());
        // With "enabled" false in the test config, the overlay stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.zbt_overlay).getVisibility());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("С возвращением!", shadowOf(notifications.getActiveNotifications()[0].getNotification())
                .getContentTitle().toString());
    }

    @Test
    public void closedTestOverlayShowsMessageAndCloses() throws Exception {
        MainActivity activity = start("v6.3", "{\"enabled\":true,\"loginEnabled\":true,\"message\":\"Идёт ЗБТ\"}");
        waitFor(() -> activity.findViewById(R.id.zbt_overlay).getVisibility() == View.VISIBLE);
        assertEquals("Идёт ЗБТ", text(activity, R.id.textView13));
        // The overlay covers the settings button too: a tap there opens nothing
        tapAt(activity, R.id.brp_launcher_settings_btn);
        // A real touch went through the overlay's window position, so the covered button opened
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // textView26 closes the overlay, after which the same tap reaches the settings button.
        activity.findViewById(R.id.textView26).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.zbt_overlay).getVisibility());
        tapAt(activity, R.id.brp_launcher_settings_btn);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A finger's tap on the middle of the view, through the window as the screen delivers it. */
    private static void tapAt(MainActivity activity, int id) {
        // Lets pending layout and posted work run, so the view's position and size are current
        // before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Sends down then up to the decor view, so normal hit-testing picks the topmost view;
        // performClick would reach the button even under the overlay.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedServerListShowsErrorToast() {
        // Nothing is served in this test, so loading the server list fails.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForToast("Не удалось загрузить информацию о серверах.");
    }

    @Test
    public void uidCopiedFromEitherText() throws Exception {
        write(new File(AppLinks.settingsPath), "[hud]\nhud_scale_y_14 = 777\n");
        MainActivity activity = start("v6.3", "{}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int id : new int[]{R.id.textView7, R.id.textView13}) {
            // Clearing first shows that each click copied the UID afresh.
            clipboard.setText("");
            activity.findViewById(id).performClick();
            assertEquals("777", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("UID скопирован", lastToast());
        }
    }

    @Test
    public void telegramAccountAndSettingsOpen() throws Exception {
        MainActivity activity = start("v6.3", "{}");
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.errortg).performClick();
        Intent telegram = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        // The errortg view opens the configured link with a VIEW intent.
        assertEquals("https://channel.example/launcher", telegram.getDataString());

        activity.findViewById(R.id.acc).performClick();
        assertEquals(AccountActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.brp_launcher_settings_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_close).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Close opens MainActivity and finishes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void testConfigGatesStopPlay() throws Exception {
        logIn("ivan", "Ivan_Petrov", "Ivan_Petrov");
        // The three gates are: login switched off, the tapped server missing from allowedServers,
        // and the logged-in username missing from testers.
        String[][] cases = {
                {"{\"enabled\":true,\"loginEnabled\":false}", "Вход на сервер временно отключен"},
                {"{\"enabled\":true,\"loginEnabled\":true,\"serverFilterEnabled\":true,\"allowedServers\":[\"Москва\"]}",
                        "Этот сервер не доступен для тестирования"},
                {"{\"enabled\":true,\"loginEnabled\":true,\"testersOnly\":true,\"testers\":[\"olga\"]}",
                        "Вы не являетесь участником бета-тестирования"},
        };
        for (String[] gate : cases) {
            MainActivity activity = start("v6.3", gate[0]);
            // Waits until the config has loaded and shown the overlay, so the gate is in force
            // when play is tapped.
            waitFor(() -> activity.findViewById(R.id.zbt_overlay).getVisibility() == View.VISIBLE);
            play(activity);
            assertEquals(gate[1], lastToast());
        }
    }

    @Test
    public void playNeedsLoginAndKnownAccount() throws Exception {
        MainActivity activity = start("v6.3", "{}");
        play(activity);
        assertEquals("Для начала игры пройдите авторизацию в личном кабинете.", lastToast());

        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("account_prefs", Context.MODE_PRIVATE).edit().putString("username", "ghost").commit();
        // A check that fails on the way keeps the login; so does a settings.ini that can't be read
        String accountApi = AppLinks.accountApi;
        // Points account lookups at a path the local server does not have, so the check fails with
        // 404.
        AppLinks.accountApi = base + "nowhere/";
        play(activity);
        waitForToast("Ошибка сервера: 404");
        assertTrue(AccountActivity.isLoggedIn(context));
        AppLinks.accountApi = accountApi;
        // An unclosed section header makes settings.ini unreadable.
        write(new File(AppLinks.settingsPath), "[client\n");
        play(activity);
        waitForToast("Не удалось прочитать настройки игры");
        assertTrue(AccountActivity.isLoggedIn(context));

        // With the API restored and no settings.ini, the lookup for a name that was never
        // registered reports "not found", and the login is dropped.
        new File(AppLinks.settingsPath).delete();
        play(activity);
        waitForToast("Ваш аккаунт не найден. Пожалуйста, войдите снова.");
        assertFalse(AccountActivity.isLoggedIn(context));
    }

    @Test
    public void otherVersionOffersUpdate() throws Exception {
        logIn("ivan", "Ivan_Petrov", "Ivan_Petrov");
        MainActivity activity = start("v6.4", "{}");
        play(activity);
        // Either decimal separator is accepted, since the formatted size depends on the locale.
        waitFor(() -> text(activity, R.id.txtves).equals("Размер: 3,0 MB") || text(activity, R.id.txtves).equals("Размер: 3.0 MB"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errore).getVisibility());
        // The update panel replaces the server list; "no" swaps them back.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rvServers).getVisibility());

        activity.findViewById(R.id.btnno).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.errore).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rvServers).getVisibility());

        activity.findViewById(R.id.btnyes).performClick();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoaderActivityLauncher.class.getName(), update.getComponent().getClassName());
        // "yes" hands the server's apk address to LoaderActivityLauncher under APK_URL.
        assertEquals(base + "SAMP/avil.apk", update.getStringExtra("APK_URL"));
    }

    @Test
    public void sameVersionWithChosenAccountOpensGameFiles() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        logIn("ivan", "Ivan_Petrov", "Ivan_Petrov");

        // The game folder is emptied between the account check and the start
        MainActivity activity = start("v6.3", "{}");
        play(activity);
        waitForToast("Версия v6.3");
        // Deleting the game folder after the version toast makes the start find no game files, so
        // it opens the first-download screen.
        deleteTree(new File(AppLinks.gamePath));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PreLoadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // settings.ini, which the account check saves, is in the game folder. Installs from the
        // launcher are allowed on the system screen, and the start goes on from there
        logIn("ivan", "Ivan_Petrov", "Ivan_Petrov");
        // With installs from the launcher refused, play first sends the user to the system
        // unknown-sources screen.
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity again = start("v6.3", "{}");
        play(again);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent unknownSources = shadowOf(again).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.getAction());
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        // Even a cancelled result goes on to LoaderActivity, since the permission is checked again
        // and is now granted.
        shadowOf(again).receiveResult(unknownSources, Activity.RESULT_CANCELED, null);
        assertEquals(LoaderActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountChoiceIsChecked() throws Exception {
        // A null selected nick is the "no account chosen" case; a nick that differs from the one
        // in settings.ini is the foreign-account case.
        logIn("ivan", null, "Ivan_Petrov");
        MainActivity activity = start("v6.3", "{}");
        play(activity);
        waitForToast("Вы не выбрали аккаунт, сделать это можно через список аккаунтов в личном кабинете.");

        SelectedAccount.gameNick = "Olga_Smirnova";
        play(activity);
        waitForToast("Вы собираетесь войти через чужой аккаунт, выберите аккаунт через личный кабинет.");
    }

    @Test
    public void updateDownloadsApkAndOpensInstaller() throws Exception {
        serve("SAMP/avil.apk", "new launcher");
        LoaderActivityLauncher activity = Robolectric.buildActivity(LoaderActivityLauncher.class,
                new Intent().putExtra("APK_URL", base + "SAMP/avil.apk")).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The update is saved under the game folder as SAMP/avil.apk before the installer opens.
        assertEquals("new launcher", new String(Files.readAllBytes(new File(AppLinks.gamePath + "SAMP/avil.apk").toPath())));

        LoaderActivityLauncher failed = Robolectric.buildActivity(LoaderActivityLauncher.class,
                new Intent().putExtra("APK_URL", base + "SAMP/missing.apk")).setup().get();
        waitFor(() -> failed.findViewById(R.id.update_retry).getVisibility() == View.VISIBLE);
        // A 404 shows the retry button and puts the status code into the message.
        assertEquals("Не удалось скачать обновление (404)", ((TextView) failed.findViewById(R.id.update_status)).getText().toString());
    }
}
