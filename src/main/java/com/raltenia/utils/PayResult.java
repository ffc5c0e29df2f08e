/*
 * Splits a pay result string into its fields with one regex scan, keeping resultStatus and result
 * and skipping memo.
 */
package com.raltenia.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Alipay's pay result string: resultStatus={9000};memo={...};result={...}. */
public class PayResult {
    /**
     * The lazy body and the lookahead let a value hold braces or semicolons: a field ends only at
     * a '}' followed by ';' and another known key, or at the end of the input.
     */
    private static final Pattern FIELD = Pattern.compile(
            "(resultStatus|memo|result)=\\{(.*?)\\}(?=;(?:resultStatus|memo|result)=\\{|$)", Pattern.DOTALL);

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        // A null input leaves both fields null.
        if (rawResult == null) {
            return;
        }
        Matcher m = FIELD.matcher(rawResult);
        while (m.find()) {
            if ("resultStatus".equals(m.group(1))) {
                resultStatus = m.group(2);
            } else if ("result".equals(m.group(1))) {
                result = m.group(2);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
