package com.obtenor.marketstreetrs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.radiusnetworks.flybuy.sdk.service.InMemoryService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): MainActivity runs, and the web page's part is played through Cordova's bridge for one
 * whole pickup session. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExample {
    private Bridge bridge;

    private String call(String action, String args) {
        Bridge.Reply reply = bridge.call(action, args);
        System.out.println(action + " " + args + "\n  -> " + reply);
        return reply.payload;
    }

    @Test
    public void session() throws Exception {
        // The merchant puts an order on the service; the customer has its redemption code.
        int orderId = InMemoryService.putOrder("PICKUP-42").getId();
        bridge = new Bridge();
        // The customer accepts the location and Bluetooth prompts.
        shadowOf(bridge.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);

        bridge.send("configure", "[{\"token\":\"app-token\"}]");
        System.out.println("configure [{\"token\":\"app-token\"}]\n  -> no reply: the SDK is set up");
        call("createCustomer", "[{\"name\":\"Ann Lee\",\"phone\":\"555-0100\",\"carType\":\"Van\","
                + "\"carColor\":\"Red\",\"licensePlate\":\"AB-123\",\"termsOfService\":true,\"ageVerification\":true}]");
        call("fetchOrder", "[\"PICKUP-42\"]");
        call("claimOrder", "[\"PICKUP-42\",{\"name\":\"Ann Lee\",\"carColor\":\"Red\",\"pickupType\":\"curbside\"}]");
        String observer = bridge.send("observeOrder", "[" + orderId + "]");
        System.out.println("observeOrder [" + orderId + "]\n  -> " + bridge.reply(observer));
        call("updateOrderCustomerState", "[" + orderId + ",\"arrived\",\"Blue\"]");
        System.out.println("  observer -> " + bridge.reply(observer));
        call("rateOrder", "[" + orderId + ",5,\"Quick and friendly\"]");
        System.out.println("  observer -> " + bridge.reply(observer));
        call("getCachedOrders", "[\"open\"]");
        bridge.send("handleRemoteNotification", "[" + new JSONObject()
                .put("order_id", orderId).put("state", "completed").put("customer_state", "completed") + "]");
        System.out.println("handleRemoteNotification [{order_id, state: completed}]\n  observer -> "
                + bridge.reply(observer));
        call("getCachedOrders", "[]");
        call("logout", "[]");
    }
}
