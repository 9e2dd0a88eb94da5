package com.mellavio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mellavio.cr.R;
import com.mellavio.launcher.activity.AccountActivity;
import com.mellavio.launcher.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import config.AppLinks;
import ini.IniFile;
import session.SelectedAccount;

public class AccountTest extends LauncherTestBase {
    private static final String PASSWORD = "Passw0rd!";

    private AccountActivity activity;

    private void open(String savedLogin) {
        if (savedLogin != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("account_prefs", Context.MODE_PRIVATE)
                    .edit().putString("username", savedLogin).commit();
        }
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    private void user(String username) throws IOException {
        post("register", "{\"username\":\"" + username + "\",\"code\":\"1\"}");
        post("verify", "{\"username\":\"" + username + "\",\"code\":\"1\",\"password\":\"" + PASSWORD + "\"}");
    }

    private void gameAccount(String username, String nick, String server) throws IOException {
        post("create_game_account", "{\"username\":\"" + username + "\",\"gamenick\":\"" + nick + "\",\"server\":\""
                + server + "\",\"sex\":1,\"email\":\"a@b.c\"}");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void clickAndExpect(int id, String toast) {
        click(id);
        assertEquals(toast, lastToast());
    }

    private static String iniName() throws IOException {
        return new IniFile(new File(AppLinks.settingsPath)).get("client", "name");
    }

    @Test
    public void registerWithTelegramCode() throws Exception {
        open(null);
        click(R.id.acc_reg);
        type(R.id.reg_nickname, "bad name!");
        type(R.id.reg_password, PASSWORD);
        clickAndExpect(R.id.reg, "Имя пользователя может содержать только буквы, цифры и подчеркивание (3-20 символов)");
        type(R.id.reg_nickname, "@Ivan_P");
        type(R.id.reg_password, "weakpass");
        click(R.id.reg);
        assertTrue(lastToast().startsWith("Пароль должен содержать:"));
        type(R.id.reg_password, PASSWORD);
        type(R.id.reg_captcha, "wrong");
        clickAndExpect(R.id.reg, "Капча введена неверно");
        type(R.id.reg_captcha, text(R.id.reg_text_captcha));
        type(R.id.reg_captcha, "");
        ShadowToast.reset();
        clickAndExpect(R.id.reg, "Капча введена неверно");

        type(R.id.reg_captcha, text(R.id.reg_text_captcha));
        click(R.id.reg);
        waitForToast("Код отправлен в Telegram");
        assertEquals("https://t.me/examplebot?start=ivan_p", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(visible(R.id.reg_code));

        type(R.id.reg_code, "wrong");
        click(R.id.reg);
        waitForToast("Неверный код подтверждения");
        type(R.id.reg_code, server.codeFor("ivan_p"));
        click(R.id.reg);
        waitForToast("Регистрация завершена");
        assertTrue(visible(R.id.in_acc));
        assertEquals("Ваш логин: ivan_p", text(R.id.in_acc_login));
        assertEquals("ivan_p", iniName());
        assertTrue(AccountActivity.isLoggedIn(activity));
    }

    @Test
    public void signIn() throws Exception {
        user("olga");
        open(null);
        click(R.id.acc_sign);
        type(R.id.sign_nickname, "olga");
        clickAndExpect(R.id.sign, "Введите пароль");
        type(R.id.sign_password, "Wrong0rd!");
        type(R.id.sign_captcha, "wrong");
        clickAndExpect(R.id.sign, "Капча введена неверно");
        type(R.id.sign_captcha, text(R.id.sign_text_captcha));
        type(R.id.sign_captcha, "");
        ShadowToast.reset();
        clickAndExpect(R.id.sign, "Капча введена неверно");

        String captcha = text(R.id.sign_text_captcha);
        type(R.id.sign_captcha, captcha);
        click(R.id.sign);
        waitForToast("Ошибка: Неверный пароль");
        assertTrue(visible(R.id.sign_acc));
        assertNotEquals(captcha, text(R.id.sign_text_captcha));

        type(R.id.sign_password, PASSWORD);
        type(R.id.sign_captcha, text(R.id.sign_text_captcha));
        click(R.id.sign);
        waitForToast("Вход выполнен успешно");
        assertTrue(visible(R.id.in_acc));
        assertEquals("Ваш логин: olga", text(R.id.in_acc_login));
    }

    @Test
    public void savedLoginOfGoneUserIsDroppedAndSignOutClears() throws Exception {
        open("ghost");
        waitFor(() -> visible(R.id.not_acc));
        assertFalse(visible(R.id.in_acc));
        assertFalse(AccountActivity.isLoggedIn(activity));

        user("olga");
        open("olga");
        assertTrue(visible(R.id.in_acc));
        click(R.id.in_acc_exit);
        assertTrue(visible(R.id.not_acc));
        assertFalse(AccountActivity.isLoggedIn(activity));
    }

    @Test
    public void passwordReset() throws Exception {
        user("olga");
        open("olga");
        click(R.id.in_acc_mpassword);
        waitForToast("Код отправлен в Telegram");
        assertTrue(visible(R.id.reset_acc));

        clickAndExpect(R.id.reset_submit, "Введите код подтверждения");
        type(R.id.reset_code, "1");
        clickAndExpect(R.id.reset_submit, "Введите новый пароль");
        type(R.id.reset_new_password, "weakpass");
        clickAndExpect(R.id.reset_submit, "Подтвердите пароль");
        type(R.id.reset_confirm_password, "weakpas");
        clickAndExpect(R.id.reset_submit, "Пароли не совпадают");
        type(R.id.reset_confirm_password, "weakpass");
        click(R.id.reset_submit);
        assertTrue(lastToast().startsWith("Пароль должен содержать:"));
        type(R.id.reset_new_password, "N3w-pass!");
        type(R.id.reset_confirm_password, "N3w-pass!");
        click(R.id.reset_submit);
        waitForToast("Ошибка: Неверный код");

        type(R.id.reset_code, server.codeFor("olga"));
        click(R.id.reset_submit);
        waitForToast("Пароль успешно изменен");
        assertTrue(visible(R.id.not_acc));
        assertFalse(AccountActivity.isLoggedIn(activity));
        assertTrue(post("login", "{\"username\":\"olga\",\"password\":\"N3w-pass!\"}").contains("success"));
    }

    @Test
    public void createGameAccount() throws Exception {
        user("olga");
        user("ivan");
        gameAccount("ivan", "Ivan_Petrov", "Успенск");
        open("olga");
        click(R.id.in_acc_create);
        assertTrue(visible(R.id.s_acc));
        clickAndExpect(R.id.s, "Введите игровой никнейм");
        type(R.id.s_gamenick, "Ivan_Petrov");
        clickAndExpect(R.id.s, "Выберите пол");
        click(R.id.s_sex_g);
        clickAndExpect(R.id.s, "Введите почту");
        type(R.id.s_nickname, "olga@mail.example");
        clickAndExpect(R.id.s, "Выберите сервер");
        click(R.id.s_server_uspensk);
        click(R.id.s);
        waitForToast("Этот никнейм уже занят на выбранном сервере");

        type(R.id.s_gamenick, "Olga_Smirnova");
        click(R.id.s);
        waitForToast("Аккаунт успешно создан!");
        assertTrue(visible(R.id.in_acc));
        assertFalse(visible(R.id.s_acc));
        assertTrue(post("get_user_accounts", "{\"username\":\"olga\",\"server\":\"Успенск\"}").contains("Olga_Smirnova"));

        gameAccount("olga", "Olga_Two", "Успенск");
        gameAccount("olga", "Olga_Three", "Успенск");
        click(R.id.in_acc_create);
        type(R.id.s_gamenick, "Olga_Four");
        type(R.id.s_nickname, "olga@mail.example");
        click(R.id.s_sex_g);
        click(R.id.s_server_uspensk);
        click(R.id.s);
        waitForToast("Лимит аккаунтов достигнут! На сервере Успенск у вас 3/3 аккаунтов");
    }

    @Test
    public void chooseAccountOnCityServer() throws Exception {
        user("olga");
        for (String nick : new String[]{"Olga_One", "Olga_Two", "Olga_Three"}) {
            gameAccount("olga", nick, "Москва");
        }
        open("olga");
        click(R.id.on_acc_create);
        assertTrue(visible(R.id.my_acc));
        click(R.id.my_acc_uspensk);
        waitFor(() -> text(R.id.acc_text2).equals("На этом сервере у вас нет созданных аккаунтов"));
        assertFalse(visible(R.id.acc_1));

        click(R.id.acc_close);
        assertTrue(visible(R.id.my_acc));
        click(R.id.my_acc_moscow);
        waitFor(() -> visible(R.id.acc_3));
        assertEquals("Olga_One - 1 уровень - 0р", text(R.id.acc_1));
        assertEquals("Olga_Three - 1 уровень - 0р", text(R.id.acc_3));
        click(R.id.acc_2);
        assertEquals("Выбран аккаунт: Olga_Two", lastToast());
        assertEquals("Olga_Two", SelectedAccount.gameNick);
        assertEquals("Москва", SelectedAccount.server);
        assertEquals("Olga_Two", iniName());

        // Another server's list that fails to load lists none of Москва's accounts
        click(R.id.acc_close);
        AppLinks.accountApi = base + "nowhere/";
        click(R.id.my_acc_smolensk);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(visible(R.id.acc_1));
        click(R.id.acc_1);
        assertEquals("Olga_Two", SelectedAccount.gameNick);
    }

    @Test
    public void closeFromEachPanel() throws Exception {
        user("olga");
        open(null);
        click(R.id.acc_reg);
        click(R.id.acc_close);
        assertTrue(visible(R.id.not_acc));
        click(R.id.acc_sign);
        click(R.id.acc_close);
        assertTrue(visible(R.id.not_acc));

        // Signed in from the sign-in panel, then out: one tap closes from the start panel
        click(R.id.acc_sign);
        type(R.id.sign_nickname, "olga");
        type(R.id.sign_password, PASSWORD);
        type(R.id.sign_captcha, text(R.id.sign_text_captcha));
        click(R.id.sign);
        waitForToast("Вход выполнен успешно");
        click(R.id.in_acc_exit);
        click(R.id.acc_close);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        open("olga");
        for (int panel : new int[]{R.id.in_acc_create, R.id.on_acc_create}) {
            click(panel);
            assertFalse(visible(R.id.in_acc));
            click(R.id.acc_close);
            assertTrue(visible(R.id.in_acc));
        }
        click(R.id.in_acc_mpassword);
        waitFor(() -> visible(R.id.reset_acc));
        click(R.id.acc_close);
        assertTrue(visible(R.id.in_acc));
        click(R.id.acc_close);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordShownAndHintToggled() {
        open(null);
        click(R.id.acc_reg);
        int[][] iconAndField = {{R.id.pass_check, R.id.reg_password},
                {R.id.reset_pass_check, R.id.reset_new_password},
                {R.id.reset_confirm_pass_check, R.id.reset_confirm_password}};
        for (int[] pair : iconAndField) {
            EditText password = activity.findViewById(pair[1]);
            click(pair[0]);
            assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
            click(pair[0]);
            assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        }

        click(R.id.reg_hint);
        assertTrue(visible(R.id.reg_password_hint));
        assertEquals("Скрыть подсказку", text(R.id.reg_hint));
        click(R.id.reg_hint);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.reg_password_hint).getVisibility());
    }
}
