package kr.co.fennenia.yulhyulgangho;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.jalsavo.bookapp.Steps;
import net.jalsavo.storebase.MainViewBaseController;

import stubs.server.StubServer;

/**
 * The program's start under Robolectric, its host, the way Android starts it: the manifest's
 * Application, SplashActivity with the launcher intent, then each activity that the running ones
 * start, with the main looper left to settle between steps. Deep links go to the launcher as the
 * system delivers them. Screens are printed (the class on top and the text it draws) and saved as PNG.
 */
public final class AppStart {
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private int mShots;

    /** The launch as a user makes it: a first launch's privacy notice over the store is closed with its OK. */
    public static AppStart launch() throws Exception {
        AppStart app = launchLeavingNotice();
        if (app.top() instanceof MainViewBaseController && ((MainViewBaseController) app.top()).getMainStore().shouldInformPrivacyNotice()) {
            Steps.tap(app, "ok");
        }
        return app;
    }

    /** The launch that leaves a first launch's privacy notice up. */
    public static AppStart launchLeavingNotice() throws Exception {
        // Settings.json names the port; a developer running tests beside another may move both.
        StubServer.start(Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT), new File("stubs/server/data"));
        // The phone is online on Wi-Fi (the app allows no cellular data; its queues wait for the internet).
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        AppStart app = new AppStart();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        app.start(launcher);
        return app;
    }

    /** Delivers a link to the launcher, as the system does for a VIEW intent. */
    public AppStart open(String url) throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
        return this;
    }

    /** Closes the app's screens, top first, as when the user leaves it; its data stays for the next launch. */
    public void close() {
        while (!mStack.isEmpty()) {
            mStack.remove(mStack.size() - 1).pause().stop().destroy();
        }
    }

    /** The user leaves the app (the home key) and comes back to it: the screen on top stops, then starts again. */
    public AppStart leaveAndReturn() throws Exception {
        ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
        top.pause().stop();
        settle();
        top.restart().resume();
        return settle();
    }

    /** The phone turns: the system's configuration changes and reaches the screen on top as Android delivers it. */
    public AppStart turn(String qualifiers) throws Exception {
        RuntimeEnvironment.setQualifiers(qualifiers);
        mStack.get(mStack.size() - 1).configurationChange();
        return settle();
    }

    public Activity top() {
        return mStack.get(mStack.size() - 1).get();
    }

    /** Presses the back key on the screen on top, as the system does. */
    public AppStart back() throws Exception {
        top().onBackPressed();
        return settle();
    }

    /** Taps the middle of a view the way a finger does: a touch down and up on the window at that point. */
    public AppStart tap(View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        return settle();
    }

    /** Every shown view of a class in the window on top, in tree order. */
    public <T extends View> List<T> views(Class<T> cls) {
        List<T> found = new ArrayList<>();
        collect(top().getWindow().getDecorView(), cls, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> cls, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (cls.isInstance(view)) {
            found.add(cls.cast(view));
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), cls, found);
            }
        }
    }

    /** Runs the main looper and the app's background work until both are quiet. */
    public AppStart settle() throws Exception {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            followStartedActivities();
            dropFinished();
        }
        return this;
    }

    private void start(Intent intent) throws Exception {
        launchActivity(intent);
        settle();
    }

    private void launchActivity(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0);
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> running = mStack.get(i);
                if (running.get().getClass().getName().equals(name) && !running.get().isFinishing()) {
                    boolean covered = mStack.size() > i + 1;
                    while (mStack.size() > i + 1) {
                        mStack.remove(mStack.size() - 1).pause().stop().destroy();
                    }
                    running.newIntent(intent);
                    if (covered) {
                        running.resume(); // back on top, as Android resumes it after onNewIntent
                    }
                    return;
                }
            }
        }
        if (!mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        mStack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private void followStartedActivities() throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue; // an intent for another app (share, dialler, browser): nothing to start here
            }
            launchActivity(next);
        }
    }

    private void dropFinished() {
        for (int i = mStack.size() - 1; i >= 0 && mStack.size() > 1; i--) {
            ActivityController<? extends Activity> controller = mStack.get(i);
            if (controller.get().isFinishing()) {
                mStack.remove(i);
                controller.pause().stop().destroy();
                if (i == mStack.size() && !mStack.isEmpty()) {
                    mStack.get(mStack.size() - 1).resume();
                }
            }
        }
    }

    /** The text that the screen on top draws, in drawing order. */
    public List<String> shownText() {
        View root = top().getWindow().getDecorView();
        TextRecorder canvas = new TextRecorder(root);
        root.draw(canvas);
        return canvas.texts;
    }

    /** Prints the screen on top and saves its PNG under target/; returns the file. */
    public File screenshot(String name) throws Exception {
        View root = top().getWindow().getDecorView();
        TextRecorder canvas = new TextRecorder(root);
        root.draw(canvas);
        File file = new File("target", String.format("start-%02d-%s.png", ++mShots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            canvas.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen on top: " + top().getClass().getName());
        System.out.println("It shows: " + String.join(" | ", canvas.texts));
        System.out.println("Saved: " + file.getPath());
        return file;
    }

    private static final class TextRecorder extends Canvas {
        final Bitmap bitmap;
        final List<String> texts = new ArrayList<>();

        TextRecorder(View root) {
            this(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        }

        private TextRecorder(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        private void keep(CharSequence text, int start, int end) {
            String s = text.subSequence(start, end).toString().trim();
            if (!s.isEmpty()) {
                texts.add(s);
            }
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            keep(text, 0, text.length());
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            keep(text, start, end);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            keep(text, start, end);
            super.drawText(text, start, end, x, y, paint);
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            keep(new String(text), index, index + count);
            super.drawText(text, index, count, x, y, paint);
        }

        @Override
        public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            keep(text, start, end);
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }

        @Override
        public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            keep(new String(text), index, index + count);
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }
    }
}
