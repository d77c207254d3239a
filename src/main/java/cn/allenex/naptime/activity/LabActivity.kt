/*
 * Settings screen for experimental options, made of two switches bound to SettingManager flags and
 * a PIN pad that opens CoverActivity. onCreate sets the layout first, then the toolbar, then the
 * views. Each switch reads its current value from the manager before its listener is attached, and
 * the listener writes later changes back.
 */
package cn.allenex.naptime.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import android.support.v7.widget.Toolbar
import android.widget.CompoundButton
import android.widget.Switch

import cn.allenex.naptime.R
import cn.allenex.naptime.lab.CoverActivity
import cn.allenex.naptime.setting.SettingManager

import com.andrognito.pinlockview.IndicatorDots
import com.andrognito.pinlockview.PinLockListener
import com.andrognito.pinlockview.PinLockView
import com.orhanobut.logger.Logger

class LabActivity : BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lab)
        initToolBar()
        initViews()
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "实验室"
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        val manager = SettingManager.getInstance()
        val shake = findViewById<Switch>(R.id.lab_shake)
        // isChecked is set before the listener is attached, so showing the stored value neither
        // writes it back nor vibrates.
        shake.isChecked = manager.isShake
        shake.setOnCheckedChangeListener(object:CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton?, isCheck: Boolean) {
                manager.isShake=isCheck
                // Vibrates for 200 ms only when the option is turned on, as an immediate sample of
                // the effect.
                if (isCheck) (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(200)
            }
        })
        val musicModel = findViewById<Switch>(R.id.lab_music)
        musicModel.isChecked = manager.isMusicOrder
        musicModel.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton?, isCheck: Boolean) {
                manager.isMusicOrder =isCheck
            }
        })
        initNewWorld()
    }


    private fun initNewWorld() {
        val dots = findViewById<IndicatorDots>(R.id.lab_dots)
        val lock = findViewById<PinLockView>(R.id.lab_lock_view)
        lock.attachIndicatorDots(dots)
        lock.setPinLockListener(object : PinLockListener{
            override fun onComplete(pin: String?) {
                Logger.d("onComplete $pin")
                // Only the exact PIN "6666" opens CoverActivity and clears the pad, so it is empty
                // on return; any other completed PIN is only logged and stays entered.
                if ("6666".equals(pin)) {
                    startActivity(Intent(this@LabActivity, CoverActivity::class.java))
                    lock.resetPinLockView()
                }
            }
            // Intermediate entries and the empty state are only logged, with no other effect.
            override fun onPinChange(pinLength: Int, intermediatePin: String?) { Logger.d("onPinChange $intermediatePin") }
            override fun onEmpty() { Logger.d("onEmpty") }
        })
    }
}
