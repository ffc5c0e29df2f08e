/*
 * A clickable text span with an optional color and underline. When clicked it opens
 * WebBaseActivity with its url as the "url" extra, and a blank url makes the click do nothing.
 */
package com.raltenia.order.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.raltenia.order.huaorderflutter.WebBaseActivity;
import com.raltenia.utils.StringUtils;

public class ShuoMClickableSpan extends ClickableSpan {

    private String string;
    private Context context;
    private String color;
    private String url;
    private boolean hasLine;

    public ShuoMClickableSpan(Context context, String string, String color, String url, boolean hasLine) {
        this.string = string;
        this.context = context;
        this.color = color;
        this.url = url;
        this.hasLine = hasLine;

    }

    @Override
    public void updateDrawState(TextPaint ds) {
        try {
            // A color without "#" is prefixed and written back, so "ff0000" becomes "#ff0000" and
            // the prefix is added only once. An unparsable color makes parseColor throw, and the
            // catch below leaves the paint unchanged from that point.
            if (!StringUtils.isBlank(color)) {
                //  设置文本颜色
                if (!color.contains("#"))
                    color = "#" + color;
                ds.setColor(Color.parseColor(color));
            }
            if (hasLine) {
                // 下划线
                ds.setFlags(Paint.UNDERLINE_TEXT_FLAG);
                // setFlags replaces every paint flag with the underline flag, which clears
                // anti-aliasing, so it has to be enabled again afterwards.
                ds.setAntiAlias(true);
                //  设置是否清楚文本锯齿
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View widget) {
        if (!StringUtils.isBlank(url)) {
            Intent i = new Intent();
            i.putExtra("url", url);
            i.setClass(context, WebBaseActivity.class);
            context.startActivity(i);
        }
    }
}
