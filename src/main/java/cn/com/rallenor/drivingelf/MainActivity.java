/*
 * Hosts the settings screen. It binds MainService, loads the stored TTS volume and read length
 * into two sliders, and pushes those values to the TTS singleton once the binding connects.
 * Releasing a slider updates the field, then the TTS singleton, then the value stored under file
 * "SYS", in that order. Buttons open the accessibility settings, load a feedback page in an in-app
 * WebView, open a home page in an external viewer, and quit. Quitting disables the accessibility
 * service, stops MainService and ends the process. SoftwareDataStorage is initialized in onCreate
 * before InitView, because InitView reads from it.
 */
package cn.com.rallenor.drivingelf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.rallenor.drivingelf.FloatWindow.permission.FloatWindowManager;
import cn.com.rallenor.drivingelf.iFlyTekSpeech.TtsSingle;

import com.tencent.bugly.Bugly;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. The authorize and quit
     * handlers use it.
     */
    private MainService mainService = null;

    private Button btnAuthorize, btnQuit;
    private Button btnFeedback;
    private WebView webViewFeedback;
    private Button btnVisitHomePage;
    private SeekBar seekBarTtsVolume;
    private TextView textViewTtsVolume;
    private SeekBar seekBarTtsReadLength;
    private TextView textViewTtsReadLength;

    /**
     * Defaults used until InitView replaces them with stored values. onServiceConnected sends
     * whatever these hold at connect time.
     */
    private int ttsVolume = 100;
    private int ttsReadLength = 50;

    private ServiceConnection mainServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mainService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This callback runs on the main thread after onCreate returns, so InitView has
            // already loaded the stored values into ttsVolume and ttsReadLength, and those values
            // reach the TTS singleton.
            mainService = ((MainService.MyBinder) service).getService();
            Log.i(TAG, "MainActivity -> MainService 连接成功.");

            /* 初始化TTS单例的音量和朗读长度 */
            TtsSingle.getInstance().setVolume(ttsVolume);
            TtsSingle.getInstance().setReadLength(ttsReadLength);

            /* 如果有悬浮窗权限，就打开悬浮窗 */
            if (FloatWindowManager.getInstance()
                    .bIfPermitted(MainActivity.this)
            ) {
                // The float window opens only when overlay permission is already granted. No
                // permission request is made here.
                mainService.enableFloatWindow();
            }
        }
    };


    // Used to load the 'native-lib' library on application startup.
    static {
        // Loaded once when the class is initialized, before any instance exists, so stringFromJNI
        // can be called. If the library is missing, class loading fails.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /* 接入crashreport SDK */
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        /* SharedPreferences初始化 */
        SoftwareDataStorage.initialize(this);

        /* 绑定MainService */
        Intent intentMain = new Intent(MainActivity.this, MainService.class);
        // The bind is only requested here. The connection arrives later, after the views and
        // stored settings below are set up.
        bindService(intentMain, mainServiceConnection, BIND_AUTO_CREATE);


        /* 界面控件指针获取 */
        btnAuthorize = findViewById(R.id.btnAuthorize);
        btnFeedback = findViewById(R.id.btnFeedback);
        webViewFeedback = findViewById(R.id.webViewFeedback);
        btnQuit = findViewById(R.id.btnQuit);
        seekBarTtsVolume = findViewById(R.id.seekBarTtsVolume);
        textViewTtsVolume = findViewById(R.id.textViewTtsVolume);
        seekBarTtsReadLength = findViewById(R.id.seekBarTtsReadLength);
        textViewTtsReadLength = findViewById(R.id.textViewTtsReadLength);
        btnVisitHomePage = findViewById(R.id.btnVisitHomePage);

        /* 控件功能和初始状态设置 */
        InitView();

        Log.i(TAG, "MainActivity created.");
    }

    /**
     * Wires every control and loads the two stored settings. It assumes onCreate has already found
     * all view fields.
     */
    private void InitView() {

        /* 跳转到系统界面进行权限设置 */
        btnAuthorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // Uses request code 0. onActivityResult only forwards to super, so the result is
                // not acted on.
                startActivityForResult(intent, 0);

                /* 如果有悬浮窗权限，就打开悬浮窗 */
                if (FloatWindowManager.getInstance()
                        .bIfPermitted(MainActivity.this)
                ) {
                    // The overlay check runs right after the settings screen is launched, not
                    // after the user returns from it.
                    mainService.enableFloatWindow();
                }
            }
        });

        /* 使用webview打开反馈界面 */
        btnFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webViewFeedback.loadUrl("https://support.qq.com/product/105537");
            }
        });
        // JavaScript and DOM storage are enabled once at setup, so they apply to every page the
        // feedback button later loads.
        webViewFeedback.getSettings().setJavaScriptEnabled(true);
        webViewFeedback.getSettings().setDomStorageEnabled(true);

        /* 退出按钮 */
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* 关闭无障碍服务 */
                if (DrivingElfAccessibilityService
                        .drivingElfAccessibilityService != null
                ) {
                    /* 屏蔽无障碍服务响应 */
                    DrivingElfAccessibilityService.bEnableRead = false;
                    // The flag is cleared first so no event arriving during shutdown is spoken.
                    // disableSelf then turns the service off.
                    DrivingElfAccessibilityService.drivingElfAccessibilityService.disableSelf();
                }


                // Guarded because the binding may not have connected yet.
                if (mainService != null) { mainService.stopSelf(); }

                ActivityManager activityManager =
                        (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                activityManager
                        .killBackgroundProcesses(MainActivity.this.getPackageName());
                // Ends the process immediately, so onDestroy and its unbindService are not reached
                // on this path.
                System.exit(0);

            }
        });

        /* 语音播报音量滑块初始化、事件处理 */
        ttsVolume = SoftwareDataStorage.getInstance().
                        getInt("SYS", "TtsVolume");
        // getInt returns -99999 for a missing key, so a first run reads a negative value. It is
        // replaced by 100 and stored, and later runs read 100.
        if (ttsVolume < 0) {
            ttsVolume = 100;
            SoftwareDataStorage.getInstance().
                    putInt("SYS", "TtsVolume", ttsVolume);
        }
        seekBarTtsVolume.setProgress(ttsVolume);
        seekBarTtsVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the label live while dragging. The value is applied and saved only when
                // the slider is released.
                textViewTtsVolume.setText(String.valueOf(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "[onStopTrackingTouch](TtsVolume) Progress = "
                        + seekBar.getProgress()
                );
                // Order on release: the field, then the TTS engine, then the persisted value under
                // SYS/TtsVolume.
                ttsVolume = seekBar.getProgress();
                TtsSingle.getInstance().setVolume(ttsVolume);
                SoftwareDataStorage.getInstance().
                        putInt("SYS", "TtsVolume", ttsVolume);
            }
        });
        // Needed because setProgress ran before the listener was attached, so the label was not
        // updated by it.
        textViewTtsVolume.setText(String.valueOf(ttsVolume));

        /* 语音播报长度滑块初始化、事件处理 */
        ttsReadLength = SoftwareDataStorage.getInstance().
                getInt("SYS", "TtsReadLength");
        // Same rule as the volume: a missing key reads as -99999 and is replaced by 50, which is
        // then stored.
        if (ttsReadLength < 0) {
            ttsReadLength = 50;
            SoftwareDataStorage.getInstance().
                    putInt("SYS", "TtsReadLength", ttsReadLength);
        }
        seekBarTtsReadLength.setProgress(ttsReadLength);
        seekBarTtsReadLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewTtsReadLength.setText(String.valueOf(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "[onStopTrackingTouch](TtsReadLength) Progress = "
                        + seekBar.getProgress()
                );
                ttsReadLength = seekBar.getProgress();
                TtsSingle.getInstance().setReadLength(ttsReadLength);
                SoftwareDataStorage.getInstance().
                        putInt("SYS", "TtsReadLength", ttsReadLength);
            }
        });
        // Set directly for the same reason as the volume label.
        textViewTtsReadLength.setText(String.valueOf(ttsReadLength));

        /* 访问官网 */
        btnVisitHomePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://www.vendor.example/");
                Intent intent = new Intent( Intent.ACTION_VIEW,uri );
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the bindService call in onCreate.
        unbindService(mainServiceConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String stringFromJNI();
}
