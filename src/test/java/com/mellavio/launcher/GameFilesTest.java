/*
 * Runs the launcher's game-file install end to end under Robolectric. A LoaderActivity bound to a
 * real DownloadService fetches a hash list from AppLinks.filesBase, downloads only the entries
 * whose local hash differs, and then starts the game, MainActivity or PreLoadActivity. The tests
 * point filesBase at local HttpServer instances that return crafted lists, gzip bodies, 404s or a
 * stalled transfer. They then check the started activity, the files on disk, toasts, view
 * visibility and notification text. Static values such as AppLinks.filesBase and
 * SelectedAccount.gameNick carry over between calls, so each test sets them before createLoader or
 * runLoader.
 */
package com.mellavio.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mellavio.cr.R;
import com.mellavio.cr.core.GTASA;
import com.mellavio.launcher.activity.LoaderActivity;
import com.mellavio.launcher.activity.MainActivity;
import com.mellavio.launcher.activity.PreLoadActivity;
import com.mellavio.launcher.service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import config.AppLinks;
import session.SelectedAccount;
import util.FileDownloader;
import util.FileHasher;

public class GameFilesTest extends LauncherTestBase {
    /**
     * Set by createLoader and read by notification(), the pause/cancel tests and the service-state
     * assertions; each createLoader call replaces it.
     */
    private DownloadService service;
    /**
     * The activity built by the latest createLoader; text() and the button lookups always read
     * this one.
     */
    private LoaderActivity loader;

    /** LoaderActivity bound to the real DownloadService; the hash list is being fetched. */
    private void createLoader() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The service is created first and its binder is registered below, so the activity's
        // bindService connects to this same instance and the test can inspect its notifications
        // and stop state.
        service = Robolectric.setupService(DownloadService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, DownloadService.class), service.onBind(null));
        loader = Robolectric.buildActivity(LoaderActivity.class).create().get();
        // One task at a time until the service connects and the install starts: the hash list is
        // then being fetched and nothing is downloaded yet
        for (int i = 0; i < 100 && shadowOf(service).getLastForegroundNotification() == null; i++) {
            // runOneTask rather than idle, so control returns while the hash list is still in
            // flight; the cap of 100 keeps the loop finite if no foreground notification ever
            // appears.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * Returns the class name of the first activity the new loader starts, whether that is the
     * game, MainActivity or PreLoadActivity; getNextStartedActivity consumes that record.
     */
    private String runLoader() {
        createLoader();
        waitFor(() -> shadowOf(loader).peekNextStartedActivity() != null);
        return shadowOf(loader).getNextStartedActivity().getComponent().getClassName();
    }

    private void serveGame() throws Exception {
        // 300000 bytes of one letter, so a later reply of the same length with other bytes can
        // show that a size match alone does not skip a download.
        serve("data/a.img", "A".repeat(300000));
        serve("texdb/b.txd", "texture");
        serve("gta_sa.set", "top-level settings");
        // The served settings.ini has an empty name while the local one already holds the chosen
        // nick; the first test checks that the local nick survives the install.
        serve("SAMP/settings.ini", "[client]\nname = \n");
        write(new File(AppLinks.settingsPath), "[client]\nname = Ivan_Petrov\n");
        // The nick in settings.ini and the selected account match, so the account check lets the
        // loader start the game.
        SelectedAccount.gameNick = "Ivan_Petrov";
    }

    private File local(String name) {
        // Plain string concatenation, so gamePath must already end with a separator.
        return new File(AppLinks.gamePath + name);
    }

    private static String sha256(File file) throws Exception {
        // A new digest per call; FileHasher returns lowercase hex, as the shared-hasher test shows
        // by comparing it with a hand-built hex string.
        return FileHasher.hash(file.getPath(), MessageDigest.getInstance("SHA-256"));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1001);
    }

    private String text(int id) {
        // Reads a TextView on the current loader's layout as a plain String for assertions.
        return ((TextView) loader.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadsWhatDiffersThenOpensGame() throws Exception {
        serveGame();
        assertEquals(GTASA.class.getName(), runLoader());
        for (String name : new String[]{"data/a.img", "texdb/b.txd", "gta_sa.set"}) {
            // Each downloaded file must hash the same as the file the local server sends.
            assertEquals(sha256(new File(served, name)), sha256(local(name)));
        }
        // settings.ini still holds the local nick, not the served empty name.
        assertEquals("[client]\nname = Ivan_Petrov\n", new String(Files.readAllBytes(local("SAMP/settings.ini").toPath())));
        assertEquals("100%", text(R.id.brp_launcher_load_progress_text));
        assertEquals("Загрузка завершена", shadowOf(notification()).getContentTitle());

        // Nothing changed: nothing downloaded
        local("data/a.img").setLastModified(1000);
        local("texdb/b.txd").setLastModified(1000);
        assertEquals(GTASA.class.getName(), runLoader());
        // The time is still 1000, so a file whose hash already matched was left alone.
        assertEquals(1000, local("data/a.img").lastModified());

        // Same size, other bytes on the server: downloaded again
        serve("data/a.img", "B".repeat(300000));
        assertEquals(GTASA.class.getName(), runLoader());
        assertEquals(sha256(new File(served, "data/a.img")), sha256(local("data/a.img")));
        // Only the changed file was fetched again; b.txd keeps the stamped time.
        assertEquals(1000, local("texdb/b.txd").lastModified());

        SelectedAccount.gameNick = "Olga_Smirnova";
        // A nick that differs from the one in settings.ini sends the user back to MainActivity
        // with the foreign-account toast.
        assertEquals(MainActivity.class.getName(), runLoader());
        assertEquals("Вы не выбрали аккаунт, либо пытаетесь войти в чужой аккаунт. Используйте личный кабинет.", lastToast());
    }

    @Test
    public void unreachableServerShowsErrorAndRepeatStartsAgain() throws Exception {
        serveGame();
        // Port 1 on loopback refuses the connection, so fetching the hash list fails at once.
        AppLinks.filesBase = "http://127.0.0.1:1/";
        createLoader();
        waitForToast("Ошибка загрузки файлов конфигурации");
        assertEquals(View.VISIBLE, loader.findViewById(R.id.repeat_button).getVisibility());

        AppLinks.filesBase = base;
        // Repeat restarts the install on the same loader after the address is restored, and this
        // time it reaches the next screen.
        loader.findViewById(R.id.repeat_button).performClick();
        waitFor(() -> shadowOf(loader).peekNextStartedActivity() != null);
        assertTrue(local("data/a.img").exists());
    }

    @Test
    public void hashListPathLeavingGameFolderIsSkippedAndMissingListFails() throws Exception {
        write(new File(AppLinks.settingsPath), "[client]\nname = Ivan_Petrov\n");
        SelectedAccount.gameNick = "Ivan_Petrov";
        String okHash = FileHasher.hash(new File(AppLinks.settingsPath).getPath(), MessageDigest.getInstance("SHA-256"));
        // Both entries carry the hash of the local settings file. Every non-list request gets that
        // same text back, so ok.txt passes the check. "../evil.txt" resolves outside the game
        // folder.
        String list = "{\"../evil.txt\":[\"" + okHash + "\",3],\"ok.txt\":[\"" + okHash + "\",3]}";
        // A hash list that the stand-in, which lists a real folder, can't give
        HttpServer crafted = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        crafted.createContext("/", exchange -> {
            // A path ending in api.json is taken as the hash-list request; any other path gets the
            // settings text.
            boolean hashes = exchange.getRequestURI().toString().endsWith("api.json");
            byte[] body = (hashes ? list : "[client]\nname = Ivan_Petrov\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        crafted.start();
        // The /game/ prefix is ignored by this handler, which only looks at the path's ending.
        AppLinks.filesBase = "http://127.0.0.1:" + crafted.getAddress().getPort() + "/game/";
        try {
            assertEquals(GTASA.class.getName(), runLoader());
            assertTrue(local("ok.txt").exists());
            // The entry that leaves the game folder was skipped, yet the install still finished
            // and started the game.
            assertFalse(new File(AppLinks.gamePath, "../evil.txt").exists());
        } finally {
            crafted.stop(0);
        }

        // No hash list at all: the stand-in has nothing under nothing/
        AppLinks.filesBase = base + "nothing/";
        createLoader();
        waitForToast("Ошибка загрузки файлов конфигурации");
        // A missing hash list ends in the same error toast and repeat button as an unreachable
        // server.
        assertEquals(View.VISIBLE, loader.findViewById(R.id.repeat_button).getVisibility());
    }

    @Test
    public void compressedReplyIsSavedPlainAndFailedFileStopsBeforeGame() throws Exception {
        write(new File(AppLinks.settingsPath), "[client]\nname = Ivan_Petrov\n");
        SelectedAccount.gameNick = "Ivan_Petrov";
        File plain = new File(served, "packed.txt");
        write(plain, "game text ".repeat(1000));
        String packed = "\"packed.txt\":[\"" + sha256(plain) + "\"," + plain.length() + "]";
        // Held in an array so the handler lambda, which may only capture effectively final locals,
        // sees the list swapped in later.
        String[] list = {"{" + packed + "}"};
        // Gzips what it sends when asked to; has no gone.bin
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("api.json") ? list[0].getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(plain.toPath());
            String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (path.endsWith("gone.bin")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (accepted != null && accepted.contains("gzip")) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                // A length of 0 makes HttpServer send a chunked body, which the gzip stream fills
                // and closes.
                exchange.sendResponseHeaders(200, 0);
                try (GZIPOutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        files.start();
        AppLinks.filesBase = "http://127.0.0.1:" + files.getAddress().getPort() + "/";
        try {
            assertEquals(GTASA.class.getName(), runLoader());
            // The file on disk equals the plain bytes, so a gzip reply is decoded before it is
            // saved.
            assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(local("packed.txt").toPath()));

            // gone.bin gets a 404 from this server, so one entry in the list cannot be fetched.
            list[0] = "{" + packed + ",\"gone.bin\":[\"0\",5]}";
            createLoader();
            waitFor(() -> loader.findViewById(R.id.repeat_button).getVisibility() == View.VISIBLE);
            // No activity was started: a failed file stops the install before the game opens.
            assertEquals(null, shadowOf(loader).peekNextStartedActivity());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void pauseAndResumeFromScreenAndNotification() throws Exception {
        serveGame();
        // The same steps run twice: first with the on-screen buttons, then with the service's
        // pause and resume intents.
        for (boolean fromNotification : new boolean[]{false, true}) {
            // Removing data/ makes a.img missing, so the install has something left to download.
            deleteTree(local("data"));
            createLoader();
            if (fromNotification) {
                service.onStartCommand(new Intent("com.mellavio.launcher.ACTION_PAUSE"), 0, 1);
            } else {
                loader.findViewById(R.id.pause_button).performClick();
            }
            assertEquals(View.VISIBLE, loader.findViewById(R.id.resume_button).getVisibility());
            assertEquals(View.GONE, loader.findViewById(R.id.pause_button).getVisibility());
            assertEquals("Приостановлено", text(R.id.brp_launcher_file_progress_info));
            assertEquals("Загрузка приостановлена", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
            // Ten rounds of idling and 50 ms sleeps give background work about half a second in
            // which it could have written a.img.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Nothing was written while paused.
            assertFalse(local("data/a.img").exists());

            if (fromNotification) {
                service.onStartCommand(new Intent("com.mellavio.launcher.ACTION_RESUME"), 0, 2);
            } else {
                loader.findViewById(R.id.resume_button).performClick();
            }
            assertEquals(View.VISIBLE, loader.findViewById(R.id.pause_button).getVisibility());
            waitFor(() -> shadowOf(loader).peekNextStartedActivity() != null);
            assertEquals(GTASA.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
            assertTrue(local("data/a.img").exists());
        }
    }

    @Test
    public void cancelStopsFileInTransferAndLeadsToFirstDownloadScreen() throws Exception {
        // A server that sends the first half of big.bin, then waits for the test to go on
        int half = 100000;
        CountDownLatch[] rest = new CountDownLatch[1];
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            if (exchange.getRequestURI().toString().endsWith("api.json")) {
                // The hash "0" never matches a real file, so big.bin is always downloaded.
                byte[] list = ("{\"big.bin\":[\"0\"," + 2 * half + "]}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, list.length);
                exchange.getResponseBody().write(list);
            } else {
                exchange.sendResponseHeaders(200, 2 * half);
                exchange.getResponseBody().write(new byte[half]);
                exchange.getResponseBody().flush();
                try {
                    // Waits at most 15 seconds, so the handler thread cannot hang if the test
                    // never counts down.
                    rest[0].await(15, TimeUnit.SECONDS);
                    exchange.getResponseBody().write(new byte[half]);
                } catch (InterruptedException | IOException e) {
                    // the launcher has hung up
                }
            }
            exchange.close();
        });
        slow.start();
        AppLinks.filesBase = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        try {
            for (boolean fromNotification : new boolean[]{false, true}) {
                // A new latch per round, read through the array by the handler.
                rest[0] = new CountDownLatch(1);
                local("big.bin").delete();
                createLoader();
                // The first half is on disk, so the transfer is in progress at the moment of
                // cancelling.
                waitFor(() -> local("big.bin").length() == half);
                if (fromNotification) {
                    service.onStartCommand(new Intent("com.mellavio.launcher.ACTION_CANCEL"), 0, 1);
                } else {
                    loader.findViewById(R.id.cancel_button).performClick();
                }
                assertEquals("Загрузка отменена", lastToast());
                assertEquals(PreLoadActivity.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
                assertTrue(shadowOf(service).isStoppedBySelf());
                assertEquals("Загрузка отменена", shadowOf(notification()).getContentTitle());

                // Releases the server to send the rest of the body.
                rest[0].countDown();
                Thread.sleep(500);
                // Half a second later the file is still 100000 bytes: the cancelled transfer wrote
                // nothing more.
                assertEquals(half, local("big.bin").length());
            }
        } finally {
            slow.stop(0);
        }

        // No activity listening: the service stops itself
        DownloadService alone = Robolectric.setupService(DownloadService.class);
        alone.onStartCommand(new Intent("com.mellavio.launcher.ACTION_PAUSE"), 0, 1);
        alone.onStartCommand(new Intent("com.mellavio.launcher.ACTION_CANCEL"), 0, 2);
        assertTrue(shadowOf(alone).isStoppedBySelf());
        assertEquals("Загрузка отменена", shadowOf(notification()).getContentTitle());
    }

    @Test
    public void firstDownloadScreenOpensLoaderOrHome() {
        PreLoadActivity preload = Robolectric.buildActivity(PreLoadActivity.class).setup().get();
        preload.findViewById(R.id.preload_download).performClick();
        assertEquals(LoaderActivity.class.getName(), shadowOf(preload).getNextStartedActivity().getComponent().getClassName());

        preload = Robolectric.buildActivity(PreLoadActivity.class).setup().get();
        preload.findViewById(R.id.preload_close).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(preload).getNextStartedActivity().getComponent().getClassName());
        // Close both opens MainActivity and finishes the first-download screen.
        assertTrue(preload.isFinishing());
    }

    @Test
    public void hasherSharedByTwoThreadsAndDownloaderCodes() throws Exception {
        List<File> files = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        MessageDigest fresh = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < 8; i++) {
            File file = new File(served, "f" + i);
            // Sizes 200000 to 200007 bytes, so every file has a different hash.
            write(file, String.valueOf(i).repeat(200000 + i));
            files.add(file);
            StringBuilder hex = new StringBuilder();
            // digest() resets the digest after each call, so one instance gives the expected hash
            // of each file in turn.
            for (byte b : fresh.digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            expected.add(hex.toString());
        }
        MessageDigest shared = MessageDigest.getInstance("SHA-256");
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<String>> hashes = new ArrayList<>();
        // 32 tasks on two threads all pass one MessageDigest. Submission goes round by round, so
        // future i belongs to file i % 8; for example, future 9 is f1.
        for (int round = 0; round < 4; round++) {
            for (File file : files) {
                hashes.add(pool.submit(() -> FileHasher.hash(file.getPath(), shared)));
            }
        }
        for (int i = 0; i < hashes.size(); i++) {
            assertEquals(expected.get(i % files.size()), hashes.get(i).get());
        }
        pool.shutdown();
        // A missing file yields null rather than an exception.
        assertEquals(null, FileHasher.hash(new File(served, "missing").getPath(), shared));

        // The copy folder is not created here, so the download has to write into a folder that
        // does not exist yet.
        File target = new File(served, "copy/f1");
        // download returns the HTTP status: 200 here, 404 for a missing file, and -1 when no
        // connection can be made.
        assertEquals(200, FileDownloader.download(base + "f1", target.getPath()));
        assertArrayEquals(Files.readAllBytes(files.get(1).toPath()), Files.readAllBytes(target.toPath()));
        assertEquals(404, FileDownloader.download(base + "missing", target.getPath()));
        assertEquals(-1, FileDownloader.download("http://127.0.0.1:1/f1", target.getPath()));
    }
}
