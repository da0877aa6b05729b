/*
 * Parses server replies into the category tree and into the preset features per category.
 * parseCategoryJson hands the top-level categories array to processArrayNode, which recurses into
 * each node's items array and returns every level as a list sorted by CategoryItem's comparison.
 * Preset features are parsed flat into a sorted set.
 */
package com.gardelor.buysellxch.helpers;

import android.content.Context;

import com.gardelor.buysellxch.models.CategoryItem;
import com.gardelor.buysellxch.models.PresetFeature;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryHelper {

    public static ArrayList<CategoryItem> parseCategoryJson(Context ctx, String jsonString) {
        SortedSet<CategoryItem> objects = new TreeSet<CategoryItem>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("response")) {
                JSONObject responseObj = jsonObject.getJSONObject("response");
                String lastupdated = responseObj.getString("lastupdated");
                JSONArray catArray = responseObj.getJSONArray("categories");
                // addAll runs only after the whole recursion returns, so one bad node anywhere in
                // the tree leaves the result empty rather than partial.
                objects.addAll(processArrayNode(ctx, catArray, -1, lastupdated));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ArrayList<CategoryItem> categoryItems = new ArrayList<CategoryItem>();
        categoryItems.addAll(objects);
        return categoryItems;
    }

    /**
     * Builds one level of the tree: each item takes parentid from the caller and its children are
     * built with its own id, so a category with catid 5 passes 5 to its items while top-level
     * entries get -1. Errors are not caught here and propagate to the caller.
     */
    private static ArrayList<CategoryItem> processArrayNode(Context ctx,
                                                            JSONArray itemsArr, long parentid, String lastupdated) throws JSONException {
        SortedSet<CategoryItem> objects = new TreeSet<CategoryItem>();
        for (int j = 0; j < itemsArr.length(); j++) {

            JSONObject item = itemsArr.getJSONObject(j);
            CategoryItem citem = new CategoryItem();
            citem.setId(Integer.parseInt(item.getString("catid")));
            citem.setTitle(item.getString("title"));
            // Any value above 0 sets the end-node flag; 0 or below clears it.
            citem.setEndNode(Integer.parseInt(item.getString("endnode")) > 0);
            citem.setParentid(parentid);
            citem.setLastupdated(lastupdated);
            if (item.has("items")) {
                JSONArray jsonArray = item.getJSONArray("items");
                citem.setCategoryItems(processArrayNode(ctx, jsonArray, citem.getId(), lastupdated));
            }
            objects.add(citem);
        }
        ArrayList<CategoryItem> categoryItems = new ArrayList<CategoryItem>();
        categoryItems.addAll(objects);
        return categoryItems;
    }

    public static SortedSet<PresetFeature> parsePresetJson(Context ctx, String jsonString) {
        SortedSet<PresetFeature> objects = new TreeSet<PresetFeature>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("response")) {

                JSONObject responseObj = jsonObject.getJSONObject("response");
                // The value is discarded, but getString still throws when lastupdated is absent,
                // which leaves the returned set empty.
                responseObj.getString("lastupdated");
                JSONArray catArray = responseObj.getJSONArray("presetfeatures");
                for (int i = 0; i < catArray.length(); i++) {
                    JSONObject object = catArray.getJSONObject(i);
                    PresetFeature feature = new PresetFeature();
                    feature.setOrder(Integer.parseInt(object.getString("order")));
                    feature.setCategoryid(Long.parseLong(object.getString("categoryid")));
                    feature.setFeaturekey(object.getString("featurekey"));
                    // The TreeSet orders features by PresetFeature's comparison and drops entries
                    // that compare equal.
                    objects.add(feature);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return objects;
    }

}
