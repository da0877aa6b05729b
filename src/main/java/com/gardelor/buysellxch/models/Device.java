/*
 * Static fields, so the whole process shares one reply.
 */
package com.gardelor.buysellxch.models;

/**
 * The last device registration reply: its code and the uuid the server gave this device.
 */
public class Device {
    public static int code;
    public static String deviceuuid;
}
