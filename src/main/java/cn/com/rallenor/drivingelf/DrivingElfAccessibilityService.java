/*
 * Reads incoming notifications aloud. The accessibility service receives events, ignores one fixed
 * package and only logs window changes, and passes each Notification payload to
 * onReceiveNotification. That method parses the ticker text of one fixed messaging package and
 * speaks it through the TTS singleton. The static bEnableRead flag and the static instance are
 * shared with MainActivity, which clears the flag and calls disableSelf when the user quits. On
 * creation the service binds to MainService, which also makes sure that service, and the TTS
 * engine it initializes, are running.
 */
package cn.com.rallenor.drivingelf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import cn.com.rallenor.drivingelf.iFlyTekSpeech.TtsSingle;

public class DrivingElfAccessibilityService extends AccessibilityService {
    private static final String TAG = "DrivingElfAccessibilityService";

    /**
     * Global switch checked on every event. When it is false, events are dropped before any
     * parsing. It is static so MainActivity can clear it without a binding.
     */
    public static boolean bEnableRead = true;
    /**
     * Set to the running instance in onCreate. MainActivity checks it for null before calling
     * disableSelf on it.
     */
    public static DrivingElfAccessibilityService drivingElfAccessibilityService = null;

    private MainService mainService = null;

    /**
     * Holds the MainService reference while the binding is live and is set to null on disconnect.
     */
    private ServiceConnection mainServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mainService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mainService = ((MainService.MyBinder) service).getService();
            Log.i(TAG, "DrivingElfAccessibilityService -> MainService 连接成功.");
        }
    };

    @Override
    public void onCreate() {
        Log.i(TAG, "DrivingElfAccessibilityService created.");
        drivingElfAccessibilityService = this;

        //绑定主服务，与主服务通信
        Intent intentMain = new Intent(DrivingElfAccessibilityService.this, MainService.class);
        // BIND_AUTO_CREATE starts MainService if it is not already running, and that creates the
        // TTS engine this service speaks through.
        bindService(intentMain, mainServiceConnection, BIND_AUTO_CREATE);

    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();

        /* 判断是否允许朗读 */
        if (!bEnableRead) { return; }

        // The enable flag is tested before this switch, so while reading is disabled neither
        // notifications nor window changes are logged.
        switch (eventType) {
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                //来自 com.tencent.qqpimsecure 的通知不作处理
                if (event.getPackageName().equals("com.tencent.qqpimsecure")) {
                    break;
                }

                //如果是通知栏消息，就需要在这里获取Tips

                Parcelable parcelableData = event.getParcelableData();
                // Only payloads that are a Notification are parsed. Other events of this type
                // carry no ticker and are skipped.
                if (parcelableData instanceof Notification) {
                    Log.i(TAG, "Recieved notification from TYPE_NOTIFICATION_STATE_CHANGED");

                    //收到通知消息，根据包名单独解析
                    Notification notification = (Notification) parcelableData;
                    // The package name is cast from CharSequence to String. onReceiveNotification
                    // then decides by exact match whether to speak.
                    onReceiveNotification((String)event.getPackageName(), notification);
                }
                break;
            // Window changes are logged with the foreground class name and are never spoken.
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
                //只记录日志
                if (event.getClassName() == null) {
                    Log.e(TAG, "!!! event.getClassName() == NULL from TYPE_WINDOW_STATE_CHANGED !!!");
                    break;
                }
                Log.i(TAG, "[TYPE_WINDOW_STATE_CHANGED] currentActivity = "
                        + event.getClassName().toString()
                );

                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onInterrupt() {

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases this service's binding to MainService, which the system may then destroy if
        // nothing else holds it.
        unbindService(mainServiceConnection);

        //尝试关闭无障碍服务
        this.stopSelf();

    }

    /**
     * Acts only for one fixed package; all others fall through silently. It needs a non-null
     * ticker that contains a colon, and otherwise returns without speaking.
     */
    private void onReceiveNotification (String packageName, Notification notification) {
        if (packageName.equals("com.tencent.mm")) {
            TtsSingle tts = TtsSingle.getInstance();

            //短暂延时
            try {
                // Pauses the event thread for 50 ms before reading the ticker. An interrupt is
                // swallowed and parsing continues.
                Thread.sleep(50);
            } catch (Exception e) { }

            if (notification != null
                    && notification.tickerText != null
            )
            {
                Log.i(TAG, "notification.getSettingsText() = " + notification.getSettingsText());
                Log.i(TAG, "notification.toString() = " + notification.toString());

                String str = notification.tickerText.toString();
                if (!str.contains(":")) {
                    Log.i(TAG, "!str.contains(\":\")");
                    return;
                }
                // The ticker is split at the first colon. Text before it is the sender, and text
                // after it, trimmed, is the message, which may itself hold colons. For example,
                // "Amy: hi" gives strSender "Amy" and strMessage "hi".
                String strMessage = str.substring(str.indexOf(":") + 1, str.length()).trim();
                String strSender = str.substring(0, str.indexOf(":"));

                // A message that starts with "[" is treated as a tag for non-text content. The
                // first keyword matched in this order picks the phrase, so a tag holding both 语音
                // (voice) and 图片 (picture) is read as voice. For example, "Amy: [图片]" skips the
                // voice, location, video, sticker and link branches and speaks "Amy发来一张[图片]".
                if (strMessage.startsWith("[")) {
                    if (strMessage.contains("语音")) {
                        tts.startSpeakingLoudly(strSender + "发来一行语音");
                    }
                    else if (strMessage.contains("位置")) {
                        tts.startSpeakingLoudly(strSender + "发来一个定位");
                    }
                    else if (strMessage.contains("视频")) {
                        tts.startSpeakingLoudly(strSender + "发来一个" + strMessage);
                    }
                    else if (strMessage.contains("表情")) {
                        tts.startSpeakingLoudly(strSender + "发来一个" + strMessage);
                    }
                    else if (strMessage.contains("链接")) {
                        tts.startSpeakingLoudly(strSender + "发来一个" + strMessage);
                    }
                    else if (strMessage.contains("图片")) {
                        tts.startSpeakingLoudly(strSender + "发来一张" + strMessage);
                    }
                    else {
                        // Any other bracketed tag is spoken with the whole tag inserted before a
                        // fixed suffix.
                        tts.startSpeakingLoudly(strSender + "发来一个" + strMessage + "的表情");
                    }
                }
                else {
                    // Plain text is spoken as sender, 说：, the message and a full stop. For
                    // example, "Amy: hi" speaks "Amy说：hi。".
                    tts.startSpeakingLoudly(strSender + "说：" + strMessage + "。");
                }


            }

        }
    }

}
