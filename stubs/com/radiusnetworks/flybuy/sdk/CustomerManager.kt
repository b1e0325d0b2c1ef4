// Stand-in for the SDK's customer manager (not served by any registry), over InMemoryService.
package com.radiusnetworks.flybuy.sdk

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.radiusnetworks.flybuy.sdk.data.room.domain.Customer
import com.radiusnetworks.flybuy.sdk.jobs.ResponseEventType
import com.radiusnetworks.flybuy.sdk.service.InMemoryService

class CustomerManager internal constructor(private val orders: OrdersManager) {
    @Volatile
    var current: Customer? = null
        private set

    /** Makes a customer on the service and makes it current. [marketingOptIn] is not kept by the in-memory service. */
    @Suppress("UNUSED_PARAMETER")
    fun create(info: CustomerInfo, termsOfService: Boolean, ageVerification: Boolean, pushToken: String?,
               marketingOptIn: Boolean?, callback: ((Customer?, SdkError?) -> Unit)?) {
        val customer = InMemoryService.createCustomer(info, termsOfService, ageVerification, pushToken)
        current = customer
        callback?.invoke(customer, null)
    }

    fun loginWithToken(token: String, callback: ((Customer?, SdkError?) -> Unit)?) {
        val customer = InMemoryService.customerByToken(token)
        if (customer == null) {
            callback?.invoke(null, SdkError(ResponseEventType.FAILED, 401, "No customer has this login token."))
            return
        }
        current = customer
        callback?.invoke(customer, null)
    }

    /** Forgets the current customer and the cached orders. */
    fun logout(callback: ((SdkError?) -> Unit)?) {
        current = null
        orders.clearCache()
        callback?.invoke(null)
    }

    internal fun updatePushToken(token: String) {
        current?.let { current = InMemoryService.setPushToken(it.id, token) }
    }
}
