/*
 * DataUpdater.parseUserJson fills this for tag 10. userid is -1 and displayname is empty when the
 * reply leaves them out. deviceuuid comes from the reply's "uuid" field and is null when that
 * field is missing.
 */
package com.gardelor.buysellxch.models;

/**
 * The server's reply to a login.
 */
public class UserLoginObj {

    private int code;
    private String message;
    private String deviceuuid;
    private long userid;
    private String displayname;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getDeviceuuid() { return deviceuuid; }
    public void setDeviceuuid(String deviceuuid) { this.deviceuuid = deviceuuid; }
    public long getUserid() { return userid; }
    public void setUserid(long userid) { this.userid = userid; }
    public String getDisplayname() { return displayname; }
    public void setDisplayname(String displayname) { this.displayname = displayname; }
}
