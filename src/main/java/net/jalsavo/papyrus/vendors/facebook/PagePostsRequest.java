/*
 * Describes a GET request for a page's posts. The page set through setPage forms the path
 * "<page>/posts", and the fields asked for are id, type, created_time, message, story and source.
 */
package net.jalsavo.papyrus.vendors.facebook;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PagePostsRequest extends FacebookListRequest {

    private String mPage;

    public PagePostsRequest(RunBlock onFinish) {
        super(onFinish);
    }

    public void setPage(String page) {
        mPage = page;
    }

    public String getPage() {
        return mPage;
    }

    @Override
    public String getPathForURL() {
        // setPage must be called first, since an unset page formats as the path "null/posts".
        return String.format("%s/posts", mPage);
    }

    @Override
    public ArrayList<String> getFields() {
        return NSArray.getArrayWithObjects(new String[]{"id", "type", "created_time", "message", "story", "source"});
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

}
