/*
 * Holds a job's name, arbitrary context, dispatch delay and owning queue. finish and cancel report
 * back to that queue through finishJob and cancelJob, and do nothing when no queue is set, so the
 * queue must be assigned first.
 */
package net.jalsavo.papyrus.basekit;

public class BKJob {

	private Object mContext;
	private String mName;
	private long mDispatchDelay;
	private BKJobQueue mQueue;

	public BKJobQueue getQueue() {
		return mQueue;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setContext(Object context) {
		mContext = context;
	}

	public Object getContext() {
		return mContext;
	}

	public void setDispatchDelay(long delay) {
		mDispatchDelay = delay;
	}

	public long getDispatchDelay() {
		return mDispatchDelay;
	}

	public void setQueue(BKJobQueue queue) {
		mQueue = queue;
	}

	public void finish() {
		if (mQueue != null) {
			mQueue.finishJob(this);
		}
	}

	public void cancel() {
		if (mQueue != null) {
			mQueue.cancelJob(this);
		}
	}

}
