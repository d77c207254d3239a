/*
 * Shows a web feedback form for one sleep record and pre-fills it from the stored user and that
 * record. onCreate registers a finish listener with the WebActivity base class and then calls
 * load; when the page reports it has finished, jsLoad builds a script that fills ten form fields
 * and runs it in mWebView, and isLoad is set. Back navigation, from the button or the system key,
 * asks the page whether the form was submitted before leaving, and shows a confirmation dialog if
 * it was not.
 */
package cn.allenex.naptime.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.ValueCallback
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.model.Record
import cn.allenex.naptime.persistence.RecordDao
import cn.allenex.naptime.persistence.UserDao

import com.orhanobut.logger.Logger

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar

class FeedbackActivity : WebActivity() {

    /**
     * Stays null until jsLoad finds the record; onData reads its recordID from here.
     */
    var record: Record?=null

    /**
     * Becomes true only after the page has finished and the fill script has been sent; onBack uses
     * it to decide whether the page is worth querying.
     */
    var isLoad: Boolean=false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_testfeedback)
        val title = intent.getStringExtra("webTitle")
        val webTitle = findViewById<TextView>(R.id.web_title)
        webTitle.text=title
        // Filling waits for the finish callback because the script looks up the q and div
        // elements, which must already exist in the loaded page.
        setOnFinishListener(object : WebActivity.OnFinishListener {
            override fun onFinish() {
                jsLoad()
                isLoad=true
            }
        })
        load()
    }

    private fun jsLoad() {
        val user = UserDao(this).user
        var recordId = intent.getLongExtra("recordId", -1)
        Logger.d(recordId)
        var recordDao = RecordDao(this)
        val userId = user.userID
        // -1 is the default when the intent carries no "recordId", so in that case the activity
        // closes without filling anything.
        if (-1L == recordId) {
            finish()
        } else {
            record = recordDao.findByRecordId(userId, recordId)
            val name = user.name
            val phone = user.safePhone
            val version = record?.version
            val deviceId = record?.deviceId
            // startTime keeps the full date and time, while sleepTime keeps only the clock part of
            // the same start.
            val startTime = record?.getStartTimeFormat("yyyy-MM-dd HH:mm")
            val sleepTime = record?.getStartTimeFormat("HH:mm")
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(record?.startTime!!.time)
            // Wake time is the start time plus the duration in seconds; for example, a start of
            // 13:00 with a duration of 1800 gives "13:30".
            calendar.add(Calendar.SECOND, record?.duration as Int)
            val format = SimpleDateFormat("HH:mm")
            val awake = format.format(calendar.getTimeInMillis())
            val score = record?.score
            val sleepIndex = record?.sleepDegree
            val relaxIndex = record?.relaxDegree

            // Fill the form fields q1..q10 and hide their containers
            var js = "(function() {"
            // Array position i-1 feeds field "q" + i, so this order must match the form's
            // numbering.
            // Name and phone go through escapeJs before being placed inside quoted literals. A
            // null value is concatenated as the text "null".
            js += "  const arr = ["+
                    "\"" + escapeJs(name) + "\"" + ", " +
                    "\"" + escapeJs(phone) + "\"" + ", " +
                    "\"" + version + "\"" + ", " +
                    "\"" + deviceId + "\"" + ", " +
                    "\"" + startTime + "\"" + ", " +
                    "\"" + sleepTime + "\"" + ", " +
                    "\"" + awake + "\"" + ", " +
                    "\"" + score + "\"" + ", " +
                    "\"" + sleepIndex + "\"" + ", " +
                    "\"" + relaxIndex + "\"" + "];"
            // Each field q i receives arr[i-1], and its container div i is collapsed and hidden,
            // so the pre-filled answers are not shown to the user.
            js += "  for (var i = 1; i <= 10; i++) {" +
                    "      const question = document.getElementById(\"q\" + i);" +
                    "      question.value = arr[i-1];" +
                    "      const div = document.getElementById(\"div\" + i);" +
                    "      div.style.height = 0;" +
                    "      div.style.visibility = \"hidden\";" +
                    "  }"
            js += "})()"
            mWebView.evaluateJavascript(js) { Logger.d(it) }
        }
    }

    // Escapes text for use inside a double-quoted JavaScript string literal
    private fun escapeJs(value: String?): String? =
            value?.replace("\\", "\\\\")?.replace("\"", "\\\"")?.replace("\n", "\\n")?.replace("\r", "\\r")

    /**
     * Opens DataActivity for the same record; if no record has been loaded yet, the "recordId"
     * extra is null.
     */
    fun onData(view: View) {
        var intent = Intent(this@FeedbackActivity, DataActivity::class.java)
        startActivity(intent.putExtra("recordId", record?.recordID as Serializable?))
    }

    override fun onBack(view: View?) {
       // Before the page has loaded there is nothing to check, so back closes at once.
       if (isLoad==false) finish() else {
           // The "divdsc" element is present once the form has been submitted
           var js= "document.getElementById(\"divdsc\") != null"
           mWebView.evaluateJavascript(js, object : ValueCallback<String> {
               override fun onReceiveValue(value: String) {
                   Logger.d(value)
                   // evaluateJavascript returns its result as JSON text, so the boolean arrives as
                   // the string "true" or "false"; "false" means divdsc is absent.
                   if (value.equals("false")) showDialogQuite() else finish()
               }
           })
       }
    }

    override fun onBackPressed() = onBack(null)

    /**
     * The negative button closes the activity, and the positive button only dismisses the dialog,
     * leaving the user on the form.
     */
    private fun showDialogQuite() {
        val dialog = AlertDialog.Builder(this)
                .setTitle("确定已经提交表单?")
                .setMessage("检测到您还未提交反馈信息，强行退出后该页面不会再出现。")
                .setNegativeButton("已提交", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        finish()
                    }
                })
                .setPositiveButton("未提交", null)
                .create()
        dialog.show()
    }

    fun onRefresh(view: View) {
        // Reloads the page through the base class's load.
        load()
    }

}
