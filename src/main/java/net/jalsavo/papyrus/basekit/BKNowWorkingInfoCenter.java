/*
 * Singleton that keeps the latest now-working info map and forwards it to an attached
 * WorkerService. The instance is created once through DispatchOnce. Info set while no service is
 * attached is held and sent when one attaches. Detaching keeps the info for the next service.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

public class BKNowWorkingInfoCenter {

    private static BKNowWorkingInfoCenter sDefaultCenter;
    private static DispatchOnce sDefaultCenterOnce = new DispatchOnce();

    private WorkerService mWorkerService;
    private HashMap<String, Object> mNowWorkingInfo;

    public static BKNowWorkingInfoCenter getDefaultCenter() {
        sDefaultCenterOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object ctx) {
                sDefaultCenter = new BKNowWorkingInfoCenter();
            }
        });
        return sDefaultCenter;
    }

    private BKNowWorkingInfoCenter() {
    }

    public void setNowWorkingInfo(HashMap<String, Object> info) {

        mNowWorkingInfo = info;
        if (mWorkerService != null) {
            // The same map reference is passed on, not a copy.
            mWorkerService.setNowWorkingInfo(info);
        }
    }

    public void attachWorkerService(WorkerService workerService) {
        mWorkerService = workerService;
        if (mNowWorkingInfo != null) {
            workerService.setNowWorkingInfo(mNowWorkingInfo);
        }
    }

    public void detachWorkerService() {
        mWorkerService = null;
    }

};
