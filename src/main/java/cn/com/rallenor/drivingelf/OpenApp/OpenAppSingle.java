/*
 * Holds one process-wide helper, set up once through initialize, that launches another app or
 * brings this app's task back to the front. open searches the launcher activities for a package
 * name containing a given text. resetAndReturnApp looks through recent tasks for one whose top
 * activity belongs to this package.
 */
package cn.com.rallenor.drivingelf.OpenApp;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class OpenAppSingle
{
    private static final String TAG = "OpenAppSingle";

    private static OpenAppSingle openAppSingle = null;
    private Context context = null;

    /**
     * Only the first call stores its context; later calls are ignored even when they pass a
     * different context.
     */
    public static void initialize(Context context)
    {
        if(openAppSingle == null)
        {
            openAppSingle = new OpenAppSingle(context);
        }
    }

    /**
     * Logs and returns null if initialize has not run, so callers such as the floating window's
     * long press depend on that order.
     */
    public static OpenAppSingle getInstance()
    {
        if(openAppSingle == null)
        {
            Log.e(TAG, "Fatal error, should initialize the single instance first!");
        }
        return openAppSingle;
    }

    private OpenAppSingle(){}

    private OpenAppSingle(Context context)
    {
        this.context = context;
    }

    public void open(String appExpression)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

        // Sorted by visible label, so when several packages match, the first in label order is the
        // one started.
        Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(packageManager));

        for (ResolveInfo resolveInfo : resolveInfoList)
        {
            String packageApp = resolveInfo.activityInfo.packageName;
            String acNameApp = resolveInfo.activityInfo.name;

            // A null expression matches nothing; otherwise a plain substring test on the package
            // name decides, so "map" matches any package name containing it.
            if (appExpression != null)
            {
                if (packageApp.contains(appExpression))
                {
                    ComponentName componentName = new ComponentName(packageApp, acNameApp);
                    Intent intentToOpenApp = new Intent();
                    intentToOpenApp.setComponent(componentName);
                    intentToOpenApp.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    intentToOpenApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try
                    {
                        context.getApplicationContext().startActivity(intentToOpenApp);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, e.toString());
                    }
                    break;
                }
            }
        }
    }

    public void resetAndReturnApp()                     // 将本应用的任务切换到前台
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // 取最近的3个任务
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(3);

        // If none of the returned tasks has a top activity from this package, nothing is moved.
        for (int i = 0; i < runningTaskInfoList.size(); i++)
        {
            ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfoList.get(i);
            if (context.getPackageName().equals(runningTaskInfo.topActivity.getPackageName()))
            {
                activityManager.moveTaskToFront(runningTaskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
                break;
            }
        }
    }
}
