package net.jalsavo.papyrus;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * Opens the system mail composer with a subject, body and recipients. Each public share or send
 * call resets all of these first.
 */
public class PapyrusMailAgent extends PapyrusServiceAgent {
    /**
     * 이메일 발송 대리자.
     */
    public interface Delegate {

        /**
         * 이메일 작성 결과.
         */
        public void mailAgentDidComposeMail(PapyrusMailAgent mailAgent, boolean result);
    }

    /**
     * 이메일 제목.
     */
    private String mSubject;

    /**
     * 이메일 본문.
     */
    private String mMessageBody;

    /**
     * 이메일 본문이 HTML 형태인가?
     */
    private boolean mHtmlMessage;

    /**
     * 이메일 수신인.
     */
    private ArrayList<String> mRecipients;

    /**
     * 대리자.
     */
    private Delegate mDelegate;

    /**
     * 제목 지정.
     */
    public void setSubject(String subject) {
        mSubject = subject;
    }

    /**
     * 제목 반환.
     */
    public String getSubject() {
        return mSubject;
    }

    /**
     * 본문 지정.
     */
    public void setMessageBody(String messageBody) {
        mMessageBody = messageBody;
    }

    /**
     * 본문 반환.
     */
    public String getMessageBody() {
        return mMessageBody;
    }

    /**
     * 본문이 HTML 형태인가를 지정.
     */
    public void setHtmlMessage(boolean htmlMessage) {
        mHtmlMessage = htmlMessage;
    }

    /**
     * 본문이 HTML 형태인가를 반환.
     */
    public boolean isHtmlMessage() {
        return mHtmlMessage;
    }

    /**
     * 수신인 배열을 지정.
     */
    public void setReceipients(ArrayList<String> receipients) {
        mRecipients = receipients;
    }

    /**
     * 수신인 배열을 반환.
     */
    public ArrayList<String> getRecipients() {
        return mRecipients;
    }

    /**
     * 대리자를 지정.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * 텍스트 형식으로 이메일 작성. 임의의 텍스트를 공유하는 형태.
     */
    public void shareText(String text) {
        // The localized subject falls back to the given Korean text.
        setSubject(BKResources.getLocalizedString(R.string.msg_mail_001, "좋은 구절을 공유합니다."));
        setMessageBody(getMessageBodyForSharingText(text));
        setHtmlMessage(true);
        // Recipients are cleared so addresses from an earlier sendTo are not reused.
        mRecipients = null;

        composeMail();
    }

    /**
     * 파라미터를 사용하여 이메일 작성. 임의의 텍스트를 공유하는 형태.
     */
    public void shareWithParams(HashMap<String, String> params) {
        // A missing "title" key gives a null subject.
        String subject = params.get("title");
        String message = params.get("message");
        setSubject(subject);
        setMessageBody(getMessageBodyForSharingText(message));
        setHtmlMessage(true);
        mRecipients = null;

        composeMail();
    }

    /**
     * 이메일의 수신인 지정.
     */
    public void sendTo(ArrayList<String> recipients) {
        // Opens an empty, plain-text mail addressed to the given recipients.
        setSubject("");
        setMessageBody("");
        setHtmlMessage(false);
        mRecipients = recipients;

        composeMail();
    }

    /**
     * 이메일 작성 처리.
     */
    public void composeMail() {
        // 이메일 주소 가공.
        StringBuilder recipientsString = new StringBuilder();
        // Recipients are joined with commas, e.g. two addresses give "mailto:first,second". A null
        // or empty list leaves a bare "mailto:".
        if(mRecipients != null) {
            for(String recipient : mRecipients) {
                if(recipientsString.toString().length() > 0) // 이미 주소가 있다면 , 추가
                    recipientsString.append(",");

                recipientsString.append(recipient);
            }
        }

        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto links.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipientsString.toString()));
        // Needed because the activity is started from the application context, not from an
        // Activity.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        if(mHtmlMessage)
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mMessageBody));
        else
            sendIntent.putExtra(Intent.EXTRA_TEXT, mMessageBody);

        BaseKit.getApplication().startActivity(sendIntent);
    }

    /**
     * 이메일 본문 가져오기.
     */
    private String getMessageBodyForSharingText(String text) {
        // Inserts the text, as paragraphs, at the end of the body of the bundled sharing template.
        String templateString = BKAssetManager.getStringWithContentsOfFile("BaseKit/sharing_mail_template.xhtml");
        if(templateString == null || text == null)
            return templateString;
        return templateString.replace("</body>", getHtmlWithText(text) + "</body>");
    }

    /**
     * Wraps each newline-separated line in <p>. For example, "a\nb" gives
     * "<p>a</p>\n\n<p>b</p>\n\n". Null text throws.
     */
    private String getHtmlWithText(String text) {
        StringBuilder htmlBuilder = new StringBuilder(512);
        String[] paragraphs = text.split("\n");
        for(String paragraph : paragraphs) {
            htmlBuilder.append("<p>");
            htmlBuilder.append(paragraph);
            htmlBuilder.append("</p>");
            htmlBuilder.append("\n\n");
        }
        return htmlBuilder.toString();
    }
}
