package net.jalsavo.papyrus.cloud;

/**
 * The cloud user's name and email, as MainCloud keeps them in user.xml and sends them to
 * "<user>/info".
 */
public class UserInfo {

    private String mName;
    private String mEmail;

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * An edit is made on a copy, so the cloud's own record changes only once the save succeeds.
     */
    public UserInfo copy() {
        UserInfo userInfo = new UserInfo();
        userInfo.setName(mName);
        userInfo.setEmail(mEmail);
        return userInfo;
    }
}
