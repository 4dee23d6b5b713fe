package com.example.petrolheadtalk.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import com.example.petrolheadtalk.data.api.SessionManager
import com.example.petrolheadtalk.service.PttState
import com.example.petrolheadtalk.ui.drive.components.getPttStatusVisuals

/**
 * Floating PTT button drawn over other apps while the app is in the background: a small "App"
 * chip that opens the app, above a round button that talks while held. The views are built on
 * the first show() and kept across hide()/show(); only destroy() drops them.
 */
class FloatingOverlayManager(
    private val context: Context,
    private val onStartPtt: () -> Unit,
    private val onStopPtt: () -> Unit,
    private val onTogglePtt: () -> Unit,
    private val onOpenApp: () -> Unit,
    position: String
) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private var position = position
    private var pttState: PttState = PttState.Disconnected
    private var onlineCount = 0

    private var rootView: LinearLayout? = null
    private var pttButton: TextView? = null
    private var isAdded = false

    fun show() {
        if (isAdded) return
        val view = rootView ?: createViews().also { rootView = it }
        try {
            windowManager.addView(view, layoutParams())
            isAdded = true
        } catch (e: RuntimeException) {
            // Missing overlay permission or a dead window token; the overlay simply stays hidden.
            Log.e("FloatingOverlayManager", "Overlay could not be shown", e)
        }
    }

    fun hide() {
        if (!isAdded) return
        rootView?.let { windowManager.removeView(it) }
        isAdded = false
    }

    fun destroy() {
        hide()
        rootView = null
        pttButton = null
    }

    fun updatePttState(state: PttState) {
        pttState = state
        refreshButton()
    }

    fun updateOnlineMembers(members: Set<String>) {
        onlineCount = members.size
        refreshButton()
    }

    /** Moves the overlay to the given screen side (SessionManager.POSITION_LEFT or POSITION_RIGHT). */
    fun setSpeakerPosition(position: String) {
        if (position == this.position) return
        this.position = position
        val view = rootView
        if (isAdded && view != null) windowManager.updateViewLayout(view, layoutParams())
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createViews(): LinearLayout {
        val openApp = TextView(context).apply {
            text = "App"
            contentDescription = "App öffnen"
            setTextColor(android.graphics.Color.WHITE)
            textSize = 11f
            gravity = Gravity.CENTER
            setPadding(dp(10), dp(4), dp(10), dp(4))
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(0xCC1E1E1E.toInt())
            }
            setOnClickListener { onOpenApp() }
        }
        val button = TextView(context).apply {
            contentDescription = "Overlay PTT"
            setTextColor(android.graphics.Color.WHITE)
            textSize = 13f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
            // Held = talking: down starts, up or cancel stops. A click (e.g. from accessibility
            // services, which cannot hold) toggles instead.
            setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> onStartPtt()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onStopPtt()
                }
                true
            }
            setOnClickListener { onTogglePtt() }
        }
        pttButton = button
        refreshButton()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(openApp, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(6)
            })
            addView(button, LinearLayout.LayoutParams(dp(BUTTON_SIZE_DP), dp(BUTTON_SIZE_DP)))
        }
    }

    /** Same colours as the big button on the driving screen. */
    private fun refreshButton() {
        val button = pttButton ?: return
        button.text = "PTT\n$onlineCount online"
        (button.background as GradientDrawable).setColor(getPttStatusVisuals(pttState, false).color.toArgb())
    }

    private fun layoutParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply {
        val side = if (position == SessionManager.POSITION_LEFT) Gravity.START else Gravity.END
        gravity = Gravity.TOP or side
        x = dp(8)
        // Roughly centred vertically: the button's middle sits at half the screen height.
        y = (context.resources.displayMetrics.heightPixels / 2 - dp(BUTTON_SIZE_DP)).coerceAtLeast(0)
    }

    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    private companion object {
        const val BUTTON_SIZE_DP = 72
    }
}
