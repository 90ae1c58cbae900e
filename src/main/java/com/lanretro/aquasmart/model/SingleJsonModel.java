package com.lanretro.aquasmart.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One device packet whose data is a single value: {"sid","sad","cmd","data"} on the wire; bad is
 * kept in the model only.
 */
public class SingleJsonModel {

    private String sid;
    private String sad;
    private String bad;
    private String cmd;
    private String data;

    public SingleJsonModel(String sid, String sad, String bad, String cmd) {
        this(sid, sad, bad, cmd, null);
    }

    public SingleJsonModel(String sid, String sad, String bad, String cmd, String data) {
        this.sid = sid;
        this.sad = sad;
        this.bad = bad;
        this.cmd = cmd;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    /**
     * The packet without bad; a model built without data leaves the data key out.
     */
    public String toStringWithoutBAD() {
        try {
            return header().put("data", data).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public String toStringWithoutData() {
        try {
            return header().toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private JSONObject header() throws JSONException {
        return new JSONObject().put("sid", sid).put("sad", sad).put("cmd", cmd);
    }
}
