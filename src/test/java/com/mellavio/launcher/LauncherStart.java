/*
 * Opens the launcher's MainActivity under Robolectric against a LauncherServer on the fixed port
 * 8080, serving the stubs/server-files folder. It points AppLinks at that server, copies the
 * shipped settings.ini into the game folder and then pumps the main looper until the server list
 * fills or 15 s pass. The visible text is then printed and the window is drawn to a PNG. It does
 * not extend LauncherTestBase, so gamePath and settingsPath keep AppLinks' own values and nothing
 * is cleaned up afterwards.
 */
package com.mellavio.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellavio.cr.R;
import com.mellavio.launcher.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import config.AppLinks;
import standin.LauncherServer;

/**
 * The README's start: the launcher's home screen in Robolectric against the stand-in server
 * (port 8080, stubs/server-files). Prints the texts the screen shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w470dp-h320dp-land")
public class LauncherStart {
    static {
        // This is the same switch that LauncherTestBase makes; it sits in a static block so it is
        // set before the test class loads any launcher code.
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Test
    public void start() throws Exception {
        LauncherServer server = new LauncherServer(new File("stubs/server-files"));
        // With a fixed 8080, the test fails at start if that port is already taken.
        String base = "http://127.0.0.1:" + server.start(8080) + "/";
        AppLinks.accountApi = base + "api/";
        AppLinks.filesBase = base;
        AppLinks.serversApi = base;
        // The game's settings.ini, as the game files bring it
        File settings = new File(AppLinks.settingsPath);
        settings.getParentFile().mkdirs();
        // REPLACE_EXISTING overwrites the copy left by an earlier run, so each run starts from the
        // shipped file.
        Files.copy(new File("stubs/server-files/SAMP/settings.ini").toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView servers = activity.findViewById(R.id.rvServers);
        long end = System.currentTimeMillis() + 15000;
        // Idling delivers the responses that network threads post to the main looper, and the
        // sleep gives those threads time. When 15 s pass with an empty list, the screen is still
        // captured because nothing is asserted.
        while (servers.getAdapter().getItemCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs work posted after the count changed, such as laying out the new rows.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's size under the w470dp-h320dp-land qualifiers; NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        server.stop();
    }

    /**
     * Walks the tree depth first in child order, skips every subtree that is not VISIBLE, and
     * prints each TextView with non-empty text, buttons included.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
