// Stand-in for the SDK's Customer (not served by any registry): a customer of the pickup service.
package com.radiusnetworks.flybuy.sdk.data.room.domain

data class Customer(
    val id: Int,
    /** Logs this customer in again with CustomerManager.loginWithToken. */
    val token: String,
    val name: String,
    val phone: String,
    val carType: String,
    val carColor: String,
    val licensePlate: String,
    val termsOfService: Boolean,
    val ageVerification: Boolean,
    val pushToken: String? = null,
)
