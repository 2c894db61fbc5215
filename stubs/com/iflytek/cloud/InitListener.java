// Stand-in for the iFlytek speech SDK's InitListener (the SDK is served by no registry here).
package com.iflytek.cloud;

public interface InitListener {
    /** code is 0 when the speech engine started. */
    void onInit(int code);
}
