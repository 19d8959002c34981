package com.torneno.qxh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravaren.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Starts the app under Robolectric the way a device would: the stub server and the settings that
 * point at it, the four runtime permissions, the launcher activity from the manifest, and each
 * activity a screen starts. A screen's view tree is printed one view a line: class, #id, "text",
 * (invisible)/(gone).
 */
public final class ScreenDump {

    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    private ScreenDump() {
    }

    private static StubServer sServer;

    /**
     * Starts the stub server once for the whole test run (the app reads some hosts only once) and
     * points the SDK hosts and the app server at it.
     */
    public static synchronized StubServer startServer() throws Exception {
        if (sServer == null) {
            sServer = StubServer.start();
            System.setProperty("vt.sdk.host", sServer.baseUrl());
            System.setProperty("vt.app.host", sServer.baseUrl());
            System.setProperty("vt.himalaya.host", sServer.baseUrl());
        }
        return sServer;
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Creates, starts and resumes the activity an intent names. Robolectric's MediaPlayer knows no
     * source by itself, so every source plays as one second of sound.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Runs the main looper for ms of app time, letting answers from the server threads arrive. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper 100 ms of app time at a go, waiting 50 ms of real time between, until
     * done holds (true) or up to 10 s of real time have passed (false).
     */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        return done.getAsBoolean();
    }

    /** The next activity started by any screen, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Starts the launcher and follows the activities it starts, printing each screen: every screen
     * runs for ms of app time before the next one is taken. Intents outside the app (no component)
     * are printed, not followed.
     */
    public static void run(long ms, int maxScreens) throws Exception {
        Intent intent = launcherIntent();
        ActivityController<? extends Activity> last = null;
        for (int i = 0; i < maxScreens && intent != null; i++) {
            if (last != null) {
                last.pause();
            }
            ActivityController<? extends Activity> controller = start(intent);
            if (last != null) {
                last.stop();
                if (last.get().isFinishing()) {
                    last.destroy();
                }
            }
            last = controller;
            idle(ms);
            System.out.println("== Screen: " + controller.get().getClass().getSimpleName());
            System.out.print(dump(controller.get()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== Dialog on " + controller.get().getClass().getSimpleName());
                System.out.print(dump(dialog.getWindow().getDecorView()));
            }
            intent = nextStarted();
            while (intent != null && intent.getComponent() == null) {
                System.out.println("== Started, not followed: " + intent);
                intent = nextStarted();
            }
        }
    }

    public static String dump(Activity activity) {
        return dump(activity.getWindow().getDecorView());
    }

    public static String dump(View root) {
        StringBuilder sb = new StringBuilder();
        dump(root, 0, sb);
        return sb.toString();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
                sb.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v.getVisibility() == View.INVISIBLE) {
            sb.append(" (invisible)");
        } else if (v.getVisibility() == View.GONE) {
            sb.append(" (gone)");
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1, sb);
            }
        }
    }

    /**
     * An NV21 preview frame (Y = gray, UV = 128) of a catalogue page image stretched to the
     * camera's preview size, with a black fingertip disk whose top is at tip (none when null).
     */
    public static byte[] pageFrame(String png, int[] tip, Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        BufferedImage image = ImageIO.read(new File(png));
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x * image.getWidth() / width, y * image.getHeight() / height);
                int gray = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                if (tip != null) {
                    int dx = x - tip[0];
                    int dy = y - (tip[1] + 12);
                    if (dx * dx + dy * dy <= 12 * 12) {
                        gray = 0;
                    }
                }
                nv21[y * width + x] = (byte) gray;
            }
        }
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }
}
