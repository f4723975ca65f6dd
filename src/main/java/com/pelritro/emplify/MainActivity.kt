/*
 * Passes its own class to WrapperActivity and adds no behavior.
 */
package com.pelritro.emplify

import com.pelritro.wrapper.WrapperActivity

class MainActivity : WrapperActivity(MainActivity::class) {
}
