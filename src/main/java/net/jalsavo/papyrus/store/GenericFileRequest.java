/*
 * GET request for one StoreFile. Both the path and the absolute URL come from the file's own URL
 * through the NSURL helpers, so no base URL or path is composed.
 */
package net.jalsavo.papyrus.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.jalsavo.papyrus.basekit.NSURL;

public class GenericFileRequest extends StoreFileRequest {

    //
    // private
    //

    private StoreFile mFile;

    //
    // properties
    //

    @NonNull
    public StoreFile getFile() {
        return this.mFile;
    }

    //
    // overrides
    //

    @Override
    @Nullable
    public String getPathForURL() {
        return NSURL.getPath(this.mFile.getURL());
    }

    @Override
    @NonNull
    public String getAbsoluteURL() {
        return NSURL.getAbsoluteString(this.mFile.getURL());
    }

    @Override
    @NonNull
    public String getHttpMethod() {
        return "GET";
    }

    //
    // constructor
    //

    public GenericFileRequest(StoreFile file) {
        super();
        // Stored as given; getFile returns this same object.
        this.mFile = file;
    }
}
