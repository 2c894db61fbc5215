/*
 * Launches the app from its manifest launcher entry and checks the settings screen against what it
 * writes to the "SYS" preferences, hands to TtsSingle and asks of MainService. Each test resets
 * the singletons through TestApp.startMainService and denies overlay permission by default, so
 * only tests that grant it expect the float window to be open. Slider tests go through release,
 * which calls the listener's onStopTrackingTouch, because values are expected to be applied and
 * saved when the touch ends. The quit test blocks System.exit with a SecurityManager so the test
 * run survives the exit call.
 */
package cn.com.rallenor.drivingelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.rallenor.drivingelf.iFlyTekSpeech.TtsSingle;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes; the asserts read it with -1 as the default so a
     * value that was never saved cannot pass as a real one.
     */
    private final SharedPreferences sys = app.getSharedPreferences("SYS", Context.MODE_PRIVATE);
    private MainService service;

    @Before
    public void setUp() {
        service = TestApp.startMainService();
        // Overlay permission is denied by default, so the float window stays closed unless a test
        // grants it.
        ShadowSettings.setCanDrawOverlays(false);
    }

    /** Starts the app as the launcher does: the manifest's launcher entry, MainService bound. */
    private MainActivity launch() throws Exception {
        // Taking the activity class from the launch intent makes the test fail if MainActivity
        // stops being the manifest's launcher entry, since the cast in the return would then
        // throw.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Idling lets the bind to MainService complete and any posted work run before the caller
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return (MainActivity) activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setProgress only moves the bar; calling onStopTrackingTouch afterwards stands for lifting
     * the finger, which is the point the tests expect the value to be applied and saved.
     */
    private static void release(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void firstLaunchShowsAndStoresDefaultsAndHandsThemToTts() throws Exception {
        // A read length of 3 set before launch has to be replaced by the stored default of 50,
        // which shows the screen pushes its values into TtsSingle on first launch.
        TtsSingle.getInstance().setReadLength(3);
        ShadowSettings.setCanDrawOverlays(true);

        MainActivity activity = launch();

        assertNotNull(app.getPackageManager().resolveService(new Intent(app, MainService.class), 0));
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.seekBarTtsVolume)).getProgress());
        assertEquals("100", text(activity, R.id.textViewTtsVolume));
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekBarTtsReadLength)).getProgress());
        assertEquals("50", text(activity, R.id.textViewTtsReadLength));
        assertEquals(100, sys.getInt("TtsVolume", -1));
        assertEquals(50, sys.getInt("TtsReadLength", -1));
        // Sixty characters against a limit of 50 keep the first 50 and add the suffix with 50 as
        // the count.
        TtsSingle.getInstance().startSpeakingLoudly("a".repeat(60));
        assertEquals("a".repeat(50) + "等50个字的内容", TestApp.lastSpoken());
        assertTrue(service.mainFloatWindow.isOpened);
    }

    @Test
    public void closedScreenUnbindsMainService() {
        // The activity is built without the launch helper and destroyed straight away; no service
        // connection may remain bound after destroy.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();

        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void floatWindowStaysClosedWithoutOverlayPermission() throws Exception {
        launch();

        assertFalse(service.mainFloatWindow.isOpened);
    }

    @Test
    public void volumeSliderAppliesAndSavesOnRelease() throws Exception {
        MainActivity activity = launch();
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        release(activity, R.id.seekBarTtsVolume, 60);
        // Idling first lets the saved volume reach TtsSingle before speech starts.
        shadowOf(Looper.getMainLooper()).idle();
        TtsSingle.getInstance().startSpeakingLoudly("hi");
        // Running one task catches the raised volume during speech, expected to be max times 60
        // over 100 with integer division.
        shadowOf(Looper.getMainLooper()).runOneTask();

        assertEquals("60", text(activity, R.id.textViewTtsVolume));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(60, sys.getInt("TtsVolume", -1));
        // A fresh launch must read 60 back from preferences, not the default 100.
        assertEquals(60, ((SeekBar) launch().findViewById(R.id.seekBarTtsVolume)).getProgress());
    }

    @Test
    public void readLengthSliderAppliesAndSavesOnRelease() throws Exception {
        MainActivity activity = launch();

        release(activity, R.id.seekBarTtsReadLength, 8);
        // Ten characters with a limit of 8 keep "01234567" and add the suffix with 8 as the count.
        TtsSingle.getInstance().startSpeakingLoudly("0123456789");

        assertEquals("8", text(activity, R.id.textViewTtsReadLength));
        assertEquals("01234567等8个字的内容", TestApp.lastSpoken());
        assertEquals(8, sys.getInt("TtsReadLength", -1));
        assertEquals("8", text(launch(), R.id.textViewTtsReadLength));
    }

    @Test
    public void authorizeOpensAccessibilitySettingsAndFloatWindow() throws Exception {
        MainActivity activity = launch();
        // Permission is granted only after launch, so the window can open only through the
        // authorize click.
        ShadowSettings.setCanDrawOverlays(true);

        activity.findViewById(R.id.btnAuthorize).performClick();

        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(service.mainFloatWindow.isOpened);
    }

    @Test
    public void feedbackLoadsPageWithScriptsAndStorage() throws Exception {
        MainActivity activity = launch();
        WebView web = activity.findViewById(R.id.webViewFeedback);

        activity.findViewById(R.id.btnFeedback).performClick();

        assertEquals("https://support.qq.com/product/105537", shadowOf(web).getLastLoadedUrl());
        // Both JavaScript and DOM storage have to be on for the feedback page.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
    }

    @Test
    public void homePageOpensInBrowser() throws Exception {
        MainActivity activity = launch();

        activity.findViewById(R.id.btnVisitHomePage).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.vendor.example/", started.getDataString());
    }

    @Test
    public void quitStopsReadingAndServicesThenExits() throws Exception {
        // A running accessibility service is created so quit has one to stop reading on.
        Robolectric.buildService(DrivingElfAccessibilityService.class).create();
        MainActivity activity = launch();
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything so only exit is blocked; checkExit throws with the
        // status in its message, so the test sees exit 0 while the test process keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.findViewById(R.id.btnQuit).performClick();
            // Reaching this line means the click returned without trying to exit.
            fail("quit did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The previous manager is put back in finally so later tests run without the exit
            // block, whatever the click did.
            System.setSecurityManager(previous);
        }

        assertFalse(DrivingElfAccessibilityService.bEnableRead);
        assertTrue(shadowOf(service).isStoppedBySelf());
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow records the package the quit path handed to the activity manager, which must
        // be the app's own.
        assertEquals(app.getPackageName(), shadowOf(manager).getBackgroundPackage());
    }
}
