/*
 * DataUpdater.parseUserJson fills this for tag 14 with the code, the message and the display name.
 * facebookid is -1 when the reply has none, and the userid in the reply is not kept here.
 */
package com.gardelor.buysellxch.models;

/**
 * The server's reply to linking a Facebook account.
 */
public class UserFBLinkObj {

    private int code;
    private String message;
    private long facebookid;
    private String displayname;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public long getFacebookid() { return facebookid; }
    public void setFacebookid(long facebookid) { this.facebookid = facebookid; }
    public String getDisplayname() { return displayname; }
    public void setDisplayname(String displayname) { this.displayname = displayname; }
}
