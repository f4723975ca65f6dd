/*
 * Shows a single centred status line during startup and changes its text and colour as network,
 * server and authentication messages arrive. nwDown and serverDown use ORANGE for a wait that will
 * retry, while nwUp and contactingDTServer switch back to black. Other messages only print a line.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.graphics.Point
import android.util.Log
import android.view.View
import android.widget.TextView

// startup screen showing a loading message
class ScreenLoading(activity: Activity) : Screen(activity) {
    val label = TextView(activity)


    override fun handleMessage(msg: ScreenMessage) {
        when (msg) {
            ScreenMessage.nwDown -> {
                label.text = "Waiting for network to be available..."
                label.setTextColor(ORANGE)
            }
            ScreenMessage.serverDown -> {
                label.text = "Server may be down, will retry shortly..."
                label.setTextColor(ORANGE)
            }
            ScreenMessage.nwUp -> {
                label.text = "Loading..."
                label.setTextColor(Color.BLACK)
            }
            ScreenMessage.contactingDTServer -> {
                label.text = "Authenticating..."
                label.setTextColor(Color.BLACK)
            }
            else ->
                System.out.print("Handle $msg in Screens:handleMessage")
        }
    }

    override fun relayout() {
        TODO("not implemented")
    }

    init {
        // The display size is read only to log width and height; it does not affect the layout.
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y
        Log.e("Width", "" + width)
        Log.e("height", "" + height)
        label.text = "Loading..."
        label.setTextColor(Color.BLACK)
        // The float setter for textSize takes scaled pixels, so this is 20sp.
        label.textSize = 20F
        label.textAlignment = View.TEXT_ALIGNMENT_CENTER
        this.vert.addView(this.label)
    }
}
