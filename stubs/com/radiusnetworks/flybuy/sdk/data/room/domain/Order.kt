// Stand-in for the SDK's Order (not served by any registry): a pickup order. Fields are strings and numbers, so Gson
// serializes it on Java 17.
package com.radiusnetworks.flybuy.sdk.data.room.domain

data class Order(
    val id: Int,
    val redemptionCode: String,
    /** created, ready, completed or cancelled: set by the merchant. */
    val state: String = "created",
    /** created, en_route, nearby, arrived, waiting or completed: set by the customer. */
    val customerState: String = "created",
    val pickupType: String? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val customerCarType: String? = null,
    val customerCarColor: String? = null,
    val customerLicensePlate: String? = null,
    val customerRating: Int? = null,
    val customerComment: String? = null,
    val etaAt: String? = null,
)
