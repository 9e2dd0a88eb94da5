/*
 * Base class for launcher tests under Robolectric. Before each test it creates a new temporary
 * folder, serves it with a LauncherServer on a free port, and points AppLinks' static URLs and
 * game paths at them. It also clears the static SelectedAccount. After each test it stops the
 * server and drops the default uncaught-exception handler. Subclasses put files in place with
 * serve, call the account API with post, and use waitFor to pump the main looper while background
 * threads finish.
 */
package com.mellavio.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import config.AppLinks;
import session.SelectedAccount;
import standin.LauncherServer;

/**
 * Each test gets the stand-in server on a free port, serving a folder of its own, with AppLinks
 * pointed at it, and an empty game folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {
    static {
        // Retrofit then delivers on the main looper, as on a device
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected LauncherServer server;
    /**
     * The folder the server reads from; serve writes here.
     */
    protected File served;
    /**
     * The server's root URL, ending in "/".
     */
    protected String base;

    @Before
    public void startServer() throws IOException {
        // Each test has its own folder, which is never deleted here.
        served = Files.createTempDirectory("served").toFile();
        server = new LauncherServer(served);
        // Port 0 lets the system choose a free port, so tests do not clash with each other or with
        // LauncherStart's 8080.
        base = "http://127.0.0.1:" + server.start(0) + "/";
        AppLinks.accountApi = base + "api/";
        AppLinks.filesBase = base;
        AppLinks.serversApi = base;
        // Robolectric gives each test its own external storage
        AppLinks.gamePath = Environment.getExternalStorageDirectory() + "/Android/data/com.mellavio.cr/files/";
        // gamePath ends in "/", so plain concatenation gives the settings path.
        AppLinks.settingsPath = AppLinks.gamePath + "SAMP/settings.ini";
        // These statics outlive a test in the same JVM, so a selection made by an earlier test
        // would otherwise carry over.
        SelectedAccount.gameNick = null;
        SelectedAccount.server = null;
    }

    @After
    public void stopServer() {
        server.stop();
        // MainActivity's handler ends the process on any uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** A call to the stand-in's account API, as the launcher makes it. */
    protected String post(String call, String json) throws IOException {
        // HttpURLConnection's getInputStream throws IOException for a 404 (unknown call) or 500
        // answer, so those reach the test as exceptions. Answers with "status":"error" come back
        // with 200 and are returned as text.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "api/" + call).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The name is relative to served and may contain folders, which write creates.
     */
    protected void serve(String name, String content) throws IOException {
        write(new File(served, name), content);
    }

    protected static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        // Overwrites any existing file, writing the text as UTF-8.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    protected static void deleteTree(File file) {
        // listFiles gives null for a plain file, which is then deleted directly; failed deletes
        // are ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    protected static void waitFor(BooleanSupplier condition) {
        // The 15 s deadline is checked only after the condition, so a condition already true after
        // one idle passes even if the deadline is near.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        // Passes once any toast shown so far had this text, not only the latest one.
        waitFor(() -> ShadowToast.showedToast(text));
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
