/*
 * Passes the name Emplify and its alert drawable to App.
 */
package com.pelritro.emplify

import com.pelritro.wrapper.App

class AppEmplify : App("Emplify", R.drawable.emplify) {
}
