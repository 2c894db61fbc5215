/*
 * Shows a draggable floating button in a system overlay window and turns its touches into three
 * gestures. A short tap toggles the read-aloud flag on DrivingElfAccessibilityService. A press
 * held in place triggers the long-press action. A drag beyond a small radius moves the window. The
 * touch listener records where the finger went down, drives the nested GlobalTimer through down
 * and up, and calls freshWindow while dragging; GlobalTimer ticks on its own thread and calls
 * onBtnLauncherLongClick, while tap results reach the button through mChangeBtnTextHandler.
 * Callers pair openWindow with closeWindow: closing cancels the timer and opening replaces it.
 */
package cn.com.rallenor.drivingelf.FloatWindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.com.rallenor.drivingelf.DrivingElfAccessibilityService;
import cn.com.rallenor.drivingelf.OpenApp.OpenAppSingle;
import cn.com.rallenor.drivingelf.R;

import java.util.Timer;
import java.util.TimerTask;

public class MainFloatWindow extends RelativeLayout
{
    private static final String TAG = "FloatLauncher";

    public Button btnLaunch = null;
    public Drawable drawable = null;

    private WindowManager windowManager = null;
    private WindowManager.LayoutParams windowParams = null;

    /**
     * Touch point inside the button at ACTION_DOWN; freshWindow subtracts it so the grabbed spot
     * of the button stays under the finger while dragging.
     */
    private float viewX;
    private float viewY;

    /**
     * Latest raw screen position of the finger, updated on down and on each move, and read again
     * on up to decide whether the press was a tap.
     */
    private float currentX;
    private float currentY;

    /**
     * Raw screen position where the current press began; the lock radius is measured from this
     * point.
     */
    private float firstX;
    private float firstY;

    private GlobalTimer globalTimer;

    private static final int iLockRadius = 80;
    /**
     * While true, movement is treated as jitter inside iLockRadius pixels; it turns false once the
     * finger leaves that circle and back to true on every ACTION_UP.
     */
    private boolean bLockPos = true;

    public boolean isOpened = false;

    private OnTouchListener onLaunchButtonTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View button, MotionEvent event)
        {
            int iTouchMode = event.getAction();

            switch (iTouchMode)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    viewX = event.getX(); // 获取按钮的属性
                    viewY = event.getY();

                    firstX = event.getRawX();
                    firstY = event.getRawY();

                    currentX = event.getRawX();
                    currentY = event.getRawY();

                    globalTimer.down();
                }
                break;

                case MotionEvent.ACTION_MOVE:
                {
                    currentX = event.getRawX();
                    currentY = event.getRawY();
                    
                    if(bLockPos)
                    {
                        // Squared distances avoid a square root: a move of 60 px right and 60 px
                        // down gives 3600 + 3600 = 7200 >= 6400, so dragging starts and the
                        // pending long press is cancelled.
                        if(Math.pow(currentX - firstX, 2) + Math.pow(currentY - firstY, 2) >= Math.pow(iLockRadius, 2))
                        {
                            bLockPos = false;
                            globalTimer.up();
                        }
                    }
                    else
                    {
                        freshWindow();
                    }
                }
                break;

                case MotionEvent.ACTION_UP:
                {
                    bLockPos = true;
                    
                    // A tap needs the finger to end inside the lock circle and the whole press to
                    // last under 1000 ms; a drag or a slow press only releases the timer.
                    if(Math.pow(currentX - firstX, 2) + Math.pow(currentY - firstY, 2) < Math.pow(iLockRadius, 2))
                    {
                        long lTouchDownTime = event.getDownTime();
                        long lTouchUpTime = event.getEventTime();

                        if (lTouchUpTime - lTouchDownTime < 1000)
                        {
                            onBtnLauncherClick();
                        }
                    }

                    globalTimer.up();
                }
                break;
            }

            // Returning true consumes every event, so the button's own click handling does not run
            // and this listener sees the whole gesture.
            return true;
        }
    };
    
    /**
     * Counts 500 ms ticks on a java.util.Timer thread; down stores the current tick, and each
     * later tick checks how long the press has lasted.
     */
    public class GlobalTimer
    {
        private int counter = 0;
        private int down_count = 0;
        private final int interval = 500;
        private boolean b_down = false;

        private Timer timer = new Timer();
        private TimerTask task = new TimerTask()          // task job
        {
            @Override
            public void run()
            {
                counter++;
                // Fires once two ticks have passed since down, which is 500 to 1000 ms after the
                // press depending on tick phase, and again on every tick after that until up
                // clears b_down.
                if(b_down && ((counter - down_count) * interval >= 1000))
                {
                    onBtnLauncherLongClick();
                }
            }
        };

        GlobalTimer()
        {
            // First tick after 500 ms, then every 500 ms until closeWindow cancels the timer.
            timer.schedule(task, interval, interval);
        }

        public void down()
        {
            b_down = true;
            down_count = counter;
        }

        public void up()
        {
            b_down = false;
        }
    }

    public MainFloatWindow(Context context)
    {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.main_float_window, this);
        View rl = findViewById(R.id.launcher_layout);
        // The window size is copied from the inflated layout's declared width and height.
        int iLayoutWidth = rl.getLayoutParams().width;
        int iLayoutHeight = rl.getLayoutParams().height;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowParams.width = iLayoutWidth;
        windowParams.height = iLayoutHeight;
        // With LEFT | TOP gravity, x and y are pixel offsets from the screen's top-left corner.
        windowParams.x = 810;

        // 调节悬浮窗显示的停靠位置
        windowParams.y = 384;

        btnLaunch = findViewById(R.id.btnLaunch);
        btnLaunch.setOnTouchListener(onLaunchButtonTouchListener);
        // Alpha 200 of 255 makes the background partly transparent before it is stored in
        // drawable.
        btnLaunch.getBackground().setAlpha(200);

        // 抓取一张的按钮背景，用于恢复
        drawable = btnLaunch.getBackground();

        globalTimer = new GlobalTimer();
    }

    public void openWindow()
    {
        if (!isOpened)
        {
            // closeWindow cancels the long-press timer, so each opening starts a fresh one.
            globalTimer.timer.cancel();
            globalTimer = new GlobalTimer();
            windowManager.addView(this, windowParams);
            isOpened = true;
        }
    }

    public void closeWindow()
    {
        if (isOpened)
        {
            windowManager.removeView(this);
            isOpened = false;
        }
        // Cancelled even when the window was not open, so no long-press ticks outlive a close.
        globalTimer.timer.cancel();
    }

    private void freshWindow()
    {
        int btnTop = btnLaunch.getTop();
        int btnLeft = btnLaunch.getLeft();

        /*
         * 注意：这里的坐标是相对于屏幕左上角<视图左上角>的坐标
         * updateViewLayout 更新的x、y值的定义有关，
         * 与触摸事件 event.getX()、event.getY() 的定义有歧义
         */
        windowParams.x = (int) (currentX - viewX - btnLeft);
        windowParams.y = (int) (currentY - viewY - btnTop);

        // Example: a finger at raw x 500, pressed 20 px into the button, with the button 10 px
        // from the layout's left edge, puts the window at x 470.
        windowManager.updateViewLayout(this, windowParams);
        Log.i(TAG, "btnTop = " + btnTop);
    }

    public void onBtnLauncherClick()       // 单击启停语音播报
    {
        // Does nothing until the service has published its static instance.
        if(DrivingElfAccessibilityService.drivingElfAccessibilityService == null) return;

        if (DrivingElfAccessibilityService.bEnableRead)
        {
            DrivingElfAccessibilityService.bEnableRead = false;

            // Text and background changes go through the handler, which runs them on the Looper of
            // the thread that constructed this view.
            Message message = new Message();
            message.what = 0;
            mChangeBtnTextHandler.sendMessage(message);
        }
        else
        {
            DrivingElfAccessibilityService.bEnableRead = true;

            Message message = new Message();
            message.what = 1;
            mChangeBtnTextHandler.sendMessage(message);

        }
    }

    public void onBtnLauncherLongClick()    // 长按启动APP开关
    {
        // Reached from the GlobalTimer thread, not from the touch listener.
        OpenAppSingle.getInstance().resetAndReturnApp();
    }

    public Handler mChangeBtnTextHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A what of 0 means reading was just turned off and 1 means it was turned on; other
            // values are ignored.
            switch (msg.what)
            {
                case 0:
                    btnLaunch.setText("暂停");
                    btnLaunch.setBackgroundResource(R.drawable.btn_quit_shape);
                    break;
                case 1:
                    btnLaunch.setText("开启");
                    btnLaunch.setBackgroundResource(R.drawable.main_float_btn);
                    break;
                default:
                    break;
            }
        }
    };

}
