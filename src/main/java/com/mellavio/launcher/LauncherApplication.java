package com.mellavio.launcher;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class LauncherApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}
