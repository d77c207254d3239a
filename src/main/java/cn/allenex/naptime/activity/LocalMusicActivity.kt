/*
 * Lets the user pick a locally stored track. Once READ_EXTERNAL_STORAGE is held, a magnifier
 * animation runs while a timer thread scans storage. The result is then shown either as an
 * empty-state image or as a list whose checked row matches the path saved in SettingManager. The
 * activity binds to MusicService in onCreate and unbinds in onDestroy, and selecting a row hands
 * the track to MusicProvider before asking the bound service to advance. A permission result feeds
 * back into the same scan path, and a denial offers a dialog that opens the app's system settings
 * page.
 */
package cn.allenex.naptime.activity

import android.Manifest
import android.animation.ObjectAnimator
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView

import cn.allenex.naptime.R
import cn.allenex.naptime.adapter.LocalMusicAdapter
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.player.MusicProvider
import cn.allenex.naptime.player.MusicService
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.utils.LocalProvider

import java.util.Timer
import java.util.TimerTask

class LocalMusicActivity : BaseToolbarActivity() {
    /**
     * Null until the background scan assigns it; initListview and the click listener dereference
     * it with !!, so they must only run after startScanAnim has stored a result.
     */
    var mMusics: List<Music>? = null
    /**
     * Held only while the connection is live; every call through it uses ?., so play or stop
     * requests made before connecting or after disconnecting do nothing.
     */
    private var mMusicService:MusicService?=null;
    private val mConnection=object:ServiceConnection{
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            var binder=service as MusicService.MusicBinder;
            mMusicService=binder.getService();
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mMusicService=null;
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        initToolBar()
        // BIND_AUTO_CREATE starts the service if it is not running, and onServiceConnected arrives
        // later, asynchronously.
        bindService(Intent(this,MusicService::class.java),mConnection, Context.BIND_AUTO_CREATE)
        initPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops playback while the service reference is still held, before this activity's binding
        // is released.
        onStopMusic();
        unbindService(mConnection);
    }
    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.music_local)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }


    /**
     * Builds the adapter from the scanned list and preselects the row whose path equals the saved
     * local music path; if checked is still -1 after the loop, the saved choice is cleared.
     */
    internal fun initListview() {
        val setManager = SettingManager.getInstance()
        val listView = findViewById<ListView>(R.id.lang_listview)
        listView.adapter = LocalMusicAdapter(this, mMusics!!)
        // Later matches overwrite checked, so if entries 1 and 4 share the saved path, row 4 ends
        // up checked.
        for ((index, music) in mMusics!!.withIndex()) {
            if (music.path == setManager.localMusicPath) {
                (listView.adapter as LocalMusicAdapter).checked = index
            }
        }
        if (-1 == (listView.adapter as LocalMusicAdapter).checked) {
            setManager.clearLocalMusic()
        }
        // Tapping row i marks it checked, starts it through the service and redraws so the check
        // mark moves. It then persists the title and path so the next visit preselects that row.
        listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
            var music = mMusics!![i]
            (adapterView.adapter as LocalMusicAdapter).checked = i
            onPlayMusic(music)
            (adapterView.adapter as BaseAdapter).notifyDataSetChanged()
            setManager.setLocalMusicName(music.title)
            setManager.setLocalMusicPath(music.path)
        }

    }

    /**
     * Request code 1; the answer arrives in onRequestPermissionsResult, which starts the scan only
     * on grant.
     */
    private fun initPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        } else {
            startScanAnim()
        }
    }

    /**
     * The magnifier sweeps translationX from -50 to 150 and back every 2000 ms, repeating until it
     * is cancelled in the timer callback.
     */
    private fun startScanAnim() {
        val magnifier=findViewById<View>(R.id.lang_magnifier);
        val localMusic=findViewById<ImageView>(R.id.lang_music);
        val anim = ObjectAnimator.ofFloat(
                magnifier,
                "translationX",
                -50f, 150f, -50f)
        anim.duration = 2000
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = ObjectAnimator.INFINITE
        anim.start()

        // Scan storage off the UI thread, then show the result once the animation has run
        Timer().schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's thread 2000 ms after scheduling; mMusics is written here and
                // read in the block posted to the UI thread.
                mMusics= LocalProvider.instance.scanMusic(this@LocalMusicActivity)
                runOnUiThread {
                    anim.cancel()
                    magnifier.visibility = View.GONE

                    // An empty result clears the saved selection and shows the no-resource image
                    // with a text hint; otherwise the list replaces the image.
                    if (mMusics!!.isEmpty()) {
                        SettingManager.getInstance().clearLocalMusic()
                        localMusic.setImageResource(R.mipmap.ic_scan_no_resource)
                        findViewById<View>(R.id.lang_text).visibility = View.VISIBLE
                    } else {
                        initListview()
                        localMusic.visibility = View.GONE
                    }
                }
            }
        }, 2000)
    }

    /**
     * Only the first result is examined because a single permission is requested; an empty array
     * does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty()){
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                var dialog = AlertDialog.Builder(this)
                        .setTitle(R.string.permission_record_audio_title)
                        .setMessage(R.string.permission_record_audio_description)
                        .setNegativeButton(getString(R.string.clock_cancel), null)
                        .setPositiveButton(getString(R.string.go), object : DialogInterface.OnClickListener {
                            // Opens this package's system details page so the user can grant
                            // storage access by hand.
                            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                var intent = Intent();
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                                val uri = Uri.fromParts("package",
                                        packageName, null);
                                intent.data = uri;
                                startActivity(intent);

                            }

                        })
                        .create()
                dialog.show()
            }else{
                startScanAnim();
            }
        }


    }
    /**
     * MusicProvider holds the chosen track and the service's next() applies it; before the service
     * connects, the track is stored but nothing plays.
     */
    fun onPlayMusic(music:Music){
        MusicProvider.getInstance().setMusic(music)
        mMusicService?.next();
    }
    fun onStopMusic(){
        mMusicService?.stop();
    }

}
