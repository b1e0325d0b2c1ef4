// Stand-in for the pickup-order service that the SDK calls over the network (no such service can be had here): an
// in-memory store of customers, orders and notify campaigns. putOrder and putCampaign are the merchant's side.
package com.radiusnetworks.flybuy.sdk.service

import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo
import com.radiusnetworks.flybuy.sdk.data.room.domain.Customer
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Site
import java.util.UUID

object InMemoryService {
    private val customers = LinkedHashMap<Int, Customer>()
    private val orders = LinkedHashMap<Int, Order>()
    private val orderOwners = HashMap<Int, Int>()
    private val campaigns = LinkedHashMap<Int, Pair<Campaign, List<Site>>>()
    private var nextId = 1

    /** The merchant puts an order on the service; a customer claims it with its redemption code. */
    @JvmStatic
    @Synchronized
    fun putOrder(redemptionCode: String): Order {
        val order = Order(nextId++, redemptionCode)
        orders[order.id] = order
        return order
    }

    /** The merchant puts a notify campaign, with the sites it runs at, on the service. */
    @JvmStatic
    @Synchronized
    fun putCampaign(campaign: Campaign, sites: List<Site>) {
        campaigns[campaign.id] = campaign to sites
    }

    @Synchronized
    fun campaigns(): List<Pair<Campaign, List<Site>>> = campaigns.values.toList()

    @Synchronized
    fun createCustomer(info: CustomerInfo, termsOfService: Boolean, ageVerification: Boolean, pushToken: String?) =
        Customer(nextId++, UUID.randomUUID().toString(), info.name, info.phone, info.carType, info.carColor,
            info.licensePlate, termsOfService, ageVerification, pushToken).also { customers[it.id] = it }

    @Synchronized
    fun customerByToken(token: String): Customer? = customers.values.find { it.token == token }

    @Synchronized
    fun setPushToken(customerId: Int, pushToken: String): Customer? =
        customers[customerId]?.copy(pushToken = pushToken)?.also { customers[customerId] = it }

    @Synchronized
    fun ordersOf(customerId: Int): List<Order> = orders.values.filter { orderOwners[it.id] == customerId }

    @Synchronized
    fun orderByCode(redemptionCode: String): Order? = orders.values.find { it.redemptionCode == redemptionCode }

    @Synchronized
    fun claim(redemptionCode: String, customerId: Int, info: CustomerInfo, pickupType: String): Order? {
        val order = orderByCode(redemptionCode) ?: return null
        orderOwners[order.id] = customerId
        return update(order.id) {
            it.copy(pickupType = pickupType, customerName = info.name, customerPhone = info.phone,
                customerCarType = info.carType, customerCarColor = info.carColor,
                customerLicensePlate = info.licensePlate)
        }
    }

    /** Applies [change] to the stored order; null when no order has that id. */
    @Synchronized
    fun update(orderId: Int, change: (Order) -> Order): Order? =
        orders[orderId]?.let(change)?.also { orders[orderId] = it }
}
