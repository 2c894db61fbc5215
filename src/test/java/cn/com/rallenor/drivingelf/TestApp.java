package cn.com.rallenor.drivingelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import cn.com.rallenor.drivingelf.OpenApp.OpenAppSingle;
import cn.com.rallenor.drivingelf.iFlyTekSpeech.TtsSingle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app's parts for a test as Android joins them. */
final class TestApp {

    /** Records the task that moveTaskToFront brings forward; Robolectric drops the call. */
    @Implements(ActivityManager.class)
    public static class TaskShadow extends ShadowActivityManager {
        static volatile int movedTaskId = -1;

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            movedTaskId = taskId;
        }
    }

    /**
     * Clears the singletons and statics left by an earlier test, creates MainService and makes
     * every bindService to it hand out its binder, as the system does.
     */
    static MainService startMainService() {
        ReflectionHelpers.setStaticField(SoftwareDataStorage.class, "softwareDataStorage", null);
        ReflectionHelpers.setStaticField(TtsSingle.class, "ttsSingle", null);
        ReflectionHelpers.setStaticField(OpenAppSingle.class, "openAppSingle", null);
        DrivingElfAccessibilityService.bEnableRead = true;
        DrivingElfAccessibilityService.drivingElfAccessibilityService = null;
        TaskShadow.movedTaskId = -1;

        MainService service = Robolectric.buildService(MainService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, MainService.class),
                new ComponentName(app, MainService.class),
                service.onBind(null));
        return service;
    }

    /** What the speech engine that TtsSingle created was last given to speak. */
    static String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    static AccessibilityEvent notification(String packageName, String ticker) {
        android.app.Notification notification = new android.app.Notification();
        notification.tickerText = ticker;
        AccessibilityEvent event =
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setParcelableData(notification);
        return event;
    }

    private TestApp() {
    }
}
