/*
 * Builds plain text from one speech-recognition result chunk by appending the first candidate word
 * of each entry in the ws array.
 */
package com.raltenia.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /** Joins the words ws[i].cw[0].w of one iFlytek dictation (IAT) result chunk. */
    public static String parseIatResult(String json) {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                text.append(candidates.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            // A malformed chunk stops the parse where it failed, and the text gathered so far is
            // still returned, possibly empty.
            LogCat.i("parseIatResult " + e);
        }
        return text.toString();
    }
}
