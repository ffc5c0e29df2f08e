/*
 * Hosts one fragment chosen by an integer type carried in the launching intent. Callers use the
 * static startFragmentActivity overloads, which store the type under EXTRA_FRAGMENT_TYPE, let an
 * OnPutExtra add extras such as url, and start this activity for a result. onCreate then builds
 * the fragment in getFragmentByType and places it in the main frame. That fragment gets forwarded
 * activity results and, if it is a WebFragment, the back key. Subclasses can also swap among
 * cached fragments by position through changeFragment and switchContent.
 */
package com.raltenia.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.raltenia.fragment.AccountManagerFragmentNew;
import com.raltenia.fragment.AliLoginFragment;
import com.raltenia.fragment.BaseFragment;
import com.raltenia.fragment.CMBPayFragment;
import com.raltenia.fragment.DetailWebFragment;
import com.raltenia.fragment.SearchFragment;
import com.raltenia.fragment.SearchResultFragment;
import com.raltenia.fragment.SettingFragment;
import com.raltenia.fragment.WebFragment;
import com.raltenia.fragment.YZPhoneFragment;
import com.raltenia.utils.LogCat;

import java.util.HashMap;
import java.util.Map;

/**
 * 带帧的Activity
 */
public class BaseFragmentActivity extends BaseActivity {

    /**
     * Callback that lets a caller add its own extras to the intent before it is started.
     */
    public interface OnPutExtra {
        void onAdd(Intent intent);
    }

    /**
     * Matched in getFragmentByType; any other value, including the default 0 when the extra is
     * missing, builds no fragment and leaves the frame empty.
     */
    public static final int TYPE_FRAGMENT_SEARCH = 21341; // 搜索页
    public static final int TYPE_FRAGMENT_SEARCH_RESULT = 21342; // 搜索结果页
    public static final int TYPE_FRAGMENT_ACCOUNT = 21343; // 个人中心
    public static final int TYPE_FRAGMENT_DETAIL = 21345; // Detail页
    public static final int TYPE_FRAGMENT_SETTING = 21346; // 设置页
    public static final int TYPE_FRAGMENT_ALI = 21347; // 支付宝登录
    public static final int TYPE_VALID_PHONE = 21348; // 手机验证
    public static final int TYPE_PAY_CMB = 21349; // 招商银行手机支付

    public static final String EXTRA_Intent = "extra_intent";
    public static final String EXTRA_FRAGMENT_TYPE = "extra_fragment_type";
    /**
     * Set from the intent each time getFragmentByType runs.
     */
    protected int fragmentType = 0;
    
    /**
     * Fragments cached by position and filled by changeFragment.
     */
    Map<Integer, BaseFragment> fragments = new HashMap<Integer, BaseFragment>();

    /**
     * The fragment last shown by switchContent, hidden on the next switch.
     */
    BaseFragment currentFragment =null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the transaction so the container from getMainFrameId
        // exists; subclasses may override both ids.
        setContentView(getLayoutId());

        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        mFragment = getFragmentByType();
        if (mFragment != null) {
            t.replace(getMainFrameId(), mFragment).commit();
        }
    }

    protected int getLayoutId() {
        return R.layout.activity_base_fragment;
    }

    protected int getMainFrameId() {
        return R.id.main_frame;
    }

    /**
     * Uses no extra values and request code 0.
     */
    public static void startFragmentActivity(Activity context, int type) {
        startFragmentActivity(context, type, new OnPutExtra() {
            public void onAdd(Intent intent) {
            }
        });
    }

    public static void startFragmentActivity(Activity activity, int type, OnPutExtra onPutExtra) {
        Log.e("longge", "startFragmentActivity");
        startFragmentActivity(activity, type, 0, onPutExtra);
    }

    /**
     * A null activity starts nothing; onPutExtra is called without a null check, so it must not be
     * null. The intent always targets BaseFragmentActivity itself, and the result goes back to the
     * calling activity.
     */
    public static void startFragmentActivity(Activity activity, int type, int requestCode, OnPutExtra onPutExtra) {

        Log.e("longge", "startFragmentActivity---2");
        if (activity != null) {
            LogCat.i("step 4 startFragmentActivity type = " + type + ", " + activity.toString());
            Intent intent = new Intent(activity, BaseFragmentActivity.class);

            intent.putExtra(EXTRA_FRAGMENT_TYPE, type);
            onPutExtra.onAdd(intent);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * A null activity or url starts nothing; the url is stored under "url", the key
     * getFragmentByType reads.
     */
    public static void startDetailFragment(final Activity activity, int type, final String url) {
        if (activity == null || url == null) {
            return;
        }
        startFragmentActivity(activity, type, new OnPutExtra() {
            public void onAdd(Intent intent) {
                intent.putExtra("url", url);
            }
        });
    }

	BaseFragment mFragment;

    /**
     * Builds the fragment from the intent's type. Most types read the "url" extra and phone
     * validation reads "mobile"; the detail type also reads the scheme flag, which defaults to
     * false.
     */
    protected BaseFragment getFragmentByType() {
		BaseFragment fragment = null;
		Intent intent = getIntent();

		if (intent != null) {
			fragmentType = intent.getIntExtra(EXTRA_FRAGMENT_TYPE, 0);
			switch (fragmentType) {
			    case TYPE_FRAGMENT_SEARCH:
			        fragment = new SearchFragment();
				break;
			    case TYPE_FRAGMENT_SEARCH_RESULT:
			        fragment = SearchResultFragment.newInstance(intent.getStringExtra("url"));
					break;
			    case TYPE_FRAGMENT_ACCOUNT:
			    	fragment = new AccountManagerFragmentNew();
					break;
			    case TYPE_FRAGMENT_DETAIL:
		    		boolean isFromWithScheme = getIntent().getBooleanExtra(SchemeActivity.SchemeActivityTag, false);
			    	fragment = DetailWebFragment.newInstance(intent.getStringExtra("url"),isFromWithScheme);
					break;
			    case TYPE_FRAGMENT_SETTING:
			        fragment = new SettingFragment();
			        break;
			    case TYPE_FRAGMENT_ALI:
			    	DetailWebFragment Dfragment = AliLoginFragment.newInstance(intent.getStringExtra("url"));
			    	Dfragment.setNeedNewActivity(false);
			    	fragment = Dfragment;
					break;
			    case TYPE_VALID_PHONE:
			    	fragment = YZPhoneFragment.newInstance(intent.getStringExtra("mobile"));
			    	break;
			    case TYPE_PAY_CMB:
			    	fragment = CMBPayFragment.newInstance(intent.getStringExtra("url"));
			    	break;
		    default:
			    break;
			}
		}

		return fragment;
	}

    public void changeFragment(int position) {
        changeFragment(position, getMainFrameId());
    }

    /**
     * Looks up the cached fragment for the position and asks getFragmentByTag for a new one when
     * none is cached or nothing is current yet, so the first switch always builds a new instance.
     * The work runs while holding this activity's lock, and exceptions are only logged.
     */
    public void changeFragment(final int position, final int frameid) {
        try {
            synchronized (this) {
                getSupportFragmentManager().beginTransaction();
                BaseFragment newFragment = fragments.get(position);
                LogCat.i(newFragment + " = " + position);
                if (newFragment == null || currentFragment == null) {
                    newFragment = getFragmentByTag(position);
                    fragments.put(position, newFragment);
                }
                switchContent(currentFragment, newFragment, frameid);
            }
        } catch (Exception e) {
            LogCat.i("================");
            e.printStackTrace();
        }
    }

    /**
     * A fragment already registered under the target's name is reused, so it is not added twice. A
     * fragment not yet added is added with its name as tag after the old one is hidden; one
     * already added is shown while the old one is hidden. commitAllowingStateLoss lets a switch
     * run even after state was saved.
     */
    public void switchContent(BaseFragment from, BaseFragment to, int frameid) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            BaseFragment existing = (BaseFragment) getSupportFragmentManager().findFragmentByTag(to.getFragmentName());
            if(existing != null) {
                to = existing;
            }
            if (!to.isAdded()) {
                LogCat.i("hide = " + from + ", add = " + to);
                if (from != null) {
                    transaction = transaction.hide(from);
                }
                transaction.add(frameid, to, to.getFragmentName()).commitAllowingStateLoss();
            } else {
                LogCat.i("hide = " + from + ", show = " + to);
                transaction.hide(from).show(to).commitAllowingStateLoss();
            }
            // Updated only when the commit call did not throw; on failure the previous fragment
            // stays current.
            currentFragment = to;
        } catch (Exception e) {

        }
    }

    /**
     * Hook for subclasses that supply fragments by position; here it supplies none.
     */
    protected BaseFragment getFragmentByTag(int position) {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of startActivityForResult calls made on the activity arrive here, not in the
        // fragment, so they are passed on to the hosted fragment.
        if(mFragment != null){
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each touch before normal dispatch, and its result never stops that
        // dispatch.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A fling counts only when the horizontal move is at least 200 px and the vertical move is at
     * most half of it. E.g. dx 300 with dy 100 passes (200 < 300), but dy 160 fails (320 > 300). A
     * rightward fling faster than 1000 px/s closes the activity; other flings that pass return
     * true and do nothing.
     */
    GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean isOpera = false;

            float slipping_x = e2.getX() - e1.getX();
            float slipping_x_abs = Math.abs(slipping_x);
            float slipping_y_abs = Math.abs(e1.getY() - e2.getY());
            LogCat.i("velocityX = " + velocityX + " slipping_x = " + slipping_x + " slipping_y_abs = " + slipping_y_abs);
            // 滑动距离太小不处理
            if (slipping_x_abs < 200) {
                isOpera = false;
            }
            else if (slipping_y_abs > slipping_x_abs || 2 * slipping_y_abs > slipping_x_abs) {
                isOpera = false;
            }
            else if (slipping_x > 0 && velocityX > 1000) {
                BaseFragmentActivity.this.finish();
                isOpera = true;
            }
            else {
                isOpera = true;
            }
            return isOpera;
        }
    };

    private GestureDetector gestureDetector;

    @Override
    public void onBackPressed() {
        // Any exception from the default back handling is discarded.
        try {
           super.onBackPressed();
        } catch (Exception e) { }
    }
    
	/*
	 * 网页页面按返回键时先在网页内后退
	 */
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		
		// When the hosted fragment is a WebFragment, back goes to gobackOrfinish, and returning
		// true stops the default back handling; other keys go to super.
		if(mFragment != null && mFragment instanceof WebFragment){
			Log.i("huadebug", "onKeyDown");
			String url = ((WebFragment) mFragment).url;
			Log.i("huadebug", url);
			if(keyCode == KeyEvent.KEYCODE_BACK){
				((WebFragment) mFragment).gobackOrfinish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
