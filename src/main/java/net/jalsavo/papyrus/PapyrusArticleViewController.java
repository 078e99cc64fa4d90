/*
 * Reader screen for articles built on the book view controller: it picks a tablet or phone layout,
 * keeps a reference to the main ArticleStore once attributes are initialized and implements the
 * store's observer interface. The button handlers and observer callbacks have empty bodies here,
 * so store events and presses of the like, recommend and share buttons change nothing in this
 * class.
 */
package net.jalsavo.papyrus;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusArticleViewController extends PapyrusBookViewController implements ArticleStore.StoreObserver {

    private ArticleStore mArticleStore;

    public String getXmlName() {
        // The layout name depends only on BaseKit.isTablet().
        return BaseKit.isTablet() ? "articleview_controller_tablet" : "articleview_controller_phone";
    }

    public void initAttributes() {
        super.initAttributes();

        // Base attributes are set up first; the main store is then fetched and kept for the
        // controller's lifetime.
        mArticleStore = ArticleStore.getMainStore();
    }

    protected void viewDidLoad() {
        super.viewDidLoad();


    }

    protected void likeButtonPressed(View sender) {

    }

    protected void recommendButtonPressed(View sender) {

    }

    protected void shareButtonPressed(View sender) {

    }

    public void articleStoreWillStartDownloadArticle(ArticleStore store, String identifier, long contentLength) {

    }

    public void articleStoreDidReceivePortionOfArticle(ArticleStore store, String identifier, long length) {

    }

    public void articleStoreDidFinishDownloadArticle(ArticleStore store, String identifier) {

    }

    public void articleStoreDidFailToDownloadArticleWithError(ArticleStore store, String identifier, int errorCode) {

    }

    public void articleStoreDidLikeArticle(ArticleStore store, String identifier) {

    }

    public void articleStoreDidFailToLikeArticleWithError(ArticleStore store, String identifier, int errorCode) {

    }

    public void articleStoreDidReceiveStatusForArticle(ArticleStore store, HashMap<String, Object> statusDict, String identifier) {

    }

    public void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore store, String identifier, int errorCode) {

    }

    public void articleStoreDidReceiveRecommendListForArticle(ArticleStore store, ArrayList<Object> itemList, String identifier) {

    }

    public void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore store, String identifier, int errorCode) {

    }

}
