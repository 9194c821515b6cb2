package com.veldatro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldatro.socialshare.ChooserArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Does the game engine's part under Robolectric, which stands for the device: makes the game's
 * Activity and calls the plug-ins' public classes as the engine would, printing what comes back.
 * Run it with the README's example command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameEngineExample {

    private static void print(String text) {
        System.out.println("[example] " + text);
    }

    private static Activity startGame() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void shareChooserList() {
        Activity activity = startGame();
        // One share target is installed on the device, as the device's package manager has it.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.chat";
        app.nonLocalizedLabel = "Chat";
        PackageInfo info = new PackageInfo();
        info.packageName = app.packageName;
        info.applicationInfo = app;
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).setApplicationIcon(app.packageName, new ColorDrawable(Color.BLUE));

        List<String> targets = Arrays.asList("com.example.mail", "com.example.chat", "com.example.photos");
        ChooserArrayAdapter adapter = new ChooserArrayAdapter(activity, android.R.layout.simple_list_item_1,
                android.R.id.text1, targets);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView row = (TextView) adapter.getView(i, null, new FrameLayout(activity)).findViewById(android.R.id.text1);
            print("share row " + i + ": text=\"" + row.getText() + "\" color=#"
                    + Integer.toHexString(row.getCurrentTextColor()) + " icon="
                    + (row.getCompoundDrawables()[0] != null) + " gap=" + row.getCompoundDrawablePadding() + "px");
        }
    }
}
