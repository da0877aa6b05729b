/*
 * Reads the server's device registration reply, records its code in the static Device.code field
 * and, depending on the code, saves or clears the device uuid kept under DEVICEID in the private
 * APP_GLOBAL preferences.
 */
package com.gardelor.buysellxch.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gardelor.buysellxch.models.Device;

import org.json.JSONObject;

public class DeviceHelper {
    public static int getDeviceId(Context ctx,String jsonString) {
        SharedPreferences sp = ctx.getSharedPreferences("APP_GLOBAL",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("response")) {
                JSONObject responseObj = jsonObject.getJSONObject("response");
                int code = responseObj.getInt("code");
                // Set before the switch, so a later failure such as a missing uuid still leaves
                // the new code in Device.code.
                Device.code = code;
                Log.i("SVS","Received Code " + code);

                // Codes 1000 and 1002 store the uuid in Device.deviceuuid and preferences; 1001
                // reads the uuid but stores nothing; 1003 and 1004 remove the saved uuid; any
                // other code changes no preference.
                switch (code) {
                    case 1000:
                        String uuid = responseObj.getString("uuid");
                        Device.deviceuuid = uuid;
                        editor.putString("DEVICEID", uuid);
                        editor.commit();
                        break;
                    case 1001:
                        uuid = responseObj.getString("uuid");
                        break;
                    case 1002:
                        uuid = responseObj.getString("uuid");
                        Device.deviceuuid = uuid;
                        editor.putString("DEVICEID", uuid);
                        editor.commit();
                        break;
                    case 1003:
                        editor.remove("DEVICEID");
                        editor.commit();
                        break;
                    case 1004:
                        editor.remove("DEVICEID");
                        editor.commit();
                        break;

                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns the static field, not a local, so if the reply fails to parse before code is
        // read, the previous call's code comes back.
        return Device.code;

    }

}
