package com.miretia.nativev3.domain;

import org.json.JSONException;
import org.json.JSONObject;

/** The support capabilities answer for one account; anything unrecognised throws, which callers treat as no capability. */
public final class SupportCapabilities {
    public final boolean manage;

    public SupportCapabilities(JSONObject data, String uid) throws JSONException {
        // The answer must name this owner, and manage must be a real boolean.
        if (data == null || uid == null || !uid.equals(data.optString("owner_uid")) || !(data.opt("manage") instanceof Boolean)) {
            throw new JSONException("Support capabilities unrecognized");
        }
        manage = data.getBoolean("manage");
    }
}
