/*
 * Builds the request for liking one article: it passes the article to its parent and names "like"
 * as the command.
 */
package net.jalsavo.papyrus.article;

public class ArticleLikeRequest extends ArticleDataRequest
{
    ///////////////////////
    // 생성자 & 소멸자 //
    ///////////////////////

    public ArticleLikeRequest(String article)
    {
        super(article);
    }
     
    //////////////
    // 접근자 //
    //////////////
    
    protected String getCommand()
    {
        return "like";
    }
}
