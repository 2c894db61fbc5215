/*
 * Feeds hand-built touch sequences to the float window's launch button and checks the three
 * gestures it tells apart: a short tap toggles reading, a long hold brings the app's task forward,
 * and a drag beyond a lock radius moves the window. setUp resets state through TestApp, creates
 * the accessibility service and opens the float window directly, so overlay permission plays no
 * part. The last test checks that OpenAppSingle starts exactly one launcher activity for a package
 * name and starts nothing for null.
 */
package cn.com.rallenor.drivingelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;

import cn.com.rallenor.drivingelf.FloatWindow.MainFloatWindow;
import cn.com.rallenor.drivingelf.OpenApp.OpenAppSingle;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainFloatWindowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainFloatWindow window;
    /**
     * Set on each down event so that every later event in the same gesture shares it; each event's
     * time is downTime plus heldMillis.
     */
    private long downTime;

    @Before
    public void setUp() {
        MainService service = TestApp.startMainService();
        Robolectric.buildService(DrivingElfAccessibilityService.class).create();
        service.enableFloatWindow();
        window = service.mainFloatWindow;
    }

    private void touch(int action, long heldMillis, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Events go straight to the button, so its touch handling sees them without a window
        // hit-test.
        window.btnLaunch.dispatchTouchEvent(
                MotionEvent.obtain(downTime, downTime + heldMillis, action, x, y, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 0, 10, 10);
        touch(MotionEvent.ACTION_UP, 100, 10, 10);
        // Idling runs the work posted by the tap before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapTogglesReadingAndButtonState() {
        Button button = window.btnLaunch;

        // startMainService left reading on, so the first tap turns it off and shows "暂停" on the
        // quit background; the second tap restores "开启" and the normal background.
        tap();
        assertFalse(DrivingElfAccessibilityService.bEnableRead);
        assertEquals("暂停", button.getText().toString());
        assertEquals(R.drawable.btn_quit_shape, shadowOf(button.getBackground()).getCreatedFromResId());

        tap();
        assertTrue(DrivingElfAccessibilityService.bEnableRead);
        assertEquals("开启", button.getText().toString());
        assertEquals(R.drawable.main_float_btn, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void holdBringsTheAppsTaskToFront() throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = 7;
        task.topActivity = new ComponentName(app, MainActivity.class);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(List.of(task));

        touch(MotionEvent.ACTION_DOWN, 0, 10, 10);
        // The task move happens while the finger is still down and off the test thread, so the
        // test polls the volatile movedTaskId every 50 ms for up to 3000 ms before releasing.
        for (int waited = 0; TestApp.TaskShadow.movedTaskId < 0 && waited < 3000; waited += 50) {
            Thread.sleep(50);
        }
        touch(MotionEvent.ACTION_UP, 3000, 10, 10);

        assertEquals(7, TestApp.TaskShadow.movedTaskId);
        // Reading stays on, so a long hold is not also counted as a tap.
        assertTrue(DrivingElfAccessibilityService.bEnableRead);
    }

    @Test
    public void dragMovesTheWindowOnlyPastTheLockRadius() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();

        touch(MotionEvent.ACTION_DOWN, 0, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 50, 60, 60);
        touch(MotionEvent.ACTION_MOVE, 60, 60, 60);
        // After moves of 50 px on each axis from the down point, x is expected at 810.
        assertEquals(810, params.x);

        touch(MotionEvent.ACTION_MOVE, 70, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 80, 120, 130);
        touch(MotionEvent.ACTION_UP, 90, 120, 130);
        params = (WindowManager.LayoutParams) window.getLayoutParams();
        // After the larger moves the window is expected at (110, 120), and the release leaves
        // reading on, so a drag is not taken for a tap.
        assertEquals(110, params.x);
        assertEquals(120, params.y);
        assertTrue(DrivingElfAccessibilityService.bEnableRead);
    }

    @Test
    public void openStartsFirstMatchingLauncherActivityByName() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Zed is registered before Amy; both package names start with the name passed to open
        // later.
        for (String name : new String[] {"Zed", "Amy"}) {
            ResolveInfo info = new ResolveInfo();
            info.nonLocalizedLabel = name;
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.chat." + name.toLowerCase();
            info.activityInfo.name = "com.example.Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }

        // A null name must start nothing.
        OpenAppSingle.getInstance().open(null);
        assertNull(shadowOf(app).getNextStartedActivity());

        OpenAppSingle.getInstance().open("com.example.chat");
        Intent started = shadowOf(app).getNextStartedActivity();
        // The entry labelled Amy is the one started, although it was registered second.
        assertEquals(new ComponentName("com.example.chat.amy", "com.example.Main"),
                started.getComponent());
        // Only one activity may be started for a single open call.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
