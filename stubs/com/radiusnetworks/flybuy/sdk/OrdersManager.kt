// Stand-in for the SDK's orders manager (not served by any registry), over InMemoryService. Every answer also updates
// the cache that getOpen and getAll read.
package com.radiusnetworks.flybuy.sdk

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.jobs.ResponseEventType
import com.radiusnetworks.flybuy.sdk.service.InMemoryService

class OrdersManager internal constructor() {
    private val cache = LinkedHashMap<Int, Order>()

    /** Cached orders that are neither completed nor cancelled. */
    @Synchronized
    fun getOpen(): List<Order> = cache.values.filter { it.state != "completed" && it.state != "cancelled" }

    @Synchronized
    fun getAll(): List<Order> = cache.values.toList()

    /** The current customer's orders. */
    fun fetch(callback: ((List<Order>?, SdkError?) -> Unit)?) {
        val customer = FlyBuyCore.customer?.current
            ?: return callback?.invoke(null, failed("No customer is logged in.")) ?: Unit
        val orders = InMemoryService.ordersOf(customer.id)
        orders.forEach(::cached)
        callback?.invoke(orders, null)
    }

    /** The order with this redemption code, or null with no error. */
    fun fetch(redemptionCode: String, callback: ((Order?, SdkError?) -> Unit)?) {
        callback?.invoke(InMemoryService.orderByCode(redemptionCode)?.let(::cached), null)
    }

    /** Gives the order to the current customer with [info] and [pickupType]. */
    fun claim(redemptionCode: String, info: CustomerInfo, pickupType: String, callback: ((Order?, SdkError?) -> Unit)?) {
        val customer = FlyBuyCore.customer?.current
            ?: return callback?.invoke(null, failed("No customer is logged in.")) ?: Unit
        val order = InMemoryService.claim(redemptionCode, customer.id, info, pickupType)
            ?: return callback?.invoke(null, failed("No order has this redemption code.")) ?: Unit
        callback?.invoke(cached(order), null)
    }

    fun updateCustomerState(orderId: Int, customerState: String, callback: ((Order?, SdkError?) -> Unit)?) =
        change(orderId, callback) { it.copy(customerState = customerState) }

    fun updateCustomerState(orderId: Int, customerState: String, carColor: String,
                            callback: ((Order?, SdkError?) -> Unit)?) =
        change(orderId, callback) { it.copy(customerState = customerState, customerCarColor = carColor) }

    fun updateState(orderId: Int, state: String, callback: ((Order?, SdkError?) -> Unit)?) =
        change(orderId, callback) { it.copy(state = state) }

    fun rateOrder(orderId: Int, rating: Int, comment: String, callback: ((Order?, SdkError?) -> Unit)?) =
        change(orderId, callback) { it.copy(customerRating = rating, customerComment = comment) }

    internal fun applyPush(data: Map<String, String>, callback: ((SdkError?) -> Unit)?) {
        val error = synchronized(this) {
            val order = data["order_id"]?.toIntOrNull()?.let { cache[it] }
                ?: return@synchronized failed("No cached order has this id.")
            cache[order.id] = order.copy(
                state = data["state"] ?: order.state,
                customerState = data["customer_state"] ?: order.customerState,
                etaAt = data["eta_at"] ?: order.etaAt,
            )
            null
        }
        callback?.invoke(error)
    }

    @Synchronized
    internal fun clearCache() = cache.clear()

    private fun change(orderId: Int, callback: ((Order?, SdkError?) -> Unit)?, change: (Order) -> Order) {
        val order = InMemoryService.update(orderId, change)
            ?: return callback?.invoke(null, failed("No order has this id.")) ?: Unit
        callback?.invoke(cached(order), null)
    }

    @Synchronized
    private fun cached(order: Order): Order = order.also { cache[it.id] = it }

    private fun failed(message: String) = SdkError(ResponseEventType.FAILED, 404, message)
}
