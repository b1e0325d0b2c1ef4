/*
 * Drives each plugin action the way the page does: bridge.call hands back the Reply at once, while
 * bridge.send returns a callback id whose replies are read later, one at a time, with
 * bridge.reply. setUp builds a fresh Bridge, picks a random redemption code and runs configure
 * before every test. When location is not granted, an action that needs it asks for it and holds
 * the call until onRequestPermissionsResult answers, so most helpers grant it first. The helpers
 * build on each other: claimedOrder creates a customer, puts an order on InMemoryService under the
 * test's code and claims it.
 */
package com.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.lifecycle.Lifecycle;

import com.obtenor.marketstreetrs.Bridge;
import com.obtenor.marketstreetrs.Bridge.Reply;
import com.radiusnetworks.flybuy.sdk.FlyBuyCore;
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order;
import com.radiusnetworks.flybuy.sdk.service.InMemoryService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.UUID;

/** Each plugin action, called through Cordova's bridge as the web page calls it, the SDK answering from its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CDVFlyBuyTest {
    private static final String LOCATION_GRANTED = "location";
    /**
     * The customer JSON the page passes to createCustomer; tests check its name and licensePlate
     * in what comes back.
     */
    private static final String CUSTOMER = "{\"name\":\"Ann\",\"phone\":\"555-0100\",\"carType\":\"Van\","
            + "\"carColor\":\"Red\",\"licensePlate\":\"AB-123\",\"termsOfService\":true,\"ageVerification\":true}";
    private Bridge bridge;
    private String code;

    @Before
    public void setUp() {
        bridge = new Bridge();
        // Nothing here clears InMemoryService, so each test puts and claims orders under its own
        // random code, and orderByCode cannot find an order from another test.
        code = UUID.randomUUID().toString();
        // Android takes one permission request at a time: the Bluetooth one of configure would drop later ones.
        shadowOf(bridge.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Runs configure first so FlyBuyCore's customer and orders managers exist for every test.
        bridge.send("configure", "[{\"token\":\"app-token\"}]");
    }

    private void grantLocation() {
        shadowOf(bridge.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Waits until the plugin, on its thread pool, has asked for location again after {@code earlier}. */
    private PermissionsRequest locationRequest(PermissionsRequest earlier) {
        // Polls because the request is made off the test thread; comparing with earlier keeps a
        // request that was already answered from counting again.
        bridge.waitFor(() -> {
            PermissionsRequest request = shadowOf(bridge.activity).getLastRequestedPermission();
            return request != null && request != earlier
                    && request.requestedPermissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION);
        });
        return shadowOf(bridge.activity).getLastRequestedPermission();
    }

    private void answer(PermissionsRequest request, int result) {
        // The same result goes back for two permissions, which covers the coarse and fine location
        // pair this is used with.
        bridge.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result, result});
    }

    private JSONObject createCustomer() throws Exception {
        // Granting location first lets createCustomer run straight through instead of stopping to
        // ask for it.
        grantLocation();
        return ok("createCustomer", "[" + CUSTOMER + "]");
    }

    /** A customer that has claimed an order put on the service; returns the order's id. */
    private int claimedOrder() throws Exception {
        createCustomer();
        int id = InMemoryService.putOrder(code).getId();
        // claimOrder needs a current customer and finds the order by the test's redemption code.
        ok("claimOrder", "[\"" + code + "\",{\"name\":\"Ann\",\"pickupType\":\"curbside\"}]");
        return id;
    }

    private JSONObject ok(String action, String args) throws Exception {
        Reply reply = bridge.call(action, args);
        // Passing the reply as the message shows it when the status is wrong.
        assertEquals(reply.toString(), Bridge.OK, reply.status);
        // Only for actions that answer with one JSON object; array and plain answers are read from
        // call directly.
        return new JSONObject(reply.payload);
    }

    private String error(String action, String args) {
        Reply reply = bridge.call(action, args);
        assertEquals(reply.toString(), Bridge.ERROR, reply.status);
        return reply.payload;
    }

    @Test
    public void configureSetsUpTheSdkAndAsksForBluetooth() {
        // setUp granted Bluetooth; denying it again makes configure ask, which the last request
        // below shows.
        shadowOf(bridge.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Cleared so that the check below can only pass if this configure sets it again.
        FlyBuyCore.customer = null;
        bridge.send("configure", "[{\"token\":\"app-token\"}]");
        assertNotNull(FlyBuyCore.customer);
        assertNotNull(FlyBuyCore.orders);
        PermissionsRequest request = shadowOf(bridge.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions[0]);
    }

    @Test
    public void createCustomerMakesTheCurrentCustomer() throws Exception {
        JSONObject customer = createCustomer();
        assertEquals("Ann", customer.getString("name"));
        assertEquals("AB-123", customer.getString("licensePlate"));
        // The token in the reply is the one the SDK holds for its current customer.
        assertEquals(customer.getString("token"), FlyBuyCore.customer.getCurrent().getToken());
    }

    @Test
    public void loginWithTokenAndCurrentCustomer() throws Exception {
        String token = createCustomer().getString("token");
        assertEquals("true", bridge.call("logout", "[]").payload);
        Reply none = bridge.call("currentCustomer", "[]");
        assertEquals(none.toString(), Bridge.OK, none.status);
        // With no customer logged in, currentCustomer still succeeds, its payload the text null.
        assertEquals("null", none.payload);
        // The token from createCustomer logs the same customer back in.
        assertEquals("Ann", ok("loginWithToken", "[\"" + token + "\"]").getString("name"));
        assertEquals(token, ok("currentCustomer", "[]").getString("token"));
    }

    @Test
    public void logoutForgetsTheCustomerAndCachedOrders() throws Exception {
        claimedOrder();
        Reply reply = bridge.call("logout", "[]");
        assertEquals("true", reply.payload);
        assertNull(FlyBuyCore.customer.getCurrent());
        // Logout also empties the orders cache, so the order claimed above is gone from
        // getCachedOrders.
        assertEquals("[]", bridge.call("getCachedOrders", "[]").payload);
    }

    @Test
    public void fetchOrdersGivesTheCustomersOrders() throws Exception {
        int id = claimedOrder();
        // A second order under a code nobody claims; fetchOrders returns only orders owned by the
        // current customer, so the count stays one.
        InMemoryService.putOrder(UUID.randomUUID().toString());
        JSONArray orders = new JSONArray(bridge.call("fetchOrders", "[]").payload);
        assertEquals(1, orders.length());
        assertEquals(id, orders.getJSONObject(0).getInt("id"));
    }

    @Test
    public void fetchOrderByRedemptionCode() throws Exception {
        createCustomer();
        InMemoryService.putOrder(code);
        assertEquals(code, ok("fetchOrder", "[\"" + code + "\"]").getString("redemptionCode"));
    }

    @Test
    public void claimOrderReachesTheObserverToo() throws Exception {
        createCustomer();
        Order order = InMemoryService.putOrder(code);
        // Observing starts before the claim; the observer's reply read below already carries the
        // car color given in the claim.
        String observer = bridge.send("observeOrder", "[" + order.getId() + "]");
        JSONObject claimed = ok("claimOrder", "[\"" + code + "\",{\"name\":\"Bo\",\"carColor\":\"Blue\"}]");
        assertEquals("Bo", claimed.getString("customerName"));
        // No pickupType was sent, and the claimed order comes back as pickup.
        assertEquals("pickup", claimed.getString("pickupType"));
        assertEquals("Blue", new JSONObject(bridge.reply(observer).payload).getString("customerCarColor"));
    }

    @Test
    public void eachCallKeepsItsOwnArgumentsAndCallback() throws Exception {
        createCustomer();
        Order order = InMemoryService.putOrder(code);
        String[] ids = new String[2];
        // The page's bridge calls in from its own thread; both calls are queued before either runs.
        Thread page = new Thread(() -> {
            ids[0] = bridge.send("claimOrder", "[\"" + code + "\",{\"name\":\"Bo\"}]");
            ids[1] = bridge.send("observeOrder", "[" + order.getId() + "]");
        });
        page.start();
        // Joining makes sure both calls were sent before their replies are read, each by its own
        // callback id.
        page.join();
        Reply claimed = bridge.reply(ids[0]);
        assertEquals(claimed.toString(), Bridge.OK, claimed.status);
        assertEquals("Bo", new JSONObject(claimed.payload).getString("customerName"));
        assertEquals(order.getId(), new JSONObject(bridge.reply(ids[1]).payload).getInt("id"));
    }

    @Test
    public void observeOrderSendsTheOpenOrderThenUpdates() throws Exception {
        int id = claimedOrder();
        String observer = bridge.send("observeOrder", "[" + id + "]");
        assertEquals(id, new JSONObject(bridge.reply(observer).payload).getInt("id"));
        // The observer gives the order first and then a new reply for the change, here the state
        // set to ready.
        ok("updateOrderState", "[" + id + ",\"ready\"]");
        assertEquals("ready", new JSONObject(bridge.reply(observer).payload).getString("state"));
    }

    @Test
    public void updateOrderCustomerStateWithAndWithoutCarColor() throws Exception {
        int id = claimedOrder();
        JSONObject order = ok("updateOrderCustomerState", "[" + id + ",\"en_route\",\"Green\"]");
        assertEquals("en_route", order.getString("customerState"));
        assertEquals("Green", order.getString("customerCarColor"));
        // A blank car color is expected to leave the stored color as it was and change only the
        // customer state.
        order = ok("updateOrderCustomerState", "[" + id + ",\"arrived\",\"  \"]");
        assertEquals("arrived", order.getString("customerState"));
        assertEquals("Green", order.getString("customerCarColor"));
    }

    @Test
    public void updateOrderStateChangesTheOrder() throws Exception {
        int id = claimedOrder();
        assertEquals("completed", ok("updateOrderState", "[" + id + ",\"completed\"]").getString("state"));
    }

    @Test
    public void rateOrderStoresRatingAndComment() throws Exception {
        int id = claimedOrder();
        JSONObject order = ok("rateOrder", "[" + id + ",5,\"Quick\"]");
        assertEquals(5, order.getInt("customerRating"));
        assertEquals("Quick", order.getString("customerComment"));
    }

    @Test
    public void getCachedOrdersOpenOrAll() throws Exception {
        int id = claimedOrder();
        ok("updateOrderState", "[" + id + ",\"completed\"]");
        // With open, completed and cancelled orders are left out; with no argument, every cached
        // order is listed.
        assertEquals(0, new JSONArray(bridge.call("getCachedOrders", "[\"open\"]").payload).length());
        assertEquals(id, new JSONArray(bridge.call("getCachedOrders", "[]").payload).getJSONObject(0).getInt("id"));
    }

    @Test
    public void updatePushTokenIsStoredForTheCustomer() throws Exception {
        createCustomer();
        bridge.send("updatePushToken", "[\"push-1\"]");
        // updatePushToken is sent without waiting for a reply, so the test polls until the current
        // customer has the token.
        bridge.waitFor(() -> "push-1".equals(FlyBuyCore.customer.getCurrent().getPushToken()));
    }

    @Test
    public void handleRemoteNotificationUpdatesTheCachedOrder() throws Exception {
        int id = claimedOrder();
        String observer = bridge.send("observeOrder", "[" + id + "]");
        bridge.reply(observer);
        // The push data uses snake_case keys, and FlyBuyCore.onMessageReceived copies state,
        // customer_state and eta_at onto the cached order of that id.
        bridge.send("handleRemoteNotification", "[{\"order_id\":" + id + ",\"state\":\"ready\","
                + "\"customer_state\":\"waiting\",\"eta_at\":\"2026-12-18T15:00:00Z\"}]");
        // The observer's next payload is the text false; the order itself is checked in
        // FlyBuyCore's cache below.
        assertEquals("false", bridge.reply(observer).payload);
        Order order = FlyBuyCore.orders.getAll().get(0);
        assertEquals("ready", order.getState());
        assertEquals("waiting", order.getCustomerState());
        assertEquals("2026-12-18T15:00:00Z", order.getEtaAt());
    }

    @Test
    public void deniedLocationGivesIllegalAccess() {
        String id = bridge.send("createCustomer", "[" + CUSTOMER + "]");
        // With location not granted, createCustomer stops to ask for it; denying it ends the call
        // with the illegal-access status and no customer made.
        answer(locationRequest(null), PackageManager.PERMISSION_DENIED);
        assertEquals(Bridge.ILLEGAL_ACCESS_EXCEPTION, bridge.reply(id).status);
        assertNull(FlyBuyCore.customer.getCurrent());
    }

    @Test
    public void grantedLocationResumesTheCallThatAskedForIt() throws Exception {
        String id = bridge.send("createCustomer", "[" + CUSTOMER + "]");
        PermissionsRequest request = locationRequest(null);
        grantLocation();
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertEquals("Ann", new JSONObject(bridge.reply(id).payload).getString("name"));
        // Taking fine location away again makes the next call ask anew; passing the first request
        // lets locationRequest wait for this new one.
        shadowOf(bridge.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        InMemoryService.putOrder(code);
        id = bridge.send("fetchOrder", "[\"" + code + "\"]");
        request = locationRequest(request);
        grantLocation();
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertEquals(code, new JSONObject(bridge.reply(id).payload).getString("redemptionCode"));
    }

    @Test
    public void stopAndStartListening() {
        CDVFlyBuyService service = new CDVFlyBuyService(bridge.activity);
        assertEquals(Lifecycle.State.STARTED, service.getLifecycle().getCurrentState());
        // stopListening drops the service's lifecycle from started back to created, and
        // startListening raises it again.
        service.stopListening();
        assertEquals(Lifecycle.State.CREATED, service.getLifecycle().getCurrentState());
        service.startListening();
        assertEquals(Lifecycle.State.STARTED, service.getLifecycle().getCurrentState());
    }

    @Test
    public void errorPaths() throws Exception {
        // Each row holds an action, arguments with the needed value missing or null, and the name
        // of the string resource whose text the error must be.
        String[][] emptyArgs = {
                {"createCustomer", "[]", "customer_create_error"}, {"loginWithToken", "[]", "customer_login_error"},
                {"fetchOrder", "[]", "order_redemption_code_error"}, {"claimOrder", "[]", "order_claim_error"},
                {"observeOrder", "[]", "order_id_error"}, {"updateOrderCustomerState", "[null]", "order_id_error"},
                {"updateOrderState", "[]", "order_id_error"}, {"rateOrder", "[]", "order_id_error"},
                {"updatePushToken", "[null]", "notify_token_error"}};
        // Location is granted so that every action reaches its own argument check instead of the
        // permission request.
        grantLocation();
        for (String[] c : emptyArgs) {
            assertEquals(c[0], bridge.activity.getString(bridge.activity.getResources()
                    .getIdentifier(c[2], "string", bridge.activity.getPackageName())), error(c[0], c[1]));
        }
        // The service's own message comes after a fixed prefix.
        assertEquals("Pickup service error: No customer has this login token.",
                error("loginWithToken", "[\"unknown\"]"));
        // An unknown code gives a null order with no error, and the plugin answers with this
        // message.
        assertEquals("Order not found.", error("fetchOrder", "[\"unknown\"]"));
        // An action the plugin does not have gets the invalid-action status.
        assertEquals(Bridge.INVALID_ACTION, bridge.call("cancelOrder", "[]").status);
    }
}
