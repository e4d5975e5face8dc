package com.qiniu.droid.rtc;

/**
 * 远端用户信息
 */
public class QNRTCUser {

    private String mUserId;

    private String mUserData;

    /**
     * Leaves both the user id and the user data null until a setter runs.
     */
    public QNRTCUser() {
    }

    /**
     * userData is the pass-through data supplied at join and may be null.
     */
    public QNRTCUser(String userId, String userData) {
        this.mUserId = userId;
        this.mUserData = userData;

    }

    /**
     * 获取 User ID
     *
     * @return User ID
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * 设置 User ID
     *
     * @param userId User ID
     */
    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    /**
     * 获取 User Data
     *
     * @return User Data
     */
    public String getUserData() {
        return mUserData;
    }

    /**
     * 设置 User Data
     *
     * @param userData User Data
     */
    public void setUserData(String userData) {
        this.mUserData = userData;
    }
}
