/*
 * Supplies key/value rows from a list of UserInfoActivity.UserInfo to a list widget, reusing row
 * views through a tag holder, and shows the description text only under the last row.
 */
package cn.allenex.naptime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.UserInfoActivity;

import java.util.List;

public class UserAdapter extends BaseAdapter {

    private Context mContext;
    private List<UserInfoActivity.UserInfo> mList;

    public UserAdapter(Context context, List<UserInfoActivity.UserInfo> list) {
        mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserHolder holder;
        // A new row is inflated and its three text views cached in a UserHolder tag; a recycled
        // row reuses that tag and skips the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_userinfo, parent, false);
            holder = new UserHolder();
            holder.key = convertView.findViewById(R.id.user_key);
            holder.val = convertView.findViewById(R.id.user_val);
            holder.description = convertView.findViewById(R.id.user_description);
            convertView.setTag(holder);
        } else {
            holder = (UserHolder) convertView.getTag();
        }
        holder.key.setText(mList.get(position).getKey());
        holder.val.setText(mList.get(position).getVal());
        // With 4 items only position 3 shows the description; the else branch hides it again on
        // recycled views that were last before.
        if (mList.size() == position + 1) {
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class UserHolder {
        private TextView key;
        private TextView val;
        private TextView description;
    }


}
