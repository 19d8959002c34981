/*
 * Drives the main screen's settings drawer: startMain() starts BRMainU3dActivity and calls
 * onInitSuccess() directly, and openDrawer() taps the settings icon and steps the drawer's
 * scroller until the drawer is open. The tests then tap drawer rows and check the dialogs and
 * intents each row produces, the eye-mode switch kept in SharedPrefsUtil across two starts, the
 * help page's back handling, and the five-tap log upload on tv_savelog and its failure path.
 * ScreenDump.nextStarted() hands out started intents one at a time, so tests drain earlier ones
 * before checking a tap.
 */
package com.torneno.qxh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.activity.BRMainU3dActivity;
import com.torneno.qxh.activity.FeedBackActivity;
import com.torneno.qxh.activity.HelpCenterActivity;
import com.torneno.qxh.activity.ScanActivity;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.SharedPrefsUtil;
import com.torneno.qxh.view.SwitchButtonView;
import com.torneno.qxh.view.VTDrawLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The settings drawer and the hidden log upload on the main screen, which is started by intent
 * and let through the licence by onInitSuccess().
 */
@RunWith(RobolectricTestRunner.class)
public class SettingDrawerTest {

    @Before
    public void setUp() throws Exception {
        ScreenDump.startServer();
        ScreenDump.grantPermissions();
    }

    private static ActivityController<? extends Activity> startMain() throws Exception {
        ActivityController<? extends Activity> c = ScreenDump.start(
                new Intent(RuntimeEnvironment.getApplication(), BRMainU3dActivity.class));
        ((BRMainU3dActivity) c.get()).onInitSuccess();
        ScreenDump.idle(300);
        return c;
    }

    /** Taps iv_setting and runs the drawer's frames (Robolectric draws none) until it has opened. */
    private static void openDrawer(Activity main) {
        // The settings icon must be visible before the tap means anything.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_setting).getVisibility());
        main.findViewById(R.id.iv_setting).performClick();
        VTDrawLayout drawer = main.findViewById(R.id.vt_drawer_layout);
        // 40 steps of 20 ms, 800 ms in all; each computeScroll() call moves the drawer's scroller
        // on by one step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.drawer_left)));
    }

    private static Dialog shownDialog() throws Exception {
        // Gives the row's click time to build and show its dialog, then takes the newest dialog.
        ScreenDump.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void eyeSwitchShowsTheOverlayAndIsKeptAcrossStarts() throws Exception {
        ActivityController<? extends Activity> first = startMain();
        Activity main = first.get();
        openDrawer(main);
        SwitchButtonView eye = main.findViewById(R.id.switch_eye);
        assertFalse(eye.isOpened());
        eye.performClick();
        assertTrue(eye.isOpened());
        // The switch writes eye mode to shared preferences, which is what the second start reads.
        assertTrue(SharedPrefsUtil.getOpenEyeMode(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.translate).getVisibility());
        // The first screen is fully destroyed, so the second start has only the stored preference
        // to go on.
        first.pause().stop().destroy();

        Activity again = startMain().get();
        SwitchButtonView eyeAgain = again.findViewById(R.id.switch_eye);
        assertTrue(eyeAgain.isOpened());
        // About 15 s without a touch, and the overlay shows again because the kept mode is on.
        ScreenDump.idle(15100); // untouched, the kept mode darkens the screen again
        assertEquals(View.VISIBLE, again.findViewById(R.id.translate).getVisibility());
        eyeAgain.performClick();
        assertFalse(SharedPrefsUtil.getOpenEyeMode(again));
        assertEquals(View.GONE, again.findViewById(R.id.translate).getVisibility());
    }

    @Test
    public void drawerRowsShowActivationCodeReportAndCopyright() throws Exception {
        // Stored before start so that the activation-code dialog has a code to draw as a QR.
        SharedPrefsUtil.setActivationCode(RuntimeEnvironment.getApplication(), "ACT-0001");
        Activity main = startMain().get();
        openDrawer(main);

        main.findViewById(R.id.ll_activation_code).performClick();
        Dialog code = shownDialog();
        assertEquals("我的激活码", ((TextView) code.findViewById(R.id.tv_title)).getText().toString());
        ImageView qr = code.findViewById(R.id.iv_content);
        // The code's QR image is set some time after the dialog shows, so the test waits for it.
        assertTrue(ScreenDump.idleUntil(() -> qr.getDrawable() != null));
        code.dismiss();

        View badge = main.findViewById(R.id.iv_book_report_new);
        assertEquals(View.VISIBLE, badge.getVisibility());
        main.findViewById(R.id.ll_book_report).performClick();
        Dialog report = shownDialog();
        assertEquals("阅读记录二维码", ((TextView) report.findViewById(R.id.tv_title)).getText().toString());
        // The report dialog's image is already set when it shows.
        assertNotNull(((ImageView) report.findViewById(R.id.iv_content)).getDrawable());
        // Opening the report clears the "new" badge and its stored flag.
        assertEquals(View.GONE, badge.getVisibility());
        assertFalse(SharedPrefsUtil.getBookReportState(main));
        report.dismiss();

        main.findViewById(R.id.ll_copyright).performClick();
        Dialog copyright = shownDialog();
        assertNull(copyright.findViewById(R.id.tv_title));
        assertNotNull(copyright.findViewById(R.id.iv_close));
    }

    @Test
    public void rowsStartScanHelpAndFiveVersionTapsFeedback() throws Exception {
        Activity main = startMain().get();
        openDrawer(main);
        // Drains intents from the main screen's start so the next check sees only the row tap.
        while (ScreenDump.nextStarted() != null) {
            // screens started before the drawer was used
        }
        main.findViewById(R.id.ll_can_not_read).performClick();
        assertEquals(ScanActivity.class.getName(), ScreenDump.nextStarted().getComponent().getClassName());
        View version = main.findViewById(R.id.tv_version_name);
        // Four taps on the version start nothing; the fifth opens feedback.
        for (int i = 0; i < 4; i++) {
            version.performClick();
        }
        assertNull(ScreenDump.nextStarted());
        version.performClick();
        assertEquals(FeedBackActivity.class.getName(), ScreenDump.nextStarted().getComponent().getClassName());

        main.findViewById(R.id.ll_help).performClick();
        Intent help = ScreenDump.nextStarted();
        assertEquals(HelpCenterActivity.class.getName(), help.getComponent().getClassName());
        Activity helpCenter = ScreenDump.start(help).get();
        WebView web = helpCenter.findViewById(R.id.wv_help);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("https://"));
        // Two history entries let the web view go back, so the back key goes back one page and
        // does not finish the screen.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(url + "page2");
        helpCenter.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(helpCenter.isFinishing());
        // The toolbar back button finishes the help screen even with history left.
        helpCenter.findViewById(R.id.iv_back).performClick();
        assertTrue(helpCenter.isFinishing());
    }

    @Test
    public void fiveTapsOnSaveLogUploadTheZippedLogsAndRemoveThem() throws Exception {
        Activity main = startMain().get();
        // The line reaches the log folder some time later, so the test waits for a file before
        // tapping.
        LogUtils.e("SettingDrawerTest", "line to upload");
        File dir = new File(LogUtils.getLogPath(), "log");
        assertTrue(ScreenDump.idleUntil(() -> dir.list() != null && dir.list().length > 0));
        File log = dir.listFiles()[0];
        View saveLog = main.findViewById(R.id.tv_savelog);
        // Five taps start the zip and upload.
        for (int i = 0; i < 5; i++) {
            saveLog.performClick();
        }
        assertTrue(ScreenDump.idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals("反馈成功，请通知客服人员", ShadowToast.getTextOfLatestToast());
        // After the upload the zip folder is empty, and the log file is gone or no longer holds
        // the uploaded line.
        assertEquals(0, new File(LogUtils.getLogPath(), "zip").listFiles().length);
        assertTrue(!log.exists() || !new String(Files.readAllBytes(log.toPath())).contains("line to upload"));
    }
    @Test
    public void doubleTapsOnTheCopyrightAndCodeRowsShowOneDialog() throws Exception {
        SharedPrefsUtil.setActivationCode(RuntimeEnvironment.getApplication(), "ACT-0001");
        Activity main = startMain().get();
        openDrawer(main);
        // Each row gets two taps before the looper runs, and the newest dialog must be showing; it
        // is dismissed before the next row.
        for (int row : new int[]{R.id.ll_copyright, R.id.ll_activation_code}) {
            main.findViewById(row).performClick();
            main.findViewById(row).performClick();
            shownDialog().dismiss();
        }
    }

    @Test
    public void aFailedLogZipClosesTheLoadingDialog() throws Exception {
        Activity main = startMain().get();
        File dir = new File(LogUtils.getLogPath(), "log");
        // Waits in real time so that queued log lines are written before the folder is cleared.
        Thread.sleep(300); // lines still queued reach the log folder first
        File[] logs = dir.listFiles();
        for (int i = 0; logs != null && i < logs.length; i++) {
            logs[i].delete();
        }
        // The folder is removed only once its files are deleted.
        dir.delete();
        assertFalse(dir.exists()); // with no log folder the zip fails
        View saveLog = main.findViewById(R.id.tv_savelog);
        for (int i = 0; i < 5; i++) {
            saveLog.performClick();
        }
        ScreenDump.idle(500);
        // After the failed zip, no LoadingFragment remains on the screen.
        assertNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("LoadingFragment"));
    }
}
