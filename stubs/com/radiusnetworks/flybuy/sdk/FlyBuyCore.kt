// Stand-in for the SDK's FlyBuyCore (not served by any registry): the SDK's entry point, over InMemoryService.
package com.radiusnetworks.flybuy.sdk

import android.content.Context
import com.radiusnetworks.flybuy.sdk.data.common.SdkError

object FlyBuyCore {
    /** Null until [configure]. */
    @JvmField
    var customer: CustomerManager? = null

    /** Null until [configure]. */
    @JvmField
    var orders: OrdersManager? = null

    /** [token] is the app's key for the service, which the in-memory service does not check. */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun configure(context: Context, token: String) {
        val orders = OrdersManager()
        customer = CustomerManager(orders)
        this.orders = orders
    }

    /** Stores the device's push token for the current customer. */
    @JvmStatic
    fun onNewPushToken(token: String) {
        customer?.updatePushToken(token)
    }

    /** Applies a push message (order_id, state, customer_state, eta_at) to the cached order that it names. */
    @JvmStatic
    fun onMessageReceived(data: Map<String, String>, callback: ((SdkError?) -> Unit)?) {
        orders?.applyPush(data, callback)
    }
}
