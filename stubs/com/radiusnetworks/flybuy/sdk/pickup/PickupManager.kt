// Stand-in for the SDK's PickupManager (not served by any registry). The real one tracks the device's location while
// an order is open; there is no device here, so it only lets the plugin's calls run.
package com.radiusnetworks.flybuy.sdk.pickup

import android.app.Application
import android.content.Context

class PickupManager private constructor() {
    fun configure(context: Context) {}

    fun onPermissionChanged() {}

    companion object {
        private val instance = PickupManager()

        fun getInstance(application: Application?): PickupManager = instance
    }
}
