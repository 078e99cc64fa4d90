// Stand-in for SmartImagePicker's listener (com.myhexaville.smartimagepicker), which no registry
// here serves: told the Uri of the image the user picked.
package com.myhexaville.smartimagepicker;

import android.net.Uri;

public interface OnImagePickedListener {
    void onImagePicked(Uri imageUri);
}
