/*
 * Parses the brands list from a server reply into Brand objects, stamping each with the reply's
 * lastupdated value, and returns them as a list ordered by Brand's own comparison.
 */
package com.gardelor.buysellxch.helpers;

import android.content.Context;

import com.gardelor.buysellxch.models.Brand;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandHelper {
    public static ArrayList<Brand> parseBrandJSON(Context ctx, String jsonString) {
        // Collecting into a TreeSet sorts brands and drops any that compare equal; the set is then
        // copied into the ArrayList callers get.
        SortedSet<Brand> objects = new TreeSet<Brand>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("response")) {
                JSONObject responseObj = jsonObject.getJSONObject("response");
                String lastupdated = responseObj.getString("lastupdated");
                JSONArray brandsArray = responseObj.getJSONArray("brands");
                for (int i = 0; i < brandsArray.length(); i++) {

                    JSONObject brandObj = brandsArray.getJSONObject(i);
                    Brand brand = new Brand();
                    brand.setBrandid(Integer.parseInt(brandObj.getString("id")));
                    brand.setTitle(brandObj.getString("title"));
                    brand.setIconUrl(brandObj.getString("iconurl"));
                    brand.setDataUrl(brandObj.getString("dataurl"));
                    brand.setLastupdated(lastupdated);
                    objects.add(brand);

                }
            }
        } catch (Exception ex) {
            // On any error the brands parsed so far are still returned, so the result is never
            // null but may be empty or partial.
            ex.printStackTrace();

        }

        ArrayList<Brand> brands = new ArrayList<Brand>();
        brands.addAll(objects);
        return brands;
    }
}
