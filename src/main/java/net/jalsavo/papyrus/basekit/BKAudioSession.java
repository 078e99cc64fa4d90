/*
 * Keeps a static list of audio Control objects and sets the shared AVAudioSession category from
 * the highest-ranked session type among them, ranked by the enum's declaration order. Activating
 * may raise the category, notifies every registered control, then registers the new control at the
 * front; deactivating may lower the category to what the others need, unregisters the control and
 * notifies the rest. initialize must run first because it creates the list that both methods lock
 * on.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

public class BKAudioSession {

	/**
	 * Guarantees repeated initialize calls keep the same list, while the category is reset to
	 * Ambient on every call.
	 */
	static private DispatchOnce sAudioControlsOnce = new DispatchOnce();
	static private ArrayList<Control> sAudioControls;

	static public boolean initialize() {
		sAudioControlsOnce.dispatchOnce(new RunBlock() {
			@Override
			public void run(Object value) {
				sAudioControls = new ArrayList<Control>();
			}
		});

		AVAudioSession audioSession = AVAudioSession.getSharedInstance();
		audioSession.setCategory("Ambient", 0);
		audioSession.setActive(true);

		return true;
	}

	static public interface Observer {
		void audioSessionDidChangeFocusForReason(int reason);
		void audioSessionDidRequestToResignRemoteControl();
	}

	static public interface Control {
		BKAudioSessionType audioSessionGetCurrentSessionType();
		void audioSessionDidActivateWithSessionType(BKAudioSessionType type, boolean forcePlaybackIfRequired);
		void audioSessionDidDeactivateWithSessionType(BKAudioSessionType type);
	}

	/**
	 * Declaration order is the rank: ordinal comparisons let later constants win, so PlayAndRecord
	 * ranks highest and None lowest.
	 */
	public enum BKAudioSessionType {
		None,
		Transient,
		Playback,
		Record,
		PlayAndRecord,
	}

	static public void activateWithSessionType(BKAudioSessionType type, boolean forcePlaybackIfRequired, Control control, RunBlock handler) {
		AVAudioSession audioSession = AVAudioSession.getSharedInstance();
		BKAudioSessionType currentType = getCurrentSessionTypeExceptControl(control);

		// The category is only raised here; activating Transient while another control holds
		// Playback leaves Playback in place.
		if (type.ordinal() > currentType.ordinal()) {
			audioSession.setCategory(getAudioCategoryForSessionType(type), 0);
			audioSession.setActive(true);
		}

		synchronized (sAudioControls) {
			// Existing controls are notified before the new one is added, so the activating
			// control does not get its own notification.
			for (Control control_ : sAudioControls) {
				control_.audioSessionDidActivateWithSessionType(type, forcePlaybackIfRequired);
			}
			if (control != null)
				sAudioControls.add(0, control);
		}

		// The handler is called synchronously with null, so it must not be null.
		handler.run(null);
	}

	static public void deactivateWithSessionType(BKAudioSessionType type, Control control) {
		AVAudioSession audioSession = AVAudioSession.getSharedInstance();
		BKAudioSessionType currentType = getCurrentSessionTypeExceptControl(control);

		// Lowers the category when the others need less; deactivating Playback while the rest need
		// at most Transient switches to Ambient.
		if (currentType.ordinal() < type.ordinal()) {
			audioSession.setCategory(getAudioCategoryForSessionType(currentType), 0);
			audioSession.setActive(true);
		}

		synchronized (sAudioControls) {
			if (control != null)
				sAudioControls.remove(control);

			for (Control control_ : sAudioControls) {
				control_.audioSessionDidDeactivateWithSessionType(type);
			}
		}
	}

	static public void resignRemoteControls() {
		BKAppDelegate.getSharedDelegate().enumerateAudioObserversWithHandler(new RunBlock() {
			@Override
			public void run(Object value) {
				Observer observer = (Observer)value;
				observer.audioSessionDidRequestToResignRemoteControl();
			}
		});
	}

	static private BKAudioSessionType getCurrentSessionTypeExceptControl(Control control) {
		BKAudioSessionType type = BKAudioSessionType.None;
		synchronized (sAudioControls) {
			for (Control control_ : sAudioControls) {
				// Controls are matched by identity, so the caller's own entry is left out of the
				// ranking.
				if (control_ != control) {
					BKAudioSessionType type_ = control_.audioSessionGetCurrentSessionType();
					if (type_.ordinal() > type.ordinal()) {
						type = type_;
					}
				}
			}
			return type;
		}
	}

	static private String getAudioCategoryForSessionType(BKAudioSessionType type) {
		// Only Playback maps to the Playback category; every other type, Record and PlayAndRecord
		// included, maps to Ambient.
		if (type == BKAudioSessionType.Playback) {
			return "Playback";
		} else {
			return "Ambient";
		}
	}
}
