package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class ScreenAskEmail(activity: Activity) : Screen(activity) {

    val label = TextView(activity)
    val inpt = EditText(activity)
    val spacer = this.makeSpacer()
    val btn = Button(activity)
    /**
     * Built with makeSpacer, so it is the same kind of text view as the spacers rather than a
     * separate widget.
     */
    val errorMessage = makeSpacer()

    override fun handleMessage(msg: ScreenMessage) {
        mainLooper.post {
            // A single space is written on every message, so an earlier "Unrecognized email"
            // disappears as soon as any other status arrives.
            errorMessage.text = " "
            when (msg) {
                ScreenMessage.nwUp -> {
                    this.btn.isEnabled = true
                    this.btn.text = "Submit"
                }
                ScreenMessage.nwDown -> {
                    this.btn.isEnabled = false
                    this.btn.text = "No Network"
                }
                ScreenMessage.serverDown -> {
                    this.btn.isEnabled = false
                    this.btn.text = "Server Down"
                }
                ScreenMessage.contactSSO -> {
                    this.btn.isEnabled = false
                    this.btn.text = "Contacting Server"
                }
                // The button is re-enabled so the user can correct the address; the error text set
                // here survives because the clear above ran first.
                ScreenMessage.unrecognizedEmail -> {
                    this.btn.isEnabled = true
                    this.btn.text = "Submit"
                    errorMessage.text = "Unrecognized email"
                }
                else -> {
                    System.out.print("Handle $msg in Screens:handleMessage, mailLooper")
                }
            }
        }
    }

    override fun relayout() {
        TODO("not implemented")
    }

    init {
        this.label.text = "Your registered email"
        this.label.setTextColor(Color.BLACK)
        this.vert.addView(label)

        this.inpt.setTextColor(Color.BLACK)
        this.vert.addView(this.inpt)

        this.vert.addView(this.spacer)

        this.btn.text = "Submit"
        this.vert.addView(this.btn)

        this.errorMessage.setTextColor(Color.RED)
        this.vert.addView(this.errorMessage)

        this.btn.setOnClickListener {
            // Ignores clicks while one of the status messages above has disabled the button.
            if (!this.btn.isEnabled) {
                return@setOnClickListener
            }
            log("BUTTON CLICKED!!")
            val s = this.inpt.text.toString().trim().lowercase()
            // Blank input sends no event and puts focus back in the field.
            if (s == "") {
                this.inpt.requestFocus()
                return@setOnClickListener
            }
            // input starting with a scheme is taken as a server URL instead of an email
            if (s.startsWith("http://") || s.startsWith("https://")) {
                // a URL keeps its case; only the email is lowercased
                appStateMachine.serverURL = this.inpt.text.toString().trim()
                // handleEvent takes only the event, so serverURL must be assigned first for the
                // state machine to read it.
                appStateMachine.handleEvent(AppEvents.serverURLSubmitted)
            } else {
                appStateMachine.userEmail = s
                appStateMachine.handleEvent(AppEvents.emailSubmitted)
            }
        }

        // Only the label, input and error line are centred; the button keeps its default
        // alignment.
        for (c: View in arrayOf(label, inpt, errorMessage)) {
            c.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }

        this.inpt.requestFocus()
    }

}
