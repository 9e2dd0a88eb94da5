package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * The launcher's toasts. Each returns the toast of the message for the caller to show.
 */
public class ToastHelper {
    public static Toast makeText(Context context, String message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast makeText(Context context, String message, int duration, boolean withIcon) {
        return makeText(context, message, duration);
    }

    public static Toast error(Context context, String message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast errorWithIcon(Context context, String message, int duration, boolean withIcon) {
        return makeText(context, message, duration, withIcon);
    }

    public static Toast warning(Context context, String message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast success(Context context, String message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast info(Context context, String message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast showInfo(Context context, String message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast showError(Context context, String message, int duration) {
        return makeText(context, message, duration);
    }

    public static Toast showSuccess(Context context, String message, int duration) {
        return makeText(context, message, duration);
    }
}
