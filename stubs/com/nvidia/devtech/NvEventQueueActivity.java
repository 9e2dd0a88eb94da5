/*
 * Stand-in for the game engine's activity (a native engine that is not rebuilt here). It keeps the
 * running instance for getInstance() and records what setServer and sendClick are given, printing
 * it; it opens no connection.
 */
package com.nvidia.devtech;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class NvEventQueueActivity extends AppCompatActivity {
    private static NvEventQueueActivity instance;

    public String serverHost;
    public int serverPort;
    public int serverIndex = -1;
    public byte[] lastClick;

    public static NvEventQueueActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void setServer(String host, int port, int index) {
        serverHost = host;
        serverPort = port;
        serverIndex = index;
        Log.i("NvEventQueueActivity", "setServer " + host + ":" + port + " index " + index);
    }

    public void sendClick(byte[] data) {
        lastClick = data;
        Log.i("NvEventQueueActivity", "sendClick " + data.length + " bytes");
    }
}
