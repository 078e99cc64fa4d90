/*
 * POST request to a caller-given Uri, with parameters taken from a post-data map. The constructor
 * copies each entry into the inherited parameters through setValueForKey. getAbsoluteURL returns
 * the Uri's full string instead of a composed one.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Set;

import net.jalsavo.papyrus.basekit.NSURL;

public class GenericDataRequest extends StoreDataRequest {

    //
    // private
    //

    private Uri mURL;
    private HashMap<String, Object> mPostData;

    //
    // properties
    //

    @NonNull
    public Uri getURL() {
        return this.mURL;
    }

    @NonNull
    public HashMap<String, Object> getPostData() {
        return this.mPostData;
    }

    //
    // overrides
    //

    @Override
    @Nullable
    public String getPathForURL() {
        return this.mURL.getPath();
    }

    @Override
    @NonNull
    public String getAbsoluteURL() {
        return NSURL.getAbsoluteString(this.mURL);
    }

    @Override
    @NonNull
    public String getHttpMethod() {
        return "POST";
    }

    //
    // constructor
    //

    public GenericDataRequest(Uri URL, HashMap<String, Object> postData) {
        super();

        this.mURL = URL;
        // The same map is kept, so entries added to it later are not copied into the parameters; a
        // null postData throws when keySet is called.
        this.mPostData = postData;

        Set<String> keys = postData.keySet();
        for (String key : keys) {
            this.setValueForKey(key, postData.get(key));
        }
    }
}
