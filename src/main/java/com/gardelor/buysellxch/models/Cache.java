package com.gardelor.buysellxch.models;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * State shared across screens: image URLs whose download has started, and the drawer's items.
 */
public class Cache {
    public static HashMap<String, Boolean> imageDownloadStatus = new HashMap<String, Boolean>();
    public static ArrayList<DrawerItem> drawerItems;
}
