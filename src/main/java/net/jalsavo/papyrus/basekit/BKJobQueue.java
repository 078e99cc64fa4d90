package net.jalsavo.papyrus.basekit;

import android.util.Log;

import java.util.ArrayList;

/**
 * A job queue
 */
public class BKJobQueue {
    private static BKJobQueue sDefaultQueue;
    /**
     * Jobs run one at a time in insertion order. Index 0 is the job being dispatched or awaiting
     * finishJob, and the next job is dispatched only when the head leaves.
     */
    protected ArrayList<BKJob> mJobs = new ArrayList<>();
    protected ArrayList<BKJobHandler> mHandlers = new ArrayList<>();
    /**
     * Set when handlers are first offered the head job and cleared in finishJob. While it is set,
     * the head can be finished but not canceled.
     */
    protected boolean mWaiting;

    /**
     * Returns a shared default queue.
     */
    public static BKJobQueue getDefaultQueue() {
        // Created lazily on first use, with no locking.
        if (sDefaultQueue == null) {
            sDefaultQueue = new BKJobQueue();
        }
        return sDefaultQueue;
    }

    /**
     * Default Constructor
     */
    public BKJobQueue() {
    }

    /**
     * Add a job without a delay.
     *
     * @param name a name of the job
     */
    public void addJobNamed(String name) {
        addJobNamed(name, null);
    }

    /**
     * Add a job without a delay.
     *
     * @param name  a name of the job
     * @param userInfo a contextual information
     */
    public void addJobNamed(String name, Object userInfo) {
        addJobNamed(name, userInfo, 0);
    }

    /**
     * Add a job with a delay.
     *
     * @param name  a name of the job
     * @param userInfo a contextual information
     * @param delay a delay time
     */
    public void addJobNamed(String name, Object userInfo, long delay) {
        // The delay is measured from when this job reaches the head of the queue, not from when it
        // is added.
        BKJob job = new BKJob();
        job.setName(name);
        job.setContext(userInfo);
        job.setDispatchDelay(delay);
        addJob(job);
    }

    /**
     * Add a job.
     *
     * @param job the job to be added
     */
    public void addJob(BKJob job) {
        mJobs.add(job);
        job.setQueue(this);

        Log.d("BKJobQueue", String.format("BKJob \"%s\" added", job.getName()));
        // Only a job added to an empty queue starts dispatching. Later jobs wait until the head is
        // finished or canceled.
        if (mJobs.size() == 1) {
            dispatchJob();
        }
    }

    /**
     * Finish a job.
     *
     * This method must be called after a job is finished.
     *
     * @param job a job which to be removed
     * @return true if the job was removed from the queue, otherwise false
     */
    public boolean finishJob(BKJob job) {
        // Only the head job whose handlers have already been offered it can be finished. Any other
        // job, or a call made before its dispatch fires, returns false and changes nothing.
        if (mWaiting && mJobs.size() > 0 && mJobs.get(0) == job) {
            Log.d("BKJobQueue", String.format("BKJob \"%s\" removed", job.getName()));
            job.setQueue(null);
            mJobs.remove(0);
            if (mJobs.size() == 0) {
                Log.d("BKJobQueue", "BKJobQueue empty");
            }
            mWaiting = false;

            if (mJobs.size() > 0) {
                dispatchJob();
            }
            return true;
        }
        return false;
    }

    /**
     * Cancel a job.
     *
     * This method will remove a job without marking it as finished.
     *
     * @param job a job which to be removed
     * @return true if the job was removed from the queue, otherwise false.
     */
    public boolean cancelJob(BKJob job) {
        int index = mJobs.indexOf(job);
        if (index != -1) {
            // The head can be canceled only before its handlers are offered it. After that, cancel
            // returns false and the job has to be finished.
            if (index == 0) {
                if (!mWaiting) {
                    Log.d("BKJobQueue", String.format("BKJob \"%s\" canceled", job.getName()));
                    mJobs.remove(0);
                    if (mJobs.size() > 0) {
                        dispatchJob();
                    }
                    return true;
                }
            } else {
                Log.d("BKJobQueue", String.format("BKJob \"%s\" canceled", job.getName()));
                mJobs.remove(index);
                return true;
            }
        }
        return false;
    }

    /**
     * Add a job handler.
     *
     * @param handler a job handler to be added
     */
    public void addJobHandler(BKJobHandler handler) {
        // Duplicates are ignored, so each handler is offered a job at most once.
        int index = mHandlers.indexOf(handler);
        if (index == -1) {
            mHandlers.add(handler);
        }
    }

    /**
     * Remove a job handler.
     *
     * @param handler a job handler to be removed
     */
    public void removeJobHandler(BKJobHandler handler) {
        mHandlers.remove(handler);
    }

    //region Private Methods
    private void dispatchJob() {
        final BKJob head = mJobs.get(0);
        long delay = head.getDispatchDelay();
        // The delay is at least 100 ms (0 becomes 100, 250 stays 250), so even an immediate job is
        // dispatched after addJob returns.
        delay = Math.max(delay, 100);

        BaseKit.performBlockAfterDelay(delay, new Runnable() {
            @Override
            public void run() {
                // Skip if this job was canceled or already dispatched before the delay elapsed.
                if (!mWaiting && mJobs.size() > 0 && mJobs.get(0) == head) {
                    __dispatch__();
                }
            }
        });
    }

    /**
     * Handlers are asked in registration order. The first one returning true takes the job and
     * must finish it later. If none accepts, the job is finished here so later jobs still run.
     */
    private void __dispatch__() {
        mWaiting = true;

        BKJob job = mJobs.get(0);
        for (BKJobHandler handler : mHandlers) {
            if (handler.handleJob(job)) {
                return;
            }
        }

        Log.d("BKJobQueue", String.format("No handler found for job (\"%s\")", job.getName()));
        job.finish();
    }
    //endregion
}
