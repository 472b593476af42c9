// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): a signed-in account
// the app keeps in the SDK's local account store.
package com.yazilimekibi.instalib.database.models;

public class AppUserModel {
    private int uid;
    private Long userId;
    private String userName;
    private String fullName;
    private String profilePictureUrl;
    private String cookie;
    private boolean isDefault;

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getProfilePictureUrl() { return profilePictureUrl; }
    public void setProfilePictureUrl(String profilePictureUrl) { this.profilePictureUrl = profilePictureUrl; }
    public String getCookie() { return cookie; }
    public void setCookie(String cookie) { this.cookie = cookie; }
    public boolean isDefault() { return isDefault; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
}
