/*
 * Shows a full-screen lock overlay that the user swipes right to dismiss, with a track title, a
 * channel image, next and like buttons, and a clock. Construction inflates the layout, wires both
 * buttons to the listener, starts the frame animation and launches a background thread that
 * refreshes the clock every half second on the UI thread. Touch events drag the inflated content
 * sideways, and on release it either springs back or slides off and reports unlock once the slide
 * finishes. The clock thread stops when the slide-off begins or when the view is detached.
 */
package cn.allenex.naptime.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.PointF
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.utils.DefAnimatorListener

import com.orhanobut.logger.Logger

import java.text.SimpleDateFormat
import java.util.Calendar

class LockView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Callbacks for the host: onMove fires on each drag step, onLike carries the toggled state,
     * and onUnlock reports false for a spring-back and true after a completed slide-off.
     */
    interface OnLockListener {
        fun onUnlock(isUnlock: Boolean)
        fun onNext()
        fun onMove()
        fun onLike(isLike: Boolean)
    }

    /**
     * The setter swaps the icon before storing the value, so after any assignment the flag matches
     * the icon shown.
     */
    var isLike = false
        set(value) {
            val like = content?.findViewById<View>(R.id.lock_like) as ImageView
            when (value) {
                true -> like.setImageResource(R.mipmap.ic_lock_like)
                false -> like.setImageResource(R.mipmap.ic_lock_unlike)
            }
            field = value
        }
    var onLockListener: OnLockListener? = null
    private var content: View? = null
    /**
     * Touch-down position; the drag offset is measured from its x.
     */
    private var firstPoint = PointF()
    /**
     * Kept so that release and onDetachedFromWindow can stop the clock loop through its volatile
     * flag.
     */
    private var runnable: TimerRunnable? = null

    init {
        // Inflated with a null parent, so MATCH_PARENT params are set explicitly before addView.
        val lockLayout = LayoutInflater.from(context).inflate(R.layout.view_lock, null)
        val fp = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        lockLayout.layoutParams = fp
        content = lockLayout
        val next = content?.findViewById<View>(R.id.lock_next) as ImageView
        next.setOnClickListener { onLockListener?.onNext() }
        val like = content?.findViewById<View>(R.id.lock_like) as ImageView
        like.setOnClickListener {
            // With no listener the toggle is skipped, so the icon never changes without someone
            // being told.
            if (onLockListener != null) {
                isLike = !isLike
                onLockListener?.onLike(isLike)
            }
        }
        addView(content)
        // initAnim looks up lock_anim through this view's children, so it must run after addView.
        initAnim()
        initTime(context)
        Logger.d("LockView init")
    }

    fun initAnim() {
        val animView = findViewById<View>(R.id.lock_anim)
        // The lock_anim background must be an AnimationDrawable, or this cast throws.
        val drawable = animView.background as AnimationDrawable
        drawable.start()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                firstPoint.set(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                // Drags are ignored while the content sits left of its rest position.
                if ((content?.translationX ?: 0f) < 0) return true
                // Only rightward drags move the content: a touch-down at x=100 and a move to 250
                // give translationX 150, and moving back to 80 pins it at 0.
                if (event.x >= firstPoint.x) {
                    content?.translationX = event.x - firstPoint.x
                } else {
                    content?.translationX = 0f
                }
                onLockListener?.onMove()
            }
            MotionEvent.ACTION_UP -> {
                release()
            }
        }
        return true
    }

    private fun release() {
        content?.let {
            var animator: ValueAnimator
            // The threshold is half the content width: with a width of 1080, a release at 500
            // springs back and a release at 600 slides off.
            if (it.translationX < it.width / 2) {
                animator = ObjectAnimator.ofFloat(content, "translationX", it.left.toFloat())
                // Sent at once, before the spring-back animation runs.
                onLockListener?.onUnlock(false)
            } else {
                animator = ObjectAnimator.ofFloat(content, "translationX", it.right.toFloat())
                animator.addListener(object : DefAnimatorListener() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        onLockListener?.onUnlock(true)
                    }
                })
                // The clock stops as soon as the slide starts, not when it ends.
                runnable?.isFinish = true
            }
            animator.duration = 200
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.start()
        }
    }

    fun setTitle(title: String?, channel: String?, id: Int?) {
        val titleText = content?.findViewById<View>(R.id.lock_musicname) as TextView
        titleText.text = title
        val channelText = content?.findViewById<View>(R.id.lock_channel) as TextView
        // Only an empty string keeps the previous channel text; a null value is written through
        // and clears it.
        if (!channel.equals("")) {
            channelText.text = channel
        }
        initImage(id!!)
    }

    private fun initImage(channelId: Int) {
        val image = content?.findViewById<View>(R.id.lock_image) as ImageView
        if (channelId <= 0 && -1 == channelId) {
            image.setImageResource(R.mipmap.pic_lock_channel_smart)
        }
        var resId = R.mipmap.pic_lock_channel_smart
        // resId starts as the smart image, so 0 and any id outside -3..8 fall back to it; for
        // example, 5 maps to pic_lock_channel_5 and 9 maps to the smart image.
        when (channelId) {
            //推荐、收藏、本地
            -1 -> {
                resId = R.mipmap.pic_lock_channel_smart
            }
            -2 -> {
                resId = R.mipmap.pic_lock_channel_like
            }
            -3 -> {
                resId = R.mipmap.pic_lock_channel_download
            }
            1 -> {
                resId = R.mipmap.pic_lock_channel_1
            }
            2 -> {
                resId = R.mipmap.pic_lock_channel_2
            }
            3 -> {
                resId = R.mipmap.pic_lock_channel_3
            }
            4 -> {
                resId = R.mipmap.pic_lock_channel_4
            }
            5 -> {
                resId = R.mipmap.pic_lock_channel_5
            }
            6 -> {
                resId = R.mipmap.pic_lock_channel_6
            }
            7 -> {
                resId = R.mipmap.pic_lock_channel_7
            }
            8 -> {
                resId = R.mipmap.pic_lock_channel_8
            }
        }
        image.setImageResource(resId)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The clock loop ends with the view, so it no longer posts to the activity.
        runnable?.isFinish = true
    }

    private fun initTime(context: Context) {
        content?.let {
            runnable = TimerRunnable(context, it)
            // The thread runs independently of the view's lifecycle, so only isFinish ends it.
            Thread(runnable).start()
        }
    }

    /**
     * Holds the context and content; the context must be an Activity, or the cast in run throws.
     */
    private class TimerRunnable(context: Context, content: View) : Runnable {
        @Volatile
        var isFinish = false
        private var content: View? = null
        private var context: Context? = null

        init {
            this.content = content
            this.context = context
        }

        override fun run() {
            // The flag is checked only between sleeps, so one more update may be posted after it
            // is set.
            while (!isFinish) {
                Thread.sleep(500)
                context?.let {
                    (it as Activity).runOnUiThread {
                        val titleText = content?.findViewById<View>(R.id.lock_time) as TextView
                        // A new formatter with the default locale is built on each tick and shows
                        // 24-hour hours and minutes.
                        val format = SimpleDateFormat("HH:mm")
                        titleText.text = format.format(Calendar.getInstance().timeInMillis)
                    }
                }
            }
        }
    }
}
