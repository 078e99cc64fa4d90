/*
 * Connects a third-party image picker to a delegate callback. startActivity builds an ImagePicker
 * on the Activity context and opens the gallery or the camera depending on the source type.
 * Activity and permission results are forwarded to that picker only while it exists. A picked
 * image's Uri is put into an info map under UIImagePickerControllerImageURL and passed to the
 * delegate. dismissViewController drops the picker, so later results are ignored. setAllowsEditing
 * must be called before startActivity, because the picker reads mAllowsEditing only when it is
 * created.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.myhexaville.smartimagepicker.ImagePicker;
import com.myhexaville.smartimagepicker.OnImagePickedListener;

import java.util.HashMap;

public class UIImagePickerController extends UINativeController implements OnImagePickedListener {

    // Delegate

    public interface Delegate {
        void imagePickerControllerDidCancel(UIImagePickerController picker);
        void imagePickerControllerDidFinishPickingMediaWithInfo(UIImagePickerController picker, HashMap<String, Object> info);
    }

    private Delegate mDelegate;
    private SourceType mSourceType;
    private CameraDevice mCameraDevice;
    private boolean mAllowsEditing;

    /**
     * Reports every source type as available without checking the device.
     */
    public static boolean isSourceTypeAvailable(SourceType sourceType) {
        return true;
    }

    public void setSourceType(SourceType sourceType) {
        mSourceType = sourceType;
    }

    public SourceType getSourceType() {
        return mSourceType;
    }

    public void setCameraDevice(CameraDevice cameraDevice) {
        mCameraDevice = cameraDevice;
    }

    public CameraDevice getCameraDevice() {
        return mCameraDevice;
    }

    public void setAllowsEditing(boolean allowsEditing) {
        mAllowsEditing = allowsEditing;
    }

    public boolean allowsEditing() {
        return mAllowsEditing;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    @Override
    public void startActivity(Context context) {
        // context must be an Activity, because of the cast in createImagePickerWithHandler.
        // PhotoLibrary passes true to choosePicture and PhotosAlbum passes false; a null source
        // type still creates the picker but opens nothing.
        mImagePicker = createImagePickerWithHandler(context);
        if (mSourceType == SourceType.PhotoLibrary)
            mImagePicker.choosePicture(true);
        else if (mSourceType == SourceType.PhotosAlbum)
            mImagePicker.choosePicture(false);
        else if (mSourceType == SourceType.Camera)
            mImagePicker.openCamera();
    }

    public void dismissViewController(boolean animated, final Runnable completion) {
        // The completion runs after a delay of 10 passed to BaseKit.performBlockAfterDelay, but
        // the picker is cleared right away, without waiting for it.
        if (completion != null) {
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    completion.run();
                }
            });
        }
        mImagePicker = null;
    }

    public Uri getImageURLForInfo(HashMap<String, Object> info) {
        // Returns null if the key is absent, and throws ClassCastException if the stored value is
        // not a Uri.
        return (Uri)info.get(UIImagePickerControllerImageURL);
    }

    protected ImagePicker createImagePickerWithHandler(Context context) {
        ImagePicker imagePicker = new ImagePicker((Activity)context, null, this);
        // When editing is allowed, the picker is configured with a 1:1 crop.
        if (mAllowsEditing)
            imagePicker.setWithImageCrop(1, 1);
        return imagePicker;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mImagePicker == null)
            return;
        // Hands on the result code before the request code, in the argument order that
        // handleActivityResult takes.
        mImagePicker.handleActivityResult(resultCode, requestCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mImagePicker == null)
            return;
        mImagePicker.handlePermission(requestCode, grantResults);
    }

    @Override
    public void onImagePicked(Uri imageURL) {
        // A fresh map is built for each pick. Without a delegate, the picked image is dropped.
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put(UIImagePickerControllerImageURL, imageURL);
        if (mDelegate != null)
            mDelegate.imagePickerControllerDidFinishPickingMediaWithInfo(this, info);
    }

    /**
     * Null before startActivity and after dismissViewController; the two forwarding callbacks
     * check it before use.
     */
    private ImagePicker mImagePicker;

    public enum SourceType {
        PhotoLibrary,
        PhotosAlbum,
        Camera
    }

    public enum CameraDevice {
        Rear,
        Front
    }

    ///// constants

    public static final String UIImagePickerControllerImageURL = "ImageURL";

}
