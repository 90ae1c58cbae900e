package com.lanretro.aquasmart.utility;

import com.lanretro.aquasmart.model.MultiJsonModel;
import com.lanretro.aquasmart.model.SingleJsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonUtil {

    /**
     * True when the text starts with a whole JSON object or array. Text after it is not looked at,
     * so a burst of objects "{..}{..}" counts as valid.
     */
    public static boolean isJSONValid(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException e) {
            try {
                new JSONArray(json);
            } catch (JSONException e1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a packet into a MultiJsonModel (data an object) or a SingleJsonModel (data a value);
     * null when it does not fit.
     */
    public static Object toModel(String json, Class<?> type) {
        try {
            JSONObject object = new JSONObject(json);
            String bad = object.has("bad") ? object.getString("bad") : null;
            if (type == MultiJsonModel.class) {
                JSONObject dataObject = object.getJSONObject("data");
                Map<String, String> data = new LinkedHashMap<>();
                Iterator<String> keys = dataObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    data.put(key, dataObject.getString(key));
                }
                return new MultiJsonModel(object.optString("sid"), object.optString("sad"), bad, object.optString("cmd"), data);
            }
            if (type == SingleJsonModel.class) {
                return new SingleJsonModel(object.optString("sid"), object.optString("sad"), bad, object.optString("cmd"), object.getString("data"));
            }
        } catch (Exception e) {
            Logger.e("JsonUtil", e.toString());
        }
        return null;
    }

    /**
     * Each object of the array as a MultiJsonModel; the ones that do not fit are left out.
     */
    public static ArrayList<MultiJsonModel> getJSONObjectListFromJSONArray(JSONArray array) {
        ArrayList<MultiJsonModel> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            MultiJsonModel model = (MultiJsonModel) toModel(array.optString(i), MultiJsonModel.class);
            if (model != null) {
                list.add(model);
            }
        }
        return list;
    }
}
