package ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewAnimations {
    private static final Pattern COLOR_TAG = Pattern.compile("\\{([0-9a-fA-F]{6})\\}");

    public static void show(View view, boolean animate) {
        view.setVisibility(View.VISIBLE);
        if (animate) {
            view.startAnimation(fade(0f, 1f));
        }
    }

    // The fade set before GONE still plays: the parent draws the view out as it disappears.
    public static void hide(View view, boolean animate) {
        if (animate) {
            view.startAnimation(fade(1f, 0f));
        }
        view.setVisibility(View.GONE);
    }

    private static Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(200);
        return animation;
    }

    /**
     * The game's colour tags: "{FF0000}red {FFFFFF}white" colours each part after a tag, and the
     * tags themselves are dropped.
     */
    public static CharSequence formatText(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher matcher = COLOR_TAG.matcher(text);
        Integer color = null;
        int last = 0;
        while (matcher.find()) {
            append(builder, text.substring(last, matcher.start()), color);
            color = 0xFF000000 | Integer.parseInt(matcher.group(1), 16);
            last = matcher.end();
        }
        append(builder, text.substring(last), color);
        return builder;
    }

    private static void append(SpannableStringBuilder builder, String part, Integer color) {
        int start = builder.length();
        builder.append(part);
        if (color != null && !part.isEmpty()) {
            builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
