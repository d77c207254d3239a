/*
 * Feeds a ListView one row per LanguageActivity.Language from the list it is given. getView
 * inflates item_language only when there is no row to recycle, keeps the row's two views in a
 * LanguageHolder stored as its tag, and on every call rebinds the name and check mark from the
 * language at that position.
 */
package cn.allenex.naptime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.activity.LanguageActivity;

import java.util.List;
import java.util.Locale;

/**
 * ListView adapter of the app languages: each row shows the language's name in that language and
 * a check mark on the checked one.
 */
public class LanguageAdapter extends BaseAdapter {

    private Context mContext;
    private List<LanguageActivity.Language> mLangs;

    /**
     * The list is held as given, not copied, so changes to it show at the list's next refresh.
     */
    public LanguageAdapter(Context context, List<LanguageActivity.Language> langs) {
        mContext = context;
        mLangs = langs;
    }

    @Override
    public int getCount() {
        return mLangs.size();
    }

    @Override
    public Object getItem(int position) {
        return mLangs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LanguageHolder holder;
        // A recycled row still shows its earlier language, so binding below runs whether or not it
        // was just inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_language, parent, false);
            holder = new LanguageHolder();
            holder.lang = convertView.findViewById(R.id.lang_lang);
            holder.checked = convertView.findViewById(R.id.lang_checked);
            convertView.setTag(holder);
        } else {
            holder = (LanguageHolder) convertView.getTag();
        }
        LanguageActivity.Language language = mLangs.get(position);
        Locale locale = language.getLocale();
        // Naming the locale in its own locale gives, for example, "français" for French whatever
        // the device language.
        holder.lang.setText(locale.getDisplayLanguage(locale));
        // INVISIBLE keeps the mark's space, so the rows line up whichever is checked.
        holder.checked.setVisibility(language.isChecked() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private class LanguageHolder {
        private TextView lang;
        private ImageView checked;
    }
}
