/*
 * Service that other components bind to. onCreate creates the speech SDK utility, initializes the
 * TTS and app-opening singletons, and builds the floating window. The binder returns this
 * instance, so clients call enableFloatWindow on it directly. onDestroy closes the window built in
 * onCreate.
 */
package cn.com.rallenor.drivingelf;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.com.rallenor.drivingelf.FloatWindow.MainFloatWindow;
import cn.com.rallenor.drivingelf.OpenApp.OpenAppSingle;
import cn.com.rallenor.drivingelf.iFlyTekSpeech.TtsSingle;

import com.iflytek.cloud.SpeechUtility;

public class MainService extends Service {

    private static final String TAG = "MainService";

    private final IBinder binder = new MyBinder();

    public MainFloatWindow mainFloatWindow = null;

    /**
     * Local binder: clients in the same process cast the IBinder to this class and call getService
     * to get this object.
     */
    public class MyBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    @Override
    public IBinder onBind(Intent mainIntent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /* 初始化语音，服务于Tts */
        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");

        /* Tts初始化 */
        TtsSingle.initialize(this);

        /* OpenApp初始化 */
        OpenAppSingle.initialize(this);

        /* 悬浮窗初始化 */
        mainFloatWindow = new MainFloatWindow(this);

        Log.i(TAG, "MainService created.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainFloatWindow.closeWindow();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "MainService的调用者退出了");
        return super.onUnbind(intent);
    }

    /**
     * mainFloatWindow is built in onCreate, so this can be called any time after the service
     * exists. Showing the window is left to openWindow.
     */
    public void enableFloatWindow () {
        mainFloatWindow
                .openWindow();
    }

}
