package com.torneno.qxh.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The eye switch's rule: a tap flips the state before the listener reads it; setting the state
 * (the stored mode on start) tells no listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchButtonViewTest {

    @Test
    public void tapFlipsBeforeTheListenerAndSetOpenedStaysSilent() {
        SwitchButtonView view = new SwitchButtonView(RuntimeEnvironment.getApplication());
        List<Boolean> seen = new ArrayList<>();
        view.setOnClickListener(v -> seen.add(view.isOpened()));

        view.setOpened(true);
        assertTrue(view.isOpened());
        assertTrue(seen.isEmpty());

        view.performClick();
        view.performClick();
        assertEquals(List.of(false, true), seen);
        assertTrue(view.isOpened());
        view.setOpened(false);
        assertFalse(view.isOpened());
        assertEquals(2, seen.size());
    }
}
