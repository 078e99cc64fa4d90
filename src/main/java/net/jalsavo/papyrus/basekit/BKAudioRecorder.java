/*
 * Records audio through an AVAudioRecorder, creating a new one for each URL with settings from the
 * delegate or built-in defaults, and releasing it on stop, so a null recorder means stopped. When
 * the BKMediaTime end time is positive, record starts a main-looper timer that stops recording
 * once the recorder's current time passes that end. recordWithURL or prepareWithURL must run
 * first; until then record, pause and stop do nothing. Completion reported by the recorder is
 * forwarded to the delegate.
 */
package net.jalsavo.papyrus.basekit;

import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Timer;

public class BKAudioRecorder implements AVAudioRecorder.Delegate {

	private Uri                 mURL;
	/**
	 * Only the end time is used; 0 means no time limit.
	 */
	protected BKMediaTime       mRecordingTime;
	protected AVAudioRecorder   mAudioRecorder;
	protected Delegate          mDelegate;
	protected Timer             mEndTimer;

	//
	// BKAudioRecorder.Delegate
	//

	public interface Delegate {
		HashMap<String, Integer> getRecordSettingsForAudioRecorder(BKAudioRecorder audioRecorder);
		void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder audioRecorder, boolean flag);
	}

	//
	//
	//

	public Uri getURL() {
		return mURL;
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
	public Delegate getDelegate() {
		return mDelegate;
	};

	public BKAudioRecorder() {
	}

	public void recordWithURL(Uri url, BKMediaTime recordTime) {
		// Any existing recorder is stopped and released before the recorder is replaced.
		stop();
		// Settings are read when the recorder is created, so a delegate must be set before this
		// call for its settings to apply.
		mAudioRecorder = new AVAudioRecorder(url, getRecordSettings());
		mAudioRecorder.setDelegate(this);

		mURL = url;
		mRecordingTime = recordTime;

		mAudioRecorder.prepareToRecord();
		record();
	}

	/**
	 * Same setup as recordWithURL but leaves the new recorder prepared and not recording.
	 */
	public void prepareWithURL(Uri url, BKMediaTime recordTime) {
		stop();
		mAudioRecorder = new AVAudioRecorder(url, getRecordSettings());
		mAudioRecorder.setDelegate(this);

		mURL = url;
		mRecordingTime = recordTime;

		mAudioRecorder.prepareToRecord();
	}

	public void record() {
		// Skipping an already recording recorder keeps a second end timer from being started.
		if (mAudioRecorder != null && ! mAudioRecorder.isRecording()) {
			mAudioRecorder.record();

			// 끝 타이머 설정
			if (mRecordingTime.getEndTime() > 0) {
				// Each record from a non-recording state starts a timer and each pause stops it,
				// so the two stay paired.
				startEndTimer();
			}
		}
	}

	public void pause() {
		if (mAudioRecorder != null && mAudioRecorder.isRecording()) {
			mAudioRecorder.pause();

			// 끝 타이머 제거
			if (mRecordingTime.getEndTime() > 0) {
				stopEndTimer();
			}
		}
	}

	public void stop() {
		if (mAudioRecorder != null && mAudioRecorder.isRecording()) {
			mAudioRecorder.stop();

			// 끝 타이머 제거
			if (mRecordingTime.getEndTime() > 0) {
				stopEndTimer();
			}
		}
		// Release runs whether or not recording was active, so a paused or only prepared recorder
		// is discarded too; afterwards isStopped is true and record does nothing until a new URL
		// is given.
		if (mAudioRecorder != null) {
			mAudioRecorder.release();
			mAudioRecorder = null;
		}
	}

	public long getCurrentTime() {
		if (mAudioRecorder != null) {
			return mAudioRecorder.getCurrentTime();
		} else {
			return 0;
		}
	}

	public boolean isRecording() {
		if (mAudioRecorder != null && mAudioRecorder.isRecording()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isPaused() {
		// A prepared recorder that never started also counts as paused, since only existence and
		// not recording are checked.
		if (mAudioRecorder != null && ! mAudioRecorder.isRecording()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isStopped() {
		return (mAudioRecorder == null);
	}
	protected void startEndTimer() {
		// The null check drops ticks that arrive after stopEndTimer cleared the field.
		mEndTimer = TimerUtils.createScheduledTimer(100, true, false, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				if (mEndTimer != null) {
					handleEndTimer();
				}
			}
		});
	}

	protected void stopEndTimer() {
		mEndTimer.cancel();
		mEndTimer = null;
	}

	protected void handleEndTimer() {
		// Passing the end stops and releases the recorder; no delegate call is made from here.
		if (mRecordingTime.getEndTime() < mAudioRecorder.getCurrentTime()) {
			stop();
		}
	}

	//
	//
	//

	protected HashMap<String, Integer> getRecordSettings() {
		// Delegate settings win unless they are null; otherwise the defaults use the microphone,
		// MPEG-4 output, AAC encoding, a 96000 bit rate and a 44100 sampling rate.
		if (mDelegate != null) {
			HashMap<String, Integer> settings = mDelegate.getRecordSettingsForAudioRecorder(this);
			if (settings != null)
				return settings;
		}
		return new HashMap<String, Integer>() {{
			put("AudioSource", MediaRecorder.AudioSource.MIC);
			put("OutputFormat", MediaRecorder.OutputFormat.MPEG_4);
			put("AudioEncoder", MediaRecorder.AudioEncoder.AAC);
			put("EncodingBitRate", 96000);
			put("SamplingRate", 44100);
		}};
	}

	//
	// AVAudioRecorder.Delegate
	//

	@Override
	public void audioRecorderDidFinishRecordingSuccessfully(AVAudioRecorder recorder, boolean flag) {
		if (mDelegate != null) {
			mDelegate.audioRecorderDidFinishRecordingSuccessfully(this, flag);
		}
	}

	//
	//
	//

	public void release() {
		// Any running end timer is cancelled before the recorder is released.
		if (mEndTimer != null) {
			stopEndTimer();
		}
		if (mAudioRecorder != null) {
			mAudioRecorder.release();
		}
	}
}
