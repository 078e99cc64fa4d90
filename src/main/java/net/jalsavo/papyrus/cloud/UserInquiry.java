/*
 * Holds the four string fields of a user inquiry (email, telephone, message and an otid) with
 * plain setters and getters; it does no checking.
 */
package net.jalsavo.papyrus.cloud;

public class UserInquiry {

    private String mOtid;
    private String mEmail;
    private String mTel;
    private String mMessage;

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setTel(String tel) {
        mTel = tel;
    }

    public String getTel() {
        return mTel;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setOtid(String otid) {
        mOtid = otid;
    }

    public String getOtid() {
        return mOtid;
    }
}
