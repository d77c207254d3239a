/*
 * Backs a list of music channels with one MusicChannelView per row, filled with the channel's
 * name, description, song count, availability and selected state. Images load through Picasso.
 * MusicHolder keeps the position last bound, so a recycled view reloads its image only when
 * needed.
 */
package cn.allenex.naptime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.allenex.naptime.R;
import cn.allenex.naptime.model.MusicChannel;
import cn.allenex.naptime.view.MusicChannelView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class MusicAdapter extends BaseAdapter {
    private List<MusicChannel> mChannels;
    private Context mContext;

    public MusicAdapter(Context context, List<MusicChannel> channels) {
        mChannels = channels;
        mContext = context;
    }
    @Override
    public int getCount() {
        return mChannels.size();
    }

    @Override
    public Object getItem(int position) {
        return mChannels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item ID is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MusicHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_musicchannel, parent, false);
            holder = new MusicHolder();
            holder.musicChannelView = view.findViewById(R.id.music_channel);
            // The image is loaded when the view is inflated. After that it is reloaded only when
            // the view shows another channel or the channel's availability differs from the
            // view's current one.
            Picasso.with(mContext).load(mChannels.get(position).getImageUrl()).into(holder.musicChannelView);
            holder.position = position;
            view.setTag(holder);
        } else {
            holder = (MusicHolder) view.getTag();
        }

        // Example: a recycled view last bound at 3 and now asked for 5 reloads its image; binding
        // 3 again with unchanged availability does not.
        if(mChannels.get(position).isAvailable() != holder.musicChannelView.isAvaliable() || position != holder.position) {
            Picasso.with(mContext).load(mChannels.get(position).getImageUrl()).into(holder.musicChannelView);
        }
        holder.position = position;

        holder.musicChannelView.setDescription(mChannels.get(position).getDescription());
        holder.musicChannelView.setName(mChannels.get(position).getName());
        holder.musicChannelView.setSongsNum(mChannels.get(position).getSongsNum());
        // Availability is set after the comparison above, so on the next bind the check sees the
        // value from this one.
        holder.musicChannelView.setAvaliable(mChannels.get(position).isAvailable());
        holder.musicChannelView.setSelectedState(mChannels.get(position).isSelected());

        return view;
    }

    /**
     * Kept as the view's tag: the channel view and the position it was last bound to.
     */
    public class MusicHolder {
        private MusicChannelView musicChannelView;
        private int position;
    }
}
