/*
 * Keeps one audio session for the whole process. It maps the chosen category to Android audio
 * focus and to the app's media service. setCategory only records the category and options; nothing
 * changes until setActive reads them, requests or abandons focus, and starts or stops the media
 * service. The focus request that was sent is kept, so a later deactivation can abandon that same
 * request. When the system reports a focus change, the session passes it on as a notification
 * through the default notification center.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.util.HashMap;

public class AVAudioSession implements AudioManager.OnAudioFocusChangeListener {

    private static AVAudioSession sSharedInstance;
    /**
     * Controls creation of sSharedInstance; getSharedInstance hands it the block that builds the
     * one session.
     */
    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();

    /**
     * With this default, calling setActive(true) before any setCategory call abandons focus and
     * stops the media service.
     */
    private String mCategory = AVAudioSessionCategorySoloAmbient;
    private int mOptions;
    /**
     * Request last sent to AudioManager, kept so abandonAudioFocus can return the same object;
     * null when no request is held or below Android O.
     */
    private AudioFocusRequest mFocusRequest;

    public static final String AVAudioSessionCategoryAmbient = "Ambient";
    public static final String AVAudioSessionCategoryPlayback = "Playback";
    public static final String AVAudioSessionCategoryRecord = "Record";
    public static final String AVAudioSessionCategoryPlayAndRecord = "PlayAndRecord";
    public static final String AVAudioSessionCategorySoloAmbient = "SoloAmbient";

    public static final int AVAudioSessionCategoryOptionMixWithOthers = 1;
    public static final int AVAudioSessionCategoryOptionDuckOthers = 2;

    /**
     * Name of the notification fired on every focus change; its userInfo carries the AudioManager
     * focus-change code under AVAudioSessionRouteChangeReasonKey.
     */
    public static final String AVAudioSessionRouteChangeNotification = "AudioSessionRouteChange";

    public static final String AVAudioSessionRouteChangeReasonKey = "RouteChangeReason";

    /**
     * Returns the shared session; the private constructor makes this the only way to get one from
     * outside the class.
     */
    public static AVAudioSession getSharedInstance() {
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object parameter) {
                sSharedInstance = new AVAudioSession();
            }
        });

        return sSharedInstance;
    }

    private AVAudioSession() { }

    /**
     * Stores both values without checking them and always reports success; they take effect only
     * on the next setActive call.
     */
    public boolean setCategory(String category, int options) {
        mCategory = category;
        mOptions = options;
        return true;
    }

    public String getCategory() {
        return mCategory;
    }

    /**
     * Outcomes for setActive(true) by category: Playback and PlayAndRecord request focus and start
     * the media service. Record requests focus but stops the service. Ambient and SoloAmbient
     * abandon focus and stop the service, and any deactivation does the same. A string that
     * matches none of the constants is handled like Record. The category must be non-null, because
     * equals is called on it. Always returns true.
     */
    public boolean setActive(boolean active) {
        if (active) {
            if (shouldRequestAudioFocusForCategory(mCategory)) {
                requestAudioFocusForCategory(mCategory, mOptions);
                if (shouldStartMediaServiceForCategory(mCategory)) {
                    startMediaService();
                }
                else {
                    stopMediaService();
                }
            }

            else {
                abandonAudioFocus();
                stopMediaService();
            }
        }

        else {
            abandonAudioFocus();
            stopMediaService();
        }

        return true;
    }

    // 기타 메서드

    private void requestAudioFocusForCategory(String category, int options) {
        AudioManager audioManager = (AudioManager) BaseKit.getSystemService(Context.AUDIO_SERVICE);
        AudioFocusRequest focusRequest = getAudioFocusRequestForCategory(category, options);

        // Below Android O no request object is built, so no focus is requested and mFocusRequest
        // ends up null.
        if (focusRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(focusRequest);
        }

        mFocusRequest = focusRequest;
    }

    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) BaseKit.getSystemService(Context.AUDIO_SERVICE);

        if (mFocusRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(mFocusRequest);
        }

        mFocusRequest = null;
    }

    /**
     * Only the two ambient categories skip focus; every other string asks for it.
     */
    private boolean shouldRequestAudioFocusForCategory(String category) {
        if (category.equals(AVAudioSessionCategorySoloAmbient) == true) {
            // 오디오 포커스를 얻지 않는다.
            return false;
        }

        if (category.equals(AVAudioSessionCategoryAmbient) == true) {
            return false;
        }

        return true;
    }

    private boolean shouldStartMediaServiceForCategory(String category) {
        if (category.equals(AVAudioSessionCategoryPlayback) == true) {
            return true;
        }

        if (category.equals(AVAudioSessionCategoryPlayAndRecord) == true) {
            return true;
        }

        return false;
    }

    /**
     * Every category and option value yields the same request: permanent focus gain for media
     * music, a delayed grant accepted, and this session as the change listener; null below Android
     * O.
     */
    private AudioFocusRequest getAudioFocusRequestForCategory(String category, int options) {
        // 미디어 재생용 오디오 포커스 요청을 만든다.
        AudioAttributes audioAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        AudioFocusRequest focusRequest = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttrs)
                    .setOnAudioFocusChangeListener(this)
                    .setAcceptsDelayedFocusGain(true)
                    .build();
        }

        return focusRequest;
    }

    private void startMediaService() {
        UIApplication.getSharedApplication().startMediaService();
    }

    private void stopMediaService() {
        UIApplication.getSharedApplication().stopMediaService();
    }

    // AudioManager.OnAudioFocusChangeListener 메서드

    @Override
    public void onAudioFocusChange(int i) {
        // The focus-change code i, for example AudioManager.AUDIOFOCUS_LOSS, goes into userInfo
        // and is fired under the route-change notification name.
        NSNotificationCenter notificationCenter = NSNotificationCenter.getDefaultCenter();
        HashMap<String,Object> userInfo = new HashMap<>();

        userInfo.put(AVAudioSessionRouteChangeReasonKey, i);

        notificationCenter.fireNotification(AVAudioSessionRouteChangeNotification, userInfo);
    }

}
