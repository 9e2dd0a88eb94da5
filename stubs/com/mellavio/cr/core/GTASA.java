/*
 * Stand-in for the game's activity, which LoaderActivity opens. In place of the game it shows the
 * launcher's in-game overlay and, as the engine does, creates LoadingScreen and BroadcastNotifier
 * and hands them the engine's calls (loading states, notifications).
 */
package com.mellavio.cr.core;

import android.os.Bundle;

import com.mellavio.cr.R;
import com.nvidia.devtech.NvEventQueueActivity;

import app.loading.BroadcastNotifier;
import app.loading.LoadingScreen;

public class GTASA extends NvEventQueueActivity {
    private LoadingScreen loadingScreen;
    private BroadcastNotifier notifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_overlay);
        loadingScreen = new LoadingScreen(this);
        notifier = new BroadcastNotifier(this);
    }

    // The engine's loading state codes
    public void setLoadingState(int state) {
        loadingScreen.setState(state);
    }

    // The engine's notifications
    public void showNotification(int kind, String text, int seconds, String payload, String buttonText) {
        notifier.show(kind, text, seconds, payload, buttonText);
    }
}
