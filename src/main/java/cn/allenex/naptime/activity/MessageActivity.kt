/*
 * Shows the list of available messages. onCreate sets up the toolbar and calls messagesAvailable
 * through HttpUtils, whose callback parses the JSON body with Gson into an HttpList of Message.
 * The callback sorts the list by Message's natural order and then builds the RecyclerView on the
 * UI thread. A failed response or a null or empty list leaves the layout untouched, so the
 * no-resource view stays shown.
 */
package cn.allenex.naptime.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View

import cn.allenex.naptime.R
import cn.allenex.naptime.adapter.MessageAdapter
import cn.allenex.naptime.http.DefCallback
import cn.allenex.naptime.http.HttpList
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.Message
import cn.allenex.naptime.utils.GsonUTCDateAdapter

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.util.Collections
import java.util.Date

import okhttp3.Call
import okhttp3.Response

class MessageActivity : BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_msg)
        initToolBar()
        initMessages()
    }


    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.set_message)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Posted to the UI thread because it is called from the network callback; the empty-state view
     * is hidden only once the adapter is in place.
     */
    private fun initView(messages: MutableList<Message>) {
        runOnUiThread {
            val recyclerView = findViewById<RecyclerView>(R.id.msg_recyclerview)
            recyclerView.layoutManager = LinearLayoutManager(this@MessageActivity)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = MessageAdapter(this@MessageActivity, messages)
            findViewById<View>(R.id.msgs_noresource).visibility = View.GONE
        }
    }

    private fun initMessages() {
        HttpUtils.getInstance().messagesAvailable(object : DefCallback() {
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // Date fields are parsed by GsonUTCDateAdapter rather than Gson's default date
                    // handling.
                    val gson = GsonBuilder().registerTypeAdapter(Date::class.java, GsonUTCDateAdapter()).create()
                    // The anonymous TypeToken subclass keeps the generic argument at runtime, so
                    // Gson builds Message objects inside the HttpList.
                    val listType = object : TypeToken<HttpList<Message>>() {
                    }.type
                    val result = gson.fromJson<HttpList<Message>>(response.body().string(), listType)
                    val messages = result.list
                    if (messages != null && !messages.isEmpty()) {
                        // Sorting uses Message's own compareTo, so Message must be Comparable.
                        Collections.sort(messages)
                        initView(messages)
                    }
                }
            }
        })
    }
}
