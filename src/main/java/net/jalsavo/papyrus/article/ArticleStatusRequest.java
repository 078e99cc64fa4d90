/*
 * Builds the request that asks for one article's status: it passes the article to its parent and
 * names "status" as the command.
 */
package net.jalsavo.papyrus.article;

public class ArticleStatusRequest extends ArticleDataRequest
{
    ///////////////////////
    // 생성자 & 소멸자 //
    ///////////////////////

    public ArticleStatusRequest(String article)
    {
        super(article);
    }
    
    //////////////
    // 접근자 //
    //////////////
     
    protected String getCommand()
    {
        return "status";
    }
}
