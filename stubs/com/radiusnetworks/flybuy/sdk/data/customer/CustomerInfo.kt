// Stand-in for the SDK's CustomerInfo (not served by any registry): what a customer tells about themselves.
package com.radiusnetworks.flybuy.sdk.data.customer

class CustomerInfo(
    var name: String = "",
    var carType: String = "",
    var carColor: String = "",
    var licensePlate: String = "",
    var phone: String = "",
)
