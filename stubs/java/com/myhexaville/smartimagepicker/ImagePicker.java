// Stand-in for SmartImagePicker's ImagePicker (com.myhexaville.smartimagepicker), which no registry
// here serves. It hands on to Android's own intents: ACTION_GET_CONTENT for an image (with the
// camera offered beside it when asked and allowed) or ACTION_IMAGE_CAPTURE, asking for the camera
// permission first when it is not granted. The result, forwarded to handleActivityResult, is
// reported to the listener as the picked image's Uri. A camera thumbnail, or an image to be cropped
// to the aspect set with setWithImageCrop (centred), is saved as a JPEG in the cache folder first.
package com.myhexaville.smartimagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The caller drives it in three steps: choosePicture or openCamera starts the request,
 * handlePermission calls openCamera again once the camera is granted, and handleActivityResult
 * turns the reply into a Uri. A picked Uri reaches the listener unchanged unless a crop aspect is
 * set. If one is set, the image is decoded with its sample size doubled until the longer side is
 * at most 2048 (a 5000-pixel side gives 4), then cut centred: 4000x3000 at 1:1 keeps the 3000x3000
 * square starting at x=500.
 */
public class ImagePicker {
    private static final String TAG = "ImagePicker";
    private static final int REQUEST_PICK = 0x5e01;
    private static final int REQUEST_CAMERA = 0x5e02;
    private static final int REQUEST_CAMERA_PERMISSION = 0x5e03;
    private static final int MAX_SIDE = 2048;

    private final Activity mActivity;
    private final Fragment mFragment;
    private final OnImagePickedListener mListener;
    private int mAspectX;
    private int mAspectY;

    public ImagePicker(Activity activity, Fragment fragment, OnImagePickedListener listener) {
        mActivity = activity;
        mFragment = fragment;
        mListener = listener;
    }

    public ImagePicker setWithImageCrop(int aspectX, int aspectY) {
        mAspectX = aspectX;
        mAspectY = aspectY;
        return this;
    }

    public void choosePicture(boolean includeCamera) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        Intent intent = Intent.createChooser(pick, null);
        if (includeCamera && hasCameraPermission()) {
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE) });
        }
        start(intent, REQUEST_PICK);
    }

    public void openCamera() {
        if (hasCameraPermission()) {
            start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else {
            mActivity.requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
        }
    }

    public void handlePermission(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    /** Note the order: the result code comes before the request code. */
    public void handleActivityResult(int resultCode, int requestCode, Intent data) {
        if ((requestCode != REQUEST_PICK && requestCode != REQUEST_CAMERA)
                || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        Bitmap bitmap = null;
        if (uri == null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            bitmap = (Bitmap) data.getExtras().get("data");
        }
        try {
            if (uri != null && mAspectX > 0 && mAspectY > 0) {
                bitmap = decode(uri);
            }
            if (bitmap != null) {
                uri = save(crop(bitmap));
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read the picked image", e);
            return;
        }
        if (uri != null) {
            mListener.onImagePicked(uri);
        }
    }

    private boolean hasCameraPermission() {
        return mActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void start(Intent intent, int requestCode) {
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, requestCode);
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = mActivity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = mActivity.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                throw new IOException("not an image: " + uri);
            }
            return bitmap;
        }
    }

    private Bitmap crop(Bitmap bitmap) {
        if (mAspectX <= 0 || mAspectY <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if ((long) width * mAspectY > (long) height * mAspectX) {
            width = (int) ((long) height * mAspectX / mAspectY);
        } else {
            height = (int) ((long) width * mAspectY / mAspectX);
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                Math.max(1, width), Math.max(1, height));
    }

    private Uri save(Bitmap bitmap) throws IOException {
        File file = new File(mActivity.getCacheDir(), "picked-" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
