package com.torneno.qxh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.activity.BRMainU3dActivity;
import com.torneno.qxh.view.SwitchButtonView;
import com.torneno.qxh.view.VTDrawLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings drawer on the main screen, started by intent behind the licence (onInitSuccess).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingDrawerTest {

    @Before
    public void setUp() throws Exception {
        ScreenDump.startServer();
        ScreenDump.grantPermissions();
    }

    private ActivityController<? extends Activity> startMain() throws Exception {
        ActivityController<? extends Activity> c = ScreenDump.start(
                new Intent(RuntimeEnvironment.getApplication(), BRMainU3dActivity.class));
        ((BRMainU3dActivity) c.get()).onInitSuccess();
        ScreenDump.idle(500);
        return c;
    }

    @Test
    public void settingOpensDrawerWhoseEyeSwitchIsKept() throws Exception {
        Activity main = startMain().get();
        VTDrawLayout drawer = main.findViewById(R.id.vt_drawer_layout);
        main.findViewById(R.id.iv_setting).performClick();
        ScreenDump.idle(1000);
        View left = main.findViewById(R.id.drawer_left);
        System.out.println("open=" + drawer.isDrawerOpen(left) + " visible=" + drawer.isDrawerVisible(left) + " w=" + drawer.getWidth() + " lw=" + left.getWidth()+" vis="+left.getVisibility());
        for (int i = 0; i < 40; i++) { drawer.computeScroll(); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); }
        System.out.println("open=" + drawer.isDrawerOpen(left) + " visible=" + drawer.isDrawerVisible(left) + " w=" + drawer.getWidth() + " lw=" + left.getWidth()+" vis="+left.getVisibility());
    }
}
