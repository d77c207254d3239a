/*
 * Feeds a list widget with Music items, showing each title and a check mark only on the row whose
 * position equals checked. Each new row gets a holder stored in its view tag, so inflation and
 * child lookups happen once per row view and recycled views only have their text and mark updated.
 */
package cn.allenex.naptime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.model.Music

class LocalMusicAdapter(val context: Context, val musics: List<Music>) : BaseAdapter() {
    private inner class LocalMusicHolder {
        var title: TextView? = null
        var check: ImageView? = null
    }

    /**
     * Position of the marked row; the default -1 matches no position, so no row shows the mark. A
     * new value shows only on rows bound after the change.
     */
    var checked = -1
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        var holder: LocalMusicAdapter.LocalMusicHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_language, parent, false)
            holder = LocalMusicHolder()
            holder.title = view!!.findViewById(R.id.lang_lang)
            holder.check = view.findViewById(R.id.lang_checked)
            view.setTag(holder)
        } else {
            // A recycled view already carries the holder set when it was created, so its children
            // are not looked up again.
            holder = view.getTag() as LocalMusicHolder
        }
        holder.title?.text = musics[position].title
        if (position == checked) {
            holder.check?.visibility = View.VISIBLE
        } else {
            // A recycled row may still show the mark from its earlier position, so it is cleared
            // here. INVISIBLE keeps the icon's space, so titles stay aligned.
            holder.check?.visibility = View.INVISIBLE
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return musics[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id.
        return position.toLong()
    }

    override fun getCount(): Int {
        return musics.size
    }
}
