/*
 * Pairs a label with a resource id and an integer type code for one drawer row. The constructor
 * sets all three, and the setters can change them later. Nothing here checks the type, so whoever
 * reads it decides which screen opens.
 */
package com.gardelor.buysellxch.models;

/**
 * One entry of the navigation drawer. The type says which screen it opens.
 */
public class DrawerItem {

    private String itemName;
    private int resourceID;
    private int type;

    public DrawerItem(String itemName, int resourceID, int type) {
        this.itemName = itemName;
        this.resourceID = resourceID;
        this.type = type;
    }

    public String getItemName() { return itemName; }
    public void setItemName(String itemName) { this.itemName = itemName; }
    public int getResourceID() { return resourceID; }
    public void setResourceID(int resourceID) { this.resourceID = resourceID; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
