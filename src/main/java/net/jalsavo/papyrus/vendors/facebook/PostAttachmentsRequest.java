/*
 * Describes a GET request whose path is "<post>/attachments", with the post set through setPost
 * before the path is built; unlike the posts request, it does not override getFields.
 */
package net.jalsavo.papyrus.vendors.facebook;

import net.jalsavo.papyrus.basekit.RunBlock;

public class PostAttachmentsRequest extends FacebookListRequest {

    private String mPost;

    public PostAttachmentsRequest(RunBlock onFinish) {
        super(onFinish);
    }

    public void setPost(String post) {
        mPost = post;
    }

    public String getPost() {
        return mPost;
    }

    @Override
    public String getPathForURL() {
        return String.format("%s/attachments", mPost);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

}
