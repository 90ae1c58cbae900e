/*
 * Carries one device packet (sid, sad, bad, cmd and a map of string fields), turns it into JSON
 * with or without bad, and passes it between Android components as a Parcelable. Both JSON forms
 * go through toJson.
 */
package com.lanretro.aquasmart.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One device packet whose data is a map of numbered fields, kept in the order they were put.
 */
public class MultiJsonModel implements Parcelable {

    private String sid;
    private String sad;
    private String bad;
    private String cmd;
    private HashMap<String, String> data;

    public MultiJsonModel(String sid, String sad, String bad, String cmd, Map<String, String> data) {
        this.sid = sid;
        this.sad = sad;
        this.bad = bad;
        this.cmd = cmd;
        // Copies into a LinkedHashMap, so the model keeps the fields in the caller's order and
        // later changes to the caller's map do not reach it.
        this.data = new LinkedHashMap<>(data);
    }

    public HashMap<String, String> getData() {
        // Returns the model's own map, so changes made through it show up in every later toJson
        // and parcel.
        return data;
    }

    public String getBad() {
        return bad;
    }

    public void setBad(String bad) {
        this.bad = bad;
    }

    /**
     * The wire form of a request: {"sid","sad","cmd","data":{...}}.
     */
    public String toStringWithoutBAD() {
        return toJson(false);
    }

    public String toMapString() {
        return data.toString();
    }

    /**
     * The whole model, bad included, as JSON that JsonUtil.toModel reads back.
     */
    @Override
    public String toString() {
        return toJson(true);
    }

    private String toJson(boolean withBad) {
        try {
            // With org.json, putting a null value removes the key, so a null sid, sad, bad or cmd
            // is simply absent from the text.
            JSONObject json = new JSONObject().put("sid", sid).put("sad", sad);
            if (withBad) {
                json.put("bad", bad);
            }
            return json.put("cmd", cmd).put("data", new JSONObject(data)).toString();
        } catch (JSONException e) {
            // A JSON failure yields an empty string, not an exception, so callers must be ready
            // for "".
            return "";
        }
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (sid, sad, bad, cmd, count, then key/value pairs) must match the read
        // order in createFromParcel exactly.
        dest.writeString(sid);
        dest.writeString(sad);
        dest.writeString(bad);
        dest.writeString(cmd);
        dest.writeInt(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Creator<MultiJsonModel> CREATOR = new Creator<MultiJsonModel>() {
        @Override
        public MultiJsonModel createFromParcel(Parcel in) {
            String sid = in.readString();
            String sad = in.readString();
            String bad = in.readString();
            String cmd = in.readString();
            Map<String, String> data = new LinkedHashMap<>();
            // Counts down from the written size; with two fields the loop reads two key/value
            // pairs and stops at zero.
            for (int i = in.readInt(); i > 0; i--) {
                data.put(in.readString(), in.readString());
            }
            return new MultiJsonModel(sid, sad, bad, cmd, data);
        }

        @Override
        public MultiJsonModel[] newArray(int size) {
            return new MultiJsonModel[size];
        }
    };
}
