/*
 * Shows three statistics pages in a swipeable pager with a tab strip, each page a WebFragment for
 * one HttpUtils.DataSource. The record id and the starting page both come from the launching
 * Intent. createFragment copies the record id and data source into each fragment's arguments.
 * initViews builds the fragments and their titles as parallel lists, hands them to the adapter,
 * selects the starting page and then binds the tab strip to the pager.
 */
package cn.allenex.naptime.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import cn.allenex.naptime.R
import cn.allenex.naptime.fragment.WebFragment
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.view.PagerSlidingTabStrip

class StatisticsActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)
        initToolBar()
        initViews()
    }

    private fun initToolBar() {
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        toolBar.title = getString(R.string.data_data)
        setSupportActionBar(toolBar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Builds one page. A missing "recordId" extra is passed on as -1, and the data source travels
     * as its enum ordinal, so the receiving fragment must decode it with the same ordinal order.
     */
    private fun createFragment(dataSource: HttpUtils.DataSource): Fragment {
        var webFragment = WebFragment()
        val recordId = intent.getLongExtra("recordId", -1)
        var bundle = Bundle()
        bundle.putLong("recordId", recordId)
        bundle.putInt("dataSource", dataSource.ordinal)
        webFragment.arguments = bundle
        return webFragment
    }

    private fun initViews() {
        val listFragment = ArrayList<Fragment>()
        listFragment.add(createFragment(HttpUtils.DataSource.sleep_index))
        listFragment.add(createFragment(HttpUtils.DataSource.relax_index))
        listFragment.add(createFragment(HttpUtils.DataSource.relax_duration))
        val listTitles = listOf(getString(R.string.data_sleep_quality), getString(R.string.data_relax_quality), getString(R.string.data_relax_duration))
        val viewpager = findViewById<ViewPager>(R.id.statistics_viewpager)
        viewpager.adapter = StatisticFragmentAdapter(supportFragmentManager, listFragment, listTitles)
        // The "dataSource" extra is used directly as a page index: 0 is sleep quality, 1 is relax
        // quality, 2 is relax duration, and the default is 0. It lands on the intended tab only if
        // the caller's value follows this list order.
        val curItem = intent.getIntExtra("dataSource", 0)
        viewpager.setCurrentItem(curItem,false)
        val pagerSlidingTabStrip = findViewById<PagerSlidingTabStrip>(R.id.statistics_tabs)
        pagerSlidingTabStrip.setViewPager(viewpager)
    }

    /**
     * Serves the fragment and title at each position. The count comes from the fragments alone, so
     * the titles list must be at least as long, or getPageTitle will index past its end.
     */
    inner class StatisticFragmentAdapter(
        fragmentManager: FragmentManager,
        fragments: List<Fragment>,
        titles: List<String>
    ) :
        FragmentPagerAdapter(fragmentManager) {
        private var fragments: List<Fragment> = mutableListOf()
        private var titles: List<String> = mutableListOf()

        init {
            this.fragments = fragments
            this.titles = titles
        }


        override fun getItem(position: Int): Fragment {
            return fragments.get(position)
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles.get(position)
        }

    }
}
