package net.jalsavo.papyrus.basekit;

import android.Manifest;
import android.media.MediaRecorder;
import android.net.Uri;

import java.util.Date;
import java.util.HashMap;

/**
 * Wraps MediaRecorder, keeps its own elapsed-time clock in milliseconds, and reports completion or
 * error through a Delegate.
 */
public class AVAudioRecorder extends MediaRecorder implements MediaRecorder.OnErrorListener {

    private Delegate mDelegate;
    private long mCurrentTime;
    private Date mLastRecordDate;
    private boolean mRecording;
    private boolean mPaused;

    // Delegate 인터페이스

    public interface Delegate {
        void audioRecorderDidFinishRecordingSuccessfully(AVAudioRecorder recorder, boolean result);
    }

    // 생성 및 초기화

    public AVAudioRecorder(Uri uri, HashMap<String,Integer> settings) {
        super();

        // Each setting is applied only when its key is present. MediaRecorder needs the source
        // before the output format, and the format before the encoder, so these calls must stay in
        // this order.
        if (settings.containsKey(AVAudioSettings.AVAudioSourceKey)) {
            setAudioSource(settings.get(AVAudioSettings.AVAudioSourceKey));
        }

        if (settings.containsKey(AVAudioSettings.AVOutputFormatKey)) {
            setOutputFormat(settings.get(AVAudioSettings.AVOutputFormatKey));
        }

        if (settings.containsKey(AVAudioSettings.AVAudioEncoderKey)) {
            setAudioEncoder(settings.get(AVAudioSettings.AVAudioEncoderKey));
        }

        if (settings.containsKey(AVAudioSettings.AVEncodingBitRateKey)) {
            setAudioEncodingBitRate(settings.get(AVAudioSettings.AVEncodingBitRateKey));
        }

        if (settings.containsKey(AVAudioSettings.AVSamplingRateKey)) {
            setAudioSamplingRate(settings.get(AVAudioSettings.AVSamplingRateKey));
        }

        // Only the path part of the uri is handed to MediaRecorder.
        setOutputFile(uri.getPath());
    }

    // 델리게이트 설정

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
        // The error listener is registered only here, so errors raised before a delegate is set
        // are not routed to onError.
        setOnErrorListener(this);
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    // 녹음 시작/종료

    public void prepareToRecord() {
        // prepare runs only once the record permission is granted. A failure is printed and told
        // to the delegate as an unsuccessful finish.
        RunBlock handler = new RunBlock() {
            @Override
            public void run(Object parameter) {
                try {
                    prepare();
                }

                catch(Exception e) {
                    e.printStackTrace();
                    didFinishRecording(false);
                }
            }
        };

        requestRecordPermission(handler);
    }

    public void record() {
        RunBlock handler = new RunBlock() {
            @Override
            public void run(Object parameter) {
                try {
                    // A paused recorder goes on with resume; start works only on a prepared one.
                    if (mPaused) {
                        resume();
                    } else {
                        start();
                    }

                    mLastRecordDate = new Date();
                    mRecording = true;
                    mPaused = false;
                }

                catch(Exception e) {
                    e.printStackTrace();
                    // The recorder did not start: the clock stays still and the delegate is told.
                    didFinishRecording(false);
                }
            }
        };

        requestRecordPermission(handler);
    }

    /**
     * Adds the span since the last record() to the stored total and stops the clock. Example: with
     * 3000 stored, resumed at 10000 and paused at 12500, the total becomes 5500.
     */
    @Override
    public void pause() {
        super.pause();

        // A second pause with no record in between adds nothing.
        if (mLastRecordDate != null) {
            mCurrentTime += new Date().getTime() - mLastRecordDate.getTime();
        }

        mLastRecordDate = null;
        mRecording = false;
        mPaused = true;
    }

    @Override
    public void stop() {
        super.stop();

        // 녹음 종료 알림을 보낸다.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                didFinishRecording(true);
            }
        });

        // The delegate call is delayed by 10 ms, so when it runs these fields are already reset.
        mCurrentTime = 0;
        mLastRecordDate = null;
        mRecording = false;
    }

    /**
     * Returns the stored total plus the live span while the clock runs, in milliseconds.
     */
    public long getCurrentTime() {
        if (mLastRecordDate != null) {
            return mCurrentTime + (new Date().getTime() - mLastRecordDate.getTime());
        }

        return mCurrentTime;
    }

    // 기타 메서드

    public boolean isRecording() {
        return mRecording;
    }

    private void requestRecordPermission(final RunBlock handler) {
        String[] permissions = { Manifest.permission.RECORD_AUDIO };

        // A granted permission runs the handler at once: the system cancels a second request made
        // while one is pending, as record() right after prepareToRecord() would be.
        if (BaseKit.checkPermission(Manifest.permission.RECORD_AUDIO)) {
            handler.run(null);
            return;
        }

        BaseKit.requestPermissions(permissions, new RunBlock() {
            @Override
            public void run(Object parameter) {
                // On denial the handler is never run, so nothing is prepared or started and no
                // delegate call follows.
                if (((String[]) parameter).length > 0) {
                    // 퍼미션 획득에 성공한 경우, 핸들러를 수행한다.
                    handler.run(null);
                }
            }
        });
    }

    private void didFinishRecording(boolean success) {
        if (mDelegate != null) {
            mDelegate.audioRecorderDidFinishRecordingSuccessfully(this, success);
        }
    }

    // OnErrorListener 메서드

    public void onError(MediaRecorder mediaRecorder, int i, int i2) {
        // Errors use the same delegate callback, with result false.
        didFinishRecording(false);
    }

}
