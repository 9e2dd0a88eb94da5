package config;

import android.os.Environment;

/**
 * Where the launcher keeps the game and where its servers are. The server bases are settings, so
 * a run can point them at another machine.
 */
public class AppLinks {
    public static String gamePath = Environment.getExternalStorageDirectory() + "/Android/data/com.mellavio.cr/files/";
    public static String settingsPath = gamePath + "SAMP/settings.ini";
    // Account API (register, login, game accounts)
    public static String accountApi = "http://203.0.113.10:5000/api/";
    // Game files: SAMP/api.json and the files it lists
    public static String filesBase = "http://203.0.113.10:8080/";
    // Server list and test config (api.ApiService)
    public static String serversApi = "http://api.example/";
}
