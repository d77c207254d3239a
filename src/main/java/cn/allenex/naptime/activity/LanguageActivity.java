/*
 * Lists two locales, taken from LanguageHelp indexes 0 and 1, and marks the current one as
 * checked. Tapping an unchecked row moves the check, saves the index in SettingManager, switches
 * the application Resources configuration to that locale, and starts HomeActivity with "needReset"
 * so it rebuilds its pages in the new language. The Language objects are shared by this list and
 * the LanguageAdapter, and their checked flag drives the mark shown.
 */
package cn.allenex.naptime.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.allenex.naptime.R;
import cn.allenex.naptime.adapter.LanguageAdapter;
import cn.allenex.naptime.setting.SettingManager;
import cn.allenex.naptime.utils.LanguageHelp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageActivity extends BaseToolbarActivity {

    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        initToolBar();
        initListview();
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.lang_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initListview() {
        ListView listView = findViewById(R.id.lang_listview);
        final List<Language> langs = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            langs.add(new Language(LanguageHelp.getLocaleByIndex(i)));
        }
        SettingManager.getInstance().getLanguageIndex();
        // Row 0 is checked when getCurDefaultLang() returns "cn" and row 1 otherwise, so this ties
        // index 0 to the "cn" language.
        int i = LanguageHelp.getCurDefaultLang().equals("cn") ? 0 : 1;
        langs.get(i).setChecked(true);
        listView.setAdapter(mAdapter = new LanguageAdapter(this, langs));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already checked does nothing: nothing is saved and
                // nothing restarts.
                if (!langs.get(position).isChecked()) {
                    for (Language lang : langs) {
                        lang.setChecked(false);
                    }
                    langs.get(position).setChecked(true);
                    mAdapter.notifyDataSetChanged();
                    SettingManager.getInstance().setLanguageIndex(position);
                    Resources resources = getApplicationContext().getResources();
                    DisplayMetrics dm = resources.getDisplayMetrics();
                    Configuration config = resources.getConfiguration();
                    // From Android N the locale list is set; older versions use the single locale
                    // field. updateConfiguration then applies it to the application-wide resources
                    // fetched above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        config.setLocales(new LocaleList(langs.get(position).getLocale()));
                    } else {

                        config.locale = langs.get(position).getLocale();
                    }
                    resources.updateConfiguration(config, dm);
                    // "needReset" is the extra HomeActivity's onNewIntent checks to inflate its
                    // layout again and return to page 0.
                    startActivity(new Intent(LanguageActivity.this, HomeActivity.class).putExtra(
                            "needReset", true));
                }
            }
        });
    }

    /**
     * Pairs a locale with the check state the adapter shows; the one-argument constructor starts
     * it unchecked.
     */
    public class Language {

        private boolean isChecked;
        private Locale mLocale;

        public Language(Locale locale) {
            this(locale, false);
        }

        public Language(Locale locale, boolean isChecked) {
            mLocale = locale;
            this.isChecked = isChecked;

        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        public Locale getLocale() {
            return mLocale;
        }
    }
}
