/*
 * A drag changes brightness only after both set and Brightness(VERTICAL) are called; an upward
 * drag over the whole decor height adds 1, clamped to 0–1.
 */
package com.swipper.library;

import android.app.Activity;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * Stand-in for the Swipper swipe-gesture library, which no registry here serves. It holds only
 * what VideoPlayerActivity calls: a vertical drag over the activity sets its window's brightness.
 */
public class Swipper extends Activity {

    public enum Orientation {
        VERTICAL
    }

    private Activity activity;
    private Orientation brightness;
    private float startY;
    private float startBrightness;

    /** The activity whose window the gestures act on. */
    public void set(Activity activity) {
        this.activity = activity;
    }

    /** A drag along the given axis sets the window's brightness. */
    public void Brightness(Orientation orientation) {
        brightness = orientation;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (activity != null && brightness == Orientation.VERTICAL) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startY = event.getY();
                startBrightness = params.screenBrightness >= 0 ? params.screenBrightness
                        : Settings.System.getInt(activity.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                int height = activity.getWindow().getDecorView().getHeight();
                float change = height > 0 ? (startY - event.getY()) / height : 0;
                params.screenBrightness = Math.max(0f, Math.min(1f, startBrightness + change));
                activity.getWindow().setAttributes(params);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
