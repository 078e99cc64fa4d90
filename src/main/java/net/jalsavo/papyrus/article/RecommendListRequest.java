/*
 * Builds the request for one article's recommendation list: it passes the article to its parent
 * and names "recommend" as the command.
 */
package net.jalsavo.papyrus.article;

public class RecommendListRequest extends ArticleDataRequest
{
    ///////////////////////
    // 생성자 & 소멸자 //
    ///////////////////////

    public RecommendListRequest(String article)
    {
        super(article);
    }
    
    //////////////
    // 접근자 //
    //////////////
    
    protected String getCommand()
    {
        return "recommend";
    }
}
