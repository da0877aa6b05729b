/*
 * Holds six contact channels as plain strings, each set and read on its own. Nothing is checked or
 * required, so any channel stays null until its setter runs, and readers must test each one before
 * they show or dial it.
 */
package com.gardelor.buysellxch.models;

/**
 * How to reach the publisher of an advert.
 */
public class ContactInfo {

    private String phone;
    private String mobile;
    private String sms;
    private String skype;
    private String email;
    private String web;

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getSms() { return sms; }
    public void setSms(String sms) { this.sms = sms; }
    public String getSkype() { return skype; }
    public void setSkype(String skype) { this.skype = skype; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getWeb() { return web; }
    public void setWeb(String web) { this.web = web; }
}
