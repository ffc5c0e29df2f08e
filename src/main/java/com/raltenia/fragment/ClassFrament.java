/*
 * Shows a list of top-level categories and, for the chosen one, a SubClassFragment in the child
 * container R.id.main_frame. initView wires the clicks and then either loads the categories
 * through initData or reuses the ClassesBean already held. A successful response is cached,
 * installs or refreshes CategoryAdapter, and then leads through onLoadSuccess and showSubClass
 * into changeFragment. changeFragment keeps one child per list position in a map, and once a child
 * is showing, switchContent hides it and adds or shows the next, so earlier children stay hidden
 * in the manager. selectedItemIndex is the shared state that both the list highlight and the shown
 * child follow.
 */
package com.raltenia.fragment;

import android.graphics.Color;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenia.bean.ClassesBean;
import com.raltenia.bean.HuaItem;
import com.raltenia.http.HuaHttpClient;
import com.raltenia.http.HuaResponseHandler;
import com.raltenia.order.BaseFragmentActivity;
import com.raltenia.order.HomeActivity;
import com.raltenia.order.R;
import com.raltenia.utils.IOUtil;
import com.raltenia.utils.LogCat;
import com.raltenia.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

public class ClassFrament extends BaseFragment {
    /**
     * Stays null until the first successful load; onLoadSuccess uses that null to choose between
     * creating the adapter and notifying it.
     */
    private CategoryAdapter categoryAdapter;

    ListView lvCategorys;


    /**
     * Null means nothing is loaded yet, which decides whether the progress dialog and the retry
     * dialog appear.
     */
    ClassesBean mBean;

    /**
     * Starts at 0, so the first load shows the first category.
     */
    private int selectedItemIndex = 0;

    /**
     * Only changed through setSelectedItem; the adapter reads it before selectedItemIndex.
     */
    private int selectedItem = 0;

    /**
     * The child currently visible; null until the first changeFragment commits.
     */
    private BaseFragment subFragment = null;

    /**
     * Child fragments by list position, so returning to a position reuses the same instance
     * instead of building a new one.
     */
    private Map<Integer, BaseFragment> fragments = new HashMap<Integer, BaseFragment>();

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        lvCategorys = findListViewById(rootView, R.id.lv_fragment_classes_categorys);

        findViewById(rootView, R.id.rl_fragment_find_search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseFragmentActivity.startFragmentActivity(getActivity(), BaseFragmentActivity.TYPE_FRAGMENT_SEARCH);
            }
        });

        lvCategorys.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // changeFragment already stores the position; notifying the adapter redraws the
                // rows so the white highlight moves.
                changeFragment(position);
                selectedItemIndex = position;
                if (categoryAdapter != null)
                    categoryAdapter.notifyDataSetChanged();

            }
        });
        // Three cases: with no data it shows the dialog and loads; with stale data it shows the
        // held list at once and refreshes quietly; with fresh data it only shows it.
        if (mBean == null) {
            showProgressDialog();
            initData();
        } else {
            if (mBean.needUpdate()) {
                onLoadSuccess();
                initData();
            } else
                onLoadSuccess();
        }
        findViewById(rootView, R.id.v_speech).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Speech search needs HomeActivity as host; under any other activity the click
                // does nothing.
                if(getActivity() instanceof  HomeActivity)
                    ((HomeActivity)getActivity()).searchBySpeech();

            }
        });

    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * A parsed non-null bean replaces mBean, gets its update time stamped and is saved to the
     * cache under "ClassesBean"; a body that does not parse is handled like a network failure.
     */
    private void initData() {
        // The dialog appears only when no list is shown, so a background refresh of stale data
        // stays silent.
        if (mBean == null) {
            showProgressDialog();
        }
        String url = "http://app.storefront.example/api/classes/?sid=app_az";
        HuaHttpClient.get(getBaseActivity(), url, null, new HuaResponseHandler() {

            @Override
            public void onFinishActive() {
                super.onFinishActive();
            }

            @Override
            public void onFailureActive(int statusCode, String content, Throwable throwable) {
                onLoadFailure();

            }

            @Override
            public void onSuccessActive(int statusCode, String content) {
                ClassesBean bean = ClassesBean.getBean(content);
                if (bean != null) {
                    mBean = bean;
                    mBean.initUpdateTime();
                    IOUtil.saveObject2Cache(mBean, "ClassesBean");
                    onLoadSuccess();
                } else {
                    onLoadFailure();
                }
            }
        });

    }

    private void onLoadFailure() {
        // The toast appears on every failure, but the retry dialog only when nothing is loaded, so
        // a failed refresh keeps the cached list on screen.
        ToastUtils.showMsg(getActivity(), R.string.network_unavailable);
        if (mBean == null) {
            showProgressDialogFailure(new OnReload() {

                @Override
                public void onReload() {
                    initData();

                }
            });
        }
    }

    private void onReload() {
        initData();

    }

    private void onLoadSuccess() {
        // The adapter reads mBean live, so after a refresh notifying it is enough to show the new
        // categories.
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryAdapter();
            lvCategorys.setAdapter(categoryAdapter);
        } else {
            categoryAdapter.notifyDataSetChanged();
        }
        closeProgressDialog();
        // Redisplays the current position. If the user was on position 3, changeFragment(3) finds
        // the cached child and a non-null subFragment, so the existing child is reused and not
        // rebuilt from the new data.
        showSubClass(selectedItemIndex);
    }

    private void showSubClass(int index) {
        changeFragment(index);

    }

    /**
     * For example, a first call with 0 finds an empty map and a null subFragment, so it builds a
     * child and commits a replace. A later call with 2 misses the map, builds a child and calls
     * switchContent. Returning to 0 hits the map and shows the hidden child again. Exceptions are
     * printed and swallowed, which leaves the previous child visible.
     */
    public void changeFragment(int index) {
        this.selectedItemIndex = index;
        try {
            synchronized (this) {
                FragmentTransaction t = this.getChildFragmentManager().beginTransaction();
                BaseFragment newFragment = fragments.get(index);
                // With no child showing yet, a new fragment is always built, even when the map
                // holds one.
                if (newFragment == null || subFragment == null) {

                    newFragment = getFragmentByIndex(index);
                    fragments.put(index, newFragment);

                }
                if (subFragment != null) {

                    switchContent(subFragment, newFragment);
                } else {
                    t.replace(R.id.main_frame, newFragment).commit();
                    subFragment = newFragment;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换子分类 Fragment
     *
     * @param from
     * @param to
     */
    public void switchContent(BaseFragment from, BaseFragment to) {
        // An instance found under to.getFragmentKey() is preferred over the one passed in.
        // commitAllowingStateLoss lets the switch run even after the host saved its state. Any
        // exception is dropped, and subFragment then keeps its old value.
        try {
            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            BaseFragment b = (BaseFragment) this.getChildFragmentManager().findFragmentByTag(to.getFragmentKey());
            if (b != null) {
                to = b;
            }

            if (!to.isAdded()) { // 先判断是否被add过
                // 隐藏当前的fragment，add下一个到Activity中
                transaction.hide(from).add(R.id.main_frame, to, to.getClass().getName()).commitAllowingStateLoss();
            } else {
                // 隐藏当前的fragment，显示下一个
                transaction.hide(from).show(to).commitAllowingStateLoss();
            }
            // Records the instance actually shown, possibly the one found by tag, so the next
            // switch hides the right fragment.
            subFragment = to;

        } catch (Exception e) {

        }
    }

    private BaseFragment getFragmentByIndex(int index) {
        // Needs a loaded mBean and an index inside classes; an index out of range throws, and
        // changeFragment catches it.
        return SubClassFragment.newInstance(mBean.classes.get(index));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_classes;
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero when nothing is loaded or the list is null, so the ListView can be bound before
            // data arrives.
            return mBean != null && mBean.classes != null ? mBean.classes.size() : 0;
        }

        @Override
        public HuaItem getItem(int position) {
            return mBean.classes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, and BaseAdapter reports no stable ids by default.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_classes_catogorys, null);
            }
            TextView tv = findTextViewById(convertView, R.id.tv_item_fragment_classes_category);


            HuaItem item = getItem(position);
            tv.setText(item.name);

            // The background is set twice; the selectedItemIndex check below runs last and so
            // decides the final colour.
            if (getSelectedItem() == position) {

                tv.setBackgroundColor(Color.WHITE);
            } else {

                tv.setBackgroundColor(Color.TRANSPARENT);

            }
            LogCat.i("item.name=" + item.name);
            if (selectedItemIndex == position) {
                tv.setBackgroundColor(Color.WHITE);
            } else {
                tv.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }

    }
}
