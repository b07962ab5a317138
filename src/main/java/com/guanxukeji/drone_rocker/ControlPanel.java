package com.guanxukeji.drone_rocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

/**
 * A joystick: a base circle and a knob that follows the finger inside it. Each move reports the
 * knob to the ControlListener as onRockerAction(x, y), each in -100..100: x is the forward axis
 * (knob up +100, down -100) and y the side axis (knob right +100, left -100), so a screen that
 * takes x as accelerator and y as direction drives forward when pushed up and turns right when
 * pushed right. Releasing centres the knob and reports 0, 0.
 *
 * <p>With the accelerometer controller on, the phone's tilt moves the knob instead: tilting the
 * top edge of the screen down drives forward, tilting its right edge down turns right, both
 * measured from how the phone was held when the controller was turned on and full at about 30
 * degrees.
 */
public class ControlPanel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ControlListener controlListener;
    /** The knob's offset from the centre, in pixels. */
    private float knobX, knobY;
    private SensorEventListener accelerometerListener;

    public ControlPanel(Context context) {
        this(context, null);
    }

    public ControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControlListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    /**
     * How far the knob's centre may move: the base radius less the knob radius (a third of it).
     */
    private float travel() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(0x55FFFFFF);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setColor(0xCCFFFFFF);
        canvas.drawCircle(getWidth() / 2f + knobX, getHeight() / 2f + knobY, radius / 3, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
                float length = (float) Math.hypot(dx, dy), travel = travel();
                if (length > travel) {
                    dx *= travel / length;
                    dy *= travel / length;
                }
                report(-dy / travel * 100, dx / travel * 100);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                report(0, 0);
                return true;
        }
        return false;
    }

    private void report(float forward, float side) {
        knobX = side / 100 * travel();
        knobY = -forward / 100 * travel();
        invalidate();
        if (controlListener != null) {
            controlListener.onRockerAction(forward, side);
        }
    }

    /**
     * On: drives the rocker from the accelerometer (each raw event also goes to
     * sensorEventListener, which may be null). Off: stops that and centres the knob.
     */
    public void turnOnTheAccelerometerController(boolean on, final SensorEventListener sensorEventListener) {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (accelerometerListener != null) {
            sensorManager.unregisterListener(accelerometerListener);
            accelerometerListener = null;
            report(0, 0);
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (!on || accelerometer == null) {
            return;
        }
        accelerometerListener = new SensorEventListener() {
            /** Gravity along the screen's x (right) and y (up) axes when turned on. */
            private float[] rest;

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (sensorEventListener != null) {
                    sensorEventListener.onSensorChanged(event);
                }
                float[] gravity = toScreenAxes(event.values);
                if (rest == null) {
                    rest = gravity;
                }
                // 30 degrees of tilt move gravity by half of g along the axis.
                float scale = 100 / (SensorManager.GRAVITY_EARTH / 2);
                report(clamp((rest[1] - gravity[1]) * scale), clamp((rest[0] - gravity[0]) * scale));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if (sensorEventListener != null) {
                    sensorEventListener.onAccuracyChanged(sensor, accuracy);
                }
            }
        };
        sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * The device's x and y readings turned to the screen's right and up as the display is rotated.
     */
    private float[] toScreenAxes(float[] values) {
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        float x = values[0], y = values[1];
        switch (rotation) {
            case Surface.ROTATION_90:
                return new float[]{-y, x};
            case Surface.ROTATION_180:
                return new float[]{-x, -y};
            case Surface.ROTATION_270:
                return new float[]{y, -x};
            default:
                return new float[]{x, y};
        }
    }

    private static float clamp(float value) {
        return Math.max(-100, Math.min(100, value));
    }
}
