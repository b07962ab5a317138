/*
 * Shows a pull-to-refresh popup listing the Wi‑Fi access points reported by a remote device
 * through its command channel, and passes a tapped SSID to the caller's listener. The constructor
 * builds nothing. Each show call first builds a fresh list, adapter and MVCCoolHelper, then shows
 * the window, then calls refresh so the data source requests the list. The data source parses the
 * JSON reply into one-key maps and sends them to the adapter. The adapter writes them into the
 * same list that the click handler reads.
 */
package com.velnorel.gxipc.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.interfaces.Cancelable;
import com.shizhefei.mvc.IAsyncDataSource;
import com.shizhefei.mvc.IDataAdapter;
import com.shizhefei.mvc.MVCCoolHelper;
import com.shizhefei.mvc.MVCHelper;
import com.shizhefei.mvc.RequestHandle;
import com.shizhefei.mvc.ResponseSender;
import com.shizhefei.view.coolrefreshview.CoolRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesAPListPopupWindows extends PopupWindow {

    private final Context context;
    private final Devices devices;
    private final OnAPClickListener listener;
    /**
     * Key of the single entry in each row map, used both by the adapter binding and by the click
     * handler.
     */
    private static final String AP_NAME_KEY = "ap_name_key";

    public DevicesAPListPopupWindows(Context context, Devices devices, OnAPClickListener listener) {
        super(context);
        this.devices = devices;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Builds the view tree and wiring anew on every call and returns the helper; the callers
     * refresh it only after the window is shown.
     */
    private MVCHelper initRemoteAPListView() {
        CoolRefreshView refreshView = new CoolRefreshView(context);
        final ListView listView = new ListView(context);
        refreshView.addView(listView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // This list is shared with the adapter, which refills it in place, so a row position
        // indexes it directly in the click handler.
        final ArrayList<Map<String, String>> apNames = new ArrayList<Map<String, String>>();
        RemoteAPListDataAdapter adapter = new RemoteAPListDataAdapter(context, apNames,
                android.R.layout.simple_list_item_activated_1, new String[]{AP_NAME_KEY}, new int[]{android.R.id.text1});
        listView.setAdapter(adapter);
        ColorDrawable dw = new ColorDrawable();
        dw.setColor(Color.WHITE);
        this.setBackgroundDrawable(dw);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (listener != null) {
                    listener.onAPClick(apNames.get(position).get(AP_NAME_KEY));
                }
            }
        });

        MVCCoolHelper helper = new MVCCoolHelper(refreshView);
        // If devices returns no communicator, the data source reports an error on refresh instead
        // of sending a request.
        helper.setDataSource(new RemoteAPListDataSource(devices.getCMDCommunicator()));
        helper.setAdapter(adapter);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(refreshView);
        return helper;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The helper is built before the window is shown and refreshed after it, so the first
        // request fills a list that is already visible.
        MVCHelper helper = initRemoteAPListView();
        super.showAtLocation(parent, gravity, x, y);
        helper.refresh();
    }

    // Shown centred below the anchor, filling the rest of the screen height.
    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff, int gravity) {
        MVCHelper helper = initRemoteAPListView();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // Placement matches the plain scan popup: the top edge sits at the anchor's bottom, the
        // height fills the rest of the screen, and the width is 30dp short of the screen.
        int yPos = location[1] + anchor.getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        setHeight(dm.heightPixels - yPos);
        setWidth(dm.widthPixels - dip2px(context, 30));

        super.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL, 0, yPos);
        helper.refresh();
    }

    private static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public interface OnAPClickListener {
        void onAPClick(String ap);
    }

    private static class RemoteAPListDataAdapter extends SimpleAdapter implements IDataAdapter<List<Map<String, String>>> {

        final List<Map<String, String>> mapList;

        public RemoteAPListDataAdapter(Context context, List<Map<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mapList = data;
        }

        @Override
        public void notifyDataChanged(List<Map<String, String>> data, boolean isRefresh) {
            // A refresh replaces the rows; any other call appends them. mapList is changed in
            // place because the SimpleAdapter and the click handler hold this same list.
            if (isRefresh) {
                mapList.clear();
            }
            mapList.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public List<Map<String, String>> getData() {
            return mapList;
        }

        @Override
        public boolean isEmpty() {
            return mapList.size() == 0;
        }
    }

    private static class RemoteAPListDataSource implements IAsyncDataSource<List<Map<String, String>>> {

        final CMDCommunicator cmdCommunicator;

        RemoteAPListDataSource(CMDCommunicator cmdCommunicator) {
            this.cmdCommunicator = cmdCommunicator;
        }

        @Override
        public RequestHandle refresh(ResponseSender<List<Map<String, String>>> sender) throws Exception {
            // When there is no communicator, getRemoteAPList returns null, and that null
            // Cancelable still yields a handle.
            return Cancelable2RequestHandle(getRemoteAPList(sender));
        }

        private Cancelable getRemoteAPList(final ResponseSender<List<Map<String, String>>> sender) {
            // Without a communicator the error is sent at once and no request is made.
            if (cmdCommunicator == null) {
                sender.sendError(new Exception("未连接"));
                return null;
            }
            // The reply arrives through onResult; the returned Cancelable is what the request
            // handle cancels.
            return cmdCommunicator.getIpcamApList(true, 25, new CMDCommunicator.OnExecuteCMDResult() {
                @Override
                public void onResult(int result, String responseContent) {
                    // Any nonzero result code becomes an error carrying that code, e.g. "error:3".
                    if (result != 0) {
                        sender.sendError(new Exception("error:" + result));
                    } else {
                        try {
                            // Expects an object whose PARAM array holds objects with an ssid
                            // string. A missing key or a malformed reply throws JSONException,
                            // which is sent as an error. An empty array sends an empty list.
                            JSONObject json = new JSONObject(responseContent);
                            JSONArray jsonArray = json.getJSONArray("PARAM");
                            List<Map<String, String>> apList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Map<String, String> map = new HashMap<>();
                                map.put(AP_NAME_KEY, jsonArray.getJSONObject(i).getString("ssid"));
                                apList.add(map);
                            }
                            sender.sendData(apList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sender.sendError(e);
                        }
                    }
                }
            });
        }

        private RequestHandle Cancelable2RequestHandle(final Cancelable cancelable) {
            return new RequestHandle() {
                // Starts true and changes only when cancle is called.
                boolean isRunning = true;

                @Override
                public void cancle() {
                    if (cancelable != null) {
                        cancelable.cancel();
                    }
                    isRunning = false;
                }

                @Override
                public boolean isRunning() {
                    return isRunning;
                }
            };
        }

        @Override
        public boolean hasMore() {
            // The whole list arrives with refresh, so no further page is offered and loadMore
            // returns no handle.
            return false;
        }

        @Override
        public RequestHandle loadMore(ResponseSender<List<Map<String, String>>> sender) throws Exception {
            return null;
        }
    }


}
