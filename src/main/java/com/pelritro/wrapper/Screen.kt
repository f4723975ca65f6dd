/*
 * Base for app screens: it builds a RelativeLayout root that fills its parent. Optionally, it adds
 * a vertically centred LinearLayout, vert, with density-scaled side padding. Subclasses supply
 * message handling and relayout.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

abstract class Screen(val activity : Activity, needVert : Boolean = true) {

    val relativeLayoutView: RelativeLayout
    val vert : LinearLayout
    init {
        relativeLayoutView = RelativeLayout(activity)
        relativeLayoutView.layoutParams=LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (needVert) {
            // Padding is 10 units times density, for example 30 px at density 3.
            relativeLayoutView.setPadding(10*screenInfo.density, 0, 10*screenInfo.density, 0)
            vert = LinearLayout (activity)
            vert.orientation = LinearLayout.VERTICAL
            vert.layoutParams = LinearLayout.LayoutParams ( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            relativeLayoutView.addView(vert)
            // addView replaces the LinearLayout params with RelativeLayout ones, which is why this
            // cast must follow the addView.
            val vertParams = vert.layoutParams as RelativeLayout.LayoutParams
            vertParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        else {
            // A detached layout, so vert is always initialised even when unused.
            vert = LinearLayout(activity)
        }
    }

    abstract fun handleMessage(msg : ScreenMessage)

    abstract fun relayout()

    /**
     * Height is scaled by density: the default 40 gives 120 px at density 3.
     */
    protected fun makeSpacer(height: Int = 40, text: String =  " "): TextView {
        val spacer = TextView(activity)
        spacer.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height*screenInfo.density)
        spacer.text = text
        spacer.textSize = 20f
        return spacer
    }


    val rootView: View
        get() = relativeLayoutView

}
