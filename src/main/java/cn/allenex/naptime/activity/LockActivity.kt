/*
 * Full-screen lock screen, shown over the keyguard, that displays the current track's title,
 * channel and like state and lets the user like, skip or unlock. It binds MusicService for
 * skipping and registers a UsbConnManager listener whose double-click refreshes the display,
 * removing both in onDestroy. Liked tracks are loaded once from MusicLikeDao into the musics list,
 * which each like or unlike then updates so that isLike can answer from memory. Each like change
 * also writes to the DAO and sends a request through HttpUtils.
 */
package cn.allenex.naptime.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.WindowManager

import cn.allenex.naptime.R
import cn.allenex.naptime.hardware.MyUsbMsgListener
import cn.allenex.naptime.http.BaseCallback
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.model.Music
import cn.allenex.naptime.persistence.MusicLikeDao
import cn.allenex.naptime.player.MusicProvider
import cn.allenex.naptime.player.MusicService
import cn.allenex.naptime.setting.SettingManager
import cn.allenex.naptime.view.LockView

import com.allenex.hardware.hardware.UsbConnManager
import com.orhanobut.logger.Logger

class LockActivity : Activity() {

    /**
     * In-memory copy of liked tracks, compared by musicID; filled in initView and updated by
     * updateLikeTemp.
     */
    private var musics = mutableListOf<Music>()
    private var usbConnManager: UsbConnManager? = null
    /**
     * Null until the service connects; skip calls use ?. and do nothing before then.
     */
    private var musicService: MusicService? = null


    private val connection=object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as MusicService.MusicBinder
            musicService = binder.service
        }
        override fun onServiceDisconnected(name: ComponentName) {
            musicService = null
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show this screen above the keyguard
        window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )
        // The layout and initial title are set before binding, so the first display comes from
        // MusicProvider rather than the service.
        loadLockScreen()
        bindService(Intent(this, MusicService::class.java), connection, Context.BIND_AUTO_CREATE)
        usbConnManager = UsbConnManager.getInstance(applicationContext)
        // The hardware double-click runs the base listener's handling and then refreshes the title
        // and like state.
        usbConnManager?.setLockListener(object : MyUsbMsgListener() {
            override fun onPlayDoubleClick() {
                super.onPlayDoubleClick()
                onNext(null)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches this activity's listener before the service binding is released.
        usbConnManager?.setLockListener(null)
        unbindService(connection)
    }
    private fun hideSystemNavigationBar() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
    private fun displaySystemNavigationBar() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
    /**
     * Must run after setContentView so lock_view exists; the liked list is loaded before the view
     * is queried through isLike.
     */
    fun initView() {
        val likedMusics = MusicLikeDao(this).find()
        likedMusics.forEach {
            musics.add(it)
        }
        val lockView = findViewById<LockView>(R.id.lock_view)
        lockView.onLockListener = object : LockView.OnLockListener {
            override fun onMove() {
            }

            // Updates the current track's flag and the in-memory list first. Liking then inserts a
            // DAO row and calls musicLike; unliking deletes by musicID converted to Long and calls
            // musicUnlike.
            override fun onLike(like: Boolean) {
                val cur = MusicProvider.getInstance().curMusic
                cur.isLiked = like
                updateLikeTemp(cur)
                if (cur.isLiked) {
                    MusicLikeDao(this@LockActivity).create(cur)
                    HttpUtils.getInstance().musicLike(cur.musicID, BaseCallback(this@LockActivity))
                } else {
                    MusicLikeDao(this@LockActivity).deleteById(cur.musicID.toLong())
                    HttpUtils.getInstance().musicUnlike(cur.musicID, BaseCallback(this@LockActivity))
                }
            }

            // Asks the service for the next track and noise playback, then redraws the title and
            // like state from MusicProvider.
            override fun onNext() {
                musicService?.next()
                musicService?.playNoise()
                onNext(null)
            }

            // Only a completed unlock (true) closes the screen.
            override fun onUnlock(isUnlock: Boolean) {
                if (isUnlock) {
                    finish()
                }
            }
        }
        // With no current track, the view keeps its default title and like state.
        val cur = MusicProvider.getInstance().curMusic

        if (cur != null) {
            lockView.isLike = isLike(cur.musicID)
            lockView.setTitle(
                    cur.title, SettingManager.getInstance().channelName,
                    SettingManager.getInstance().channelId
            )
        }
    }

    /**
     * Linear scan by musicID: with liked IDs 3 and 7, isLike(7) is true and isLike(5) is false.
     */
    private fun isLike(id: Int?): Boolean {
        musics.forEach {
            if (it.musicID == id)
                return true
        }
        return false
    }

    /**
     * Liking appends the track. Unliking removes every entry with the same musicID through the
     * iterator, which allows removal during the loop and clears duplicates as well.
     */
    private fun updateLikeTemp(music: Music) {
        if (music.isLiked)
            musics.add(music)
        else {
            val iterator = musics.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item.musicID == music.musicID) {
                    iterator.remove()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    fun loadLockScreen() {
        setContentView(R.layout.activity_lock)
        initView()
    }

    override fun finish() {
        Logger.d("LockActivity finish")
        super.finish()
        // Zero animations suppress the closing transition.
        overridePendingTransition(0, 0)
    }

    /**
     * Empty body, so the back key never leaves the lock screen; only onUnlock(true) does.
     */
    override fun onBackPressed() {
    }

    /**
     * The USB listener may call this from any thread, so the refresh is posted to the UI thread
     * and serialized on the activity's monitor.
     */
    fun onNext(view: View?) {
        runOnUiThread {
            synchronized(this@LockActivity) {
                val cur = MusicProvider.getInstance().curMusic
                if (cur != null) {
                    val lockView = findViewById<LockView>(R.id.lock_view)
                    lockView.isLike = isLike(cur.musicID)
                    lockView.setTitle(
                            cur.title, SettingManager.getInstance().channelName,
                            SettingManager.getInstance().channelId
                    )
                }
            }
        }
    }
}
