/*
 * A file request using the "article" command; only this type gets download callbacks from the
 * agent.
 */
package net.jalsavo.papyrus.article;

public class ArticleDownloadRequest extends ArticleFileRequest {
    public ArticleDownloadRequest(String article) {
        super(article);
    }

    @Override
    protected String getCommand() {
        return "article";
    }
}
