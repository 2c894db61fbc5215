/*
 * Drives the accessibility service with hand-built notification and window events and checks what
 * the speech engine was handed to say, reading Robolectric's TextToSpeech shadow as the only
 * output. Each test starts from TestApp.startMainService, which clears the shared singletons and
 * sets the static read flag back to true, so volume, read length and the disabled state never
 * carry over between tests. The last two tests call TtsSingle directly to check text truncation,
 * the volume change made around speech, and the order of listener callbacks.
 */
package cn.com.rallenor.drivingelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import cn.com.rallenor.drivingelf.iFlyTekSpeech.TtsSingle;

import com.iflytek.cloud.SynthesizerListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class DrivingElfAccessibilityServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainService mainService;
    private DrivingElfAccessibilityService service;

    /**
     * MainService is started first because startMainService nulls the static accessibility-service
     * reference; creating the accessibility service afterwards keeps that reset from wiping the
     * new instance.
     */
    @Before
    public void setUp() {
        mainService = TestApp.startMainService();
        service = Robolectric.buildService(DrivingElfAccessibilityService.class).create().get();
    }

    /**
     * Reads the whole list from the most recently created engine, so an empty list means nothing
     * was queued on it, not only that the last call was silent.
     */
    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    @Test
    public void readsChatMessageAsSenderSays() throws Exception {
        // Resolving the accessibility interface inside the app's own package checks the manifest
        // entry: it must require the bind permission and subscribe to exactly notification and
        // window-state changes, since eventTypes is compared as a whole bitmask and any extra type
        // fails the test.
        Intent bind = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ResolveInfo registered =
                app.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, registered.serviceInfo.permission);
        assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
                        | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
                new AccessibilityServiceInfo(registered, app).eventTypes);

        // "Amy: hi" is split at the colon into sender "Amy" and message "hi", then spoken as
        // sender, "说：", message and "。".
        service.onAccessibilityEvent(TestApp.notification("com.tencent.mm", "Amy: hi"));

        assertEquals(List.of("Amy说：hi。"), spoken());
    }

    @Test
    public void messageStartsAfterTheSendersColonAndMayBeEmpty() {
        // Only the first colon ends the sender, so the colon inside "10:30" stays part of the
        // message.
        service.onAccessibilityEvent(TestApp.notification("com.tencent.mm", "Amy: at 10:30"));
        assertEquals("Amy说：at 10:30。", TestApp.lastSpoken());

        // These two events assert nothing; a sender with an empty or blank message only has to be
        // handled without throwing.
        service.onAccessibilityEvent(TestApp.notification("com.tencent.mm", "Amy:"));
        service.onAccessibilityEvent(TestApp.notification("com.tencent.mm", "Amy: "));
    }

    @Test
    public void bracketTagsGetTheirPhrases() {
        // The expected strings show which tags become a fixed phrase with no tag left in it and
        // which keep the tag inside the sentence.
        String[][] cases = {
                {"[语音]", "Amy发来一行语音"},
                {"[位置]", "Amy发来一个定位"},
                {"[视频]", "Amy发来一个[视频]"},
                {"[表情]", "Amy发来一个[表情]"},
                {"[链接]", "Amy发来一个[链接]"},
                {"[图片]", "Amy发来一张[图片]"},
                {"[微笑]", "Amy发来一个[微笑]的表情"},
        };
        // All cases go through one service instance and lastSpoken is checked after each event, so
        // every event must be spoken, not dropped.
        for (String[] c : cases) {
            service.onAccessibilityEvent(TestApp.notification("com.tencent.mm", "Amy: " + c[0]));
            assertEquals(c[1], TestApp.lastSpoken());
        }
    }

    @Test
    public void speaksNothingForOtherEventsOrWhileDisabled() {
        // Each event here must be ignored: a ticker with no colon, a package other than the one
        // read, a package sharing its prefix, a window-state event, and a valid notification sent
        // after reading is turned off; one check at the end catches any of them speaking.
        service.onAccessibilityEvent(TestApp.notification("com.tencent.mm", "Amy hi"));
        service.onAccessibilityEvent(TestApp.notification("com.example.chat", "Amy: hi"));
        service.onAccessibilityEvent(TestApp.notification("com.tencent.qqpimsecure", "Amy: hi"));
        AccessibilityEvent window =
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        window.setPackageName("com.tencent.mm");
        window.setClassName("com.tencent.mm.ui.LauncherUI");
        service.onAccessibilityEvent(window);
        // The flag is static, so it stays off until startMainService sets it back for the next
        // test.
        DrivingElfAccessibilityService.bEnableRead = false;
        service.onAccessibilityEvent(TestApp.notification("com.tencent.mm", "Amy: hi"));

        assertTrue(spoken().isEmpty());
    }

    @Test
    public void speaksCutTextAtTheSetVolumeThenRestoresIt() {
        AudioManager audio = (AudioManager) mainService.getSystemService(Context.AUDIO_SERVICE);
        // A music volume of 4 with music marked active sets up the case where speech has to change
        // the volume and put it back afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        shadowOf(audio).setIsMusicActive(true);
        TtsSingle tts = TtsSingle.getInstance();
        tts.setVolume(60);
        // With a read length of 5 the 7-character text keeps its first 5 characters, followed by
        // "等5个字的内容" with the limit as the count.
        tts.setReadLength(5);

        tts.startSpeakingLoudly("一二三四五六七");
        assertEquals(List.of("一二三四五等5个字的内容"), spoken());
        // Running only the first posted task catches the moment while speech is under way: the
        // volume is max times 60 over 100 with integer division, so a maximum of 15 gives 9.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        // Idling runs the remaining posted work, which must return the music volume to the 4 it
        // had before.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void startSpeakingReportsToTheCallersListener() {
        List<String> calls = new ArrayList<>();
        // The proxy records every SynthesizerListener call by method name, so the test sees the
        // callback order without implementing each method; returning null works because every
        // method returns void.
        SynthesizerListener listener = (SynthesizerListener) Proxy.newProxyInstance(
                SynthesizerListener.class.getClassLoader(),
                new Class<?>[] {SynthesizerListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });

        TtsSingle.getInstance().startSpeaking("hello", listener);
        // The callbacks are checked only after pending main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("hello"), spoken());
        // Exactly begin then completed is expected, with no pause, resume or progress calls
        // between them.
        assertEquals(List.of("onSpeakBegin", "onCompleted"), calls);
    }
}
