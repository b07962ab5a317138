/*
 * Callbacks through which a joystick view reports its knob position and replay-track gestures to
 * its owner.
 */
package com.guanxukeji.drone_rocker;

/**
 * Rocker positions, each axis in -100..100.
 */
public interface ControlListener {
    void onRockerAction(float circleX, float circleY);

    void onReplayTrackAction(float circleX, float circleY);

    void onReplayTrackActionCancel();
}
