/*
 * Checks two text parsers: PayResult splits Alipay's result string into status and result, and
 * JsonParser.parseIatResult turns one speech-recognition chunk into text.
 */
package com.raltenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ParsersTest {

    @Test
    public void payResultReadsStatusAndResult() {
        // The result value holds a semicolon and nested braces, so it must run to the final
        // closing brace and not stop at the first ';' or '}'.
        PayResult paid = new PayResult("resultStatus={9000};memo={};result={partner=\"1\"&out_trade_no=\"A;1\""
                + "&success=\"true\"&sign_type=\"RSA\"&sign=\"x{y}z\"}");
        assertEquals("9000", paid.getResultStatus());
        assertEquals("partner=\"1\"&out_trade_no=\"A;1\"&success=\"true\"&sign_type=\"RSA\"&sign=\"x{y}z\"",
                paid.getResult());
        assertEquals("8000", new PayResult("resultStatus={8000};memo={处理中};result={}").getResultStatus());
        assertEquals("6001", new PayResult("resultStatus={6001};memo={用户取消};result={}").getResultStatus());
        // An empty string has no resultStatus field, so the status stays null.
        assertNull(new PayResult("").getResultStatus());
    }

    @Test
    public void iatChunkJoinsFirstCandidates() {
        String chunk = "{\"sn\":1,\"ls\":false,\"ws\":[{\"bg\":0,\"cw\":[{\"w\":\"买\",\"sc\":0},{\"w\":\"卖\",\"sc\":0}]},"
                + "{\"bg\":0,\"cw\":[{\"w\":\"玫瑰\",\"sc\":0}]},{\"bg\":0,\"cw\":[{\"w\":\"。\",\"sc\":0}]}]}";
        // Each ws entry contributes only its first cw candidate: "买" wins over "卖", then "玫瑰" and
        // "。" give "买玫瑰。".
        assertEquals("买玫瑰。", JsonParser.parseIatResult(chunk));
    }
}
