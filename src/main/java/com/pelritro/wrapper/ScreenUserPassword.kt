/*
 * Builds the login form with a title, login id and password fields, a green Login button and a
 * status line, then sends the entered credentials to appStateMachine. The title falls back from
 * depName to serverURL to a welcome text, and tapping it sends logout. handleMessage only rewrites
 * the status line's text and colour. It never disables the button, so Login stays clickable while
 * the network or server is down.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class ScreenUserPassword(activity: Activity) : Screen(activity) {
    /**
     * title, unameLabel and pwdLabel are assigned in init because their text is built there,
     * partly from appStateMachine.
     */
    val title: TextView
    val spacerBig = this.makeSpacer(30)
    val unameLabel: TextView
    val uname = EditText(activity)
    val pwdLabel: TextView
    val pwd = EditText(activity)

    val spacer = this.makeSpacer()
    val btn = Button(activity)


    val errorMessage = this.makeSpacer()

    val spacerBottom = this.makeSpacer(100)

    override fun handleMessage(msg: ScreenMessage) {
        when (msg) {
            ScreenMessage.nwUp -> {
                errorMessage.text = ""
                errorMessage.setTextColor(Color.BLACK)
            }
            ScreenMessage.nwDown -> {
                errorMessage.text = "Network Down"
                errorMessage.setTextColor(Color.RED)
            }
            ScreenMessage.serverDown -> {
                errorMessage.text = "Server Down"
                errorMessage.setTextColor(Color.RED)
            }
            ScreenMessage.contactingDTServer -> {
                errorMessage.text = "Authenticating..."
                errorMessage.setTextColor(Color.BLUE)
            }
            ScreenMessage.wrongPassword -> {
                errorMessage.text = "Incorrect Password"
                errorMessage.setTextColor(Color.RED)
            }
            else -> nop()
        }
    }

    override fun relayout() {
        TODO("not implemented")
    }

    init {
        // Empty counts as null at each step: a depName of "Sales" wins; otherwise serverURL is
        // used, and otherwise "Welcome to " plus prodName.
        var s: String = appStateMachine.depName ?: ""
        if (s == "") {
            s = appStateMachine.serverURL ?: ""
        }
        if (s == "") {
            s = "Welcome to ${myApp!!.prodName}"
        }
        this.title = makeSpacer(40, s)
        this.title.setTextColor(Color.BLACK)
        this.title.textSize = 20F
        vert.addView(this.title)
        this.title.setOnClickListener {
            appStateMachine.handleEvent(AppEvents.logout)
        }

        vert.addView(this.spacerBig)
        this.unameLabel = this.makeSpacer(text = "Login Id")
        vert.addView(this.unameLabel)

        this.uname.setTextColor(Color.BLACK)
        // Pre-fills the stored login id, or empty text when none is stored.
        this.uname.setText(appStateMachine.userName ?: "", TextView.BufferType.EDITABLE)
        vert.addView(this.uname)

        this.pwdLabel = this.makeSpacer(text = "Password")
        vert.addView(this.pwdLabel)

        this.pwd.setTextColor(Color.BLACK)
        this.pwd.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        vert.addView(this.pwd)

        vert.addView(this.spacer)

        this.btn.text = "Login"
        btn.setBackgroundColor(Color.rgb(0, 150, 0))
        btn.setTextColor(Color.WHITE);
        vert.addView(this.btn)


        this.btn.setOnClickListener {
            // Both values are trimmed, so spaces at either end of a password are dropped before it
            // is stored.
            val u = uname.text.toString().trim()
            val p = (pwd.text?.toString()?:"").trim()
            // Focus goes to the first blank field and nothing is sent; handleEvent takes no
            // values, so both fields are stored before the event fires.
            if (u == "") {
                this.uname.requestFocus()
            } else if (p == "") {
                this.pwd.requestFocus()
            } else {
                appStateMachine.userName = u
                appStateMachine.password = p
                appStateMachine.handleEvent(AppEvents.userSubmittedPassword)
            }
        }

        // Red until the first message arrives; nwUp then empties the text and sets it to black.
        errorMessage.setTextColor(Color.RED)
        vert.addView(this.errorMessage)

        vert.addView(this.spacerBottom)

        // errorMessage is not in this list, so it keeps its default alignment.
        for (c: View in arrayOf(this.title, this.unameLabel, this.uname, this.pwdLabel, this.pwd, this.btn)) {
            c.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }

    }
}
