// Stand-in for the iFlytek speech SDK's SpeechUtility (the SDK is served by no registry here).
// Speech runs on the device's own engine, so there is no cloud account to register with.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
