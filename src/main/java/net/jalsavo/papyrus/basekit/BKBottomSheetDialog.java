/*
 * Shows mContentView in a Material BottomSheetDialog and reports dismissal or cancellation to a
 * Delegate. Set the content, the rounded-corner flag and the delegate before show, which builds a
 * new dialog every time, picks its theme from the flag and registers this object for both events.
 * Either event clears the content view and mDialog, so the content must be set again before the
 * next show.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import net.jalsavo.papyrus.R;

public class BKBottomSheetDialog extends BKView implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
    public interface Delegate {
        void bottomSheetDialogDidDismiss(BKBottomSheetDialog dialog);
        void bottomSheetDialogDidCancel(BKBottomSheetDialog dialog);
    }

    private Delegate mDelegate;
    private UIView mContentView;
    private boolean mRoundedCorners;
    protected BottomSheetDialog mDialog;

    public BKBottomSheetDialog(Context context) {
        super(context);
    }

    //region # Properties

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setContentView(UIView contentView) {
        mContentView = contentView;
    }

    public UIView getContentView() {
        return mContentView;
    }

    public void setRoundedCorners(boolean roundedCorners) {
        mRoundedCorners = roundedCorners;
    }

    public boolean isRoundedCorners() {
        return mRoundedCorners;
    }

    //endregion

    public void show() {
        // Each show replaces mDialog; a dialog from an earlier show no longer matches it, so the
        // listeners ignore its events while the new one is held.
        BottomSheetDialog sheetDialog = new BottomSheetDialog(getContext(), getStyleForDialog());
        sheetDialog.setOnDismissListener(this);
        sheetDialog.setOnCancelListener(this);
        sheetDialog.setContentView(mContentView);
        sheetDialog.show();
        mDialog = sheetDialog;
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    //region # Accessories

    protected int getStyleForDialog() {
        // The flag is read at show time, so changing it affects only the next dialog.
        if (mRoundedCorners) {
            return R.style.BottomSheetRoundedDialogTheme;
        }
        return R.style.BottomSheetDialogTheme;
    }

    //endregion

    //region # OnDismissListener

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Events from another dialog are dropped only while mDialog is set. A cancel is followed
        // by the platform's dismiss of the same dialog, and onCancel has already nulled mDialog by
        // then, so the delegate gets bottomSheetDialogDidDismiss as well.
        if (mDialog != null && dialogInterface != mDialog) {
            return;
        }
        // 解放
        mContentView = null;
        mDialog = null;

        if (mDelegate != null) {
            mDelegate.bottomSheetDialogDidDismiss(this);
        }
    }

    //endregion

    //region # OnCancelListener

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (mDialog != null && dialogInterface != mDialog) {
            return;
        }
        // 解放
        mContentView = null;
        mDialog = null;

        if (mDelegate != null) {
            mDelegate.bottomSheetDialogDidCancel(this);
        }
    }

    //endregion
}
