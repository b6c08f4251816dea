/*
 * Builds a bare host activity and lets VideoPlayerActivity.startActivity send its intent from it.
 * It then takes that intent from the host's shadow and builds the player activity from it, because
 * Robolectric records started intents instead of launching them. The loop steps the main looper 20
 * ms at a time, 500 times, and sleeps 5 ms of real time between steps so the player's own threads
 * can move on.
 */
package com.galteren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.galteren.app.activities.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start, not a test: does the host's part for -Durl (-DuserAgent and -Dreferrer blank by
 * default), runs the player screen for ten seconds of player time while printing what it shows as
 * that changes, then closes it. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    @Test
    public void play() throws InterruptedException {
        // Sends Log output to the console, so the player's logs appear among the printed states.
        ShadowLog.stream = System.out;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerActivity.startActivity(host, System.getProperty("url", ""),
                System.getProperty("userAgent", ""), System.getProperty("referrer", ""));
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(
                VideoPlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        VideoPlayerActivity activity = controller.get();
        String shown = "";
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
            // The latest toast stays the latest, so once one is shown it is part of every later
            // line.
            String now = (activity.findViewById(R.id.loading).getVisibility() == View.VISIBLE
                    ? "buffering" : "ready")
                    + (ShadowToast.getLatestToast() == null ? "" : ", toast: " + ShadowToast.getTextOfLatestToast())
                    + (activity.isFinishing() ? ", closed" : "");
            if (!now.equals(shown)) {
                System.out.println("screen: " + (shown = now));
            }
        }
        // Tears the activity down only if it is not already destroyed.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }
}
