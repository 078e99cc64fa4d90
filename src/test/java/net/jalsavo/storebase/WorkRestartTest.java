package net.jalsavo.storebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 72: a work saved in works.sqlite by an earlier run starts again with the app. */
@RunWith(RobolectricTestRunner.class)
public class WorkRestartTest {
    @Test
    public void aSavedWorkRestartsAtLaunch() throws Exception {
        WorkManager.getWorkManager().addWorkForSubView("ticker", new HashMap<String, Object>());
        AppStart.launch();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the worker service starts", started);
        assertEquals(kr.co.fennenia.yulhyulgangho.WorkerService.class.getName(), started.getComponent().getClassName());
    }
}
