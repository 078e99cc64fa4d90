/*
 * Provides a view controller that owns a root ViewGroup inflated from the XML named by getXmlName.
 * The constructor runs initAttributes, loads the view and arranges a one-shot callback after the
 * first layout. That callback runs onInitialLayout and viewDidLayoutSubviews and then marks the
 * controller started. viewDidLoad is deferred until the first getView call. A configuration change
 * reruns viewDidLayoutSubviews after the next layout. Helpers show toasts, alerts and prompts, and
 * prompts report the pressed button to didClickButtonAtIndex with a caller-supplied number. The
 * UIResponder and BKJobHandler methods are inert defaults.
 */
package net.jalsavo.papyrus.basekit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import net.jalsavo.papyrus.R;

public class BKSimpleViewController implements UIResponder, BKJobHandler {
    /**
     * initAttributes and getXmlName are called from this constructor, before any subclass field
     * initializers have run, so overrides must not rely on subclass fields assigned in
     * declarations.
     */
    public BKSimpleViewController() {
        initAttributes();

        // 생성자에서 getXmlName()이 돌려주는 xml로부터 뷰를 구성한다.
        //
        loadView(null);

        // 첫번째 layout이 이루어지면 onInitialLayout/viewDidLayoutSubviews 함수가 호출될 수 있도록 한다.
        //
        runOnGlobalLayout(new RunBlock() {
            public void run(Object param) {
                onInitialLayout();
                viewDidLayoutSubviews();
                mStarted = true;
            }
        });
    }

    private ViewGroup mView;
    /**
     * Set only by onLoadView, so viewDidLoad runs at most once and only on the first getView call.
     */
    private boolean mViewLoaded;
    /**
     * Becomes true only after the first layout callback has finished both hooks.
     */
    private boolean mStarted;
    private boolean mRotatingOrientation;
    private boolean mEditing;

    protected String getXmlName() {
        return null;
    }

    /**
     * The bundle is not used, and the constructor passes null.
     */
    protected void loadView(Bundle savedInstanceState) {
        mView = (ViewGroup)BaseKit.loadFromXml(this.getXmlName());
    }

    protected void viewDidLoad() {

    }

    /**
     * The flag is set before viewDidLoad, so a getView call made inside viewDidLoad does not run
     * it again.
     */
    protected void onLoadView() {
        mViewLoaded = true;
        viewDidLoad();
    }

    protected void onInitialLayout() {

    }

    protected void viewDidLayoutSubviews() {

    }

    public void initAttributes() {

    }

    protected void release() {

    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * The flag stays true from this call until the next layout pass, so viewDidLayoutSubviews can
     * tell a rotation apart from other layouts through isRotatingOrientation.
     */
    public void onConfigurationChanged(boolean orientationChanged) {
        mRotatingOrientation = orientationChanged;

        runOnGlobalLayout(new RunBlock() {
            public void run(Object param) {
                viewDidLayoutSubviews();
                mRotatingOrientation = false;
            }
        });
    }

    public void didEnterForeground() {

    }

    public void didEnterBackground() {

    }

    public void didReceiveMemoryWarning() {

    }

    /**
     * mView must already be loaded, and the handler always receives null as its parameter.
     */
    public void runOnGlobalLayout(final RunBlock handler) {
        // 다음 layout이 완료되면 handler를 한 번만 실행한다.
        //
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself before calling the handler, so a handler that
                // registers another block waits for a later layout instead of running again in
                // this pass.
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                handler.run(null);
            }
        });
    }

    /**
     * Unlike getRootView, this triggers viewDidLoad on first access.
     */
    public ViewGroup getView() {
        if (!mViewLoaded) {
            onLoadView();
        }
        return mView;
    }

    public ViewGroup getRootView() {
        return mView;
    }

    /**
     * Searches only inside this controller's root view.
     */
    public <T extends View> T findViewById(int id) {
        return mView.findViewById(id);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isRotatingOrientation()
    {
        return mRotatingOrientation;
    }

    public void setEditing(boolean editing) {
        mEditing = editing;
    }

    public boolean isEditing() {
        return mEditing;
    }

    public void showMessage(String message) {
        new BKToast(NSString.getStringByUnescapingNewline(message)).show();
    }

    /**
     * The topmost view controller serves as the dialog context, and OK only dismisses the dialog.
     */
    public void alertMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UIViewController.getTopmostViewController());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }

    public void alertMessageWithError(String message, int error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UIViewController.getTopmostViewController());
        // For example, message "Save failed" with error 3 becomes "Save failed (ERROR=3)".
        message = String.format("%s (ERROR=%d)", message, error);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * The handler gets an empty message with what = 0 only when OK is pressed, not when the dialog
     * is cancelled.
     */
    public void alertMessageWithHandler(String message, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UIViewController.getTopmostViewController());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        handler.sendEmptyMessage(0);
                    }
                });

        AlertDialog alert = builder.create();
        alert.setCancelable(true);
        alert.show();
    }

    protected void didClickButtonAtIndex(int buttonIndex, int number) {

    }

    /**
     * Button indices start at 0 for cancel, when given, and continue through otherButtonTitles in
     * order. With cancel and titles A, B, C, D, the indices are cancel 0, A 1 (positive), B 2, C 3
     * (list rows) and D 4 (neutral). Without cancel, A is 0 and D is 3.
     */
    public void promptMessageWithNumber(
            final int number,
            String title,
            String message,
            final String cancelButtonTitle,
            final String... otherButtonTitles
    ) {
        UIViewController topmostViewController = UIViewController.getTopmostViewController();

        AlertDialog.Builder builder = new AlertDialog.Builder(topmostViewController);
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));

        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            builder.setPositiveButton(otherButtonTitles[0],
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final int buttonIndex = cancelButtonTitle != null ? 1 : 0;
                            didClickButtonAtIndex(buttonIndex, number);
                        }
                    });
        }

        if(cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            didClickButtonAtIndex(0, number);
                        }
                    });
        }

        // The dialog has only three built-in buttons, so titles between the first and the last go
        // into a list, and the last becomes the neutral button. With exactly two titles the list
        // stays empty.
        final ArrayList<String> extraTitles = new ArrayList<String>();
        if (otherButtonTitles != null) {
            for (int i=1; i<otherButtonTitles.length; i++) {
                final int buttonIndex = (cancelButtonTitle != null ? 1 : 0) + i;
                if (i < otherButtonTitles.length - 1) {
                    extraTitles.add(otherButtonTitles[i]);
                    continue;
                }

                builder.setNeutralButton(otherButtonTitles[i],
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                didClickButtonAtIndex(buttonIndex, number);
                            }
                        });
            }
        }

        AlertDialog alert = builder.create();
        // Not cancellable, so the back key cannot close the prompt without a button being chosen.
        alert.setCancelable(false);
        // The list rows begin right after the positive button's index, at 1 without cancel and 2
        // with cancel.
        addExtraButtons(alert, extraTitles, (cancelButtonTitle != null ? 1 : 0) + 1, number);
        alert.show();
    }

    /**
     * Uses the same index scheme as the varargs overload, with a list instead of an array.
     */
    public void promptMessageWithNumber(
            final int number,
            String title,
            String message,
            final String cancelButtonTitle,
            ArrayList<String> otherButtonTitles
    ) {
        UIViewController topmostViewController = UIViewController.getTopmostViewController();

        AlertDialog.Builder builder = new AlertDialog.Builder(topmostViewController);
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));

        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));

        if (otherButtonTitles != null && otherButtonTitles.size() > 0) {
            builder.setPositiveButton(otherButtonTitles.get(0),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final int buttonIndex = cancelButtonTitle != null ? 1 : 0;
                            didClickButtonAtIndex(buttonIndex, number);
                        }
                    });
        }

        if(cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            didClickButtonAtIndex(0, number);
                        }
                    });
        }

        final ArrayList<String> extraTitles = new ArrayList<String>();
        if (otherButtonTitles != null) {
            for (int i=1; i<otherButtonTitles.size(); i++) {
                final int buttonIndex = (cancelButtonTitle != null ? 1 : 0) + i;
                if (i < otherButtonTitles.size() - 1) {
                    extraTitles.add(otherButtonTitles.get(i));
                    continue;
                }

                builder.setNeutralButton(otherButtonTitles.get(i),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                didClickButtonAtIndex(buttonIndex, number);
                            }
                        });
            }
        }

        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        addExtraButtons(alert, extraTitles, (cancelButtonTitle != null ? 1 : 0) + 1, number);
        alert.show();
    }

    /**
     * Called after create() and before show(). It places a list of the middle titles in the dialog
     * as its content view, and a tapped row dismisses the dialog and reports firstIndex plus the
     * row position.
     */
    private void addExtraButtons(final AlertDialog alert, ArrayList<String> titles, final int firstIndex, final int number) {
        if (titles.isEmpty()) {
            return;
        }
        ListView listView = new ListView(alert.getContext());
        listView.setAdapter(new ArrayAdapter<String>(alert.getContext(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                alert.dismiss();
                didClickButtonAtIndex(firstIndex + position, number);
            }
        });
        alert.setView(listView);
    }

    /**
     * This responder has no next responder, accepts touches, ignores touch events, refuses first
     * responder status and handles no jobs.
     */
    @Override
    public UIResponder getNextResponder()
    {
        return null;
    }

    @Override
    public boolean shouldReceiveTouch() {
        return true;
    }

    @Override
    public boolean isUserInteractionEnabled() {
        return true;
    }

    @Override
    public void handleTouchEvent(MotionEvent event) {

    }

    @Override
    public void cancelTouchEvent(MotionEvent event) {

    }

    @Override
    public void touchesBegan(MotionEvent event) {

    }

    @Override
    public void touchesMoved(MotionEvent event) {

    }

    @Override
    public void touchesEnded(MotionEvent event) {

    }

    @Override
    public void touchesCancelled(MotionEvent event) {

    }

    @Override
    public boolean becomeFirstResponder() {
        return false;
    }

    @Override
    public boolean resignFirstResponder() {
        return false;
    }

    @Override
    public boolean handleJob(BKJob job) {
        return false;
    }
}
