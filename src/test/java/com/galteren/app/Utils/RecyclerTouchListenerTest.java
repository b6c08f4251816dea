/*
 * Shows a list of three items, each 50 pixels tall, and attaches a RecyclerTouchListener whose
 * ClickListener logs each call and the view it got. The item's own click handler logs into the
 * same list, so the order shows which one saw a touch first. Each test sends raw touches at x 10
 * through touch and then reads the log. The y value picks the item, since item n spans n*50 to
 * n*50+50.
 */
package com.galteren.app.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecyclerTouchListenerTest {
    /**
     * Calls from both the listener and the item's own handler, in order; JUnit makes a new
     * instance for each test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<View> views = new ArrayList<>();
    private RecyclerView list;

    @Before
    public void showThreeItems() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView item = new TextView(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                // The item's own click shows that the listener leaves it its touches.
                item.setOnClickListener(view -> calls.add("item's own click"));
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        list.addOnItemTouchListener(new RecyclerTouchListener(activity, list,
                new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        calls.add("click " + position);
                        views.add(view);
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                        calls.add("long click " + position);
                        views.add(view);
                    }
                }));
        activity.setContentView(list);
        // Lays the list out so its three children exist before any touch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float y) {
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10, y, 0));
        // Runs whatever the touch posted to the main looper before the next event or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapOnItemClicksItAndLeavesItsTouches() {
        // y 75 lies in the second item, from 50 to 100, so the position is 1.
        touch(MotionEvent.ACTION_DOWN, 75);
        touch(MotionEvent.ACTION_UP, 75);
        // The listener's click comes first, and the item still gets its own click, so the listener
        // does not consume the touch.
        assertEquals(Arrays.asList("click 1", "item's own click"), calls);
        assertSame(list.getChildAt(1), views.get(0));
    }

    @Test
    public void longPressOnItemLongClicksIt() {
        touch(MotionEvent.ACTION_DOWN, 125);
        // A second passes with no up event; y 125 is item 2, which spans 100 to 150.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("long click 2"), calls);
        assertSame(list.getChildAt(2), views.get(0));
    }

    @Test
    public void tapOnEmptySpaceCallsNeither() {
        // y 300 is below the last item, which ends at 150.
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_UP, 300);
        assertEquals(Arrays.asList(), calls);
    }
}
