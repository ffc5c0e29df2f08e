/*
 * Builds a row of equal-width text tabs above a 1 dp full-width divider and highlights one tab at
 * a time. initViews turns a comma-separated label string into UnderlineTextView tabs, with thin
 * vertical dividers between neighbours, and selects the first tab. Clicking a tab reports its
 * index to the listener given to initViews and then calls selected, which colours and underlines
 * that tab and resets the rest. The setters for text size, padding and colours only store values,
 * which reach the tabs when selected or initViews runs again.
 */
package com.raltenia.widge;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.raltenia.order.R;
import com.raltenia.utils.DipUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabsView extends LinearLayout {
    private OnTabClick onTabClick;
    private LinearLayout llTabs;
    private List<UnderlineTextView> tvs;
    /**
     * Colour resource IDs, resolved through getResources().getColor each time selected runs.
     */
    private int selectedtabColorAttr=R.color.base_orange;
    private int unSelectedTabColorAttr=R.color.base_tv_sub_color;
    /**
     * Index last passed to selected; setters pass it again to reapply padding.
     */
    private int selectedIndex=0;
    private int tabDividerHeight;
    private int dividerColor;
    private int textSize;
    private int paddingTopBottom;
    private Paint mDividerPaint;

    public TabsView(Context context) {
        super(context);
        init();
    }

    public TabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init(){
        setOrientation(LinearLayout.VERTICAL);
        tvs=new ArrayList<>();
        mDividerPaint=new Paint();
        mDividerPaint.setAntiAlias(true);
        dividerColor=getResources().getColor(R.color.base_divider);
        mDividerPaint.setColor(dividerColor);
        llTabs=new LinearLayout(getContext());
        LinearLayout.LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        llTabs.setLayoutParams(lp);
        llTabs.setOrientation(LinearLayout.HORIZONTAL);
        llTabs.setGravity(Gravity.CENTER_VERTICAL);
        addView(llTabs);
        View vDivider=new View(getContext());
        LinearLayout.LayoutParams lpDivider=new LayoutParams(LayoutParams.MATCH_PARENT, DipUtils.dip2px(getContext(),1));
        vDivider.setBackgroundColor(dividerColor);
        vDivider.setLayoutParams(lpDivider);
        addView(vDivider);
        tabDividerHeight= DipUtils.dip2px(getContext(),28);
        textSize=getResources().getDimensionPixelSize(R.dimen.base_textsize_16);
        paddingTopBottom= DipUtils.dip2px(getContext(),12);
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        // selected does not touch text size, so the new size only applies to tabs built by the
        // next initViews call.
        selected(selectedIndex);
    }

    public int getPaddingTopBottom() {
        return paddingTopBottom;
    }

    public void setPaddingTopBottom(int paddingTopBottom) {
        this.paddingTopBottom = paddingTopBottom;
        selected(selectedIndex);
    }

    public OnTabClick getOnTabClick() {
        return onTabClick;
    }

    /**
     * Tab clicks report to the OnTabClick passed to initViews, not to this field.
     */
    public void setOnTabClick(OnTabClick onTabClick) {
        this.onTabClick = onTabClick;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public void setDividerColor(int dividerColor) {
        // Only dividers created by later initViews calls pick up this colour.
        this.dividerColor = dividerColor;
    }

    public void initViews(String tabs,final OnTabClick on){
        tvs.clear();
        llTabs.removeAllViews();
        // String.split drops trailing empty strings, so "A,B," gives two tabs, while an empty
        // string gives one tab with no text.
        String[]split=tabs.split(",");
        for(int i=0;i<split.length;i++){
            String tab=split[i];
            final UnderlineTextView tv=new UnderlineTextView(getContext());
            LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            lp.gravity= Gravity.CENTER;
            lp.weight=1;
            tv.setLayoutParams(lp);
            tv.setText(tab);
            tv.setPadding(0,paddingTopBottom,0,paddingTopBottom);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            llTabs.addView(tv);
            tv.setGravity(Gravity.CENTER);
            tvs.add(tv);
            // Each listener captures its own index; because dividers sit between tabs in llTabs,
            // tab i is child 2i there, so child positions cannot serve as tab indexes.
            final int index=i;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before selected, so at callback time the old tab is still
                    // highlighted.
                    if (on!=null){
                        on.onSelected(index);
                    }
                    selected(index);
                }
            });
            if (i<split.length-1){
                View divider=new View(getContext());
                divider.setLayoutParams(new LayoutParams(DipUtils.dip2px(getContext(),1),tabDividerHeight));
                divider.setBackgroundColor(dividerColor);
                llTabs.addView(divider);
            }
        }
        // Highlighting the first tab here does not call the listener.
        selected(0);
    }
    public void initView(int tabsres,final OnTabClick click){
        initViews(getResources().getString(tabsres),click);
    }


    public interface OnTabClick{
        public abstract void onSelected(int position);
    }

    public void setTabColorAttr(int selectedAttr,int unSelectedAttr){
        this.selectedtabColorAttr=selectedAttr;
        this.unSelectedTabColorAttr=unSelectedAttr;
        // invalidate alone leaves the current text colours; the new colours show on the next
        // selected call.
        invalidate();
    }
    /**
     * An index outside the tab range highlights nothing but is still stored in selectedIndex.
     */
    public void selected(int index){
        selectedIndex=index;
        for (int i=0;i<tvs.size();i++){
            UnderlineTextView tv=tvs.get(i);
            if (index==i){
                tv.setTextColor(getResources().getColor(selectedtabColorAttr));
                tv.setUnderLine(true);
            }else{
                tv.setTextColor(getResources().getColor(unSelectedTabColorAttr));
                tv.setUnderLine(false);
            }
            tv.setPadding(0,paddingTopBottom,0,paddingTopBottom);
        }
    }
}
