/*
 * Binds Message records to RecyclerView rows that show a thumbnail, title, summary and creation
 * time, and opens WebActivity for a tapped row. Each holder looks up its four child views once
 * when created. onBindViewHolder then fills them for a position, loads the image through Picasso
 * and attaches a click listener that carries that message's title and url.
 */
package cn.allenex.naptime.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.activity.WebActivity
import cn.allenex.naptime.model.Message

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat

class MessageAdapter(context: Context, messages: List<Message>) : RecyclerView.Adapter<MessageAdapter.MsgHolder>() {
    private var mContext: Context? = context;
    private var messages = messages
    inner class MsgHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView? = null
        var title: TextView? = null
        var content: TextView? = null
        var time: TextView? = null

        init {
            image = itemView.findViewById(R.id.msg_image)
            title = itemView.findViewById(R.id.msg_title)
            content = itemView.findViewById(R.id.msg_content)
            time = itemView.findViewById(R.id.msg_time)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MsgHolder? {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_msg, parent, false);
        return MsgHolder(view)
    }

    override fun onBindViewHolder(holder: MsgHolder, position: Int) {
        val msg = messages[position];
        // Picasso loads the thumbnail into this row's image view. Reusing the same target replaces
        // any load still pending for the recycled row.
        Picasso.with(mContext)
                .load(msg.thumb)
                .into(holder.image)
        holder.title?.text = msg.title;
        holder.content?.text = msg.summary;
        // Formats the creation time as year-month-day with 24-hour hours and minutes, in the
        // device's default time zone.
        holder.time?.text = SimpleDateFormat("yyyy-MM-dd HH:mm").format(msg.createTick)
        // The listener captures this bind's msg, so rebinding a recycled row replaces it with the
        // current message.
        holder.itemView.setOnClickListener {
            // The extras webTitle and url carry the message's title and link. Both may be null,
            // since those fields are nullable.
            val intent = Intent(mContext, WebActivity::class.java).putExtra("webTitle", msg.title).putExtra("url", msg.url)
            mContext?.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }
}
