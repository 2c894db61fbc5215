/*
 * Wraps one cloud speech synthesizer, created at initialize with a fixed engine type and voice,
 * behind a process-wide single instance. startSpeakingLoudly shortens long text and speaks it
 * through the built-in listener. That listener raises the music stream to a set share of its
 * maximum while speaking and restores the previous level when speech pauses or completes.
 * startSpeaking passes text straight to the synthesizer with the caller's listener and leaves
 * volume alone. setVolume and setReadLength change settings read by later calls.
 */
package cn.com.rallenor.drivingelf.iFlyTekSpeech;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

/**
 * 语音合成单例函数
 */
public class TtsSingle
{
    private static final String TAG = "TtsSingle";

    private static TtsSingle ttsSingle = null;
    private Context context = null;

    private static final String engineType = "cloud";
    private static final String voiceName = "xiaoyan";

    /**
     * Music stream volume saved when speech begins and written back on pause or completion.
     */
    private int streamValue = 0;
    /**
     * Percent of the music stream's maximum used while speaking; 100 means full volume.
     */
    private int iVolume = 100;
    /**
     * Number of characters spoken before longer content is cut off.
     */
    private int iReadLength = 50;
    private SpeechSynthesizer mTts;
    private InitListener mTtsInitListener = new InitListener()
    {
        @Override
        public void onInit(int code)
        {

            Log.d(TAG, "InitListener init() code = " + code);

            // A non-zero code means initialization failed; it is only logged, and mTts is still
            // kept.
            if (code != 0)
            {
                Log.e(TAG, "初始化失败,错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");

            }
        }
    };
    private SynthesizerListener synthesizerListener = new SynthesizerListener()
    {
        @Override
        public void onSpeakBegin()
        {
            AudioManager audioManager = (AudioManager) TtsSingle.this.context.getSystemService(Context.AUDIO_SERVICE);
            // Transient focus is requested only when other music is already playing.
            if (audioManager.isMusicActive())
            {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            streamValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Integer arithmetic: a maximum of 15 with iVolume 60 gives 15 * 60 / 100 = 9.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * iVolume) / 100, 0);
        }

        @Override
        public void onSpeakPaused()
        {
            AudioManager audioManager = (AudioManager) TtsSingle.this.context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamValue, 0);
            audioManager.abandonAudioFocus(null);
        }

        @Override
        public void onSpeakResumed()
        {
        }

        @Override
        public void onBufferProgress(int i, int i1, int i2, String s)
        {
        }

        @Override
        public void onSpeakProgress(int i, int i1, int i2)
        {
        }

        @Override
        public void onCompleted(SpeechError speechError)
        {
            AudioManager audioManager = (AudioManager) TtsSingle.this.context.getSystemService(Context.AUDIO_SERVICE);
            // Restores the level saved in onSpeakBegin; completion with an error takes this same
            // path.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamValue, 0);
            audioManager.abandonAudioFocus(null);
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle)
        {
        }
    };

    /**
     * Only the first call creates the synthesizer; contexts passed later are ignored.
     */
    public static void initialize(Context context)
    {
        if(ttsSingle == null)
        {
            ttsSingle = new TtsSingle(context);
        }
    }

    /**
     * Logs and returns null when initialize has not run yet.
     */
    public static TtsSingle getInstance()
    {
        if(ttsSingle == null)
        {
            Log.e(TAG, "Fatal error, should initialize the single instance first!");
        }
        return ttsSingle;
    }

    private TtsSingle(){}

    private TtsSingle(Context context)
    {
        this.context = context;

        mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
        mTts.setParameter("engine_type", engineType);
        mTts.setParameter("voice_name", voiceName);
    }

    /**
     * The percentage is stored as given and only takes effect at the next onSpeakBegin.
     */
    public void setVolume(int iVolume)
    {
        this.iVolume = iVolume;
    }

    /**
     * 设置过长内容语音播报时截取的字数
     * @param iReadLength
     */
    public void setReadLength(int iReadLength)
    {
        this.iReadLength = iReadLength;
    }

    /**
     * 开始语音合成，使用指定的监听器
     * @param content
     * @param listener
     */
    public void startSpeaking(String content, SynthesizerListener listener)
    {
        mTts.startSpeaking(content, listener);
    }

    /**
     * 开始语音合成，过长的内容只读前面一部分
     * @param content 需要读的内容
     */
    public void startSpeakingLoudly(String content)
    {
        String strTmp = content;

        // content must not be null. Example: with iReadLength 50, an 80-character text becomes its
        // first 50 characters followed by "等50个字的内容".
        if (strTmp.length() > iReadLength)
        {
            strTmp = strTmp.substring(0, iReadLength) + "等" + iReadLength + "个字的内容";
        }

        mTts.startSpeaking(strTmp, synthesizerListener);

    }
}
