/*
 * Runs the launcher's account screen, where a user registers through a Telegram-delivered code,
 * signs in, resets a password, creates game characters per server, and picks one for the client.
 * Each panel is a ScrollView, and click handlers switch between them by toggling visibility, while
 * panelState and the panels' visibility decide where the close button leads. Text watchers copy
 * every edit into plain String fields, and validation and the background tasks read those fields
 * instead of the views. Each server call is an AsyncTask that posts JSON and returns a JSON
 * string. Its onPostExecute switches panels, shows toasts, or starts the next task in a chain. The
 * signed-in login is kept under "username" in the "account_prefs" SharedPreferences file, and
 * several handlers re-read it from there.
 */
package com.mellavio.launcher.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mellavio.cr.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AppLinks;
import ini.IniFile;
import session.SelectedAccount;
import toast.ToastHelper;

/**
 * Must be started after its views are inflated: onCreate runs initViews, then setupListeners, then
 * checkLoginState, because the later steps use the fields the earlier ones fill. Most String
 * fields below mirror an EditText through a TextViewCallback. They are reset both by clearing the
 * view, which fires the watcher with "", and by assigning "" directly.
 */
public class AccountActivity extends AppCompatActivity {

    // Views - TextView
    private TextView registerTabButton;
    private TextView signTabButton;
    private TextView registerButton;
    private TextView registerHintView;
    private TextView passwordHintView;
    private TextView registerCaptchaText;
    private TextView signButton;
    private TextView signCaptchaText;
    private TextView loginExitButton;
    private TextView forgotPasswordButton;
    private TextView resetSubmitButton;
    private TextView loginCreateButton;
    private TextView createButton;
    private TextView moscowButton;
    private TextView uspenskButton;
    private TextView smolenskButton;
    private TextView femaleButton;
    private TextView maleButton;
    private TextView myAccountsCreateButton;
    private TextView myUspenskButton;
    private TextView mySmolenskButton;
    private TextView myMoscowButton;
    private TextView firstAccountView;
    private TextView secondAccountView;
    private TextView thirdAccountView;
    private TextView accountListText;
    private TextView accountHintView;

    // Views - ImageView
    private ImageView closeButton;
    private ImageView passwordCheckIcon;
    private ImageView signCheckIcon;
    private ImageView resetPassCheckIcon;
    private ImageView resetConfirmCheckIcon;

    // Views - ScrollView (панели)
    private ScrollView notAccountPanel;
    private ScrollView registerPanel;
    private ScrollView signPanel;
    private ScrollView loginPanel;
    private ScrollView resetPanel;
    private ScrollView createAccountPanel;
    private ScrollView myAccountsPanel;
    private ScrollView accountServerPanel;

    // Views - EditText
    private EditText registerNicknameField;
    private EditText registerPasswordField;
    private EditText registerCaptchaField;
    private EditText registerCodeField;
    private EditText signNicknameField;
    private EditText signPasswordField;
    private EditText signCaptchaField;
    private EditText resetCodeField;
    private EditText resetNewPasswordField;
    private EditText resetConfirmPasswordField;
    private EditText gameNicknameField;
    private EditText accountNicknameField;

    // Variables
    private String telegramUsername = "";
    private String registerPassword = "";
    private String registerCaptchaInput = "";
    private String registerCode = "";
    private String gameNickname = "";
    private String email = "";
    private String loginUsername = "";
    private String loginPassword = "";
    private String signCaptchaInput = "";
    private String resetCode = "";
    private String newPassword = "";
    private String confirmPassword = "";
    private String registerCaptchaAnswer = "";
    private String signCaptchaAnswer = "";
    // Состояние капчи: 1 - не проверена, 2 - введена верно, 0 - введена неверно
    private int registerCaptchaState = 1;
    /**
     * The sign-in captcha uses the same three-value encoding. SignCaptchaWatcher updates it on
     * every edit, and validateLogin refuses to continue unless it is 2.
     */
    private int signCaptchaState = 1;
    /**
     * Selects what the register button does: 0 requests a code and 1 verifies it. Only a
     * successful RegisterTask sets it to 1, and clearRegisterFields sets it back to 0.
     */
    private int registerStep = 0;
    /**
     * This flag and the four below it are 0/1 switches that flip with 1 - x. So 0 becomes 1 and 1
     * becomes 0, and no other value ever appears.
     */
    private int hintVisible = 0;
    private int registerPasswordVisible = 0;
    private int signPasswordVisible = 0;
    private int resetPasswordVisible = 0;
    private int resetConfirmVisible = 0;
    // 0 - стартовая панель, 1 - регистрация, 2 - вход
    private int panelState = 0;
    /**
     * Holds the six-digit code generated on the device and sent with the register request. The
     * user later types the code back into registerCodeField, and VerifyTask sends that typed
     * value, not this field.
     */
    private String generatedCode = "";
    /**
     * 0 means no choice, 1 maps to maleButton and 2 to femaleButton. createAccount rejects 0.
     */
    private int selectedSex = 0;
    /**
     * 0 means no server, and 1, 2 and 3 follow the mapping in selectServer. createAccount rejects
     * 0, and selectServer keeps this field and selectedServerName in step.
     */
    private int selectedServer = 0;
    /**
     * Holds the server name that is sent in the nickname, limit and create requests. It is ""
     * whenever selectedServer is 0.
     */
    private String selectedServerName = "";
    /**
     * Holds the accounts of the server loaded most recently, in the order the response listed
     * them. Only the first three are shown, and the row index picks the entry in selectAccount.
     */
    private List<AccountInfo> accountList = new ArrayList<>();

    /**
     * Holds one game character as returned by get_user_accounts. FetchAccountsTask fills it from
     * the keys gamenick, server, sex, money and level, and updateAccountList formats a row from
     * it.
     */
    private static class AccountInfo {
        String gameNick;
        String server;
        int sex;
        int money;
        int level;

        AccountInfo(String gameNick, String server, int sex, int money, int level) {
            this.gameNick = gameNick;
            this.server = server;
            this.sex = sex;
            this.money = money;
            this.level = level;
        }
    }

    /**
     * Empties both create-form fields, which through their watchers also empties gameNickname and
     * email, and puts the server and sex choices back to 0 with unselected borders.
     */
    private void clearCreateFields() {
        gameNicknameField.setText("");
        accountNicknameField.setText("");
        selectServer(0);
        selectSex(0);
    }

    /**
     * Moves to the signed-in panel after registration or sign-in. It hides every entry panel so
     * the login panel is the only one shown.
     */
    private void showLoginPanel(String username) {
        loginPanel.setVisibility(View.VISIBLE);
        notAccountPanel.setVisibility(View.GONE);
        registerPanel.setVisibility(View.GONE);
        signPanel.setVisibility(View.GONE);
        resetPanel.setVisibility(View.GONE);
        // Resetting panelState means that, once the login panel is later hidden, the close button
        // no longer treats the user as being on the register or sign panel.
        panelState = 0;

        TextView loginInfo = findViewById(R.id.in_acc_login);
        loginInfo.setText("Ваш логин: " + username);

        // Checks that the login still exists on the server. If the server answers "User not
        // found", FetchUserInfoTask logs the user out again.
        new FetchUserInfoTask().execute(username);
    }

    /**
     * Final step of the create chain, reached only from CheckAccountLimitTask once the limit is
     * not reached. The sex goes out as its decimal string, for example 2 becomes "2", and
     * CreateAccountTask parses it back.
     */
    private void submitCreateAccount() {
        // Reads the login fresh from preferences instead of caching it, so a logout or password
        // reset that finished during the earlier checks stops the creation here.
        String username = getSharedPreferences("account_prefs", MODE_PRIVATE).getString("username", "");
        if (!TextUtils.isEmpty(username)) {
            new AccountActivity.CreateAccountTask().execute(username, gameNickname, selectedServerName,
                    String.valueOf(selectedSex), email);
        } else {
            showToast("Ошибка: пользователь не авторизован");
        }
    }

    /**
     * Builds the captcha text the user must type back exactly, so the comparison is
     * case-sensitive.
     */
    private String randomString(int length) {
        // The alphabet has exactly 64 characters: 25 uppercase letters without I, 26 lowercase, 10
        // digits and 3 symbols. nextInt(64) below can therefore pick every index from 0 to 63 and
        // never go out of range.
        String chars = "ABCDEFGHJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@?";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(64)));
        }
        return sb.toString();
    }

    /**
     * Flips the password hint. INVISIBLE rather than GONE keeps the hint's space in the layout, so
     * the fields below do not move when it toggles.
     */
    private void toggleHint() {
        hintVisible = 1 - hintVisible;
        passwordHintView.setVisibility(hintVisible == 1 ? View.VISIBLE : View.INVISIBLE);
        registerHintView.setText(hintVisible == 1 ? "Скрыть подсказку" : "Подсказка по вводу пароля");
    }

    /**
     * HideReturnsTransformationMethod shows the password as typed, and
     * PasswordTransformationMethod masks it.
     */
    private void toggleRegisterPasswordVisibility() {
        registerPasswordVisible = 1 - registerPasswordVisible;
        registerPasswordField.setTransformationMethod(registerPasswordVisible == 1
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        // Moves the cursor to the end of the text after the transformation is swapped, so typing
        // continues after the last character.
        registerPasswordField.setSelection(registerPasswordField.getText().length());
    }

    /**
     * Shared form of the toggles for the reset fields: the caller flips its own flag and passes it
     * in, 1 to show the text and 0 to mask it.
     */
    private void applyPasswordVisibility(EditText editText, int showFlag) {
        editText.setTransformationMethod(showFlag == 1
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        editText.setSelection(editText.getText().length());
    }

    /**
     * Binds every view by id. selectSex and selectServer run only after the buttons are found,
     * because they set backgrounds on them.
     */
    private void initViews() {
        registerTabButton = findViewById(R.id.acc_reg);
        signTabButton = findViewById(R.id.acc_sign);
        closeButton = findViewById(R.id.acc_close);
        notAccountPanel = findViewById(R.id.not_acc);
        registerPanel = findViewById(R.id.reg_acc);
        signPanel = findViewById(R.id.sign_acc);
        loginPanel = findViewById(R.id.in_acc);
        resetPanel = findViewById(R.id.reset_acc);
        registerNicknameField = findViewById(R.id.reg_nickname);
        registerPasswordField = findViewById(R.id.reg_password);
        registerCaptchaField = findViewById(R.id.reg_captcha);
        registerButton = findViewById(R.id.reg);
        registerCodeField = findViewById(R.id.reg_code);
        registerHintView = findViewById(R.id.reg_hint);
        passwordHintView = findViewById(R.id.reg_password_hint);
        registerCaptchaText = findViewById(R.id.reg_text_captcha);
        passwordCheckIcon = findViewById(R.id.pass_check);
        signNicknameField = findViewById(R.id.sign_nickname);
        signPasswordField = findViewById(R.id.sign_password);
        signCaptchaField = findViewById(R.id.sign_captcha);
        signButton = findViewById(R.id.sign);
        signCaptchaText = findViewById(R.id.sign_text_captcha);
        signCheckIcon = findViewById(R.id.sign_check);
        loginExitButton = findViewById(R.id.in_acc_exit);
        forgotPasswordButton = findViewById(R.id.in_acc_mpassword);
        resetCodeField = findViewById(R.id.reset_code);
        resetNewPasswordField = findViewById(R.id.reset_new_password);
        resetConfirmPasswordField = findViewById(R.id.reset_confirm_password);
        resetSubmitButton = findViewById(R.id.reset_submit);
        resetPassCheckIcon = findViewById(R.id.reset_pass_check);
        loginCreateButton = findViewById(R.id.in_acc_create);
        createAccountPanel = findViewById(R.id.s_acc);
        createButton = findViewById(R.id.s);
        gameNicknameField = findViewById(R.id.s_gamenick);
        accountNicknameField = findViewById(R.id.s_nickname);
        moscowButton = findViewById(R.id.s_server_moscow);
        uspenskButton = findViewById(R.id.s_server_uspensk);
        smolenskButton = findViewById(R.id.s_server_smolensk);
        femaleButton = findViewById(R.id.s_sex_g);
        maleButton = findViewById(R.id.s_sex_m);
        myAccountsCreateButton = findViewById(R.id.on_acc_create);
        myAccountsPanel = findViewById(R.id.my_acc);
        resetConfirmCheckIcon = findViewById(R.id.reset_confirm_pass_check);
        myUspenskButton = findViewById(R.id.my_acc_uspensk);
        mySmolenskButton = findViewById(R.id.my_acc_smolensk);
        myMoscowButton = findViewById(R.id.my_acc_moscow);
        accountServerPanel = findViewById(R.id.acc_server);
        accountListText = findViewById(R.id.acc_text);
        firstAccountView = findViewById(R.id.acc_1);
        secondAccountView = findViewById(R.id.acc_2);
        thirdAccountView = findViewById(R.id.acc_3);
        accountHintView = findViewById(R.id.acc_text2);

        // Draws both the sex and server button groups with unselected borders and sets both
        // choices to 0 as the form starts.
        selectSex(0);
        selectServer(0);

        // The reset-form watchers are added here, and all other field watchers in setupListeners.
        // Both run in onCreate before any input.
        resetCodeField.addTextChangedListener(new TextViewCallback(this::setResetCode));
        resetNewPasswordField.addTextChangedListener(new TextViewCallback(this::setNewPassword));
        resetConfirmPasswordField.addTextChangedListener(new TextViewCallback(this::setConfirmPassword));
    }

    /**
     * Works the same way as toggleRegisterPasswordVisibility, for the sign-in password field and
     * its own flag.
     */
    private void toggleSignPasswordVisibility() {
        signPasswordVisible = 1 - signPasswordVisible;
        signPasswordField.setTransformationMethod(signPasswordVisible == 1
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        signPasswordField.setSelection(signPasswordField.getText().length());
    }

    /**
     * Public static check usable without an instance. A user counts as logged in while the
     * "username" key exists in "account_prefs", even if its value is "". clearSavedUsername
     * removes it.
     */
    public static boolean isLoggedIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account_prefs", MODE_PRIVATE);
        // The default null separates a missing key from any stored value.
        return prefs.getString("username", null) != null;
    }

    /**
     * Redraws the three fixed rows from accountList. Every row is hidden first, so rows from a
     * longer earlier list do not stay on screen when the new list is shorter.
     */
    private void updateAccountList() {
        // Сначала скрываем все элементы
        firstAccountView.setVisibility(View.GONE);
        secondAccountView.setVisibility(View.GONE);
        thirdAccountView.setVisibility(View.GONE);

        // Затем отображаем только существующие аккаунты
        for (int i = 0; i < accountList.size() && i < 3; i++) {
            // Only indices 0 to 2 reach this line, because the loop stops at the list size or at
            // 3, whichever comes first. Entries from the fourth onward are never shown.
            AccountInfo accountInfo = accountList.get(i);
            // Example: an account with gameNick "Hero", level 5 and money 1200 gives the row "Hero
            // - 5 уровень - 1200р".
            String accountData = accountInfo.gameNick + " - " + accountInfo.level + " уровень - " + accountInfo.money + "р";

            // The index picks the row view, and the same index is later passed to selectAccount by
            // that row's click handler.
            switch (i) {
                case 0:
                    firstAccountView.setText(accountData);
                    firstAccountView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    secondAccountView.setText(accountData);
                    secondAccountView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    thirdAccountView.setText(accountData);
                    thirdAccountView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // Обновляем текст подсказки
        if (accountList.isEmpty()) {
            // This text also shows while a fetch is still running, because loadAccounts empties
            // the list before the request goes out.
            accountHintView.setText("На этом сервере у вас нет созданных аккаунтов");
        } else {
            accountHintView.setText("Для выбора аккаунта необходимо нажать на строку с нужным игровым именем");
        }
    }

    /**
     * Accepts 8 to 16 characters with at least one digit, one Latin letter and one of ! @ # - . _
     * . For example, "abc1234!" passes, "abcdefg1" fails for lack of a symbol, and "a1!" fails for
     * length. Each matches call tests the whole string, so the patterns use .* on both sides.
     */
    private boolean isValidPassword(String password) {
        // Characters outside these classes, such as Cyrillic letters, are allowed as long as every
        // required class is also present.
        return password.matches(".*\\d.*") &&
                password.matches(".*[a-zA-Z].*") &&
                password.matches(".*[!@#\\-._].*") &&
                password.length() >= 8 &&
                password.length() <= 16;
    }

    /**
     * First step of registration: it validates the nickname, password and captcha locally, then
     * sends a fresh code to the server. Each check returns early with a toast, so at most one
     * message appears per click.
     */
    private void requestRegisterCode() {
        if (TextUtils.isEmpty(telegramUsername)) {
            showToast("Введите Telegram username");
            return;
        }
        // Adding "@" and then removing one leading "@" on the next line strips exactly one "@"
        // whether or not the user typed it. For example, "@Hero_1" and "Hero_1" both become
        // "hero_1", while "@@x" keeps one "@" and fails the pattern.
        if (!telegramUsername.startsWith("@")) {
            telegramUsername = "@" + telegramUsername;
        }
        // The lowercased result is written back into the field. Later requests and the Telegram
        // start parameter therefore use the normalised name.
        telegramUsername = telegramUsername.replaceFirst("^@", "").toLowerCase();
        // The name must be 3 to 20 characters from letters, digits and underscore. The pattern
        // checks the whole string, so "ab" or "hero-1" is rejected here.
        if (!telegramUsername.matches("^[a-zA-Z0-9_]{3,20}$")) {
            showToast("Имя пользователя может содержать только буквы, цифры и подчеркивание (3-20 символов)");
            return;
        }
        if (TextUtils.isEmpty(registerPassword)) {
            showToast("Введите пароль");
            return;
        }
        if (!isValidPassword(registerPassword)) {
            showToast(passwordRequirements());
            return;
        }
        // Only state 2, an exact captcha match, lets registration go on. An empty field (state 1)
        // and a wrong entry (state 0) get the same message.
        if (registerCaptchaState != 2) {
            showToast("Капча введена неверно");
            return;
        }
        // A new code is made on every request, so a code from an earlier attempt no longer matches
        // the one sent this time.
        generatedCode = generateCode();
        new RegisterTask().execute(telegramUsername, generatedCode);
    }

    /**
     * Second step of registration, run once registerStep is 1. It sends the name normalised in the
     * first step, the code the user typed, and the current password field value.
     */
    private void verifyRegistration() {
        if (TextUtils.isEmpty(registerCode)) {
            showToast("Введите код подтверждения");
            return;
        }
        new VerifyTask().execute(telegramUsername, registerCode, registerPassword);
    }

    /**
     * Sign-in entry point: the task runs only when the local checks pass.
     */
    private void login() {
        if (!validateLogin()) return;
        new LoginTask().execute(loginUsername, loginPassword);
    }

    /**
     * Checks only the password and captcha here. The login name is sent as typed, including when
     * it is empty.
     */
    private boolean validateLogin() {
        if (TextUtils.isEmpty(loginPassword)) {
            showToast("Введите пароль");
            return false;
        }

        // A sign-in captcha entered wrong or left empty stops sign-in here. A failed LoginTask
        // also generates a new captcha.
        if (signCaptchaState != 2) {
            showToast("Капча введена неверно");
            return false;
        }

        return true;
    }

    /**
     * First step of character creation. After the local checks it starts a three-request chain:
     * the nickname check, then the account-limit check, then the create request. Each step starts
     * only when the one before it succeeds.
     */
    private void createAccount() {
        if (TextUtils.isEmpty(gameNickname)) {
            showToast("Введите игровой никнейм");
            return;
        }
        // Sex is checked before email and server, so with several gaps the user sees the sex
        // message first.
        if (selectedSex == 0) {
            showToast("Выберите пол");
            return;
        }
        if (TextUtils.isEmpty(email)) {
            showToast("Введите почту");
            return;
        }
        if (selectedServer == 0) {
            showToast("Выберите сервер");
            return;
        }
        // Reads the saved login, not the text in any field. The chain needs a user who is already
        // signed in.
        String username = getSharedPreferences("account_prefs", MODE_PRIVATE).getString("username", "");
        if (!TextUtils.isEmpty(username)) {
            // The username is passed along, but CheckNicknameTask sends only the nickname and
            // server, so availability is checked per server.
            new CheckNicknameTask().execute(username, gameNickname, selectedServerName);
        } else {
            showToast("Ошибка: пользователь не авторизован");
        }
    }

    /**
     * The text matches the rules in isValidPassword and is shown when the registration or reset
     * password fails them.
     */
    private String passwordRequirements() {
        return "Пароль должен содержать:\n" +
                "- минимум 1 цифру\n" +
                "- минимум 1 латинскую букву\n" +
                "- минимум 1 спецсимвол (!@#-._)\n" +
                "- длину 8-16 символов";
    }

    /**
     * Makes the registration code as a zero-padded six-digit string.
     */
    private String generateCode() {
        SecureRandom random = new SecureRandom();
        // nextInt(999999) returns 0 to 999998. The "%06d" format pads short values, so 42 becomes
        // "000042" and the code always has six digits.
        int code = random.nextInt(999999);
        return String.format("%06d", code);
    }

    /**
     * Shared shortcut for short informational toasts. Error and success toasts call ToastHelper
     * directly with their own styles.
     */
    private void showToast(String message) {
        ToastHelper.showInfo(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a server's account list. The screen is emptied at once, and the rows come back only
     * when FetchAccountsTask finishes.
     */
    private void loadAccounts(String server) {
        // The previous server's accounts go first, so none of them can be chosen for this one
        accountList.clear();
        // Redrawing straight after the clear hides the rows at once instead of leaving them until
        // the response arrives.
        updateAccountList();
        String username = getSharedPreferences("account_prefs", MODE_PRIVATE).getString("username", "");
        // Without a saved login, no request is sent and the list stays empty, showing the
        // no-accounts text.
        if (!TextUtils.isEmpty(username)) {
            new AccountActivity.FetchAccountsTask().execute(username, server);
        }
    }

    /**
     * Startup routing: a saved login opens the signed-in panel and checks it against the server,
     * otherwise the start panel shows.
     */
    private void checkLoginState() {
        SharedPreferences prefs = getSharedPreferences("account_prefs", MODE_PRIVATE);
        String savedUsername = prefs.getString("username", null);
        // A saved "" still counts as logged in here, the same as in isLoggedIn.
        if (savedUsername != null) {
            loginPanel.setVisibility(View.VISIBLE);
            notAccountPanel.setVisibility(View.GONE);
            TextView loginInfo = findViewById(R.id.in_acc_login);
            loginInfo.setText("Ваш логин: " + savedUsername);
            new FetchUserInfoTask().execute(savedUsername);
        } else {
            loginPanel.setVisibility(View.GONE);
            notAccountPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * apply() writes asynchronously, but later reads through getSharedPreferences in this process
     * already see the new value.
     */
    private void saveUsername(String username) {
        SharedPreferences prefs = getSharedPreferences("account_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.apply();
    }

    /**
     * Resets every form and its mirrored fields together. It is used on logout and after each
     * close-button step.
     */
    private void clearAllFields() {
        clearRegisterFields();
        clearLoginFields();
        clearResetFields();
        clearCreateFields();
    }

    /**
     * Makes a listed character the active one. Indices outside the list, such as a row tapped
     * after the list was cleared, are ignored.
     */
    private void selectAccount(int index) {
        if (index >= 0 && index < accountList.size()) {
            AccountInfo account = accountList.get(index);
            showToast("Выбран аккаунт: " + account.gameNick);

            // Stores the choice in the shared SelectedAccount fields, where other code can read it
            // after this screen closes.
            SelectedAccount.server = account.server;
            SelectedAccount.gameNick = account.gameNick;

            try {
                // Also writes the nickname into the client's INI file under section "client", key
                // "name". If the write fails it is only logged, and the in-memory selection above
                // stays.
                IniFile settings = new IniFile(new File(AppLinks.settingsPath));
                settings.set("client", "name", account.gameNick);
                settings.save();
            } catch (IOException e) {
                Log.e("AccountActivity", "Error saving nickname", e);
            }
        }
    }

    /**
     * Clears the sign-in form and its mirrored strings. The captcha answer is not touched, so
     * callers that need a new captcha call resetCaptcha(2) afterwards.
     */
    private void clearLoginFields() {
        signNicknameField.setText("");
        signPasswordField.setText("");
        signCaptchaField.setText("");
        loginUsername = "";
        loginPassword = "";
        signCaptchaInput = "";
    }

    /**
     * Sets the server code and name, then redraws the three server buttons so only the chosen one
     * has the selected border. Any code other than 1 to 3 clears the choice.
     */
    private void selectServer(int server) {
        selectedServer = server;
        // The mapping is 1 Успенск, 2 Смоленск, 3 Москва. These exact strings are what the server
        // requests receive.
        switch (server) {
            case 1:
                selectedServerName = "Успенск";
                break;
            case 2:
                selectedServerName = "Смоленск";
                break;
            case 3:
                selectedServerName = "Москва";
                break;
            default:
                selectedServerName = "";
                break;
        }

        // The name is set before this guard, so a call made before initViews still records the
        // choice and only skips the redraw.
        if (moscowButton == null || uspenskButton == null || smolenskButton == null) {
            Log.e("AccountActivity", "Server buttons not initialized!");
            return;
        }

        // Builds fresh drawables on each call: both have a 4-pixel stroke, rounded corners and a
        // transparent fill, and differ only in stroke colour.
        GradientDrawable selected = new GradientDrawable();
        selected.setCornerRadius(16f);
        selected.setStroke(4, 0xFF00FF00);
        selected.setColor(0x00000000);

        GradientDrawable unselected = new GradientDrawable();
        unselected.setCornerRadius(16f);
        unselected.setStroke(4, 0xFFFF0000);
        unselected.setColor(0x00000000);

        // Every branch assigns all three buttons, so no border from an earlier choice is left
        // behind.
        if (server == 1) {
            uspenskButton.setBackground(selected);
            smolenskButton.setBackground(unselected);
            moscowButton.setBackground(unselected);
        } else if (server == 2) {
            smolenskButton.setBackground(selected);
            uspenskButton.setBackground(unselected);
            moscowButton.setBackground(unselected);
        } else if (server == 3) {
            moscowButton.setBackground(selected);
            uspenskButton.setBackground(unselected);
            smolenskButton.setBackground(unselected);
        } else {
            moscowButton.setBackground(unselected);
            uspenskButton.setBackground(unselected);
            smolenskButton.setBackground(unselected);
        }
    }

    /**
     * Logs the user out locally. clear() drops every key in "account_prefs", not only "username".
     */
    private void clearSavedUsername() {
        SharedPreferences prefs = getSharedPreferences("account_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Redraws the two sex buttons the same way selectServer does: 1 marks male, 2 marks female,
     * anything else marks neither.
     */
    private void selectSex(int sex) {
        selectedSex = sex;
        GradientDrawable selected = new GradientDrawable();
        selected.setCornerRadius(16f);
        selected.setStroke(4, 0xFF00FF00);
        selected.setColor(0x00000000);

        GradientDrawable unselected = new GradientDrawable();
        unselected.setCornerRadius(16f);
        unselected.setStroke(4, 0xFFFF0000);
        unselected.setColor(0x00000000);

        // Any value other than 1 or 2, 0 included, leaves both buttons unselected.
        if (sex == 1) {
            maleButton.setBackground(selected);
            femaleButton.setBackground(unselected);
        } else if (sex == 2) {
            maleButton.setBackground(unselected);
            femaleButton.setBackground(selected);
        } else {
            maleButton.setBackground(unselected);
            femaleButton.setBackground(unselected);
        }
    }

    /**
     * Puts registration back at step 0: it empties the fields and mirrors, restores the button
     * label, and hides the code field until a new code is sent.
     */
    private void clearRegisterFields() {
        registerNicknameField.setText("");
        registerPasswordField.setText("");
        registerCaptchaField.setText("");
        registerCodeField.setText("");
        telegramUsername = "";
        registerPassword = "";
        registerCaptchaInput = "";
        registerCode = "";
        // Resetting the step means the next click on the register button requests a code again
        // instead of verifying.
        registerStep = 0;
        registerButton.setText("Получить код");
        registerCodeField.setVisibility(View.GONE);
    }

    /**
     * Generates a new eight-character captcha for form 1 (registration) or form 2 (sign-in). Any
     * other value does nothing.
     */
    private void resetCaptcha(int field) {
        if (field == 1) {
            // The answer is stored and also displayed, and the watcher compares typed input to it
            // exactly.
            registerCaptchaAnswer = randomString(8);
            registerCaptchaText.setText(registerCaptchaAnswer);
            // Clearing the field fires the captcha watcher, which already sets state 1. The
            // assignment below keeps the state right regardless of watcher order.
            registerCaptchaField.setText("");
            registerCaptchaState = 1;
        } else if (field == 2) {
            signCaptchaAnswer = randomString(8);
            signCaptchaText.setText(signCaptchaAnswer);
            signCaptchaField.setText("");
            signCaptchaState = 1;
        }
    }

    /**
     * Empties the reset form and its three mirrored strings. The visibility toggles keep their
     * current state.
     */
    private void clearResetFields() {
        resetCodeField.setText("");
        resetNewPasswordField.setText("");
        resetConfirmPasswordField.setText("");
        resetCode = "";
        newPassword = "";
        confirmPassword = "";
    }

    /**
     * Connects every click and text listener. All clickable buttons share one loaded animation,
     * and each handler plays it on the tapped view before acting.
     */
    private void setupListeners() {
        // One Animation instance serves every button, so a second tap elsewhere restarts the same
        // animation object on another view.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.button_click);
        registerTabButton.setOnClickListener(view -> onRegisterTabClick(animation, view));
        // These watchers keep the String fields in step with the views on every edit. Validation
        // and tasks read only the fields.
        registerNicknameField.addTextChangedListener(new TextViewCallback(this::setTelegramUsername));
        gameNicknameField.addTextChangedListener(new TextViewCallback(this::setGameNickname));
        accountNicknameField.addTextChangedListener(new TextViewCallback(this::setEmail));
        registerPasswordField.addTextChangedListener(new TextViewCallback(this::setRegisterPassword));
        // The captcha fields use subclasses that also recompute the captcha state after every
        // edit.
        registerCaptchaField.addTextChangedListener(new RegisterCaptchaWatcher());
        registerCodeField.addTextChangedListener(new TextViewCallback(this::setRegisterCode));
        signNicknameField.addTextChangedListener(new TextViewCallback(this::setLoginUsername));
        signPasswordField.addTextChangedListener(new TextViewCallback(this::setLoginPassword));
        signCaptchaField.addTextChangedListener(new SignCaptchaWatcher());
        uspenskButton.setOnClickListener(view -> onUspenskClick(animation, view));
        smolenskButton.setOnClickListener(view -> onSmolenskClick(animation, view));
        moscowButton.setOnClickListener(view -> onMoscowClick(animation, view));
        registerButton.setOnClickListener(view -> onRegisterClick(animation, view));
        registerHintView.setOnClickListener(view -> onHintClick(animation, view));
        signTabButton.setOnClickListener(view -> onSignTabClick(animation, view));
        loginExitButton.setOnClickListener(view -> onExitClick(animation, view));
        forgotPasswordButton.setOnClickListener(view -> onForgotPasswordClick(animation, view));
        myAccountsCreateButton.setOnClickListener(view -> onMyAccountsClick(animation, view));
        resetSubmitButton.setOnClickListener(view -> onResetSubmitClick(animation, view));
        closeButton.setOnClickListener(view -> onCloseClick(animation, view));
        passwordCheckIcon.setOnClickListener(view -> onPasswordCheckClick(animation, view));
        signButton.setOnClickListener(view -> onSignClick(animation, view));
        signCheckIcon.setOnClickListener(view -> onSignPasswordCheckClick(animation, view));
        resetPassCheckIcon.setOnClickListener(view -> onResetPasswordCheckClick(animation, view));
        resetConfirmCheckIcon.setOnClickListener(view -> onResetConfirmCheckClick(animation, view));
        loginCreateButton.setOnClickListener(view -> onCreateAccountClick(animation, view));
        createButton.setOnClickListener(view -> onCreateSubmitClick(animation, view));
        maleButton.setOnClickListener(view -> onMaleClick(animation, view));
        femaleButton.setOnClickListener(view -> onFemaleClick(animation, view));
        myUspenskButton.setOnClickListener(view -> onMyUspenskClick(animation, view));
        mySmolenskButton.setOnClickListener(view -> onMySmolenskClick(animation, view));
        myMoscowButton.setOnClickListener(view -> onMyMoscowClick(animation, view));
        firstAccountView.setOnClickListener(view -> onFirstAccountClick(view));
        secondAccountView.setOnClickListener(view -> onSecondAccountClick(view));
        thirdAccountView.setOnClickListener(view -> onThirdAccountClick(view));
    }

    /**
     * Activity entry point. The layout must be set before initViews can find any view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        initViews();
        setupListeners();
        // The starting panel is chosen only after listeners are in place, so a quick tap already
        // has a handler.
        checkLoginState();
    }

    // Обработчики кликов
    private void onUspenskClick(Animation animation, View view) {
        view.startAnimation(animation);
        selectServer(1);
    }

    /**
     * The server handlers only record the choice, with 1, 2 and 3 fixed by selectServer's mapping.
     */
    private void onSmolenskClick(Animation animation, View view) {
        view.startAnimation(animation);
        selectServer(2);
    }

    private void onMoscowClick(Animation animation, View view) {
        view.startAnimation(animation);
        selectServer(3);
    }

    /**
     * One button serves both registration steps, and registerStep decides which one runs.
     */
    private void onRegisterClick(Animation animation, View view) {
        view.startAnimation(animation);
        if (registerStep == 0) {
            requestRegisterCode();
        } else {
            verifyRegistration();
        }
    }

    private void onHintClick(Animation animation, View view) {
        view.startAnimation(animation);
        toggleHint();
    }

    /**
     * Opens the sign-in panel from the start panel. panelState 2 makes the close button return to
     * the start panel, and a new captcha is drawn each time.
     */
    private void onSignTabClick(Animation animation, View view) {
        view.startAnimation(animation);
        notAccountPanel.setVisibility(View.GONE);
        registerPanel.setVisibility(View.GONE);
        loginPanel.setVisibility(View.GONE);
        resetPanel.setVisibility(View.GONE);
        createAccountPanel.setVisibility(View.GONE);
        signPanel.setVisibility(View.VISIBLE);
        panelState = 2;
        clearLoginFields();
        resetCaptcha(2);
    }

    /**
     * Logs out: it removes the saved login, returns to the start panel and clears all forms.
     */
    private void onExitClick(Animation animation, View view) {
        view.startAnimation(animation);
        clearSavedUsername();
        loginPanel.setVisibility(View.GONE);
        resetPanel.setVisibility(View.GONE);
        createAccountPanel.setVisibility(View.GONE);
        notAccountPanel.setVisibility(View.VISIBLE);
        clearAllFields();
    }

    /**
     * Asks the server to send a reset code for the signed-in login. RequestResetTask opens the
     * reset panel only after the server reports success.
     */
    private void onForgotPasswordClick(Animation animation, View view) {
        view.startAnimation(animation);
        String username = getSharedPreferences("account_prefs", MODE_PRIVATE).getString("username", "");
        if (!TextUtils.isEmpty(username)) {
            new RequestResetTask().execute(username);
        } else {
            ToastHelper.showError(this, "Ошибка: пользователь не определен", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps the signed-in panel for the per-server account menu. The close button later swaps
     * back.
     */
    private void onMyAccountsClick(Animation animation, View view) {
        view.startAnimation(animation);
        loginPanel.setVisibility(View.GONE);
        myAccountsPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Validates the reset form in a fixed order: code, new password, confirmation, match, then
     * policy. For example, "abc1234!" with confirmation "abc1234?" stops at the mismatch before
     * the policy is checked.
     */
    private void onResetSubmitClick(Animation animation, View view) {
        view.startAnimation(animation);
        if (TextUtils.isEmpty(resetCode)) {
            showToast("Введите код подтверждения");
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            showToast("Введите новый пароль");
            return;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            showToast("Подтвердите пароль");
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            showToast("Пароли не совпадают");
            return;
        }
        if (!isValidPassword(newPassword)) {
            showToast(passwordRequirements());
            return;
        }

        // The login comes from preferences, because the reset panel is only reached while signed
        // in.
        String username = getSharedPreferences("account_prefs", MODE_PRIVATE).getString("username", "");
        new ResetPasswordTask().execute(username, resetCode, newPassword);
    }

    /**
     * Acts as a back button. The first visible panel in this chain decides the step: sub-panels go
     * back to their parent, and the login or start panel leaves to MainActivity.
     */
    private void onCloseClick(Animation animation, View view) {
        view.startAnimation(animation);
        // The signed-in panel is tested first, so closing it always leaves the screen, whatever
        // panelState holds.
        if (loginPanel.getVisibility() == View.VISIBLE) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (resetPanel.getVisibility() == View.VISIBLE) {
            resetPanel.setVisibility(View.GONE);
            loginPanel.setVisibility(View.VISIBLE);
        } else if (createAccountPanel.getVisibility() == View.VISIBLE) {
            createAccountPanel.setVisibility(View.GONE);
            loginPanel.setVisibility(View.VISIBLE);
        } else if (myAccountsPanel.getVisibility() == View.VISIBLE) {
            myAccountsPanel.setVisibility(View.GONE);
            loginPanel.setVisibility(View.VISIBLE);
        } else if (accountServerPanel.getVisibility() == View.VISIBLE) {
            accountServerPanel.setVisibility(View.GONE);
            myAccountsPanel.setVisibility(View.VISIBLE);
        } else {
            // With no signed-in sub-panel visible, panelState tells whether the register panel (1)
            // or sign panel (2) is open. 0 means the start panel, so the screen closes.
            if (panelState == 1) {
                registerPanel.setVisibility(View.GONE);
                notAccountPanel.setVisibility(View.VISIBLE);
                panelState = 0;
            } else if (panelState == 2) {
                signPanel.setVisibility(View.GONE);
                notAccountPanel.setVisibility(View.VISIBLE);
                panelState = 0;
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
        // Runs on every path, including after finish(), so any partly typed form is emptied
        // whenever the user goes back.
        clearAllFields();
    }

    private void onPasswordCheckClick(Animation animation, View view) {
        view.startAnimation(animation);
        toggleRegisterPasswordVisibility();
    }

    private void onSignClick(Animation animation, View view) {
        view.startAnimation(animation);
        login();
    }

    private void onSignPasswordCheckClick(Animation animation, View view) {
        view.startAnimation(animation);
        toggleSignPasswordVisibility();
    }

    private void onResetPasswordCheckClick(Animation animation, View view) {
        view.startAnimation(animation);
        // The reset fields keep separate flags, so each can be shown or masked on its own.
        resetPasswordVisible = 1 - resetPasswordVisible;
        applyPasswordVisibility(resetNewPasswordField, resetPasswordVisible);
    }

    private void onResetConfirmCheckClick(Animation animation, View view) {
        view.startAnimation(animation);
        resetConfirmVisible = 1 - resetConfirmVisible;
        applyPasswordVisibility(resetConfirmPasswordField, resetConfirmVisible);
    }

    /**
     * Opens the create-character form from the signed-in panel. Earlier input is kept unless a
     * close or a successful create has cleared it.
     */
    private void onCreateAccountClick(Animation animation, View view) {
        view.startAnimation(animation);
        loginPanel.setVisibility(View.GONE);
        createAccountPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The button only starts createAccount's checks. The request goes out at the end of the chain.
     */
    private void onCreateSubmitClick(Animation animation, View view) {
        view.startAnimation(animation);
        createAccount();
    }

    private void onMaleClick(Animation animation, View view) {
        view.startAnimation(animation);
        selectSex(1);
    }

    /**
     * Opens the registration panel from the start panel, always at step 0 with empty fields and a
     * new captcha. panelState 1 lets the close button return to the start panel.
     */
    private void onRegisterTabClick(Animation animation, View view) {
        view.startAnimation(animation);
        notAccountPanel.setVisibility(View.GONE);
        signPanel.setVisibility(View.GONE);
        loginPanel.setVisibility(View.GONE);
        resetPanel.setVisibility(View.GONE);
        registerPanel.setVisibility(View.VISIBLE);
        panelState = 1;
        clearRegisterFields();
        resetCaptcha(1);
    }

    private void onFemaleClick(Animation animation, View view) {
        view.startAnimation(animation);
        selectSex(2);
    }

    /**
     * The three per-server handlers differ only in the heading and the name passed to
     * loadAccounts. That name must match a server string from selectServer for the request to find
     * the characters.
     */
    private void onMyUspenskClick(Animation animation, View view) {
        view.startAnimation(animation);
        myAccountsPanel.setVisibility(View.GONE);
        accountServerPanel.setVisibility(View.VISIBLE);
        accountListText.setText("Список ваших аккаунтов, зарегистрированных на сервере Успенск");
        loadAccounts("Успенск");
    }

    private void onMySmolenskClick(Animation animation, View view) {
        view.startAnimation(animation);
        myAccountsPanel.setVisibility(View.GONE);
        accountServerPanel.setVisibility(View.VISIBLE);
        accountListText.setText("Список ваших аккаунтов, зарегистрированных на сервере Смоленск");
        loadAccounts("Смоленск");
    }

    private void onMyMoscowClick(Animation animation, View view) {
        view.startAnimation(animation);
        myAccountsPanel.setVisibility(View.GONE);
        accountServerPanel.setVisibility(View.VISIBLE);
        accountListText.setText("Список ваших аккаунтов, зарегистрированных на сервере Москва");
        loadAccounts("Москва");
    }

    /**
     * The three row handlers pass fixed indices 0, 1 and 2, matching the row order in
     * updateAccountList.
     */
    private void onFirstAccountClick(View view) {
        selectAccount(0);
    }

    private void onSecondAccountClick(View view) {
        selectAccount(1);
    }

    private void onThirdAccountClick(View view) {
        selectAccount(2);
    }

    /**
     * The setters below are the targets of the TextViewCallback watchers and only store the latest
     * full text.
     */
    private void setResetCode(String resetCode) {
        this.resetCode = resetCode;
    }

    private void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    private void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    private void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    private void setTelegramUsername(String telegramUsername) {
        this.telegramUsername = telegramUsername;
    }

    private void setGameNickname(String gameNickname) {
        this.gameNickname = gameNickname;
    }

    private void setEmail(String email) {
        this.email = email;
    }

    private void setRegisterPassword(String registerPassword) {
        this.registerPassword = registerPassword;
    }

    private void setRegisterCode(String registerCode) {
        this.registerCode = registerCode;
    }

    private void setLoginUsername(String loginUsername) {
        this.loginUsername = loginUsername;
    }

    /**
     * Adapts TextWatcher to a one-method callback. On every change it passes the whole current
     * text, not just the changed part.
     */
    private static class TextViewCallback implements TextWatcher {
        private final TextCallback callback;

        TextViewCallback(TextCallback callback) {
            this.callback = callback;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * onTextChanged runs before afterTextChanged. Subclasses can therefore rely on the
         * callback having stored the new text by the time afterTextChanged runs.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            callback.onText(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        interface TextCallback {
            void onText(String text);
        }
    }

    /**
     * Checks the saved login against the server and clears it if the server no longer knows it.
     * Every failure, HTTP or exception, is turned into a JSON error object, so onPostExecute can
     * always parse the result.
     */
    private class FetchUserInfoTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread and touches no views. It works only with the parameter
            // and network objects.
            String username = params[0];
            try {
                // The endpoint is appended to the base address in AppLinks.accountApi.
                URL url = new URL(AppLinks.accountApi + "get_user_info");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("username", username);

                OutputStream os = conn.getOutputStream();
                os.write(jsonRequest.toString().getBytes());
                os.flush();
                os.close();

                // getResponseCode sends the request and waits for the status. Only 200 reads the
                // body, and any other status is replaced by a local error object.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    return response.toString();
                } else {
                    // Example: a 500 status becomes {"status":"error","message":"HTTP error:
                    // 500"}, which onPostExecute logs without logging out.
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("status", "error");
                    errorJson.put("message", "HTTP error: " + responseCode);
                    return errorJson.toString();
                }
            } catch (Exception e) {
                Log.e("AccountActivity", "Get user info error", e);
                try {
                    // Building the error with JSONObject escapes quotes in the exception message.
                    // The hand-written string below is used only if that fails.
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("status", "error");
                    errorJson.put("message", "Exception: " + e.getMessage());
                    return errorJson.toString();
                } catch (JSONException jsonException) {
                    return "{\"status\":\"error\",\"message\":\"JSON creation error\"}";
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Runs on the main thread, so it can change panels directly.
                JSONObject json = new JSONObject(result);

                // Проверяем, есть ли ключ status и равен ли он "success"
                if (json.has("status") && json.getString("status").equals("success")) {
                    // On success the result is only logged, and the UI is left as it is.
                    String gamenick = json.optString("gamenick", "unknown");
                    Log.d("AccountActivity", "User info loaded successfully for: " + gamenick);
                } else {
                    // Если статус не success или ключа нет - это ошибка
                    String message = json.optString("message", "Неизвестная ошибка");
                    // Only this message text logs the user out and shows the start panel. Network
                    // errors and other failures leave the saved login in place.
                    if (message.contains("User not found")) {
                        clearSavedUsername();
                        loginPanel.setVisibility(View.GONE);
                        notAccountPanel.setVisibility(View.VISIBLE);
                    }
                    Log.e("AccountActivity", "Ошибка получения информации: " + message);
                }
            } catch (JSONException e) {
                Log.e("AccountActivity", "Error parsing user info: " + result, e);
            }
        }
    }

    /**
     * Inner (non-static) watcher: its callback writes to the activity's registerCaptchaInput, and
     * afterTextChanged recomputes registerCaptchaState from that value.
     */
    private class RegisterCaptchaWatcher extends TextViewCallback {
        RegisterCaptchaWatcher() {
            super(text -> registerCaptchaInput = text);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An exact match gives 2, other non-empty text gives 0, and an empty field gives 1.
            // For example, with answer "aB3!xY7q", typing "ab3!xy7q" gives 0 because case matters.
            if (registerCaptchaInput.equals(registerCaptchaAnswer)) {
                registerCaptchaState = 2;
            } else if (!TextUtils.isEmpty(registerCaptchaInput)) {
                registerCaptchaState = 0;
            } else {
                registerCaptchaState = 1;
            }
        }
    }

    /**
     * Same scheme as RegisterCaptchaWatcher, applied to the sign-in captcha fields.
     */
    private class SignCaptchaWatcher extends TextViewCallback {
        SignCaptchaWatcher() {
            super(text -> signCaptchaInput = text);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // States are 2 for a match, 0 for wrong non-empty text and 1 for empty. validateLogin
            // accepts only 2.
            if (signCaptchaInput.equals(signCaptchaAnswer)) {
                signCaptchaState = 2;
            } else if (!TextUtils.isEmpty(signCaptchaInput)) {
                signCaptchaState = 0;
            } else {
                signCaptchaState = 1;
            }
        }
    }

    /**
     * First network step of character creation: asks whether the nickname is free on the chosen
     * server and, if it is, starts the account-limit check.
     */
    private class CheckNicknameTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // params are username, nickname and server name, in the order createAccount passes
            // them.
            String username = params[0];
            String gameNick = params[1];
            String server = params[2];

            try {
                URL url = new URL(AppLinks.accountApi + "check_nickname_availability");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                // The body holds only gamenick and server, so availability is decided per server.
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("gamenick", gameNick);
                jsonRequest.put("server", server);

                OutputStream os = conn.getOutputStream();
                os.write(jsonRequest.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                // The body is returned whatever the HTTP status. A status without a readable body
                // throws and ends in the catch below.
                return response.toString();
            } catch (Exception e) {
                // The error object has no "available" key, so the getBoolean call in onPostExecute
                // throws and shows the nick-check error toast.
                return "{\"status\":\"error\",\"message\":\"" + e.getMessage() + "\"}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // A missing or non-boolean "available" throws JSONException, and the catch below
                // shows a generic nick-check error.
                boolean available = json.getBoolean("available");

                if (available) {
                    // Если ник доступен, проверяем лимит аккаунтов на сервере
                    String username = getSharedPreferences("account_prefs", MODE_PRIVATE).getString("username", "");
                    // selectedServerName is read when the response arrives, not when the request
                    // was made, so it reflects the user's current choice.
                    new AccountActivity.CheckAccountLimitTask().execute(username, selectedServerName);
                } else {
                    ToastHelper.showError(AccountActivity.this, "Этот никнейм уже занят на выбранном сервере", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                ToastHelper.showError(AccountActivity.this, "Ошибка проверки ника", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Requests that the server send the code generated by requestRegisterCode. On success it opens
     * Telegram and moves registration to step 1.
     */
    private class RegisterTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // params are the normalised login and the six-digit code.
            String username = params[0];
            String code = params[1];
            try {
                URL url = new URL(AppLinks.accountApi + "register");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Registration requests fail after 15 seconds with no connection or response. The
                // timeout then lands in the catch as a connection error.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("username", username);
                jsonRequest.put("code", code);

                String jsonString = jsonRequest.toString();
                Log.d("AccountActivity", "Registration request for username: " + username);

                OutputStream os = conn.getOutputStream();
                os.write(jsonString.getBytes("UTF-8"));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d("AccountActivity", "Registration response code: " + responseCode);

                // Reading the error stream for non-2xx responses lets the server's JSON error
                // message reach onPostExecute instead of a bare exception.
                InputStream inputStream = (responseCode >= 200 && responseCode < 300)
                        ? conn.getInputStream() : conn.getErrorStream();

                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                return response.toString();
            } catch (Exception e) {
                Log.e("AccountActivity", "Registration error", e);
                // The "Ошибка подключения" prefix is what onPostExecute looks for to show the
                // connection-error toast.
                return "{\"status\":\"error\",\"message\":\"Ошибка подключения: " + e.getMessage() + "\"}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("AccountActivity", "Registration response: " + result);
            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");
                // Any status other than "success", including a 2xx reply with an error body, takes
                // the error branch.
                if (status.equals("success")) {
                    ToastHelper.showSuccess(AccountActivity.this, "Код отправлен в Telegram", Toast.LENGTH_SHORT).show();
                    // The Telegram link carries the normalised login as its start parameter, read
                    // from the field now.
                    Intent telegramIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://t.me/examplebot?start=" + telegramUsername));
                    startActivity(telegramIntent);
                    // Changing the label, the step and the code field's visibility together turns
                    // the same button into the verify action.
                    registerButton.setText("Зарегистрироваться");
                    registerStep = 1;
                    registerCodeField.setVisibility(View.VISIBLE);
                } else {
                    // Server messages are matched by substring, in this order, to pick a Russian
                    // toast. Unknown messages are shown in full with a prefix.
                    String message = json.optString("message", "Неизвестная ошибка");
                    if (message.contains("уже существует")) {
                        ToastHelper.showError(AccountActivity.this, "Пользователь с таким именем уже зарегистрирован", Toast.LENGTH_LONG).show();
                    } else if (message.contains("Отсутствует код")) {
                        ToastHelper.showError(AccountActivity.this, "Ошибка: отсутствует код подтверждения", Toast.LENGTH_LONG).show();
                    } else if (message.contains("Имя пользователя")) {
                        ToastHelper.showError(AccountActivity.this, message, Toast.LENGTH_LONG).show();
                    } else if (message.contains("Ошибка подключения")) {
                        ToastHelper.showError(AccountActivity.this, "Ошибка соединения с сервером", Toast.LENGTH_LONG).show();
                    } else {
                        ToastHelper.showError(AccountActivity.this, "Ошибка регистрации: " + message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                Log.e("AccountActivity", "Error parsing registration response", e);
                ToastHelper.showError(AccountActivity.this, "Ошибка формата ответа от сервера", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Confirms registration with the typed code and sets the password. On success it saves the
     * login, writes it to the client settings, and opens the signed-in panel.
     */
    private class VerifyTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String username = params[0];
            String code = params[1];
            String password = params[2];
            try {
                // Uses the same 15-second timeouts and error-stream handling as RegisterTask.
                URL url = new URL(AppLinks.accountApi + "verify");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("username", username);
                jsonRequest.put("code", code);
                jsonRequest.put("password", password);

                String jsonString = jsonRequest.toString();
                Log.d("AccountActivity", "Verify request for username: " + username);

                OutputStream os = conn.getOutputStream();
                os.write(jsonString.getBytes("UTF-8"));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d("AccountActivity", "Verify response code: " + responseCode);

                InputStream inputStream = (responseCode >= 200 && responseCode < 300)
                        ? conn.getInputStream() : conn.getErrorStream();

                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                return response.toString();
            } catch (Exception e) {
                Log.e("AccountActivity", "Verification error for username: " + params[0], e);
                // The Russian connection prefix lets onPostExecute map this to the
                // connection-error toast, the same way RegisterTask does.
                return "{\"status\":\"error\",\"message\":\"Ошибка подключения: " + e.getMessage() + "\"}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("AccountActivity", "Verify response: " + result);
            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");
                // On success it saves the login before clearRegisterFields resets the form to step
                // 0, then writes the settings file and switches panels.
                if (status.equals("success")) {
                    ToastHelper.showSuccess(AccountActivity.this, "Регистрация завершена", Toast.LENGTH_SHORT).show();
                    if (!TextUtils.isEmpty(telegramUsername)) {
                        // clearRegisterFields() сбрасывает telegramUsername, поэтому имя сохраняется заранее
                        String username = telegramUsername;
                        saveUsername(username);
                        clearRegisterFields();
                        try {
                            // The login is written to the client INI file as its name. If the
                            // write fails it is only logged, and the user still moves on.
                            IniFile settings = new IniFile(new File(AppLinks.settingsPath));
                            settings.set("client", "name", username);
                            settings.save();
                            Log.d("AccountActivity", "Saved nickname to settings: " + username);
                        } catch (IOException e) {
                            Log.e("AccountActivity", "Error saving nickname", e);
                        }
                        showLoginPanel(username);
                    } else {
                        Log.e("AccountActivity", "telegramUsername is empty after successful verification");
                        ToastHelper.showError(AccountActivity.this, "Ошибка: имя пользователя не сохранено", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A failed verification empties only the code field. The step stays at 1, so
                    // the user can retype the code without requesting a new one.
                    registerCodeField.setText("");
                    registerCode = "";
                    String message = json.optString("message", "Неизвестная ошибка");
                    Log.e("AccountActivity", "Verify error: " + message);
                    // Each case accepts both a Russian and an English phrase, so either language
                    // in the server message maps to the same toast.
                    if (message.contains("Неверный код") || message.contains("Invalid code")) {
                        ToastHelper.showError(AccountActivity.this, "Неверный код подтверждения", Toast.LENGTH_LONG).show();
                    } else if (message.contains("уже подтвержден") || message.contains("already confirmed")) {
                        ToastHelper.showError(AccountActivity.this, "Аккаунт уже подтвержден", Toast.LENGTH_LONG).show();
                    } else if (message.contains("Необходимо указать") || message.contains("Missing data")) {
                        ToastHelper.showError(AccountActivity.this, "Заполните все обязательные поля", Toast.LENGTH_LONG).show();
                    } else if (message.contains("Ошибка подключения") || message.contains("Connection error")) {
                        ToastHelper.showError(AccountActivity.this, "Ошибка соединения с сервером", Toast.LENGTH_LONG).show();
                    } else {
                        ToastHelper.showError(AccountActivity.this, "Ошибка подтверждения: " + message, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (JSONException e) {
                Log.e("AccountActivity", "Error parsing verify response: " + result, e);
                ToastHelper.showError(AccountActivity.this, "Ошибка формата ответа от сервера: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Signs in with the typed login and password. It first looks up the device's public address
     * and sends it as a header, then saves the login on success.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String username = params[0];
            String password = params[1];
            try {
                // If the address lookup fails, "unknown" is sent instead, and sign-in still goes
                // ahead.
                String clientIP = "unknown";
                try {
                    // Reads the first line of a public IP-echo service's reply as the client
                    // address. A failure is only logged.
                    URL ipUrl = new URL("http://checkip.amazonaws.com");
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(ipUrl.openStream()));
                    clientIP = reader.readLine();
                    reader.close();
                } catch (Exception e) {
                    Log.e("AccountActivity", "Error getting IP", e);
                }

                URL url = new URL(AppLinks.accountApi + "login");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // The address goes in the X-Forwarded-For request header.
                conn.setRequestProperty("X-Forwarded-For", clientIP);
                conn.setDoOutput(true);

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("username", username);
                jsonRequest.put("password", password);

                OutputStream os = conn.getOutputStream();
                os.write(jsonRequest.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                // Unlike the registration tasks, a non-200 status returns plain text, not JSON.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    return response.toString();
                } else {
                    // Example: a 401 gives "Error: 401". JSON parsing fails on it, and the catch
                    // in onPostExecute shows "Ошибка сервера: Error: 401".
                    return "Error: " + responseCode;
                }
            } catch (Exception e) {
                Log.e("AccountActivity", "Login error", e);
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // Any non-success status empties the password and draws a new captcha, so the next
                // attempt needs a new captcha entry.
                if (!json.getString("status").equals("success")) {
                    signPasswordField.setText("");
                    loginPassword = "";
                    resetCaptcha(2);
                }
                if (json.getString("status").equals("success")) {
                    ToastHelper.showSuccess(AccountActivity.this, "Вход выполнен успешно", Toast.LENGTH_SHORT).show();
                    // Saves the typed login, not a name returned by the server, and shows it on
                    // the signed-in panel.
                    saveUsername(loginUsername);
                    showLoginPanel(loginUsername);
                } else {
                    ToastHelper.showError(AccountActivity.this, "Ошибка: " + json.getString("message"), Toast.LENGTH_LONG).show();
                    // A "User not found" reply also removes any stored login.
                    if (json.getString("message").contains("User not found")) {
                        clearSavedUsername();
                    }
                }
            } catch (JSONException e) {
                // Also catches a missing "status" or "message" key, showing the raw result.
                ToastHelper.showError(AccountActivity.this, "Ошибка сервера: " + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the characters a login has on one server and redraws the rows. Non-200 and exceptions
     * come back as plain text, which fails parsing and is only logged.
     */
    private class FetchAccountsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String username = params[0];
            String server = params[1];

            try {
                // params are the login and the server name from the tapped menu entry.
                URL url = new URL(AppLinks.accountApi + "get_user_accounts");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("username", username);
                jsonRequest.put("server", server);

                OutputStream os = conn.getOutputStream();
                os.write(jsonRequest.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    return response.toString();
                } else {
                    return "Error: " + responseCode;
                }
            } catch (Exception e) {
                Log.e("AccountActivity", "Get user accounts error", e);
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // Only a success status replaces the list. Errors leave it empty, as loadAccounts
                // set it, and only log.
                if (json.getString("status").equals("success")) {
                    // The list is cleared again before filling, so entries from a response that
                    // finished earlier are not doubled.
                    accountList.clear();
                    JSONArray accountsArray = json.getJSONArray("accounts");

                    for (int i = 0; i < accountsArray.length(); i++) {
                        JSONObject accountObj = accountsArray.getJSONObject(i);
                        // Every key is required. One missing or mistyped field throws, which drops
                        // all later entries and skips the redraw, leaving the entries read before
                        // it unshown.
                        AccountInfo info = new AccountInfo(
                                accountObj.getString("gamenick"),
                                accountObj.getString("server"),
                                accountObj.getInt("sex"),
                                accountObj.getInt("money"),
                                accountObj.getInt("level")
                        );
                        accountList.add(info);
                    }

                    // onPostExecute already runs on the main thread. runOnUiThread therefore runs
                    // the redraw there too, and may do so at once.
                    runOnUiThread(() -> refreshList());
                } else {
                    Log.e("AccountActivity", "Error loading accounts: " + json.getString("message"));
                }
            } catch (JSONException e) {
                Log.e("AccountActivity", "Error parsing accounts: " + result, e);
            }
        }

        private void refreshList() {
            updateAccountList();
        }
    }

    // AsyncTask для создания игрового аккаунта
    private class CreateAccountTask extends AsyncTask<String, Void, String> {
        /**
         * Sends the final create request for a character. Unlike the nick and limit checks, it
         * reads error bodies and uses 15-second timeouts.
         */
        @Override
        protected String doInBackground(String... params) {
            String username = params[0];
            String gameNick = params[1];
            String server = params[2];
            // params[3] is the decimal sex code from submitCreateAccount, for example "1", and is
            // sent back as a JSON number.
            int sex = Integer.parseInt(params[3]);
            String email = params[4];

            // The log line holds the login, nickname and server, not the email.
            Log.d("AccountActivity", "Creating account: " + username + ", " + gameNick + ", " + server);

            try {
                URL url = new URL(AppLinks.accountApi + "create_game_account");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("username", username);
                jsonRequest.put("gamenick", gameNick);
                jsonRequest.put("server", server);
                jsonRequest.put("sex", sex);
                jsonRequest.put("email", email);

                String jsonString = jsonRequest.toString();
                Log.d("AccountActivity", "Sending: " + jsonString);

                OutputStream os = conn.getOutputStream();
                os.write(jsonString.getBytes("UTF-8"));
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                Log.d("AccountActivity", "Response code: " + responseCode);

                // The error stream is read for non-2xx statuses so the server's message can be
                // matched in onPostExecute.
                InputStream inputStream = (responseCode >= 200 && responseCode < 300)
                        ? conn.getInputStream() : conn.getErrorStream();

                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String resp = response.toString();
                Log.d("AccountActivity", "Response: " + resp);
                return resp;
            } catch (Exception e) {
                Log.e("AccountActivity", "Create game account error", e);
                // The exception message is inserted without escaping. If it contains a quote,
                // parsing fails and the format-error toast shows.
                return "{\"status\":\"error\",\"message\":\"" + e.getMessage() + "\"}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("AccountActivity", "onPostExecute: " + result);
            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");

                // On success it clears the create form and returns to the signed-in panel.
                if ("success".equals(status)) {
                    ToastHelper.showSuccess(AccountActivity.this, "Аккаунт успешно создан!", Toast.LENGTH_SHORT).show();
                    clearCreateFields();
                    createAccountPanel.setVisibility(View.GONE);
                    loginPanel.setVisibility(View.VISIBLE);
                } else {
                    String message = json.optString("message", "Неизвестная ошибка");
                    // Server messages are matched by English substring. "Limit reached" covers a
                    // limit that changed after CheckAccountLimitTask ran.
                    if (message.contains("Nickname already exists")) {
                        ToastHelper.showError(AccountActivity.this, "Этот никнейм уже занят на выбранном сервере", Toast.LENGTH_LONG).show();
                    } else if (message.contains("Limit reached")) {
                        ToastHelper.showError(AccountActivity.this, "Лимит аккаунтов на этом сервере достигнут (максимум 3)", Toast.LENGTH_LONG).show();
                    } else if (message.contains("User not found")) {
                        ToastHelper.showError(AccountActivity.this, "Ошибка авторизации. Перезайдите в аккаунт", Toast.LENGTH_LONG).show();
                    } else {
                        ToastHelper.showError(AccountActivity.this, "Ошибка: " + message, Toast.LENGTH_LONG).show();
                    }
                    // Every failure also draws a new registration captcha through resetCaptcha(1).
                    resetCaptcha(1);
                }
            } catch (JSONException e) {
                Log.e("AccountActivity", "Error parsing response", e);
                ToastHelper.showError(AccountActivity.this, "Ошибка формата ответа от сервера", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets a new password using the code from the reset request. On success it logs the user out,
     * so the next sign-in uses the new password.
     */
    private class ResetPasswordTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String username = params[0];
            String code = params[1];
            String newPassword = params[2];
            try {
                // params are login, code and new password. The password goes in the "new_password"
                // key.
                URL url = new URL(AppLinks.accountApi + "reset_password");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("username", username);
                jsonRequest.put("code", code);
                jsonRequest.put("new_password", newPassword);

                OutputStream os = conn.getOutputStream();
                os.write(jsonRequest.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    return response.toString();
                } else {
                    // Non-200 replies become plain text, and onPostExecute shows them through its
                    // "Ошибка сервера" branch.
                    return "Error: " + responseCode;
                }
            } catch (Exception e) {
                Log.e("AccountActivity", "Reset password error", e);
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // On success it hides the reset panel, clears the saved login and shows the start
                // panel, in that order.
                if (json.getString("status").equals("success")) {
                    ToastHelper.showSuccess(AccountActivity.this, "Пароль успешно изменен", Toast.LENGTH_SHORT).show();
                    resetPanel.setVisibility(View.GONE);
                    clearSavedUsername();
                    notAccountPanel.setVisibility(View.VISIBLE);
                } else {
                    // A missing "message" key in an error reply throws, and the catch shows the
                    // raw result instead.
                    ToastHelper.showError(AccountActivity.this, "Ошибка: " + json.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                ToastHelper.showError(AccountActivity.this, "Ошибка сервера: " + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the server to send a reset code to the signed-in user's Telegram. The reset panel opens
     * only when the server confirms.
     */
    private class RequestResetTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String username = params[0];
            try {
                // The body holds only the login, and the server decides where the code is sent.
                URL url = new URL(AppLinks.accountApi + "request_reset");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("username", username);

                OutputStream os = conn.getOutputStream();
                os.write(jsonRequest.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    return response.toString();
                } else {
                    // Non-200 replies become plain text, so onPostExecute shows "Ошибка сервера"
                    // followed by this text.
                    return "Error: " + responseCode;
                }
            } catch (Exception e) {
                Log.e("AccountActivity", "Reset request error", e);
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // On success it swaps the signed-in panel for the reset form. The reset fields
                // keep whatever they held before.
                if (json.getString("status").equals("success")) {
                    ToastHelper.showSuccess(AccountActivity.this, "Код отправлен в Telegram", Toast.LENGTH_SHORT).show();
                    loginPanel.setVisibility(View.GONE);
                    resetPanel.setVisibility(View.VISIBLE);
                } else {
                    ToastHelper.showError(AccountActivity.this, "Ошибка: " + json.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                ToastHelper.showError(AccountActivity.this, "Ошибка сервера: " + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Проверка лимита аккаунтов на выбранном сервере
    private class CheckAccountLimitTask extends AsyncTask<String, Void, String> {
        /**
         * Second step of the create chain: asks how many characters the login has on the chosen
         * server, and calls submitCreateAccount only when the limit is not reached.
         */
        @Override
        protected String doInBackground(String... params) {
            String username = params[0];
            String server = params[1];

            try {
                // params are the saved login and the server name current when the nickname check
                // finished.
                URL url = new URL(AppLinks.accountApi + "check_account_limit");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("username", username);
                jsonRequest.put("server", server);

                OutputStream os = conn.getOutputStream();
                os.write(jsonRequest.toString().getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    return response.toString();
                } else {
                    return "Error: " + responseCode;
                }
            } catch (Exception e) {
                Log.e("AccountActivity", "Check account limit error", e);
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Expects status, count and limit_reached. A reply without one of them throws and
                // is shown raw as a server error.
                JSONObject json = new JSONObject(result);
                if (json.getString("status").equals("success")) {
                    // count is used only in the limit message. The decision rests on limit_reached
                    // alone.
                    int count = json.getInt("count");
                    boolean limitReached = json.getBoolean("limit_reached");

                    if (limitReached) {
                        // Example: with count 3 on Москва the toast reads "... На сервере Москва у
                        // вас 3/3 аккаунтов". The "/3" is fixed text, not read from the reply.
                        showToast("Лимит аккаунтов достигнут! На сервере " + selectedServerName + " у вас " + count + "/3 аккаунтов");
                    } else {
                        // Лимит не достигнут, продолжаем создание аккаунта
                        submitCreateAccount();
                    }
                } else {
                    // A non-success status shows the server message, and the chain stops here
                    // without creating anything.
                    showToast("Ошибка проверки лимита: " + json.getString("message"));
                }
            } catch (JSONException e) {
                // Plain-text results such as "Error: 500" or "Exception: ..." from doInBackground
                // land here and are shown as they are.
                showToast("Ошибка сервера: " + result);
            }
        }
    }
}
