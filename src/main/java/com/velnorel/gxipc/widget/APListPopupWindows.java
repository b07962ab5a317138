/*
 * Builds a popup listing the SSIDs from the phone's last Wi‑Fi scan and passes the SSID of a
 * tapped row to the caller's listener. The constructor reads the scan results once, wraps each
 * SSID in a one-entry map for a SimpleAdapter, and sets the list as the content view.
 * showAsDropDown then sizes the window and places it below an anchor view using the screen
 * metrics.
 */
package com.velnorel.gxipc.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class APListPopupWindows extends PopupWindow {

    private Context context;

    public APListPopupWindows(Context context, final OnAPClickListener listener) {
        super(context);
        this.context = context;
        ListView listView = new ListView(context);
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // When no scan results are available the constructor returns here, so the popup gets no
        // content view, background, click listener or size.
        if (scanResults == null) {
            return;
        }
        // One map per scan result, keyed "name", in scan order; duplicate or empty SSIDs stay as
        // separate rows.
        final ArrayList<Map<String, String>> apNames = new ArrayList<Map<String, String>>();
        Iterator<ScanResult> iterator = scanResults.iterator();
        while (iterator.hasNext()) {
            ScanResult scanResult = iterator.next();
            Map<String, String> map = new HashMap<>();
            map.put("name", scanResult.SSID);
            apNames.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(context, apNames,
                android.R.layout.simple_list_item_activated_1, new String[]{"name"}, new int[]{android.R.id.text1});
        listView.setAdapter(adapter);
        ColorDrawable dw = new ColorDrawable();
        dw.setColor(Color.WHITE);
        this.setBackgroundDrawable(dw);
        setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (listener != null) {
                    // The adapter is backed by apNames, so the row position indexes the same list.
                    listener.onAPClick(apNames.get(position).get("name"));
                }
            }
        });
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // Shown centred below the anchor, filling the rest of the screen height.
    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff, int gravity) {

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // yPos is the anchor's bottom edge in screen pixels, e.g. a top at 200 and a height of 48
        // give 248.
        int yPos = location[1] + anchor.getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Height takes the rest of the screen below the anchor, e.g. 1920 - 248 = 1672; width is
        // 30dp short of the screen, so at density 3 on a 1080-wide screen it is 1080 - 90 = 990.
        setHeight(dm.heightPixels - yPos);
        setWidth(dm.widthPixels - dip2px(context, 30));

        // CENTER_HORIZONTAL centres the window across the screen; the xOff, yOff and gravity
        // arguments are not used.
        super.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL, 0, yPos);
    }

    private static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 30dp at
        // density 2.625 gives 78.75 + 0.5 = 79.25, so 79.
        return (int) (dpValue * scale + 0.5f);
    }

    public interface OnAPClickListener {
        void onAPClick(String ap);
    }

}
