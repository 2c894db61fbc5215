package cn.com.rallenor.drivingelf.FloatWindow.permission;

import android.content.Context;
import android.provider.Settings;

/**
 * Process-wide singleton answering whether the float window may be shown.
 */
public class FloatWindowManager
{
    private static FloatWindowManager floatWindowManager = null;

    public static FloatWindowManager getInstance()
    {
        if(floatWindowManager == null)
        {
            floatWindowManager = new FloatWindowManager();
        }
        return floatWindowManager;
    }

    private FloatWindowManager(){}

    /**
     * True when the app holds Android's overlay permission (draw over other apps).
     */
    public boolean bIfPermitted(Context context)
    {
        return Settings.canDrawOverlays(context);
    }
}
