/*
 * Drives a five-tab bottom bar. Each tab icon gets a two-state drawable tinted with the selected
 * or default color, and a click marks the tab with the matching tag and tells a MenuItemListener.
 * The constructor reads both colors before building the tabs, because getIndicates tints with
 * them, then marks home as selected without firing the listener. setSelected goes through
 * performClick, so it updates the bar and notifies the listener.
 */
package com.raltenia.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltenia.order.HomeActivity;
import com.raltenia.order.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置带已经触摸，点击高亮的View
 */
public class BottomTabhelper implements View.OnClickListener {
    private List<MenuItem> menus;
    private int selectedColor;
    private int unSelectedColor;
    private MenuItemListener listener;

    /**
     * The index follows list order: 0 home, 1 class, 2 found, 3 shop, 4 my. An index outside 0..4
     * throws from List.get.
     */
    public void setSelected(int index) {
        LogCat.i("menus.get(index)=" + menus.get(index));
        menus.get(index).llMenuItem.performClick();
    }

    public BottomTabhelper(View v, Resources res) {
        this.llMenu = (LinearLayout) v.findViewById(R.id.ll_activity_main_menu);
        // Both colors must be read before getIndicates, which tints with them; left at 0 they
        // would both become opaque black.
        unSelectedColor = res.getColor(R.color.nav_bottom_tab_default);
        selectedColor = res.getColor(R.color.nav_bottom_tab_selected);
        menus = getIndicates(v, res);
        // Only the selected flag is set here, so no listener is called for the starting tab.
        menus.get(0).llMenuItem.setSelected(true);
    }

    /**
     * The tags match the list order, so a list index and a tag name the same tab. onClick compares
     * by tag.
     */
    public List<MenuItem> getIndicates(View v, Resources res) {
        List<MenuItem> menus = new ArrayList<MenuItem>();
        MenuItem my = new MenuItem();
        my.unSelectedRes = R.drawable.tab_my;
        my.selectedRes = R.drawable.tab_my_selected;
        my.ivIcon = (ImageView) v.findViewById(R.id.iv_activity_main_user);
        my.tvName = (TextView) v.findViewById(R.id.tv_activity_main_user);
        my.llMenuItem = (RelativeLayout) v.findViewById(R.id.rl_activity_main_user);
        my.llMenuItem.setTag(HomeActivity.FRAGMENT_TYPE_MY);

        MenuItem shop = new MenuItem();
        shop.unSelectedRes = R.drawable.tab_shopping;
        shop.selectedRes = R.drawable.tab_shopping_selected;
        shop.ivIcon = (ImageView) v.findViewById(R.id.iv_activity_main_shop);
        shop.tvName = (TextView) v.findViewById(R.id.tv_activity_main_shop);
        shop.llMenuItem = (RelativeLayout) v.findViewById(R.id.rl_activity_main_shop);
        shop.llMenuItem.setTag(HomeActivity.FRAGMENT_TYPE_SHOPPING);

        MenuItem found = new MenuItem();
        found.unSelectedRes = R.drawable.tab_found;
        found.selectedRes = R.drawable.tab_found_selected;
        found.ivIcon = (ImageView) v.findViewById(R.id.iv_activity_main_found);
        found.tvName = (TextView) v.findViewById(R.id.tv_activity_main_found);
        found.llMenuItem = (RelativeLayout) v.findViewById(R.id.rl_activity_main_found);
        found.llMenuItem.setTag(HomeActivity.FRAGMENT_TYPE_FOUND);

        MenuItem classItem = new MenuItem();
        classItem.unSelectedRes = R.drawable.tab_class;
        classItem.selectedRes = R.drawable.tab_class_selected;
        classItem.ivIcon = (ImageView) v.findViewById(R.id.iv_activity_main_class);
        classItem.tvName = (TextView) v.findViewById(R.id.tv_activity_main_class);
        classItem.llMenuItem = (RelativeLayout) v.findViewById(R.id.rl_activity_main_class);
        classItem.llMenuItem.setTag(HomeActivity.FRAGMENT_TYPE_CLASS);

        MenuItem homeItem = new MenuItem();
        homeItem.unSelectedRes = R.drawable.tab_home;
        homeItem.selectedRes = R.drawable.tab_home_selected;
        homeItem.ivIcon = (ImageView) v.findViewById(R.id.iv_activity_main_home);
        homeItem.tvName = (TextView) v.findViewById(R.id.tv_activity_main_home);
        homeItem.llMenuItem = (RelativeLayout) v.findViewById(R.id.rl_activity_main_home);
        homeItem.llMenuItem.setTag(HomeActivity.FRAGMENT_TYPE_HOME);

        menus.add(homeItem);
        menus.add(classItem);
        menus.add(found);
        menus.add(shop);
        menus.add(my);
        // The selected state is added first because a StateListDrawable uses its first matching
        // entry, and the empty state set matches everything.
        int selected = android.R.attr.state_selected;
        for (MenuItem menu : menus) {
            StateListDrawable drawable = new StateListDrawable();    
           
            Bitmap bUnSelected = BitmapFactory.decodeResource(res, menu.unSelectedRes);
            Bitmap bSelected = BitmapFactory.decodeResource(res, menu.selectedRes);
            drawable.addState(new int[] { selected }, createnewDrawableWithColor(bSelected, selectedColor));
            drawable.addState(new int[] {}, createnewDrawableWithColor(bUnSelected, unSelectedColor));
            menu.ivIcon.setImageDrawable(drawable);
            // All five tab layouts share this helper as their click listener.
            menu.llMenuItem.setOnClickListener(this);
        }
        return menus;
    }

    public static BitmapDrawable createnewDrawableWithColor(Bitmap b, int color) {
        // Fills a bitmap of the icon's size with the color, then draws the icon with DST_IN so the
        // color survives only where the icon is opaque, giving the icon's shape in one color.
        Bitmap newB = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newB);
        // 根据动态需求，选择在此处设置Color或者Scale或者AlphaA：
        Paint p = new Paint();
        p.setAntiAlias(true);
        // Forces full alpha: 0x00336699 becomes 0xFF336699, so a color given without alpha still
        // shows.
        p.setColor(color |= 0xFF << 24);
        Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());
        canvas.drawRect(rect, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));// 由底层向上绘制
        canvas.drawBitmap(b, null, rect, p);
        return new BitmapDrawable(newB);
    }

    public MenuItemListener getListener() {
        return listener;
    }

    public void setListener(MenuItemListener listener) {
        this.listener = listener;
    }

    public static class MenuItem {
        public int selectedRes;
        public int unSelectedRes;
        public ImageView ivIcon;
        public RelativeLayout llMenuItem;
        public TextView tvName;

    }

    private LinearLayout llMenu;

    @Override
    public void onClick(View v) {
        // Tags are the Integer fragment types set in getIndicates; a clicked view without an
        // Integer tag would throw on this cast.
        int selected = (Integer) v.getTag();
        for (int j = 0; j < menus.size(); j++) {
            MenuItem item = menus.get(j);
            int tag = (Integer) item.llMenuItem.getTag();
            // Every tab is reset on each click, so only tabs whose tag equals the clicked one stay
            // selected.
            item.llMenuItem.setSelected(selected == tag);
        }
        if (listener != null) {
            // The listener receives the fragment-type tag, not the list index.
            listener.onItemSelected(selected);
        }

    }

    /**
     * Receives the tag of the tab picked by a click or by setSelected.
     */
    public interface MenuItemListener {
        void onItemSelected(int tag);
    }
}
