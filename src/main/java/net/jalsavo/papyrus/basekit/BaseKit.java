/*
 * A process-wide helper that is set up once from the Application and then answers static queries
 * about the app, the device, the screen, storage paths and permissions, and runs blocks on chosen
 * threads. initialize builds the single instance, whose constructor reads manifest meta-data
 * flags, display metrics and storage paths and computes a device-type tag that is cached in
 * default preferences. Every static accessor goes through sInstance, so initialize must run before
 * any of them or they throw a NullPointerException. setMainActivity and setTopmostActivity supply
 * the activities that the window, permission, URL and layout helpers depend on. Lazily created
 * shared state, such as the permission callback map, the background queue and the shared handler
 * thread, is guarded by the class lock.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.ProcessUtils;
import net.jalsavo.papyrus.sbml.Size;

@SuppressWarnings("unchecked")
public final class BaseKit {

    public static final int NetworkError = -1001;
    public static final int NotFound     = Integer.MAX_VALUE - 1;

    /**
     * Manifest meta-data keys read once in the constructor; a missing key or missing meta-data
     * leaves the matching flag false.
     */
    private static final String SANDBOX_PROPERTY      = "net.jalsavo.papyrus.Sandbox";
    private static final String LEGACY_STORAGE_PROPERTY      = "net.jalsavo.papyrus.LegacyStorage";
    private static final String TESTMODE_PROPERTY     = "net.jalsavo.papyrus.TestMode";
    private static final String DESKTOPMODE_PROPERTY  = "net.jalsavo.papyrus.DesktopMode";

    /**
     * Always returns a constant zero, whatever the device or window.
     */
    public static float getScreenEdgeBottom() {
        return 0;
    }

    private Application  mApplication;
    private Activity     mMainActivity;
    private Activity     mTopmostActivity;
    private DisplayMetrics mDisplayMetrics;
    private DisplayMetrics mRealDisplayMetrics;

    private String mLibraryPath;
    private String mDocumentPath;
    private String mCachePath;

    private String mDeviceType;
    private int    mMemoryClass;

    private boolean  mDebuggable;
    private boolean  mUsesSandbox;
    private boolean  mUsesLegacyStorage;
    private boolean  mTestModeEnabled;
    private boolean  mDesktopModeEnabled;
    private boolean  mRunningOnEmulator;

    /**
     * Singleton set by initialize; calling initialize again replaces it and recomputes every
     * cached value.
     */
    private static BaseKit sInstance;
    /**
     * Maps a request code from requestPermissions to its completion callback until
     * didReceivePermissions takes it out; created lazily and guarded by the class lock.
     */
    private static HashMap<Integer, RunBlock> sPermissionsRequest;
    private static NSOperationQueue sBackgroundQueue;
    /**
     * One shared looper thread, created on first use by either performBlockAfterDelay or
     * getThreadHandler and then reused for the life of the process.
     */
    private static HandlerThread sLoopThread;

    public static void initialize(Application application) {
        sInstance = new BaseKit(application);
    }

    public static Application getApplication() {
        return sInstance.mApplication;
    }

    public static void setMainActivity(Activity activity) {
        sInstance.mMainActivity = activity;
    }

    public static Activity getMainActivity() {
        return sInstance.mMainActivity;
    }

    public static void setTopmostActivity(Activity activity) {
        sInstance.mTopmostActivity = activity;
    }

    public static Activity getTopmostActivity() {
        return sInstance.mTopmostActivity;
    }

    public static String getDeviceType() {
        return sInstance.mDeviceType;
    }

    public static String getPackageName() {
        return getApplication().getPackageName();
    }

    public static AssetManager getAssetManager() {
        return getApplication().getAssets();
    }

    public static Resources getResources() {
        return getApplication().getResources();
    }

    public static Object getSystemService(String name) {
        return getApplication().getSystemService(name);
    }

    public static PackageManager getPackageManager() {
        return getApplication().getPackageManager();
    }

    public static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplication());
    }

    public static SharedPreferences getSharedPreferences(String name){
        return getApplication().getSharedPreferences(name, Application.MODE_PRIVATE);
    }

    public static ContentResolver getContentResolver()
    {
        return getApplication().getContentResolver();
    }

    /**
     * Requires setMainActivity to have been called; with no main activity this throws a
     * NullPointerException.
     */
    public static Window getWindow() {
        return getMainActivity().getWindow();
    }

    /**
     * Any lookup failure is logged and reported as "1.0.0" rather than thrown.
     */
    public static String getAppVersion() {
        try {
            return getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "1.0.0";
        }
    }

    public static int getAppVersionCode() {
        try {
            return getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns null when the app has no meta-data, the key is absent, or the stored value is not a
     * string, since Bundle.getString gives null for a value of another type.
     */
    public static String getMetaDataForKey(String key) {
        try {
            ApplicationInfo applicationInfo = getApplication().getPackageManager().getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null)
                return applicationInfo.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Refills the two DisplayMetrics objects in place, so callers still holding the objects
     * returned by getDisplayMetrics or getRealDisplayMetrics see the new values; call it after a
     * rotation or size change, because the constructor only fills them once.
     */
    public static void configureDisplayMetrics() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // getRealMetrics reports the whole physical display, while getMetrics may leave out space
        // used by system decorations, which is why two sets are kept.
        display.getMetrics(sInstance.mDisplayMetrics);
        display.getRealMetrics(sInstance.mRealDisplayMetrics);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return sInstance.mDisplayMetrics;
    }

    public static DisplayMetrics getRealDisplayMetrics() {
        return sInstance.mRealDisplayMetrics;
    }

    public static Size getScreenSize() {
        DisplayMetrics displayMetrics = getDisplayMetrics();
        return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static Size getRealScreenSize() {
        DisplayMetrics displayMetrics = getRealDisplayMetrics();
        return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Picks the dpi along the shorter side: in landscape (width greater than height) the short
     * side is vertical, so ydpi, and in portrait it is xdpi.
     */
    public static float getRealScreenDPI() {
        Size screenSize = getRealScreenSize();
        return (screenSize.width > screenSize.height)?
                getRealDisplayMetrics().ydpi:
                getRealDisplayMetrics().xdpi;
    }

    /**
     * Scales a 20-pixel tolerance by density relative to 320 dpi; for example 480 dpi gives 20 *
     * 1.5 = 30 and 160 dpi gives 10.
     */
    public static float getDefaultTolerance() {
        return 20f * (getDisplayMetrics().densityDpi / 320f);
    }

    /**
     * Measures the shorter physical side in inches from the real metrics; for example 1080x1920
     * pixels at 440 dpi gives about 2.45 by 4.36 inches, so the shorter side of 2.45 is not above
     * 4.7 and the device is not a tablet.
     */
    public static boolean isTablet() {
        DisplayMetrics metrics = getRealDisplayMetrics();
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.min(width, height) > 4.7;
    }

    /**
     * Exact complement of isTablet with the same 4.7-inch threshold, so each device is always one
     * or the other.
     */
    public static boolean isPhone() {
        DisplayMetrics metrics = getRealDisplayMetrics();
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.min(width, height) <= 4.7;
    }

    /**
     * Multi-window mode is only queried on API 24 and up; older versions and a missing main
     * activity both give false.
     */
    public static boolean isInMultiWindowMode() {
        if( getMainActivity() != null ) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                return getMainActivity().isInMultiWindowMode();
            }
        }
        return false;
    }

    /**
     * Reads the framework's status_bar_height dimension by name; getIdentifier returns 0 when it
     * is absent, and then DisplayUtils.DP2PX(20f) is used instead.
     */
    public static float getStatusBarHeight() {
        float statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        else
            statusBarHeight = DisplayUtils.DP2PX(20f);
        return statusBarHeight;
    }

    public static int getRotation() {
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    public static int getOrientation() {
		return getResources().getConfiguration().orientation;
    }
    
    /**
     * ACCELEROMETER_ROTATION is 1 when auto-rotate is on, so a value of 0, or a missing setting
     * which defaults to 0, counts as locked.
     */
    public static boolean isRotationLocked() {
        int lock = 0;
        lock = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        return lock == 0;
    }

    public static int getMemoryClass() {
        return sInstance.mMemoryClass;
    }

    public static boolean isDebuggable() {
        return sInstance.mDebuggable;
    }

    public static boolean usesSandbox() {
        return sInstance.mUsesSandbox;
    }

    public static boolean usesLegacyStorage() {
        return sInstance.mUsesLegacyStorage;
    }
    
    public static boolean isTestModeEnabled() {
        return sInstance.mTestModeEnabled;
    }

    public static boolean isDesktopModeEnabled() {
        return sInstance.mDesktopModeEnabled;
    }

    public static boolean isRunningOnEmulator() {
        return sInstance.mRunningOnEmulator;
    }

    /**
     * Inflates the named layout from this package with no parent; the topmost activity is
     * preferred as context so its theme applies, and the application is used otherwise. An unknown
     * name gives resource id 0 and a null result.
     */
    public static View loadFromXml(String name) {
        Context context = (getTopmostActivity() != null) ? getTopmostActivity() : getApplication();
        int resId = getResources().getIdentifier(name, "layout", getPackageName());
        return (resId > 0) ? LayoutInflater.from(context).inflate(resId, null) : null;
    }
    
    /**
     * Reports false, not an error, when no main activity has been set.
     */
    public static boolean checkPermission(String permission) {
        Activity activity = getMainActivity();
        return activity != null && (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }
    
    /**
     * The callback is stored under a random request code from 0 to 1023 before the system dialog
     * is shown. With no main activity nothing is requested and the callback is never called.
     */
    public static void requestPermissions(String[] permissions, RunBlock didComplete) {
        Activity activity = getMainActivity();
        if( activity != null ) {
            int requestCode = (int)(Math.random() * 1024);
            synchronized (BaseKit.class) {
                if (sPermissionsRequest == null)
                    sPermissionsRequest = new HashMap<>();
                sPermissionsRequest.put(requestCode, didComplete);
            }
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
    
    /**
     * Expects the request code that requestPermissions issued; the callback is removed under the
     * lock so it runs at most once, and unknown codes are ignored.
     */
    public static void didReceivePermissions(int requestCode, String[] permissions, int[] grantResults) {
        RunBlock didComplete = null;
        synchronized (BaseKit.class) {
            if( sPermissionsRequest == null )
                sPermissionsRequest = new HashMap<>();
            if( sPermissionsRequest.containsKey(requestCode) ) {
                didComplete = sPermissionsRequest.get(requestCode);
                sPermissionsRequest.remove(requestCode);
            }
        }
        if( didComplete != null ) {
            // grantResults is read index by index alongside permissions, so both arrays must have
            // the same length; the callback gets only the granted names, which may be an empty
            // array.
            ArrayList<String> permittedList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    permittedList.add(permissions[i]);
            }
            didComplete.run(permittedList.toArray(new String[]{}));
        }
    }
    
    public static void openURL(Uri uri) {
        try {
            // Strings whose scheme is "intent" are parsed with flags 0, and all other schemes with
            // URI_INTENT_SCHEME.
            int flags = (uri.getScheme() != null && uri.getScheme().equals("intent"))? 0 : Intent.URI_INTENT_SCHEME;
            Intent intent = Intent.parseUri(uri.toString(), flags);
            // Adding CATEGORY_BROWSABLE and clearing the component and selector restricts the
            // parsed intent to activities that accept browsable links instead of a class named
            // inside the URI.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            // Removes any URI-permission grant flags carried by the parsed string, so the launched
            // activity gets no read or write access to this app's content.
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            // An intent with no target package counts as openable; one naming a package that is
            // not installed opens that package's store details page instead. Any failure,
            // including a missing main activity, is logged and swallowed.
            boolean appInstalled = (intent.getPackage() != null)? isPackageInstalled(intent.getPackage()) : true;
            if( appInstalled ) {
                getMainActivity().startActivity(intent);
            } else {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                getMainActivity().startActivity(marketIntent);
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * True when at least one activity can handle ACTION_VIEW for the URI.
     */
    public static boolean canOpenURL(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> activities = getApplication().getPackageManager().queryIntentActivities(intent, 0);
        return (activities.size() > 0);
    }

    public static void openPackage(String packageName) {
        Intent intent = getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        if( intent != null ) {
            // The launch happens from the application context, not an activity, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getApplication().startActivity(intent);
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A launch intent is the quick check; packages without a launcher entry fall back to
     * getPackageInfo, and only NameNotFoundException reports false.
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageManager manager = getApplication().getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        if( intent == null ) {
            try {
                manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch( PackageManager.NameNotFoundException e ) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns false below API 26 or when the launcher cannot pin shortcuts. Only a BitmapDrawable
     * becomes the shortcut icon; any other drawable leaves the icon null.
     */
    public static boolean createShortcut(String id, String shortLabel, Drawable icon, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager mShortcutManager = getApplication().getSystemService(ShortcutManager.class);
            if (mShortcutManager.isRequestPinShortcutSupported()) {
                Icon icon1 = null;
                if (icon instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
                    if (bitmap != null) {
                        icon1 = Icon.createWithBitmap(bitmap);
                    }
                }

                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(getApplication(), id)
                                .setIntent(intent)
                                .setShortLabel(shortLabel)
                                .setIcon(icon1)
                                .build();
                // The result intent is wrapped in an immutable broadcast PendingIntent and handed
                // over as the callback the launcher fires after the pin succeeds; the return value
                // only tells whether the pin request was made.
                Intent pinnedShortcutCallbackIntent =
                        mShortcutManager.createShortcutResultIntent(pinShortcutInfo);
                PendingIntent successCallback = PendingIntent.getBroadcast(getApplication(), /* request code */ 0,
                        pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);
                return mShortcutManager.requestPinShortcut(pinShortcutInfo,
                        successCallback.getIntentSender());
            }
        }
        return false;
    }

    /**
     * No effect below API 26; the id is wrapped in a one-element list because the manager works on
     * lists of ids.
     */
    public static void enableShortcut(String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager mShortcutManager = getApplication().getSystemService(ShortcutManager.class);
            mShortcutManager.enableShortcuts(Arrays.asList(new String[]{ id }));
        }
    }

    public static void disableShortcut(String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager mShortcutManager = getApplication().getSystemService(ShortcutManager.class);
            mShortcutManager.disableShortcuts(Arrays.asList(new String[]{ id }));
        }
    }

    /**
     * Resolves the class "package.module.name" in this app's package; an unknown class gives null
     * rather than an intent.
     */
    public static Intent getIntentForName(String module, String name) {
        Class<?> clazz = BaseKit.getClassFromString(getPackageName(), module, name);
        return (clazz != null)? new Intent(getApplication(), clazz) : null;
    }

    public static Intent getIntentForName(String name) {
        Class<?> clazz = BaseKit.getClassFromString(getPackageName(), name);
        return (clazz != null)? new Intent(getApplication(), clazz) : null;
    }

    /**
     * For example, with package "pkg" and action "SYNC" this gives "pkg.intent.action.SYNC".
     */
    public static String getIntentAction(String action) {
        return String.format("%s.intent.action.%s", getPackageName(), action);
    }

    public static String getLocalizedString(int resId, String comment) {
        return getResources().getString(resId);
    }

    /**
     * Any ClassNotFoundException is turned into a null result.
     */
    public static Class<?> getClassFromString(String packageName, String module, String name){
        String objectClassName = String.format("%s.%s.%s", packageName, module, name);
        try {
            return Class.forName(objectClassName);
        } catch(ClassNotFoundException e){
            return null;
        }
    }

    public static Class<?> getClassFromString(String packageName, String name){
        String objectClassName = String.format("%s.%s" , packageName, name);
        try {
            return Class.forName(objectClassName);
        } catch(ClassNotFoundException e){
            return null;
        }
    }

    /**
     * Needs an accessible no-argument constructor; any failure returns null without logging.
     */
    public static Object createObjectForClass(Class<?> clazz) {
        try {
            return clazz.newInstance();
        } catch(Exception e) {
        }
        return null;
    }

    /**
     * Calls a public static no-argument method named loadFromXml on the class; invoking with a
     * null receiver only works for a static method. Any failure, including a result that is not a
     * View, is logged and gives null.
     */
    public static View loadFromXmlForClass(Class<?> clazz) {
        View objectFromXml = null;
        try {
            Method loadFromXmlMethod = clazz.getMethod("loadFromXml");
            objectFromXml = (View) loadFromXmlMethod.invoke(null);
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return objectFromXml;
    }

    /**
     * The method is looked up by the exact runtime class of the parameter, so a method declared
     * with a supertype or primitive parameter, for example an int where an Integer is passed, is
     * not found. A null parameter selects the no-argument overload; any failure is logged and
     * gives null.
     */
    public static Object performMethod(Object object, String function, Object parameter) {
        Object result;

        try {
            if (parameter != null){
                Method method = object.getClass().getMethod(function, parameter.getClass());
                result = method.invoke(object, parameter);
            }
            else{
                Method method = object.getClass().getMethod(function);
                result = method.invoke(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * On the main thread the block is delayed on the main looper; from any other thread, including
     * one without a looper, it is posted to the shared BaseKit thread instead, so it never runs on
     * the caller's own thread in that case.
     */
    public static void performBlockAfterDelay(long millisec, Runnable block) {
        Looper mainLooper = Looper.getMainLooper();
        Looper currLooper = Looper.myLooper();
        if (currLooper != mainLooper) {
            synchronized (BaseKit.class) {
                // The thread is created and started only once, under the class lock, so concurrent
                // callers share it.
                if (sLoopThread == null) {
                    sLoopThread = new HandlerThread("BaseKit");
                    sLoopThread.start();

                    ThreadUtils.waitUntilAlive(sLoopThread);
                }
            }
            mainLooper = sLoopThread.getLooper();
        }
        Handler handler = new Handler(mainLooper);
        handler.postDelayed(block, millisec);
    }

    /**
     * Runs the block at once when already on the main thread, so it may run before this method
     * returns; otherwise it is queued for later.
     */
    public static void performBlockOnMainThread(Runnable block) {
        Looper mainLooper = Looper.getMainLooper();
        Looper currLooper = Looper.myLooper();
        if (currLooper != mainLooper) {
            Handler handler = new Handler(mainLooper);
            handler.post(block);
        } else {
            block.run();
        }
    }

    /**
     * The queue is created once under the class lock; adding the block happens outside the lock.
     */
    public static void performBlockInBackground(Runnable block) {
        synchronized (BaseKit.class) {
            if (sBackgroundQueue == null)
                sBackgroundQueue = new NSOperationQueue();
        }
        sBackgroundQueue.addOperation(block);
    }

    /**
     * The message keeps its default what code of 0, the same code the no-object overload sends.
     */
    public static void performHandler(Handler handler, Object object) {
        Message message = new Message();
        message.obj = object;
        handler.sendMessage(message);
    }

    public static void performHandler(Handler handler) {
        handler.sendEmptyMessage(0);
    }

    /**
     * Every call returns a new Handler, but all of them post to the one shared BaseKit thread, so
     * their work runs in order on that thread.
     */
    public static Handler getThreadHandler() {
        Looper looper = null;
        synchronized (BaseKit.class) {
            if( sLoopThread == null ) {
                sLoopThread = new HandlerThread("BaseKit");
                sLoopThread.start();

                ThreadUtils.waitUntilAlive(sLoopThread);
            }
        }
        looper = sLoopThread.getLooper();
        return new Handler(looper);
    }

    /**
     * Order matters: flags start false and meta-data may then set them, and mUsesLegacyStorage
     * must be known before getLibraryPath runs.
     */
    private BaseKit(Application application) {
        mApplication  = application;
        mDebuggable   = false;
        mUsesSandbox  = false;
        mUsesLegacyStorage  = false;
        mTestModeEnabled = false;
        mDesktopModeEnabled = false;

        ApplicationInfo applicationInfo = getApplicationInfo(application);
        if( applicationInfo != null ) {
            // FLAG_DEBUGGABLE reflects the debuggable attribute of the installed build.
            mDebuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (applicationInfo.metaData != null) {
                mUsesSandbox = applicationInfo.metaData.getBoolean(SANDBOX_PROPERTY, mUsesSandbox);
                mUsesLegacyStorage = applicationInfo.metaData.getBoolean(LEGACY_STORAGE_PROPERTY, mUsesLegacyStorage);
                mTestModeEnabled = applicationInfo.metaData.getBoolean(TESTMODE_PROPERTY, mTestModeEnabled);
                mDesktopModeEnabled = applicationInfo.metaData.getBoolean(DESKTOPMODE_PROPERTY, mDesktopModeEnabled);
            }
        }

        mRunningOnEmulator = isBuildForEmulator();
        BitmapCache.initialize();

        ActivityManager activityManager = (ActivityManager)mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        mMemoryClass = activityManager.getMemoryClass();

        // Metrics are filled once here; configureDisplayMetrics refreshes the same objects later.
        mDisplayMetrics = new DisplayMetrics();
        mRealDisplayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        windowManager.getDefaultDisplay().getRealMetrics(mRealDisplayMetrics);

        mLibraryPath = getLibraryPath(mApplication);
        mDocumentPath = getDocumentPath(mApplication);
        mCachePath = getCachePath(mApplication);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mApplication);
        SharedPreferences.Editor editor = pref.edit();
        // A device type stored by an earlier run is reused and never recomputed, so it keeps the
        // orientation and display seen the first time; it is written back on every start.
        mDeviceType = pref.getString("__device_type__", null);
        if( mDeviceType == null ) {
            mDeviceType = buildDeviceType(mRealDisplayMetrics);
        }
        editor.putString("__device_type__", mDeviceType);
        editor.apply();
    }

    private ApplicationInfo getApplicationInfo(Application application) {
        try {
            return application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
        } catch( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a four-character tag: size class, nearest aspect ratio, '@', then density bucket. For
     * example 1080x1920 at 420 dpi has a shorter side of about 2.57 inches, so 'f'; its ratio
     * 0.5625 matches 'h' exactly and ends the loop; and 420 is above 320, so 'u', giving
     * "android-fh@u".
     */
    private String buildDeviceType(DisplayMetrics metrics) {
        char[] deviceType = new char[4];
        // The shorter side in inches, not a diagonal, matching isTablet
        // and isPhone.
        double shorterSide = Math.min(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
        deviceType[0] = (shorterSide > 4.7) ? 'p' : 'f';

        char[] typeW = new char[]{'h', 'w', 'v', 'x'};
        double[] valW = new double[]{0.5625, 0.6, 2d / 3, 0.75};
        double diff = Double.MAX_VALUE;
        // The ratio is width over height in the current orientation; in landscape it is above 1,
        // so 0.75 is always nearest and 'x' is chosen.
        double ratio = (double)metrics.widthPixels / metrics.heightPixels;
        for (int i = 0; i < 4; i++) {
            double difference = Math.abs(ratio - valW[i]);
            // The strict comparison keeps the first candidate on a tie, and an exact match stops
            // the search early.
            if (diff > difference) {
                deviceType[1] = typeW[i];
                diff = difference;
                if (diff == 0)
                    break;
            }
        }

        deviceType[2] = '@';

        if (metrics.densityDpi <= 160) { // mdpi
            deviceType[3] = 'm';
        } else if (metrics.densityDpi <= 240) { // hdpi
            deviceType[3] = 'h';
        } else if (metrics.densityDpi <= 320) { // xhdpi
            deviceType[3] = 'x';
        } else { // xxhdpi and above
            deviceType[3] = 'u';
        }

        return "android-" + new String(deviceType);
    }

    /**
     * With legacy storage the internal files directory is used even when external storage exists;
     * otherwise external is used, falling back to internal when getExternalFilesDir returns null
     * because no external storage is available.
     */
    private String getLibraryPath(Application application) {
        String path;
        File dir = application.getExternalFilesDir(null);
        if( dir != null ) {
            if( mUsesLegacyStorage ) {
                File libdir = application.getFilesDir();
                path = libdir.getPath();
            } else {
                path = dir.getPath();
            }
        } else {
            File libdir = application.getFilesDir();
            path = libdir.getPath();
        }
        return path;
    }

    /**
     * Unlike the library path this ignores the legacy storage flag: external files if available,
     * internal otherwise.
     */
    private String getDocumentPath(Application application) {
        String path;
        File dir = application.getExternalFilesDir(null);
        if( dir != null ) {
            path = dir.getPath();
        } else {
            File libdir = application.getFilesDir();
            path = libdir.getPath();
        }
        return path;
    }

    private String getCachePath(Application application) {
        File dir = application.getCacheDir();
        String path = dir.getPath();
        return path;
    }

    public static String getPathForLibraryDirectory() {
        return sInstance.mLibraryPath;
    }

    public static String getPathForDocumentDirectory() {
        return sInstance.mDocumentPath;
    }

    public static String getPathForCacheDirectory() {
        return sInstance.mCachePath;
    }

    public static String getPathForBooksDirectory() {
        return NSString.getStringByAppendingPathComponent(getPathForDocumentDirectory(), "Books");
    }

    public static String getPathForTemporaryDirectory() {
        return NSString.getStringByAppendingPathComponent(getPathForCacheDirectory(), "tmp");
    }

    /**
     * Rescans on every call: first the app's external files directories that the system reports as
     * removable, skipping any that throw; then volumes found by listing /storage.
     */
    public static ArrayList<String> getRemovableStorageDirectories() {
        Context context = sInstance.mApplication;
        File[] dirs = context.getExternalFilesDirs(null);
        ArrayList<String> storageList = new ArrayList<String>();
        for( File file : ArrayUtils.safeArray(dirs, new File[0] ) ) {
            try {
                if( Environment.isExternalStorageRemovable(file) ) {
                    storageList.add(file.getAbsolutePath());
                }
            } catch( Exception e ) {}
        }

        // Also look for app directories on volumes listed under /storage
        String results = ProcessUtils.executeCommand("ls", "/storage");
        String storageID = NSString.safeString(results);
        String packageName = sInstance.mApplication.getPackageName();
        // Entries containing "emulated" or "self" are skipped; each other volume name becomes a
        // candidate app files path, which is added only if it exists as a directory and is not
        // already listed.
        for( String item : storageID.split("\\s") ) {
            if( !item.matches(".*(emulated|self).*") ) {
                String path = String.format("/storage/%s/Android/data/%s/files", item, packageName);
                if( new File(path).isDirectory() && !storageList.contains(path) ) {
                    storageList.add(path);
                }
            }
        }
        return storageList;
    }

    /**
     * Matches in both directions on raw string prefixes: a path inside a volume's directory, or
     * one that is an ancestor of it, returns that directory; the first match wins and no match
     * gives null.
     */
    public static String getRemovableStorageDirectoryContainsPath(String path) {
        for( String dir : getRemovableStorageDirectories() ) {
            if( dir.startsWith(path) || path.startsWith(dir) ) {
                return dir;
            }
        }
        return null;
    }

    /**
     * Same two-way prefix test as getRemovableStorageDirectoryContainsPath, reduced to a yes or
     * no.
     */
    public static boolean existsPathInRemovableStorage(String path) {
        for( String dir : getRemovableStorageDirectories() ) {
            if( dir.startsWith(path) || path.startsWith(dir) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Heuristic over build properties: any one matching fingerprint, model, manufacturer, brand
     * and device, or product pattern counts as an emulator.
     */
    private boolean isBuildForEmulator() {
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT));
    }
}
