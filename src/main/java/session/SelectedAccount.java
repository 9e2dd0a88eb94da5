package session;

/**
 * The game account chosen in the personal account (AccountActivity.selectAccount).
 */
public class SelectedAccount {
    public static String server;
    public static String gameNick;
}
