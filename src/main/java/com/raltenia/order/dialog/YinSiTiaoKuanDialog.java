/*
 * Bottom-anchored modal dialog that takes the user through up to three stages of privacy-terms
 * consent, chosen by the type field. setUI rewrites the title, both button labels and the body
 * text for the current stage. onClick moves between stages: cancel goes from 0 to 1 to 2, and at
 * stage 2 it logs an analytics event and exits the process. Agree at stage 0 or 1 notifies
 * OnYSTKlistener, dismisses the dialog and logs an event, while agree at stage 2 returns to stage
 * 0. Stage 0 and stage 1 text carries ShuoMClickableSpan ranges, which LinkMovementMethod makes
 * tappable.
 */
package com.raltenia.order.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.raltenia.order.R;
import com.raltenia.order.utils.ShuoMClickableSpan;
import com.umeng.analytics.MobclickAgent;

public class YinSiTiaoKuanDialog extends Dialog implements View.OnClickListener {

    /**
     * Used for resources, spans and analytics events; only the two-argument constructor sets it
     * and the listener, and initView and the agree button read them.
     */
    private Context context;
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvSure;
    private TextView tvCancel;
    private OnYSTKlistener onYSTKlistener;

    public interface OnYSTKlistener {
        void onYSTKClick();
    }

    /**
     * Starts at 0 for each new dialog; only onClick changes it, and each change is followed by
     * setUI so the views match the stage.
     */
    private int type = 0; //0是全文，1不同意阶段一，2是不同意阶段2

    public YinSiTiaoKuanDialog(Context context) {
        super(context, R.style.Theme_dialog_bottom);
    }

    public YinSiTiaoKuanDialog(Context context, OnYSTKlistener listener) {
        super(context, R.style.MyCommonDialogStyle);
        this.context = context;
        onYSTKlistener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_yinsitiaokuan);
        // Anchoring the window to the bottom with MATCH_PARENT width makes the dialog a full-width
        // sheet; this must come after setContentView.
        Window win = this.getWindow();
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(winParams);
        initView();
    }

    private void initView() {
        tvContent = findViewById(R.id.tv_content);
        tvTitle = findViewById(R.id.tv_title);
        // A translucent highlight stops a tapped span from flashing a colored background; the
        // movement method is what routes taps to the ClickableSpans.
        tvContent.setHighlightColor(context.getResources().getColor(R.color.translucent));
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvSure = findViewById(R.id.tv_sure);
        tvSure.setOnClickListener(this);
        tvCancel = findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);
        setUI();
        setCanceledOnTouchOutside(false);
    }

    private void setUI() {
        // No default branch: a type outside 0–2 leaves the views as they were.
        switch (type) {
            case 0:
                tvTitle.setText("用户协议及隐私保护");
                tvCancel.setText("不同意");
                tvSure.setText("同意");
                setContent0();
                break;
            case 1:
                tvTitle.setText("温馨提示");
                tvCancel.setText("仍不同意");
                tvSure.setText("同意并继续");
                setContent1();
                break;
            case 2:
                tvTitle.setText("您需要同意本隐私政策才能继续使用");
                tvCancel.setText("退出应用");
                tvSure.setText("再次查看");
                setContent2();
                break;
        }
    }

    private void setContent0() {
        SpannableString spannableString = new SpannableString("亲爱的用户，感谢您选择示例商城！\n" +
                "为了加强对您个人信息的保护，根据最新的法律法规要求，我们更新了《用户协议》和《隐私政策》，请您仔细阅读并确认。" +
                "请您充分了解在使用本软件过程中我们可能收集、使用或共享您个人信息的情形，希望您着重关注：\n" +
                "1.基于您的明示授权，我们可能会获取您的位置 (为您提供附近优质商品)、设备号信息 (以保障您账号及交易安全) 等信息，您有权拒绝或取消授权\n" +
                "2.为了完成您订单的支付、配送或售后,我们可能会收集您订单中的信息;\n" +
                "3.您可查询、更正、删除您的个人信息，我们也提供账号注销的渠道。");
        // Each span starts at indexOf of its phrase and ends at start plus the phrase length, e.g.
        // 《用户协议》 is 6 chars, so end = start + 6. The phrase must stay in the text, because a
        // missing one gives start -1, which setSpan rejects.
        spannableString.setSpan(new ShuoMClickableSpan(context, "我们更新了", "#FF734C", null, false),
                spannableString.toString().indexOf("我们更新了"),
                spannableString.toString().indexOf("我们更新了") + 5,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Only the title spans get a string resource (yhxy or yszc); the plain phrases pass null.
        spannableString.setSpan(new ShuoMClickableSpan(context, "《用户协议》", "#FF734C", context.getResources().getString(R.string.yhxy), false),
                spannableString.toString().indexOf("《用户协议》"),
                spannableString.toString().indexOf("《用户协议》") + 6,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // indexOf finds the first 和 in the whole text, which is currently the one between the two
        // titles; an earlier 和 would move this span.
        spannableString.setSpan(new ShuoMClickableSpan(context, "和", "#FF734C", context.getResources().getString(R.string.yhxy), false),
                spannableString.toString().indexOf("和"),
                spannableString.toString().indexOf("和") + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // This span includes the trailing full-width comma, hence the length of 7.
        spannableString.setSpan(new ShuoMClickableSpan(context, "《隐私政策》，", "#FF734C", context.getResources().getString(R.string.yszc), false),
                spannableString.toString().indexOf("《隐私政策》，"),
                spannableString.toString().indexOf("《隐私政策》，") + 7,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ShuoMClickableSpan(context, "请您仔细阅读并确认。", "#FF734C", null, false),
                spannableString.toString().indexOf("请您仔细阅读并确认。"),
                spannableString.toString().indexOf("请您仔细阅读并确认。") + 10,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvContent.setText(spannableString);
    }

    private void setContent1() {
        SpannableString spannableString = new SpannableString("您未同意我们的《用户协议》和《隐私政策》，我们将无法向您提供完整的产品和服务。" +
                "亲，您的信任对我们非常重要。我们深知个人信息对您的重要性，我们将按法律法规要求，采取相应安全保护措施，" +
                "尽力保护您的个人信息安全可控。在使用示例商城各项产品或服务前，请您务必同意《示例商城隐私权政策》" +
                "若您仍不同意本隐私权政策，很遗憾我们将无法为您提供服务。");
        spannableString.setSpan(new ShuoMClickableSpan(context, "《用户协议》", "#FF734C", context.getResources().getString(R.string.yhxy), false),
                spannableString.toString().indexOf("《用户协议》"),
                spannableString.toString().indexOf("《用户协议》") + 6,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Only the first 《隐私政策》 match is styled; the later 《示例商城隐私权政策》 does not contain it and
        // gets no span.
        spannableString.setSpan(new ShuoMClickableSpan(context, "《隐私政策》", "#FF734C", context.getResources().getString(R.string.yszc), false),
                spannableString.toString().indexOf("《隐私政策》"),
                spannableString.toString().indexOf("《隐私政策》") + 6,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvContent.setText(spannableString);
    }

    private void setContent2() {
        // Stage 2 shows plain text with no spans.
        SpannableString spannableString = new SpannableString("若您不同意本隐私权政策，很遗憾我们将无法为您提供服务。");
        tvContent.setText(spannableString);
    }

    @Override
    public void onClick(View v) {
        // Dispatch runs first on the tapped button and then on the current stage.
        switch (v.getId()) {
            case R.id.tv_cancel:
                switch (type) {
                    case 0:
                        // Each refusal moves one stage deeper and redraws the views without
                        // closing the dialog.
                        type = 1;
                        setUI();
                        break;
                    case 1:
                        type = 2;
                        setUI();
                        break;
                    case 2:
                        // The event is logged first, then System.exit ends the whole process, not
                        // just the dialog.
                        MobclickAgent.onEvent(context,"umeng_click_yinsi_disagree");
                        System.exit(0);
                        break;
                }
                break;
            case R.id.tv_sure:
                switch (type) {
                    case 0:
                    case 1:
                        // The listener runs before dismiss; in YSTKActivity it stores the
                        // agreement and schedules the main screen.
                        onYSTKlistener.onYSTKClick();
                        dismiss();
                        MobclickAgent.onEvent(context,"umeng_click_yinsi_agree");
                        break;
                    case 2:
                        // "Review again" resets to stage 0, so the user can loop through all three
                        // stages any number of times.
                        type = 0;
                        setUI();
                        break;
                }
                break;
        }
    }
}
