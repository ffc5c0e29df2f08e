/*
 * Sends one file and a token in a single multipart POST over HttpURLConnection and writes the
 * parts by hand: the token part, then the file part's headers, the raw file bytes and a closing
 * boundary. The outcome comes back as an UploadResult whose flag is false after any exception.
 */
package com.raltenia.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/** Uploads a file as multipart/form-data: the part "file" and the text part "token". */
public class UploadUtils {
    private static final int TIMEOUT = 1000 * 30;
    private static final String CRLF = "\r\n";

    public static class UploadResult {
        /** True when the server answered 200. */
        public boolean uploadSuccess;
        /** The server's reply, or null. */
        public String returnStr;
    }

    /** Blocking POST; runs off the UI thread. Returns an {@link UploadResult}. */
    public Object post(String url, File file, String mime, String token) {
        UploadResult result = new UploadResult();
        // A random boundary is unlikely to appear inside the file bytes, where it would end the
        // part early.
        String boundary = "----" + UUID.randomUUID().toString();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // Each part opens with --boundary, and its headers end with a blank line; a null token
            // is sent as an empty value.
            out.write(("--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"token\"" + CRLF + CRLF
                    + (token == null ? "" : token) + CRLF
                    + "--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + CRLF
                    + "Content-Type: " + mime + CRLF + CRLF).getBytes("utf-8"));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            // The CRLF ends the file data, and the trailing -- after the boundary marks the last
            // part.
            out.write((CRLF + "--" + boundary + "--" + CRLF).getBytes("utf-8"));
            out.close();
            int code = conn.getResponseCode();
            result.uploadSuccess = code == HttpURLConnection.HTTP_OK;
            // Statuses below 400 are read from the input stream and the rest from the error
            // stream; a 201 reply, for example, fills returnStr but still counts as a failure,
            // since only 200 passes.
            result.returnStr = HttpUrlConnectionUtils.readString(
                    code < 400 ? conn.getInputStream() : conn.getErrorStream());
        } catch (Exception e) {
            LogCat.i("upload " + e);
            result.uploadSuccess = false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
