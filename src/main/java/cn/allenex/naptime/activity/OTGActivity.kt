/*
 * Shows the OTG screen with an up-navigation toolbar and, from a click handler, opens WebActivity
 * on a help page chosen by the stored server name.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import cn.allenex.naptime.R
import cn.allenex.naptime.setting.SettingManager

class OTGActivity : BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otg)
        initToolBar()

    }

    private fun initToolBar() {
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        toolBar.title = getString(R.string.otg_title)
        setSupportActionBar(toolBar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Click handler that takes the clicked View and launches WebActivity, passing the toolbar
     * title as "webTitle" and a page address as "url".
     */
    fun onModelAdapter(view: View) {
        val settingManager=SettingManager.getInstance()
        val intent = Intent(this, WebActivity::class.java).putExtra("webTitle", getString(R.string.otg_title))
        // Only the exact server name "cn" picks the first page, and any other value falls through
        // to the second.
        if (settingManager.getServerName() == "cn") {
            intent.putExtra("url", "https://static-content.example/web/otg/index_cn.html")
        } else {
            intent.putExtra("url", "https://static-content.example/web/otg/index_en.html")
        }
        startActivity(intent)
    }
}
