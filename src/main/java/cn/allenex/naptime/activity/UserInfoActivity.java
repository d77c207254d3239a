/*
 * Shows the signed-in user's profile as label/value rows in a pull-to-zoom list whose header is
 * sized 16:9 to the screen width. getUserInfo reads the user from UserDao and formats weight and
 * height in the unit chosen in SettingManager, with a not-set text when the value is 0. Tapping a
 * row opens the matching edit screen and passes a freshly read user as the "userInfo" extra. The
 * adapter is rebuilt on every resume so that edits show when the user returns.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.adapter.UserAdapter;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.UnitEnum;

import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.orhanobut.logger.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends BaseToolbarActivity {

    /**
     * Replaced by a new list on each getUserInfo call.
     */
    private List<UserInfo> mUserInfoList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);

        initToolBar();
        initListview();
    }

    private void initToolBar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.user_title));
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        // Runs after onCreate too, so on first start the adapter is set twice; on later resumes it
        // picks up values changed by the edit screens.
        super.onResume();
        PullToZoomListViewEx listView = findViewById(R.id.user_listview);
        listView.setAdapter(new UserAdapter(this,getUserInfo()));
    }

    private void initListview(){
        PullToZoomListViewEx listView = findViewById(R.id.user_listview);
        listView.setAdapter(new UserAdapter(this,getUserInfo()));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                VdsAgent.onItemClick(this, adapterView, view, i, l);
                // The user is read again at click time, so the edit screen gets the stored values
                // rather than those shown when the list was built.
                User user = new UserDao(UserInfoActivity.this).getUser();
                // Positions 1 to 6 line up, in order, with the six rows getUserInfo adds: name,
                // gender, weight, height, age (edited as birth date) and email. Position 0 and any
                // other value open nothing.
                switch (i){
                    case 1:
                        startActivity(new Intent(UserInfoActivity.this,ChangeNameActivity.class)
                                .putExtra("userInfo",user));
                        break;
                    case 2:
                        startActivity(new Intent(UserInfoActivity.this,ChangeGenderAcivity.class)
                                .putExtra("userInfo",user));
                        break;
                    case 3:
                        startActivity(new Intent(UserInfoActivity.this,ChangeWeightAcivity.class)
                                .putExtra("userInfo",user));
                        break;
                    case 4:
                        startActivity(new Intent(UserInfoActivity.this,ChangeHeightAcivity.class)
                                .putExtra("userInfo",user));
                        break;
                    case 5:
                        startActivity(new Intent(UserInfoActivity.this,ChangeBirthAcivity.class)
                                .putExtra("userInfo",user));
                        break;
                    case 6:
                        startActivity(new Intent(UserInfoActivity.this,EmailActivity.class)
                                .putExtra("userInfo",user));
                        break;
                }
            }
        });


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        // 头部图片按16:9的比例显示
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(screenWidth, (int) (9.0F * (screenWidth / 16.0F)));
        listView.setHeaderLayoutParams(headerParams);
    }

    private List<UserInfo> getUserInfo(){
        // getUser must return a user here, since its fields are read with no null check.
        User user = new UserDao(this).getUser();
        Resources r = getResources();
        mUserInfoList = new ArrayList<>();
        mUserInfoList.add(new UserInfo(getString(R.string.regi_name),user.getName()));
        mUserInfoList.add(new UserInfo(r.getString(R.string.user_gender),getString(user.getGenderResId())));
        // A weight of 0 means not set. Weight follows the weight unit setting, height the height one.
        if(0 != user.getWeight()){
            Logger.d(user.getWeight());
            if(SettingManager.getInstance().getWeightUnit() == UnitEnum.METRIC)
                mUserInfoList.add(new UserInfo(r.getString(R.string.user_weight),user.getWeight()+getString(R.string.comm_weight_unit)));
            else{
                // Imperial weight is kg times 2.2 with one decimal, so 60 shows as "132.0" plus
                // the imperial unit; metric prints the stored value as is.
                float weightlb = user.getWeight() * 2.2f;
                mUserInfoList.add(new UserInfo(r.getString(R.string.user_weight),
                        new DecimalFormat("##0.0").format(weightlb)+getString(R.string.comm_weight_unit_eg)));
            }
        } else {
            mUserInfoList.add(new UserInfo(r.getString(R.string.user_weight), getString(R.string.user_not_set)));
        }
        if(0 != user.getHeight()){
            if(SettingManager.getInstance().getHeightUnit() == UnitEnum.METRIC)
                mUserInfoList.add(new UserInfo(r.getString(R.string.user_height),(int)user.getHeight()+getString(R.string.comm_height_unit)));
            else{
                // Centimetres times 0.0328 give feet with two decimals, so 170 gives 5.576, shown
                // as "5.58".
                float heightFt = user.getHeight() * 0.0328f;
                mUserInfoList.add(new UserInfo(r.getString(R.string.user_height),
                        new DecimalFormat("##0.00").format(heightFt)+getString(R.string.comm_height_unit_eg)));
            }
        }else {
            mUserInfoList.add(new UserInfo(r.getString(R.string.user_height),getString(R.string.user_not_set)));
        }
        // Age is shown as returned, with no zero check, unlike weight and height.
        mUserInfoList.add(new UserInfo(r.getString(R.string.user_age),user.getAge()+""));

        String email = user.getSubscribeEmail();
        // Only null falls back to the not-bound text; an empty string is shown as empty.
        if(email == null) email = getString(R.string.user_not_binded);
        mUserInfoList.add(new UserInfo(r.getString(R.string.user_email),email));

        return mUserInfoList;
    }

    /**
     * One row of the profile list, holding a label and a value, handed to UserAdapter through the
     * list.
     */
    public class UserInfo{
        private String key;
        private String val;

        public UserInfo(String key, String val){
            this.key = key;
            this.val = val;
        }

        public String getKey() {
            return key;
        }

        public String getVal() {
            return val;
        }
    }
}
