/*
 * Lets the user choose metric or imperial units for height and for weight, and stores the choice
 * through SettingManager. Four rows share one row layout holding a label and a check marker.
 * initViews labels the rows and routes every row click through a single listener into
 * onChangeUnit, which saves the choice and calls initListView to redraw the markers from the
 * stored settings. The screen therefore always shows what SettingManager holds rather than
 * tracking the selection itself.
 */
package cn.allenex.naptime.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import cn.allenex.naptime.R
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.utils.UnitEnum
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class UnitActivity : BaseToolbarActivity() {

    private var clickCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_unit)
        initToolBar()
        initViews()
    }

    private fun initToolBar() {
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        toolBar.title = getString(R.string.set_title)
        setSupportActionBar(toolBar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        // Each row holds its own child with id lang_lang, so the lookup goes through the row view
        // rather than the whole activity.
        findViewById<View>(R.id.height_cm).findViewById<TextView>(R.id.lang_lang)
            .setText(getString(R.string.comm_height_unit))
        findViewById<View>(R.id.height_ft).findViewById<TextView>(R.id.lang_lang)
            .setText(getString(R.string.comm_height_unit_eg))
        findViewById<View>(R.id.weight_kg).findViewById<TextView>(R.id.lang_lang)
            .setText(getString(R.string.comm_weight_unit))
        findViewById<View>(R.id.weight_lb).findViewById<TextView>(R.id.lang_lang)
            .setText(getString(R.string.comm_weight_unit_eg))
        initListView()
        // One listener serves all four rows. It passes the click to VdsAgent first and then to
        // onChangeUnit, which tells the rows apart by view id.
        val touch = object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View?) {
                VdsAgent.onClick(this, view)
                onChangeUnit(view!!)
            }
        }
        findViewById<View>(R.id.height_cm).setOnClickListener(touch)
        findViewById<View>(R.id.height_ft).setOnClickListener(touch)
        findViewById<View>(R.id.weight_kg).setOnClickListener(touch)
        findViewById<View>(R.id.weight_lb).setOnClickListener(touch)
        findViewById<View>(R.id.height_cm).setBackgroundResource(R.drawable.touch_ripple)
        findViewById<View>(R.id.height_ft).setBackgroundResource(R.drawable.touch_ripple)
        findViewById<View>(R.id.weight_kg).setBackgroundResource(R.drawable.touch_ripple)
        findViewById<View>(R.id.weight_lb).setBackgroundResource(R.drawable.touch_ripple)
    }

    /**
     * Shows exactly one marker per pair. For height, METRIC marks the cm row and any other stored
     * value marks the ft row. Weight works the same way with the kg and lb rows.
     */
    fun initListView() {
        val set=SettingManager.getInstance()
        if (set.getHeightUnit() == UnitEnum.METRIC) {
            findViewById<View>(R.id.height_cm).findViewById<View>(R.id.lang_checked).setVisibility(View.VISIBLE)
            findViewById<View>(R.id.height_ft).findViewById<View>(R.id.lang_checked).setVisibility(View.GONE)

        } else {
            findViewById<View>(R.id.height_cm).findViewById<View>(R.id.lang_checked).setVisibility(View.GONE)
            findViewById<View>(R.id.height_ft).findViewById<View>(R.id.lang_checked).setVisibility(View.VISIBLE)
        }
        if (set.getWeightUnit() == UnitEnum.METRIC) {
            findViewById<View>(R.id.weight_kg).findViewById<View>(R.id.lang_checked).setVisibility(View.VISIBLE)
            findViewById<View>(R.id.weight_lb).findViewById<View>(R.id.lang_checked).setVisibility(View.GONE)
        } else {
            findViewById<View>(R.id.weight_kg).findViewById<View>(R.id.lang_checked).setVisibility(View.GONE)
            findViewById<View>(R.id.weight_lb).findViewById<View>(R.id.lang_checked).setVisibility(View.VISIBLE)
        }
    }

    /**
     * Saves the unit for the clicked row, then redraws both pairs. For example, tapping weight_lb
     * stores IMPERIAL for weight and leaves height unchanged, and initListView then hides the kg
     * marker and shows the lb one. An id outside the four rows saves nothing but still redraws.
     */
    fun onChangeUnit(view: View) {
        val set=SettingManager.getInstance()
        when (view.getId()) {
            R.id.height_cm -> set.setHeightUnit(UnitEnum.METRIC)
            R.id.height_ft -> set.setHeightUnit(UnitEnum.IMPERIAL)
            R.id.weight_kg -> set.setWeightUnit(UnitEnum.METRIC)
            R.id.weight_lb -> set.setWeightUnit(UnitEnum.IMPERIAL)
        }
        initListView()
    }
}
