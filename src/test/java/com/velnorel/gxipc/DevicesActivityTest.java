package com.velnorel.gxipc;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.gxipc.devices_activity.DevicesActivity;
import com.velnorel.gxipc.devices_activity.DevicesUIDReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {

    @After
    public void tearDown() {
        DevicesUIDReceiver.stop();
    }

    @Test
    public void launchShowsTheDeviceGrid() {
        ActivityController<DevicesActivity> controller = Robolectric.buildActivity(DevicesActivity.class).setup();
        RecyclerView grid = controller.get().findViewById(R.id.devices_recycle_view);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        controller.stop();
    }
}
