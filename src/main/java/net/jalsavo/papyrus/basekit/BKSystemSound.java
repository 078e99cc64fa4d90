/*
 * One shared instance, created on first use, handles all calls. Sound IDs come from a SoundPool
 * with up to ten simultaneous streams. kDefaultSoundID doubles as a sentinel meaning an
 * AudioManager effect instead. createSoundWithURL falls back to it whenever loading fails, and
 * playSound and disposeSound branch on it, so any returned ID can be passed back unchecked.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.IOException;

/**
 * 효과음 재생과 진동을 제공한다.
 * 값을 주지 않으면 기본 버튼음(Tone)이 재생됨.
 */

public class BKSystemSound {
    private static BKSystemSound sSharedInstance;
    private static DispatchOnce sSharedInstanceOnce = new DispatchOnce();
    /**
     * Public and not final; load results of zero or below are mapped to it.
     */
    public static int kDefaultSoundID = 0;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private SoundPool mSoundPool;

    public BKSystemSound() {
        // AudioManager 초기화
        mAudioManager = (AudioManager) BaseKit.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) BaseKit.getSystemService(Context.VIBRATOR_SERVICE);

        // SoundPool 초기화
        mSoundPool = (new SoundPool.Builder()).setMaxStreams(10).build();
    }

    public static BKSystemSound getSharedInstance() {
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object object) {
                // Built inside the DispatchOnce block, so later calls return the same instance.
                sSharedInstance = new BKSystemSound();
            }
        });

        return sSharedInstance;
    }

    public int createSoundWithURL(Uri URL) {
        int sound = 0;

        if (URLUtils.isFileURL(URL) || URLUtils.isAssetURL(URL)) {

            if (URLUtils.isAssetURL(URL)) {
                // The descriptor is closed right after load; if it cannot be opened the result is
                // 0, which the check below turns into the default.
                AssetFileDescriptor afd = BKAssetManager.openFdAtPath(BKAssetManager.getPathAtFileURL(URL));
                sound = (afd != null) ? mSoundPool.load(afd, 1) : 0;
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                    }
                }

            } else {
                sound = mSoundPool.load(URL.getPath(), 1);
            }

            // Example: a load returning 0 gives kDefaultSoundID, so playSound later uses
            // AudioManager rather than the pool.
            if (sound <= 0) {
                sound = kDefaultSoundID;
            }

        } else {
            sound = kDefaultSoundID;
        }

        return sound;
    }

    public void disposeSound(int soundID) {
        // The default ID was never loaded into the pool, so it is not unloaded.
        if (soundID != kDefaultSoundID) {
            mSoundPool.unload(soundID);
        }
    }

    public void playSound(int soundID) {
        // Pool sounds play at full volume on both channels, with no loop and normal rate; the
        // default ID goes to AudioManager as an effect type.
        if (soundID != kDefaultSoundID) {
            // Play the sound effect with adjusted volume and priority
            mSoundPool.play(soundID, 1.0f, 1.0f, 1, 0, 1.0f);
        } else {
            mAudioManager.playSoundEffect(soundID);
        }
    }

    public int getDefaultSound() {
        return kDefaultSoundID;
    }

    public void vibrate() {
        // API 26 and later use a one-shot VibrationEffect at default amplitude, and older versions
        // use the duration-only call; both vibrate for 300 ms.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mVibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            mVibrator.vibrate(300);
        }
    }

    /**
     * Export declares no methods, so scripts reach no sound calls through this Bridge.
     */
    public static class Bridge extends JSObject implements Export {
        private BKSystemSound mSystemSound;

        public Bridge(BKScriptContext context, BKSystemSound system) {
            super(context, Export.class);
            mSystemSound = system;
        }


    }

    public interface Export {
    }
}
