/*
 * Turns server JSON replies about adverts into model objects and fetches stored adverts through
 * the DB singleton. The retrieveLatestAds overloads only forward paging arguments to DB, filling
 * in 0 and 10 when none are given. Each parse method expects a top-level "response" object and
 * reads numeric fields as strings converted with Integer.parseInt, Long.parseLong or
 * Double.parseDouble, so a number sent as non-numeric text aborts the parse. The parsers share no
 * state; on failure the advert list parser returns what it built so far, while the single-reply
 * parsers fall back to null or a fixed string.
 */
package com.gardelor.buysellxch.helpers;

import android.content.Context;
import android.util.Log;

import com.gardelor.buysellxch.models.AdFeature;
import com.gardelor.buysellxch.models.AdItem;
import com.gardelor.buysellxch.models.AdvertResponseObject;
import com.gardelor.buysellxch.models.ContactInfo;
import com.gardelor.buysellxch.models.MediaItem;
import com.gardelor.buysellxch.models.TransactionObj;
import com.gardelor.buysellxch.models.UpdateAdObj;
import com.gardelor.buysellxch.server.DB;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdHelper {

    /**
     * Passes 0 and 10 straight to DB.getAdItems; unlike the category overload it applies no range
     * check.
     */
    public static ArrayList<AdItem> retrieveLatestAds(Context ctx) {
        return DB.getInstance(ctx).getAdItems(0, 10);
    }

    /**
     * No range check here, so unlike the category overload an empty or reversed range is passed to
     * DB as is.
     */
    public static ArrayList<AdItem> retrieveLatestAds(Context ctx, int start, int limit) {
        return DB.getInstance(ctx).getAdItems(start, limit);
    }

    public static ArrayList<AdItem> retrieveLatestAds(Context ctx, String categoryid) {
        return retrieveLatestAds(ctx, 0, 10, categoryid);
    }

    public static ArrayList<AdItem> retrieveLatestAds(Context ctx, int startindex, int endindex, String categoryid) {
        // The second number must exceed the first: with startindex 10 and endindex 10 the
        // difference is 0 and the method returns null before touching DB, so callers must handle
        // null as well as a list.
        if (endindex - startindex <= 0)
            return null;

        return DB.getInstance(ctx).getAdItems(startindex, endindex, categoryid);
    }

    /**
     * Parses the ads in a server response.
     *
     * @param tag 3 makes every parsed ad visible on the menu
     */
    public static SortedSet<AdItem> retrieveAdItems(Context ctx, String jsonString, int tag) {

        // A TreeSet orders ads by AdItem's own comparison and silently drops any ad that compares
        // equal to one already added.
        SortedSet<AdItem> objects = new TreeSet<AdItem>();
        // Holds the id of the ad being parsed, for the error log; it is set only after the id
        // parses, so a failure on an ad's id logs the previous ad's id, or -1 for the first ad.
        long currAdid = -1;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("response")) {
                JSONObject responseObj = jsonObject.getJSONObject("response");
                // Read once and stamped on every ad below; a missing key throws before any ad is
                // parsed, leaving the set empty.
                String lastupdated = responseObj.getString("lastupdated");
                JSONArray itemArray = responseObj.getJSONArray("ads");
                for (int i = 0; i < itemArray.length(); i++) {

                    JSONObject item = itemArray.getJSONObject(i);
                    AdItem ad = new AdItem();
                    // Numeric fields arrive as strings; a non-numeric value throws
                    // NumberFormatException, which ends the whole loop, not just this ad.
                    ad.setId(Integer.parseInt(item.getString("id")));
                    currAdid = ad.getId();
                    ad.setCategoryid(Integer.parseInt(item.getString("categoryid")));
                    ad.setUrgent(Integer.parseInt(item.getString("urgent")) > 0);
                    ad.setFeatured(Integer.parseInt(item.getString("featured")) > 0);
                    // Any positive onmenu value counts as visible; 0 or a negative value hides the
                    // ad, though tag 3 later overrides this.
                    ad.setVisibleOnMenu(Integer.parseInt(item.getString("onmenu")) > 0);
                    Log.i("VIK", "Visibile " + item.getString("onmenu"));
                    ad.setDatePublished(item.getString("date_posted"));
                    ad.setEndDate(item.getString("date_expires"));
                    ad.setTitle(item.getString("title"));
                    ad.setDescription(item.getString("description"));
                    ad.setLocation(item.getString("location"));
                    ad.setDisplayPrice(item.getString("price"));
                    ad.setStatus(Integer.parseInt(item.getString("status")));

                    JSONArray adFeatureArray = item.getJSONArray("features");
                    // Features are sorted by AdFeature's comparison with equal entries dropped,
                    // while media items below keep server order in a plain list.
                    SortedSet<AdFeature> adFeatures = new TreeSet<>();
                    for (int j = 0; j < adFeatureArray.length(); j++) {
                        JSONObject adFeature = adFeatureArray.getJSONObject(j);
                        AdFeature feature = new AdFeature();
                        feature.setOrder(Integer.parseInt(adFeature.getString("order")));
                        feature.setKey(adFeature.getString("feature"));
                        feature.setValue(adFeature.getString("text"));
                        feature.setFeatureid(Long.parseLong(adFeature.getString("featureid")));
                        adFeatures.add(feature);
                    }
                    ad.setFeatures(adFeatures);

                    JSONArray mediaArray = item.getJSONArray("mediaitems");
                    ArrayList<MediaItem> mediaItems = new ArrayList<>();
                    for (int j = 0; j < mediaArray.length(); j++) {
                        JSONObject mediaObj = mediaArray.getJSONObject(j);
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.setMediaID(Long.parseLong(mediaObj.getString("mediaid")));
                        mediaItem.setDescription(mediaObj.getString("description"));
                        mediaItem.setMediaType(mediaObj.getString("mime"));
                        mediaItem.setMediaUrl(mediaObj.getString("url"));
                        mediaItem.setWidth(Integer.parseInt(mediaObj.getString("width")));
                        mediaItem.setHeight(Integer.parseInt(mediaObj.getString("height")));
                        mediaItems.add(mediaItem);
                    }
                    ad.setMediaItems(mediaItems);

                    // contactinfo itself must exist, but each channel inside is optional; absent
                    // keys leave that ContactInfo field at its default.
                    JSONObject contactObj = item.getJSONObject("contactinfo");
                    ContactInfo contactInfo = new ContactInfo();
                    if (contactObj.has("email"))
                        contactInfo.setEmail(contactObj.getString("email"));
                    if (contactObj.has("phone"))
                        contactInfo.setPhone(contactObj.getString("phone"));
                    if (contactObj.has("skype"))
                        contactInfo.setSkype(contactObj.getString("skype"));
                    if (contactObj.has("sms"))
                        contactInfo.setSms(contactObj.getString("sms"));
                    if (contactObj.has("mobile"))
                        contactInfo.setMobile(contactObj.getString("mobile"));
                    if (contactObj.has("web"))
                        contactInfo.setWeb(contactObj.getString("web"));
                    ad.setContactInfo(contactInfo);
                    ad.setLastupdated(lastupdated);
                    // Applied after onmenu was read, so with tag 3 an ad whose onmenu is 0 still
                    // ends up visible.
                    if (tag == 3)
                        ad.setVisibleOnMenu(true);
                    objects.add(ad);
                }
            }

        } catch (Exception ex) {
            // Ads parsed before the failing one stay in the set and are returned; nothing tells
            // the caller the list was cut short.
            ex.printStackTrace();
            Log.e("SVS", "error for " + currAdid);
        }
        return objects;
    }

    /**
     * Returns null when there is no response object or any field fails to parse; otherwise
     * optional fields fall back to an empty message, status -1 and adid -1.
     */
    public static AdvertResponseObject parsePutAdvertResponse(Context ctx, String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("response")) {
                JSONObject response = jsonObject.getJSONObject("response");
                // code is the one required field; without it getString throws and the method
                // returns null.
                int code = Integer.parseInt(response.getString("code"));
                String message = "";
                if (response.has("message"))
                    message = response.getString("message");
                int status = -1;
                if (response.has("status"))
                    status = Integer.parseInt(response.getString("status"));
                int adid = -1;
                if (response.has("adid"))
                    adid = Integer.parseInt(response.getString("adid"));

                // Unlike retrieveAdItems this keeps features in a list, in the order the server
                // sent them, with no deduplication; an absent features key gives an empty list
                // rather than null.
                ArrayList<AdFeature> adFeatures = new ArrayList<>();
                if (response.has("features")) {
                    JSONArray adFeatureArray = response.getJSONArray("features");
                    for (int j = 0; j < adFeatureArray.length(); j++) {
                        JSONObject adFeature = adFeatureArray.getJSONObject(j);
                        AdFeature feature = new AdFeature();
                        feature.setOrder(Integer.parseInt(adFeature.getString("order")));
                        feature.setKey(adFeature.getString("feature"));
                        feature.setValue(adFeature.getString("text"));
                        feature.setFeatureid(Long.parseLong(adFeature.getString("featureid")));
                        adFeatures.add(feature);
                    }
                }
                return new AdvertResponseObject(status, code, message, adid, adFeatures);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return null;
    }

    /**
     * Same reply shape as parsePutAdvertResponse but keeps only code, message and features; errors
     * are swallowed without logging and yield null.
     */
    public static UpdateAdObj parseUpdateAdvertResponse(Context ctx, String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("response")) {
                JSONObject response = jsonObject.getJSONObject("response");
                int code = Integer.parseInt(response.getString("code"));
                String message = "";
                if (response.has("message"))
                    message = response.getString("message");

                ArrayList<AdFeature> adFeatures = new ArrayList<>();
                if (response.has("features")) {
                    JSONArray adFeatureArray = response.getJSONArray("features");
                    for (int j = 0; j < adFeatureArray.length(); j++) {
                        JSONObject adFeature = adFeatureArray.getJSONObject(j);
                        AdFeature feature = new AdFeature();
                        feature.setOrder(Integer.parseInt(adFeature.getString("order")));
                        feature.setKey(adFeature.getString("feature"));
                        feature.setValue(adFeature.getString("text"));
                        feature.setFeatureid(Long.parseLong(adFeature.getString("featureid")));
                        adFeatures.add(feature);
                    }
                }
                UpdateAdObj obj = new UpdateAdObj();
                obj.setCode(code);
                obj.setMessage(message);
                obj.setFeatures(adFeatures);

                return obj;
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Returns a filled TransactionObj only when response carries a transaction object; otherwise
     * it logs response.code and returns null, as it also does on any parse error.
     */
    public static TransactionObj parseTransactionJson(Context ctx, String jsonString) {
        TransactionObj responseObject = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("response")) {
                JSONObject response = jsonObject.getJSONObject("response");
                if (response.has("transaction")) {
                    JSONObject transaction = response.getJSONObject("transaction");
                    responseObject = new TransactionObj();
                    responseObject.setTransactionid(transaction.getString("transactionid"));
                    responseObject.setAdid(Long.parseLong(transaction.getString("adid")));
                    responseObject.setStatus(Integer.parseInt(transaction.getString("status")));
                    // amountdue is parsed as a double from its string form, e.g. "12.50" becomes
                    // 12.5.
                    responseObject.setAmountDue(Double.parseDouble(transaction.getString("amountdue")));

                } else {
                    // If code is also missing here, getString throws and the outer catch returns
                    // null, the same result as the logged path.
                    int code = Integer.parseInt(response.getString("code"));
                    Log.i("SVS", "Server returned " + code);
                }
                return responseObject;

            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Four outcomes: the server message, "N/A" when response has no message, null when the reply
     * has no response object, and "Error" when the JSON cannot be parsed.
     */
    public static String parseMediaUploadJson(Context ctx, String jsonString) {
        String responseMsg = "Error";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("response")) {
                JSONObject response = jsonObject.getJSONObject("response");
                if (response.has("message"))
                    responseMsg = response.getString("message");
                else
                    responseMsg = "N/A";
            } else {
                responseMsg = null;

            }
        } catch (Exception ex) {

        }
        return responseMsg;
    }
}
