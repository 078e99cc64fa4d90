/*
 * Runs as an Android service that registers itself with BKNowWorkingInfoCenter's default center
 * when created and detaches when destroyed. Working info passed to setNowWorkingInfo goes to
 * startNotification, which does nothing here and is for subclasses. onStartCommand returns
 * START_STICKY, so the system may restart the service.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

public class WorkerService extends Service {

    /**
     * Has no methods; binding only yields a handle to the running service.
     */
    public class Binder extends android.os.Binder {
    }

    private final IBinder mBinder = new WorkerService.Binder();

    public WorkerService() {
    }

    @Override
    public void onCreate() {
        BKNowWorkingInfoCenter.getDefaultCenter().attachWorkerService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which shows the notification with an empty info
        // map. Intents that carry an action do nothing here.
        if (intent == null || intent.getAction() == null) {
            this.startNotification(this, new HashMap<String, Object>());
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        BKNowWorkingInfoCenter.getDefaultCenter().detachWorkerService();
    }

    public void setNowWorkingInfo(HashMap<String, Object> nowWorkingInfo) {
        this.startNotification(this, nowWorkingInfo);
    }

    protected void startNotification(Context context, HashMap<String, Object> nowWorkingInfo) {
        // To be overridden by an application-specific class
    }

}
