/*
 * Adapts the async HTTP library's byte-array callbacks into string callbacks: success, failure and
 * finish each forward to a no-op hook that subclasses override, and the body is first turned into
 * text by decode. A null body, or a charset the platform can't provide, reaches the hook as null
 * content.
 */
package com.raltenia.http;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;

/**
 * Callback of {@link HuaHttpClient}: the body arrives decoded as UTF-8 in
 * {@link #onSuccessActive} and {@link #onFailureActive}, and {@link #onFinishActive} ends every request.
 */
public class HuaResponseHandler extends AsyncHttpResponseHandler {

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccessActive(statusCode, decode(responseBody));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailureActive(statusCode, decode(responseBody), error);
    }

    @Override
    public void onFinish() {
        onFinishActive();
    }

    public void onSuccessActive(int statusCode, String content) {
    }

    public void onFailureActive(int statusCode, String content, Throwable error) {
    }

    public void onFinishActive() {
    }

    /**
     * Returns null rather than an empty string for a missing body, so hooks must check content for
     * null.
     */
    private static String decode(byte[] body) {
        if (body == null) {
            return null;
        }
        try {
            return new String(body, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
