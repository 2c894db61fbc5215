// Stand-in for the iFlytek speech SDK's SpeechError (the SDK is served by no registry here).
package com.iflytek.cloud;

public class SpeechError extends Exception {
    public SpeechError(int errorCode) {
        super("speech error " + errorCode);
    }
}
