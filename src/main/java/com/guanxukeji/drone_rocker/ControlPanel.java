package com.guanxukeji.drone_rocker;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.util.AttributeSet;
import android.view.View;

/**
 * A joystick: dragging its knob reports the position to the ControlListener.
 */
public class ControlPanel extends View {

    public ControlPanel(Context context) {
        this(context, null);
    }

    public ControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControlListener(ControlListener controlListener) {
    }

    public void turnOnTheAccelerometerController(boolean on, SensorEventListener sensorEventListener) {
    }
}
