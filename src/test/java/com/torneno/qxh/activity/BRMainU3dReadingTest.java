package com.torneno.qxh.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.dravaren.stubserver.StubServer;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.preview.VTCameraCtrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BRMainU3dReadingTest {
    private StubServer mServer;
    private BRMainU3dActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = ScreenDump.startServer();
        ScreenDump.grantPermissions();
        ActivityController<?> c = ScreenDump.start(new Intent(RuntimeEnvironment.getApplication(), BRMainU3dActivity.class));
        mActivity = (BRMainU3dActivity) c.get();
    }

    @Test
    public void explore() throws Exception {
        idle(3000);
        System.out.println(ScreenDump.dump(mActivity));
        mActivity.onInitSuccess();
        idle(3000);
        System.out.println(ScreenDump.dump(mActivity));
        Field f = BRMainU3dActivity.class.getDeclaredField("mCameraCtrl");
        f.setAccessible(true);
        Field g = VTCameraCtrl.class.getDeclaredField("mCamera");
        g.setAccessible(true);
        System.out.println("camera=" + g.get(f.get(mActivity)));
    }

    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
