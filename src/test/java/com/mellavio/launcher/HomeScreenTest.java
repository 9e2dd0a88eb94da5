package com.mellavio.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellavio.cr.R;
import com.mellavio.launcher.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import config.AppLinks;

public class HomeScreenTest extends LauncherTestBase {
    @Test
    public void startShowsUidAndServerList() throws Exception {
        write(new File(AppLinks.settingsPath), "[hud]\nhud_scale_y_14 = 4242\n");
        serve("SAMP/servers.json", "[{\"name\":\"Успенск\",\"version\":\"v6.3\",\"url\":\"" + base + "SAMP/avil.apk\"}]");
        serve("SAMP/test.json", "{\"enabled\":false}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Ваш UID: 4242", ((TextView) activity.findViewById(R.id.textView7)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.rvServers);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 300);
        TextView name = list.getChildAt(0).findViewById(R.id.server_name);
        assertEquals("Успенск", name.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.zbt_overlay).getVisibility());
    }
}
