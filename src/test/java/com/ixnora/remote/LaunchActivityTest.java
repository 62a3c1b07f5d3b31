package com.ixnora.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixnora.remote.mycustom.PointPageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    // The dots step every 0.5 s, then the main screen opens and the launch screen finishes.
    @Test
    public void dotsStepThenMainScreenOpens() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        PointPageView dots = launch.findViewById(R.id.pointPage);
        Unit.waitFor(() -> (int) ReflectionHelpers.getField(dots, "pageIndex") == 1);
        Unit.waitFor(() -> (int) ReflectionHelpers.getField(dots, "pageIndex") == 3);
        Unit.waitFor(launch::isFinishing);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(RemoteMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    // Leaving the launch screen before it ends opens no main screen.
    @Test
    public void leavingEarlyOpensNothing() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        Unit.sleep(2500);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
