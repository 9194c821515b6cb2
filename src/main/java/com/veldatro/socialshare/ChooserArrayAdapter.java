/*
 * Lists package names in a chooser as each installed app's label and icon. The base ArrayAdapter
 * creates the row from the given layout and puts the package string in the text view. getView then
 * looks the package up through PackageManager and rewrites that text view with the app label in
 * black, the icon on its left and 12 dp of padding.
 */
package com.veldatro.socialshare;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ChooserArrayAdapter extends ArrayAdapter<String>{
    PackageManager RG_PackageManager;
    int RG_TextViewResId ;
    List<String> RG_BundleIDS;
    Context dialogcontext;
    public ChooserArrayAdapter(Context context, int resource , int TextViewResId, List<String> BundleIDS){
        super(context,resource,TextViewResId,BundleIDS);
        RG_PackageManager = context.getPackageManager();
        RG_TextViewResId = TextViewResId;
        RG_BundleIDS = BundleIDS;
        dialogcontext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // position indexes the same list handed to super, so the row and the package name stay
        // matched.
        String bundleid_str = RG_BundleIDS.get(position);
        View row = super.getView(position, convertView, parent);
        try{
            ApplicationInfo Application = RG_PackageManager.getApplicationInfo(bundleid_str,0);
            CharSequence AppName = RG_PackageManager.getApplicationLabel(Application);
            Drawable AppIcon = RG_PackageManager.getApplicationIcon(bundleid_str);
            TextView textView = row.findViewById(RG_TextViewResId);
            textView.setText(AppName);
            textView.setTextColor(dialogcontext.getResources().getColor(android.R.color.black));
            textView.setCompoundDrawablesWithIntrinsicBounds(AppIcon, null, null, null);
            // Converts 12 dp to pixels for the current display density; at density 2.0 this gives
            // 24 px.
            textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12 , getContext().getResources().getDisplayMetrics()));
        }
        catch(PackageManager.NameNotFoundException e){
            // If the package is not installed, the trace is printed and the row keeps the base
            // adapter's text, which is the package name.
            e.printStackTrace();
        }
        return row;
    }
}
