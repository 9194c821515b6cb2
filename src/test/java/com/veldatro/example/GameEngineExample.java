package com.veldatro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.veldatro.plugins.iap.AlreadyOwnedItemsQueryListener;
import com.veldatro.plugins.iap.BillingUpdatesListener;
import com.veldatro.plugins.iap.IAPUtil;
import com.veldatro.plugins.iap.RGSkuDetails;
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

    /** Lets the main thread deliver what was posted to it, as the device's would. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inAppPurchases() {
        Activity activity = startGame();
        IAPUtil.init(activity, new BillingUpdatesListener() {
            @Override
            public void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode) {
                print("products loaded, code " + responseCode);
                for (SkuDetails details : skuDetailsList) {
                    print("  " + new RGSkuDetails(details).toJsonString());
                }
            }

            @Override
            public void onPurchaseUpdated(List<Purchase> purchases, int responseCode, String productId) {
                print("purchase of " + productId + ": code " + responseCode + ", purchases " + purchases);
            }

            @Override
            public void onPurchaseHistoryResponse(List<PurchaseHistoryRecord> records, int responseCode) {
                print("purchase history: code " + responseCode + ", records " + records);
            }

            @Override
            public void onConsumeComplete(String productId, String purchaseToken, int responseCode) {
                print("consumed " + productId + ": code " + responseCode);
            }
        });
        IAPUtil.querySKUDetails(Arrays.asList("coins_small", "coins_large"), Arrays.asList("vip_monthly", "vip_yearly"));
        idle();
        print("type of vip_monthly: " + IAPUtil.getManager().getSkuType("vip_monthly"));
        IAPUtil.purchaseIAP("coins_small");
        idle();
        IAPUtil.refreshAlreadyOwnedItems(new AlreadyOwnedItemsQueryListener() {
            @Override
            public void onComplete(List<Purchase> purchases) {
                print("owned items refreshed; owned inapp: " + IAPUtil.getAlreadyOwnedItems("inapp"));
            }
        });
        idle();
        IAPUtil.getManager().getPurchaseHistory("inapp");
        idle();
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
