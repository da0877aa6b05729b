/*
 * DataUpdater.parseUserJson fills this for tag 9. display gets the reply's "displayname", and
 * userid is -1 when the reply has none.
 */
package com.gardelor.buysellxch.models;

/**
 * The server's reply to a registration.
 */
public class UserRegisterObj {

    private int code;
    private String message;
    private long userid;
    private String display;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public long getUserid() { return userid; }
    public void setUserid(long userid) { this.userid = userid; }
    public String getDisplay() { return display; }
    public void setDisplay(String display) { this.display = display; }
}
