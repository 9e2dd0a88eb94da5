/*
 * Robolectric tests of the in-game overlay that GTASA shows in place of the game. Each case builds
 * a fresh GTASA, drives it through the engine-facing calls setLoadingState and showNotification or
 * through view clicks, then checks the views by id. It also checks what the NvEventQueueActivity
 * base recorded: serverHost, serverPort and serverIndex from setServer, and lastClick from
 * sendClick. The local server and the empty game folder come from LauncherTestBase's per-test
 * setup.
 */
package com.mellavio.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.mellavio.cr.R;
import com.mellavio.cr.core.GTASA;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

import config.AppLinks;
import ini.IniFile;

public class InGameTest extends LauncherTestBase {
    private GTASA game;

    /**
     * setup() runs the activity through create, start and resume, so the overlay and its
     * LoadingScreen and BroadcastNotifier exist when this returns; each call replaces game with a
     * new screen.
     */
    private void start() {
        game = Robolectric.buildActivity(GTASA.class).setup().get();
    }

    private int visibility(int id) {
        return game.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        game.findViewById(id).performClick();
    }

    private void waitForServer(int index) {
        // serverIndex is reset to the base class's initial -1 first, so a value left by an earlier
        // setServer call cannot satisfy the wait before the new call arrives.
        game.serverIndex = -1;
        waitFor(() -> game.serverIndex == index);
    }

    @Test
    public void loadingStates() throws Exception {
        // Indexed by engine state code, 0 to 9; the loop checks the text each code puts in
        // textView2.
        String[] texts = {"Подключение к серверу...", "Вход в игру..", "Потеряно соединение с сервером...",
                "Загрузка завершена...", "Загрузка игры...", "Вы были заблокированы сервером",
                "Утеряно соединение с сервером", "Попытка подключения неудачна", "Сервер полон",
                "Неверный пароль подключения к серверу"};
        for (int code = 0; code < texts.length; code++) {
            start();
            // Code 1 starts with the loading screen hidden, so the check below proves state 1
            // shows it again; every other code starts visible, and only code 4 must hide it.
            game.findViewById(R.id.bloading_screen).setVisibility(code == 1 ? View.GONE : View.VISIBLE);
            game.setLoadingState(code);
            assertEquals(texts[code], text(R.id.textView2));
            // The retry button appears only for codes 5 and 9.
            assertEquals(code == 5 || code == 9 ? View.VISIBLE : View.GONE, visibility(R.id.button));
            assertEquals(code == 4 ? View.GONE : View.VISIBLE, visibility(R.id.bloading_screen));
        }
        start();
        // An unknown code such as 42 leaves the screen visible.
        game.setLoadingState(42);
        assertEquals(View.VISIBLE, visibility(R.id.bloading_screen));

        game.setLoadingState(9);
        click(R.id.button);
        waitForServer(0);
        assertEquals("203.0.113.1", game.serverHost);
        assertEquals(8888, game.serverPort);
        assertEquals(View.GONE, visibility(R.id.button));
        assertEquals("Подключение к серверу...", text(R.id.textView2));

        // settings.ini can't be written: the retry still connects
        File notFolder = new File(AppLinks.gamePath, "file");
        notFolder.getParentFile().mkdirs();
        notFolder.createNewFile();
        AppLinks.settingsPath = notFolder + "/SAMP/settings.ini";
        game.setLoadingState(5);
        click(R.id.button);
        waitForServer(0);
        assertEquals(View.GONE, visibility(R.id.button));
    }

    @Test
    public void serverPickerSwitchesCity() throws Exception {
        // gui/snow holds the selected server index; the test starts at 1, picks index 2 and reads
        // back "2", and the picker's two cards change with the stored index.
        IniFile ini = new IniFile(new File(AppLinks.settingsPath));
        ini.set("gui", "snow", 1);
        ini.save();
        start();
        click(R.id.imageView4);
        assertEquals(View.VISIBLE, visibility(R.id.serversmy));
        assertEquals("УСПЕНСК", text(R.id.textView18));
        assertEquals("СМОЛЕНСК", text(R.id.textView25));

        click(R.id.imageView9);
        waitForServer(2);
        assertEquals(7999, game.serverPort);
        assertEquals("2", new IniFile(new File(AppLinks.settingsPath)).get("gui", "snow"));
        assertEquals("Подключение к серверу: СМОЛЕНСК", lastToast());
        assertEquals(View.GONE, visibility(R.id.serversmy));

        click(R.id.imageView4);
        assertEquals("УСПЕНСК", text(R.id.textView18));
        assertEquals("МОСКВА", text(R.id.textView25));
        click(R.id.imageView8);
        waitForServer(0);
        assertEquals(8888, game.serverPort);

        click(R.id.imageView4);
        // imageView4 toggles the picker, so a second click hides it again.
        click(R.id.imageView4);
        assertEquals(View.GONE, visibility(R.id.serversmy));
    }

    @Test
    public void notificationCardByKind() {
        start();
        // Expected card icon for each kind from 0 to 5.
        int[] icons = {R.drawable.ic_noty_error, R.drawable.ic_noty_good, R.drawable.ic_noty_error,
                R.drawable.ic_noty_good, R.drawable.ic_noty_good, R.drawable.ic_noty_good};
        for (int kind = 0; kind < icons.length; kind++) {
            // {RRGGBB} tags colour the text after them and are removed from the shown text.
            game.showNotification(kind, "{FF0000}Бонус {FFFFFF}начислен", 10, "p", "Принять");
            assertEquals(View.VISIBLE, visibility(R.id.constraintLayout_notif));
            assertEquals(icons[kind], shadowOf(game.findViewById(R.id.br_not_view).getBackground()).getCreatedFromResId());
            // The ruble mark shows only for kinds 0 and 1, and the action button only for kinds 4
            // and 5.
            assertEquals(kind <= 1 ? View.VISIBLE : View.GONE, visibility(R.id.br_not_ruble));
            assertEquals(kind >= 4 ? View.VISIBLE : View.GONE, visibility(R.id.br_not_button));
        }
        Spanned message = (Spanned) ((TextView) game.findViewById(R.id.br_not_text)).getText();
        assertEquals("Бонус начислен", message.toString());
        ForegroundColorSpan[] spans = message.getSpans(0, message.length(), ForegroundColorSpan.class);
        // {FF0000} becomes the opaque colour 0xFFFF0000; only the first span is checked.
        assertEquals(0xFFFF0000, spans[0].getForegroundColor());
        assertEquals("Принять", text(R.id.br_not_button));

        click(R.id.constraintLayout_notif);
        assertEquals(View.GONE, visibility(R.id.constraintLayout_notif));
    }

    @Test
    public void notificationCountdownAndAction() throws Exception {
        start();
        game.showNotification(1, "first", 1, "", "");
        game.showNotification(2, "second", 3, "", "");
        // After 1.5 s the first notification's 1-second timer has run out, yet the card still
        // shows the second one, so a newer notification is not hidden by the older timer; by 3.5 s
        // its own 3 seconds have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, visibility(R.id.constraintLayout_notif));
        assertEquals("second", text(R.id.br_not_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, visibility(R.id.constraintLayout_notif));

        game.showNotification(5, "Предложение", 30, "/купить 1", "Да");
        click(R.id.br_not_button);
        // The button sends the payload encoded as windows-1251 bytes, not UTF-8, and closes the
        // card.
        assertArrayEquals("/купить 1".getBytes("windows-1251"), game.lastClick);
        assertEquals(View.GONE, visibility(R.id.constraintLayout_notif));
    }
}
