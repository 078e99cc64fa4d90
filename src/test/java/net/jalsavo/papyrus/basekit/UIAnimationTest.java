package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UIAnimationTest {
    @Test
    public void transformSetInTheBlockAnimatesAndCompletionFollowsTheDuration() {
        final View view = new View(RuntimeEnvironment.getApplication());
        final Object[] completed = new Object[1];
        final boolean[] readyInBlock = new boolean[1];

        UIAnimation.animateWithDuration(300, new Runnable() {
            public void run() {
                readyInBlock[0] = UIAnimation.isReadyToAnimate();
                UIAnimation.setTransform(view, CGAffineTransform.makeScale(2, 2));
                assertEquals(2, UIAnimation.getTransform(view).getScaleX(), 0);
            }
        }, new RunBlock() {
            public void run(Object finished) {
                completed[0] = finished;
            }
        });

        assertTrue(readyInBlock[0]);
        assertFalse(UIAnimation.isReadyToAnimate());
        assertNull(completed[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, view.getScaleX(), 1e-4);
        assertEquals(Boolean.TRUE, completed[0]);
    }
}
