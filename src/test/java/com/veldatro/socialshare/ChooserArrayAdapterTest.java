package com.veldatro.socialshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChooserArrayAdapterTest {

    @Test
    public void installedAppShowsLabelAndIconOthersKeepPackageName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.chat";
        app.nonLocalizedLabel = "Chat";
        PackageInfo info = new PackageInfo();
        info.packageName = app.packageName;
        info.applicationInfo = app;
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).setApplicationIcon(app.packageName, new ColorDrawable(Color.BLUE));

        ChooserArrayAdapter adapter = new ChooserArrayAdapter(activity, android.R.layout.simple_list_item_1,
                android.R.id.text1, Arrays.asList("com.example.chat", "com.example.missing"));
        FrameLayout parent = new FrameLayout(activity);

        TextView installed = adapter.getView(0, null, parent).findViewById(android.R.id.text1);
        assertEquals("Chat", installed.getText().toString());
        assertEquals(Color.BLACK, installed.getCurrentTextColor());
        assertNotNull(installed.getCompoundDrawables()[0]);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (12 * density), installed.getCompoundDrawablePadding());

        TextView missing = adapter.getView(1, null, parent).findViewById(android.R.id.text1);
        assertEquals("com.example.missing", missing.getText().toString());
        assertNull(missing.getCompoundDrawables()[0]);
    }
}
