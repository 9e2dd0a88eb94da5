/*
 * Shows a timed notification card in an activity and hides it when the user taps the card, presses
 * its action button, or lets the countdown run out. show fills the widgets from its arguments,
 * stores them in static fields shared by every instance, makes the card visible and calls
 * startCountdown. The countdown drains the progress bar and calls hide when done. hide cancels any
 * running timer and clears the shown flag, so further hides do nothing until show runs again.
 */
package app.loading;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.mellavio.cr.R;
import com.nvidia.devtech.NvEventQueueActivity;

import ui.ViewAnimations;

import java.io.UnsupportedEncodingException;

public class BroadcastNotifier {

    public Activity activity;
    public ConstraintLayout rootLayout;
    public CardView cardView;
    public Button actionButton;
    public ProgressBar progressBar;
    public View indicatorView;
    public TextView rubleText;
    public TextView messageText;
    public CountDownTimer countDownTimer;

    /**
     * True between a show and the next hide; both card taps and hide check it.
     */
    private boolean shown = false;

    /**
     * These fields are static, so the last shown notification's values are seen by every instance
     * and outlive it.
     */
    public static int kind;
    public static String message;
    public static String clickPayload;
    public static String buttonText;
    public static int durationSeconds;

    /**
     * Blanks the static fields (-1 for numbers, empty strings) before show writes its new values.
     */
    private void resetState() {
        message = "";
        kind = -1;
        durationSeconds = -1;
        clickPayload = "";
        buttonText = "";
    }

    /**
     * Looks up the card and its child views by id, and leaves the card hidden and unclickable so
     * taps do nothing until show.
     */
    public BroadcastNotifier(Activity activity) {
        this.activity = activity;
        cardView = activity.findViewById(R.id.constraintLayout_notif);
        actionButton = activity.findViewById(R.id.br_not_button);
        indicatorView = activity.findViewById(R.id.br_not_view);
        rubleText = activity.findViewById(R.id.br_not_ruble);
        messageText = activity.findViewById(R.id.br_not_text);
        rootLayout = activity.findViewById(R.id.dw_root);
        progressBar = activity.findViewById(R.id.br_not_progress);
        cardView.setOnClickListener(this::onCardClick);
        ViewAnimations.hide(cardView, false);
        cardView.setClickable(false);
    }

    private void onCardClick(View view) {
        if (shown) hide();
    }

    /**
     * Sends the payload through the event queue as windows-1251 bytes, then hides. If encoding
     * throws, the trace is printed and the card still hides.
     */
    private void onActionClick(View button) {
        button.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.button_click));
        try {
            NvEventQueueActivity.getInstance().sendClick(clickPayload.getBytes("windows-1251"));
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
        hide();
    }

    /**
     * Cancelling the timer first keeps it from calling hide again once the card is gone.
     */
    public void hide() {
        if (!shown) return;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        cardView.setClickable(false);
        cardView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_hide_notification));
        cardView.setVisibility(View.GONE);
        shown = false;
    }

    /**
     * Any running timer is cancelled so only one drains the bar.
     */
    public void startCountdown(){
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // The bar's current progress is the duration in milliseconds. For a time of 5, show sets
        // it to 5000, so the timer runs 5000 ms and each tick sets the bar to the milliseconds
        // left. onFinish then hides the card.
        countDownTimer = new CountDownTimer(progressBar.getProgress(), 1) {
            @Override
            public void onTick(long millis) {
                progressBar.setProgress((int)millis);
            }
            @Override
            public void onFinish() {
                hide();
            }
        }.start();
    }

    public void show( int kind, String text, int time, String payload, String buttonText){
        // Hiding first cancels the previous countdown before the new card is built.
        if(shown) hide();
        resetState();

        this.kind = kind;
        this.message = text;
        this.durationSeconds = time;
        this.clickPayload = payload;
        this.buttonText = buttonText;

        messageText.setText(ViewAnimations.formatText(text));
        // Max and progress are in milliseconds so the bar can move on each 1 ms tick.
        progressBar.setMax(durationSeconds * 1000);
        progressBar.setProgress(durationSeconds * 1000);

        // the kind decides which widgets are visible and which indicator icon is used
        switch (this.kind) {
            // Kinds 0 and 2 use the error icon; 1, 3, 4 and 5 use the good icon. Only 0 and 1 show
            // the ruble text, and only 4 and 5 show the button. Any other kind leaves these
            // widgets as the previous notification set them.
            case 0:
                actionButton.setVisibility(View.GONE);
                rubleText.setVisibility(View.VISIBLE);
                indicatorView.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_noty_error));
                break;
            case 1:
                actionButton.setVisibility(View.GONE);
                rubleText.setVisibility(View.VISIBLE);
                indicatorView.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_noty_good));
                break;
            case 2:
                actionButton.setVisibility(View.GONE);
                rubleText.setVisibility(View.GONE);
                indicatorView.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_noty_error));
                break;
            case 3:
                actionButton.setVisibility(View.GONE);
                rubleText.setVisibility(View.GONE);
                indicatorView.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_noty_good));
                break;
            case 4:
            case 5:
                actionButton.setVisibility(View.VISIBLE);
                rubleText.setVisibility(View.GONE);
                indicatorView.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_noty_good));
                break;
        }

        // The button's label and click handler are set only for the kinds whose button is visible.
        if (this.kind == 5 || this.kind == 4){
            actionButton.setText(buttonText);
            actionButton.setOnClickListener(this::onActionClick);
        }

        // The card becomes clickable and marked shown before the countdown starts, so a tap or the
        // timer's finish can hide it.
        cardView.setClickable(true);
        shown = true;
        ViewAnimations.show(cardView, true);
        startCountdown();
    }


}
