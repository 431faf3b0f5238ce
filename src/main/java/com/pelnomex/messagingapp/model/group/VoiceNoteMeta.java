/*
 * Describes a voice note as a Meta typed audio, either built locally from an id and url or parsed
 * from JSON.
 */
package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.base.Meta;
import com.pelnomex.messagingapp.utils.Constants;

import org.json.JSONObject;

public class VoiceNoteMeta extends Meta {
    private String url, relPath, subType;

    public VoiceNoteMeta(String id, String url) {
        setId(id);
        setType(Constants.CHAT_DATA_TYPE.audio.toString());
        this.url = url;
        // A locally built note uses the same url as its relative path.
        this.relPath = url;
    }

    public static VoiceNoteMeta fromJson(JSONObject jsonObject) {
        return fromJson(jsonObject.toString());
    }

    public static VoiceNoteMeta fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, VoiceNoteMeta.class);
    }

    public String getUrl() {
        return url;
    }

    public String getRelPath() {
        return relPath;
    }

    public String getSubType() {
        return subType;
    }

    public String getFilename() {
        // Takes the text after the last slash, e.g. "a/b/note.m4a" gives "note.m4a"; with no slash
        // the whole url is returned.
        return url.substring(url.lastIndexOf("/")+1);
    }
}
