/*
 * Entry screen. If a user value is stored, it goes straight to HomeActivity. Otherwise it deletes
 * the local user record and shows a four-page guide that scrolls by itself, with buttons to sign
 * in or register. The three resource arrays give one page per index, and the adapter pages over
 * views that initViews builds ahead of time. Back goes to the launcher home screen.
 */
package cn.allenex.naptime;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allenex.naptime.activity.BaseActivity;
import cn.allenex.naptime.activity.HomeActivity;
import cn.allenex.naptime.activity.LocationActivity;
import cn.allenex.naptime.activity.LoginActivity;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;
import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * images, titles and descriptions are read in step: page i uses entry i of each array. Each
     * array has four entries, matching the loop bound in initViews.
     */
    private int[] images = new int[]{
            R.mipmap.pic_guide_1,
            R.mipmap.pic_guide_2,
            R.mipmap.pic_guide_3,
            R.mipmap.pic_guide_4,
    };

    private int[] titles = new int[]{
            R.string.guide_1_title,
            R.string.guide_2_title,
            R.string.guide_3_title,
            R.string.guide_4_title,
    };

    private int[] descriptions = new int[]{
            R.string.guide_1_description,
            R.string.guide_2_description,
            R.string.guide_3_description,
            R.string.guide_4_description,
    };

    /**
     * Filled only on the path with no stored user. The adapter that reads this list is attached
     * only on that same path.
     */
    private List<View> mViewList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A stored user value of 0 means nobody is signed in.
        if (0 != SettingManager.getInstance().getUser()) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            // The local user record is deleted before the guide is built.
            new UserDao(this).delete();
            initViews();
            initViewpager();
        }
    }

    private void initViewpager() {
        AutoScrollViewPager viewPager = findViewById(R.id.guide_viewpager);
        viewPager.setAdapter(new GuidePagerAdapter());
        // The interval is in milliseconds. With cycling on, the pager goes from page 4 back to
        // page 1 instead of stopping.
        viewPager.setInterval(3000);
        viewPager.setCycle(true);
        viewPager.startAutoScroll();
    }
    /**
     * instantiateItem adds the prebuilt view and returns that view as the page key, so
     * isViewFromObject can compare by identity. destroyItem only detaches the view, which stays in
     * mViewList so it can be added again.
     */
    public class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // The default returns POSITION_UNCHANGED, so existing pages are not rebuilt when the
            // data set changes.
            return super.getItemPosition(object);
        }
    }
    private void initViews() {
        mViewList = new ArrayList<>();

        // The bound of 4 must not exceed the array lengths; a fifth index would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_guide, null);
            ImageView imageView = view.findViewById(R.id.guide_image);
            TextView title = view.findViewById(R.id.guide_title);
            TextView description = view.findViewById(R.id.guide_description);

            imageView.setImageResource(images[i]);
            title.setText(titles[i]);
            description.setText(descriptions[i]);

            mViewList.add(view);
        }
    }

    /**
     * The login event is logged with success true as soon as the login screen is opened, before
     * any sign-in has happened.
     */
    public void onSignIn(View view) {

        startActivity(new Intent(this, LoginActivity.class));

        Answers.getInstance().logLogin(new LoginEvent()
                .putMethod("onSignIn")
                .putSuccess(true));

    }

    /**
     * Registration begins at LocationActivity, and the sign-up event is logged as successful at
     * the tap.
     */
    public void onRegister(View view) {

        startActivity(new Intent(this, LocationActivity.class));

        Answers.getInstance().logSignUp(new SignUpEvent()
                .putMethod("onRegister")
                .putSuccess(true));

    }

    @Override
    public void onBackPressed() {
        // The activity opens the launcher home screen instead of calling super, so it stays in its
        // task instead of finishing.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

}
