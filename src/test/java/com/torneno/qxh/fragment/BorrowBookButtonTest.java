/*
 * Starts the main screen through ScreenDump, consumes the intents its start-up produced, then taps
 * the borrow-book button and checks that no further intent is started and the screen stays open.
 */
package com.torneno.qxh.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.activity.BRMainU3dActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The borrow-book button asks WeChat to open the mini-program; without WeChat nothing opens.
 */
@RunWith(RobolectricTestRunner.class)
public class BorrowBookButtonTest {

    @Test
    public void withoutWeChatTheBorrowBookButtonOpensNothing() throws Exception {
        ScreenDump.startServer();
        ScreenDump.grantPermissions();
        Activity main = ScreenDump.start(new Intent(RuntimeEnvironment.getApplication(),
                BRMainU3dActivity.class)).get();
        ScreenDump.idle(500);
        // Drains every intent from the start-up so that the check after the tap sees only what the
        // button started.
        while (ScreenDump.nextStarted() != null) {
            // what the start opened
        }
        main.findViewById(R.id.iv_borrowb_book).performClick();
        ScreenDump.idle(500);
        // Null here means the tap started no screen.
        assertNull(ScreenDump.nextStarted());
        assertFalse(main.isFinishing());
    }
}
