/*
 * Drives the reading screen's two decision methods directly on a live activity. onRecognizeSuccess
 * gets recognition models whose book, page and elapsed time vary, and isNeedRenewTip gets end
 * times, extensions and windows. Each test starts the stub server, grants permissions and starts
 * the activity. The first test's calls share the activity's current book and page ids, so their
 * order matters.
 */
package com.torneno.qxh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.torneno.qxh.ScreenDump;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The rules the reading screen rests on: which recognition is a new book or a new page (and what a
 * weak network does to a new page), and when the renewal tip is due.
 */
@RunWith(RobolectricTestRunner.class)
public class BRMainU3dRulesTest {
    private ActivityController<?> mController;
    private BRMainU3dActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ScreenDump.startServer();
        ScreenDump.grantPermissions();
        mController = ScreenDump.start(new Intent(RuntimeEnvironment.getApplication(), BRMainU3dActivity.class));
        mActivity = (BRMainU3dActivity) mController.get();
    }

    @After
    public void tearDown() {
        // Takes the activity through its whole lifecycle so that each test starts a fresh one.
        mController.pause().stop().destroy();
    }

    @Test
    public void aNewPageIsTakenOnlyOnAFastOrUnstableNetworkAndKeptNewOtherwise() {
        // A first recognition at 6000 ms returns false and makes 201/2011 current. Repeating it,
        // then moving to book 202 at 100 ms, also return false.
        assertFalse(mActivity.onRecognizeSuccess(model(201, 2011, 6000)));
        assertIds(201, 2011);
        assertFalse(mActivity.onRecognizeSuccess(model(201, 2011, 9000)));
        assertFalse(mActivity.onRecognizeSuccess(model(202, 2021, 100)));
        assertIds(202, 2021);

        // On the same book, new page 2022 at 6000 ms returns true and leaves 2021 current. The
        // same page at 100 ms then returns false and becomes current.
        assertTrue(mActivity.onRecognizeSuccess(model(202, 2022, 6000)));
        assertIds(202, 2021);
        assertFalse(mActivity.onRecognizeSuccess(model(202, 2022, 100)));
        assertIds(202, 2022);

        // Three new pages at 3000 ms each return false. The fourth, 2026, returns true, and
        // 202/2026 is current afterwards.
        for (int page = 2023; page < 2026; page++) {
            assertFalse(mActivity.onRecognizeSuccess(model(202, page, 3000)));
        }
        assertTrue(mActivity.onRecognizeSuccess(model(202, 2026, 3000)));
        assertIds(202, 2026);
    }

    @Test
    public void theRenewalTipIsDueWhenTheEndPlusItsExtensionIsWithinThirtyDays() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar in20Days = Calendar.getInstance();
        in20Days.add(Calendar.DATE, 20);
        // The end is 20 days ahead. With a 30-day window, 20 + 9 = 29 is due and 20 + 11 = 31 is
        // not; 20 + 0 falls outside a 10-day window.
        String end = format.format(in20Days.getTime());

        assertTrue(mActivity.isNeedRenewTip("2024-06-30 00:00:00", 30, 30));
        assertTrue(mActivity.isNeedRenewTip(end, 9, 30));
        assertFalse(mActivity.isNeedRenewTip(end, 11, 30));
        assertFalse(mActivity.isNeedRenewTip(end, 0, 10));
        // A negative extension does not yield the tip, and neither does an end with no time part.
        assertFalse(mActivity.isNeedRenewTip("2024-06-30 00:00:00", -1, 30));
        assertFalse(mActivity.isNeedRenewTip("2024-06-30", 0, 30));
    }

    private void assertIds(int bookId, int pageId) {
        assertEquals(bookId, mActivity.mCurBookId);
        assertEquals(pageId, mActivity.mCurPageId);
    }

    /**
     * Every model has page type 2; only the ids and the elapsed time vary.
     */
    private static VTBRBookDataModel model(int bookId, int pageId, long elapsed) {
        VTBRBookDataModel model = new VTBRBookDataModel();
        model.bookId = bookId;
        model.pageId = pageId;
        model.pageType = 2;
        model.elapsedTime = elapsed;
        return model;
    }
}
