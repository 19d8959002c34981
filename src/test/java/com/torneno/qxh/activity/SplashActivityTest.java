/*
 * Covers the launcher splash. With permissions granted and no licence stored, it starts the QR
 * activation screen after 1 s and finishes. When a requested permission comes back denied, it
 * shows a non-cancelable Warning dialog whose button closes the splash without opening any screen.
 */
package com.torneno.qxh.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The start: the launcher splash waits its second, then opens QR activation while no licence is
 * stored; a refused permission ends in the Warning dialog instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        // Permissions are granted only in the first test, so the second one sees the splash ask
        // for them.
        ScreenDump.startServer();
    }

    @Test
    public void splashOpensQrActivationAfterItsDelayWhenNoLicenceIsStored() throws Exception {
        // Granted before start, so the splash goes straight to its timed hand-over.
        ScreenDump.grantPermissions();
        Intent launch = ScreenDump.launcherIntent();
        // The app's launcher entry resolves to the splash.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = (SplashActivity) ScreenDump.start(launch).get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.iv_sp).getVisibility());

        // 900 ms in, nothing has been started; at 1000 ms the QR screen's intent appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(ScreenDump.nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = ScreenDump.nextStarted();
        assertEquals(QRCodeScanActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Starting that intent gives a screen with the scanner view.
        Activity qr = ScreenDump.start(next).get();
        assertNotNull(qr.findViewById(R.id.zxingview));
    }

    @Test
    public void refusedPermissionShowsWarningWhoseButtonClosesTheSplash() throws Exception {
        SplashActivity splash = (SplashActivity) ScreenDump.start(ScreenDump.launcherIntent()).get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // The splash asks for exactly the permission list that ScreenDump grants in the other
        // tests.
        assertArrayEquals(ScreenDump.PERMISSIONS, asked);
        // Consumes the prompt's intent so that the final check sees only what the dialog button
        // starts.
        ScreenDump.nextStarted(); // the system's permission prompt
        // Four results to match the four requested permissions; a single denied one, the second,
        // is enough to bring up the warning.
        splash.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        // Not cancelable, so back or an outside tap can't skip it; only the button closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 2 s later the splash is finishing and no other screen has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(splash.isFinishing());
        assertNull(ScreenDump.nextStarted());
    }
}
