package com.pelritro.wrapper

import java.util.Timer
import kotlin.concurrent.schedule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ServerActions {
    fun registerServerAction(actionType: String, responseHandler: ((Int, String) -> Unit)?) {
        // A null handler is stored as nop, so a registered type never maps to null.
        actionTypes[actionType] = responseHandler ?: nop
    }

    val nop = { _: Int, _: String -> }
    val actionTypes = HashMap<String, (Int, String) -> Unit>()

    fun act(actionType: String, sURL: String, ignoreIfOffline: Boolean) {
        // Once anything is queued, new actions queue behind it so the saved order is kept; actions
        // with ignoreIfOffline are dropped instead.
        if (pendingActionsCount > 0) {
            if (!ignoreIfOffline) {
                userInfo.saveURLAction(actionType, sURL)
                pendingActionsCount++
                print("saved and pending now " + pendingActionsCount)
            }
            return
        } else if (!appStateMachine.nwReachable && !ignoreIfOffline) {
            userInfo.saveURLAction(actionType, sURL)
            pendingActionsCount++
            print("saved and pending now " + pendingActionsCount)
            return
        }
        httpHelper.fetchURLSimple(
            sURL,
            { statusCode, text -> (actionTypes[actionType] ?: nop)(statusCode, text) },
            {
                // the server could not be reached: keep the action for a later retry
                userInfo.saveURLAction(actionType, sURL)
                pendingActionsCount++
            })
    }

    var pendingActionsCount = 0

    init {
        // Start from the persisted count so actions saved before a restart still count as pending.
        pendingActionsCount = userInfo.readURLActionsCount()
        log("ServerActions: init pendingActions $pendingActionsCount")
    }

    var sending = false
    fun sendOfflineAction() {
        // Only one saved action is sent at a time; the flag is cleared when the call ends or
        // nothing can be sent now.
        if (sending) return
        sending = true
        // load the first pending action; if the network is not available don't make the call
        val urlAction = userInfo.readFirstURLAction()
        urlAction?.let { (rowid, _, sURL) ->
            if (appStateMachine.nwReachable) {
                httpHelper.fetchURLSimple(
                    sURL,
                    { _, _ ->
                        userInfo.deleteURLActionByNumber(rowid)
                        // Any response, whatever its status code, removes the row.
                        pendingActionsCount -= 1
                        sending = false
                        // Chain to the next saved action, draining the queue one by one until
                        // readFirstURLAction returns null.
                        GlobalScope.launch(Dispatchers.Default) {
                            sendOfflineAction()
                        }
                    },
                    {
                        // retry later only while the home screen is showing
                        if (appStateMachine.state == AppState.home
                            || appStateMachine.state == AppState.homeLoading
                        ) {
                            // A non-daemon timer retries the same first action after 5000 ms.
                            val timer = Timer("SendSavedServerAction", false)
                            timer.schedule(
                                5000
                            ) {
                                timer.cancel()
                                sendOfflineAction()
                            }
                        }
                        sending = false
                    })
            } else sending = false
        } ?: run { sending = false }
    }
}
