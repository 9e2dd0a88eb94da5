package com.mellavio.launcher.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mellavio.cr.R;

import ui.ActivityHelper;

/**
 * The first-download screen, shown when there are no game files yet.
 */
public class PreLoadActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preload);
        ActivityHelper.init(this);

        findViewById(R.id.preload_download).setOnClickListener(view -> open(LoaderActivity.class));
        findViewById(R.id.preload_close).setOnClickListener(view -> open(MainActivity.class));
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
        finish();
    }
}
