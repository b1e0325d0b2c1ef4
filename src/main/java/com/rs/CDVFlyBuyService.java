/*
 * Bridges a Cordova JavaScript layer to the FlyBuy SDK. Each public method reads its arguments
 * from a JSONArray, calls a FlyBuyCore customer or order operation, and passes a Kotlin callback
 * that turns the SDK result into a PluginResult for the given CallbackContext, using Gson to
 * serialize it. Replies are sent with keep-callback set, so one JavaScript callback can receive
 * several replies. A static observer context, set by observeOrder, also receives each order that a
 * successful order update, claim or remote notification produces. Error messages are looked up
 * through the statically stored Activity, so the constructor must run first. The class also serves
 * as a LifecycleOwner whose state startListening and stopListening drive.
 */
package com.rs;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.gson.Gson;
import com.radiusnetworks.flybuy.sdk.FlyBuyCore;
import com.radiusnetworks.flybuy.sdk.data.common.SdkError;
import com.radiusnetworks.flybuy.sdk.data.customer.CustomerInfo;
import com.radiusnetworks.flybuy.sdk.data.room.domain.Customer;
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order;
import com.radiusnetworks.flybuy.sdk.jobs.ResponseEventType;
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager;
import com.radiusnetworks.flybuy.sdk.pickup.PickupManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class communicate with JS
 */
public class CDVFlyBuyService implements LifecycleOwner {
    private static final String NOTIFICATION_MESSAGE_SOURCE = "message_source";
    private static final String NOTIFICATION_CUSTOMER_STATE = "customer_state";
    private static final String NOTIFICATION_ORDER_ID = "order_id";
    private static final String NOTIFICATION_STATE = "state";
    private static final String NOTIFICATION_ETA_AT = "eta_at";
    /**
     * Keys read from the customer JSON object that createCustomer and claimOrder receive from
     * JavaScript.
     */
    private static final String CUSTOMER_NAME = "name";
    private static final String CUSTOMER_PHONE = "phone";
    private static final String CUSTOMER_CARTYPE = "carType";
    private static final String CUSTOMER_CARCOLOR = "carColor";
    private static final String CUSTOMER_LICENSE_PLATE = "licensePlate";
    private static final String CUSTOMER_TERMS_OF_SERVICE = "termsOfService";
    private static final String CUSTOMER_AGE_VERIFICATION = "ageVerification";
    /**
     * Read from the same customer object in claimOrder, not from a separate order object.
     */
    private static final String ORDER_PICKUP_TYPE = "pickupType";
    /**
     * Key under which sendObserverOrder adds its etaAt argument to the serialized order.
     */
    private static final String ETA_AT = "etaAtTime";

    /**
     * Static, so all instances share it: the latest observeOrder call replaces any earlier
     * observer, and only this context gets the pushes from sendObserverOrder.
     */
    private static CallbackContext orderObserverContext;
    /**
     * Only used by observeOrder to choose which open order to send at once; later pushes are not
     * filtered by it.
     */
    private static int orderObserverId;
    /**
     * Static Activity used for every resource lookup; it is null until the first instance is
     * constructed, so getStringResource cannot work before that.
     */
    private static Activity act;
    /**
     * Its current state is what getLifecycle reports to lifecycle-aware observers registered
     * against this owner.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public CDVFlyBuyService(Activity act) {
        Log.i("Flybuy LifeCycleOwner", "Returning registry CREATED!!");
        // Moving straight to STARTED at construction lets observers that need an active owner
        // receive events without waiting for startListening.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        CDVFlyBuyService.act = act;
    }

    /**
     * Expects params[0] to be a customer object. Missing text fields become "" and both consent
     * flags become true, so {name:"X"} gives name "X", empty car and phone fields, and both flags
     * true. The SDK reply goes through handleCustomerResult.
     */
    public void createCustomer(JSONArray params, CallbackContext context) throws JSONException {
        if (params.length() == 0) {
            context.error(getStringResource("customer_create_error"));
            return;
        }
        JSONObject data = params.getJSONObject(0);

        CustomerInfo customerInfo = new CustomerInfo();
        customerInfo.setName(getValue(data, CUSTOMER_NAME, ""));
        customerInfo.setCarType(getValue(data, CUSTOMER_CARTYPE, ""));
        customerInfo.setCarColor(getValue(data, CUSTOMER_CARCOLOR, ""));
        customerInfo.setLicensePlate(getValue(data, CUSTOMER_LICENSE_PLATE, ""));
        customerInfo.setPhone(getValue(data, CUSTOMER_PHONE, ""));

        boolean termsOfService = getValue(data, CUSTOMER_TERMS_OF_SERVICE, true);
        boolean ageVerification = getValue(data, CUSTOMER_AGE_VERIFICATION, true);
        // A null context passes no callback, so the SDK outcome is not reported back to
        // JavaScript.
        FlyBuyCore.customer.create(
                customerInfo, termsOfService, ageVerification, null, null,
                context == null ? null : handleCustomerResult(context)
        );
    }

    /**
     * params[0] is read as the login token. The resulting customer, or an error, is returned
     * through handleCustomerResult.
     */
    public void loginWithToken(JSONArray params, CallbackContext context) throws JSONException {
        if (params.length() == 0) {
            context.error(getStringResource("customer_login_error"));
            return;
        }
        String token = params.getString(0);
        FlyBuyCore.customer.loginWithToken(
                token,
                context == null ? null : handleCustomerResult(context)
        );
    }

    /**
     * Sends the full fetched list as a JSON array through handleOrdersResult.
     */
    public void fetchOrders(CallbackContext context) throws JSONException {
        FlyBuyCore.orders.fetch(
                context == null ? null : handleOrdersResult(context)
        );
    }

    /**
     * Looks up one order by the redemption code in params[0]. If the SDK returns a null order,
     * handleOrderResult reports order_not_found.
     */
    public void fetchOrder(JSONArray params, CallbackContext context) throws JSONException {
        if (params.length() == 0) {
            context.error(getStringResource("order_redemption_code_error"));
            return;
        }
        String redemptionCode = params.getString(0);
        FlyBuyCore.orders.fetch(
                redemptionCode,
                context == null ? null : handleOrderResult(context)
        );
    }

    /**
     * Needs a redemption code at index 0 and a customer object at index 1. A one-element array
     * passes the emptiness check, but getJSONObject(1) then throws JSONException to the caller.
     * pickupType defaults to "pickup".
     */
    public void claimOrder(JSONArray params, CallbackContext context, boolean permissionsGranted) throws JSONException {
        if (params.length() == 0) {
            context.error(getStringResource("order_claim_error"));
            return;
        }

        String redemptionCode = params.getString(0);
        JSONObject customer = params.getJSONObject(1);
        CustomerInfo customerInfo = new CustomerInfo();
        customerInfo.setName(getValue(customer, CUSTOMER_NAME, ""));
        customerInfo.setCarType(getValue(customer, CUSTOMER_CARTYPE, ""));
        customerInfo.setCarColor(getValue(customer, CUSTOMER_CARCOLOR, ""));
        customerInfo.setLicensePlate(getValue(customer, CUSTOMER_LICENSE_PLATE, ""));
        customerInfo.setPhone(getValue(customer, CUSTOMER_PHONE, ""));
        String pickupType = getValue(customer, ORDER_PICKUP_TYPE, "pickup");
        FlyBuyCore.orders.claim(
                redemptionCode,
                customerInfo,
                pickupType,
                context == null ? null : handleClaimOrderResult(context, permissionsGranted)
        );
    }

    /**
     * The callback is stored before the arguments are checked, so it becomes the observer even
     * when params is empty and an error is returned.
     */
    public void observeOrder(JSONArray params, CallbackContext callback) throws JSONException {
        orderObserverContext = callback;

        if (params.length() == 0) {
            callback.error(getStringResource("order_id_error"));
            return;
        }

        // If an open order has this id, it is sent at once. If none does, the observer gets
        // nothing until a later update pushes an order.
        orderObserverId = params.getInt(0);
        List<Order> orders = FlyBuyCore.orders.getOpen();
        for (Order order : orders) {
            if (order.getId() == orderObserverId) {
                sendObserverOrder(order, null);
                // Only the first matching open order is sent.
                break;
            }
        }
    }

    /**
     * isNull(0) is also true for an empty array, so that case is rejected here. Indexes 1 and 2
     * must exist, or getString throws.
     */
    public void updateOrderCustomerState(JSONArray params, CallbackContext context) throws JSONException {

        if (params.isNull(0)) {
            context.error(getStringResource("order_id_error"));
            return;
        }
        int orderId = params.getInt(0);
        String customerState = params.getString(1);
        String carColor = params.getString(2);
        // A car color that is not blank selects the SDK overload that also takes the color. A
        // blank value such as "  " falls through to the two-argument call.
        if (carColor != null && !carColor.trim().isEmpty()) {
            FlyBuyCore.orders.updateCustomerState(
                    orderId, customerState, carColor,
                    handleOrderResult(context)
            );
            return;
        }
        FlyBuyCore.orders.updateCustomerState(
                orderId, customerState,
                handleOrderResult(context)
        );
    }

    /**
     * Expects an order id at index 0 and a state string at index 1. On success the updated order
     * also goes to the observer through handleOrderResult.
     */
    public void updateOrderState(JSONArray params, CallbackContext context) throws JSONException {

        if (params.length() == 0) {
            context.error(getStringResource("order_id_error"));
            return;
        }

        int orderId = params.getInt(0);
        String state = params.getString(1);
        FlyBuyCore.orders.updateState(
                orderId,
                state,
                handleOrderResult(context)
        );
    }

    /**
     * Replies synchronously from the SDK's order lists. Only the exact string "open" selects open
     * orders; no argument, or any other value such as "closed", returns all orders.
     */
    public void getCachedOrders(JSONArray params, CallbackContext context) throws JSONException {
        String isOpen = "all";

        if (params.length() != 0) {
            isOpen = params.getString(0);
        }
        List<Order> orders;
        if (isOpen.equals("open")) {
            orders = FlyBuyCore.orders.getOpen();
        } else orders = FlyBuyCore.orders.getAll();

        Gson gson = new Gson();
        String json = gson.toJson(orders);
        // Gson turns a List into JSON array text, which is why it is parsed as a JSONArray and not
        // as a JSONObject.
        JSONArray res = new JSONArray(json);
        PluginResult pResult = new PluginResult(PluginResult.Status.OK, res);
        pResult.setKeepCallback(true);
        context.sendPluginResult(pResult);
    }

    /**
     * On success handleResult replies true; on failure it sends the mapped SDK error message.
     */
    public void logout(CallbackContext context) {
        FlyBuyCore.customer.logout(handleResult(context));

    }

    /**
     * Always sends exactly one reply, either the customer as a JSON object or null.
     */
    public void getCurrentCustomer(CallbackContext context) throws JSONException {
        Customer res = null;
        // With no SDK customer manager or no logged-in customer, the reply is a plain null.
        if (FlyBuyCore.customer != null) {
            res = FlyBuyCore.customer.getCurrent();
        }
        Gson gson = new Gson();
        // The String cast selects the PluginResult constructor that takes a message, so JavaScript
        // receives null.
        PluginResult pResult = res == null ? new PluginResult(PluginResult.Status.OK, (String) null)
                : new PluginResult(PluginResult.Status.OK, new JSONObject(gson.toJson(res)));
        pResult.setKeepCallback(true);
        context.sendPluginResult(pResult);
    }

    /**
     * Expects the order id, the rating and the message at indexes 0, 1 and 2; a missing index
     * makes the getter throw JSONException.
     */
    public void rateOrder(JSONArray params, CallbackContext context) throws JSONException {

        if (params.length() == 0) {
            context.error(getStringResource("order_id_error"));
            return;
        }

        int orderId = params.getInt(0);
        int rating = params.getInt(1);
        String message = params.getString(2);
        FlyBuyCore.orders.rateOrder(
                orderId,
                rating,
                message,
                handleOrderResult(context)
        );
    }

    /**
     * The callback is only used for the error case; a successful token update sends no reply.
     */
    public void updatePushToken(JSONArray params, CallbackContext callback) throws JSONException {

        if (params.isNull(0)) {
            callback.error(getStringResource("notify_token_error"));
            return;
        }
        String token = params.getString(0);
        FlyBuyCore.onNewPushToken(token);
    }

    /**
     * params[0] is flattened into a string map for the SDK. The observer is then sent false, not
     * order data. The callback itself gets no reply.
     */
    public void handleRemoteNotification(JSONArray params, CallbackContext callback) throws JSONException {
        JSONObject json = params.getJSONObject(0);
        FlyBuyCore.onMessageReceived(jsonToMap(json), null);
        Log.i("HandleRemoteNotification sendObserverOrder", "HandleRemoteNotification sendObserverOrder ");
        sendObserverOrder(null, null);
    }

    public void handleLocalNotification(Intent intent, CallbackContext callback) throws JSONException {
        if (intent == null) return;
        // Only a non-null map is forwarded, serialized by Gson into a JSON object with
        // keep-callback set.
        final Map<String, String> data = NotifyManager.Companion.getInstance(null).handleNotification(intent);
        if (data != null) {
            sendResult(data, callback);
        }
    }

    /**
     * Resolves a string resource by name at runtime. An unknown name gives identifier 0, and
     * getString then throws Resources.NotFoundException.
     */
    public String getStringResource(String name) {
        return act.getString(act.getResources().getIdentifier(name, "string", act.getPackageName()));
    }

    /**
     * The Gson output must be a JSON object, so T must serialize to one (a Map does). A value that
     * serializes to an array or a primitive makes the JSONObject constructor throw.
     */
    private <T> void sendResult(T result, CallbackContext callback) throws JSONException {
        Log.i("Flybuy send plugin result", "" + result);

        Gson gson = new Gson();
        JSONObject json = new JSONObject(gson.toJson(result));
        PluginResult pResult = new PluginResult(PluginResult.Status.OK, json);
        pResult.setKeepCallback(true);
        callback.sendPluginResult(pResult);
    }

    /**
     * Does nothing when no observer is registered. A non-null order is sent as JSON with the ETA
     * key added; a null order is sent as false.
     */
    private void sendObserverOrder(Order order, String etaAt) throws JSONException {
        if (orderObserverContext != null) {
            Log.i("Flybuy sendObserverOrder", " sendObserverOrder " + order);

            PluginResult pResult;
            if (order != null) {
                Gson gson = new Gson();
                JSONObject json = new JSONObject(gson.toJson(order));
                json.put(ETA_AT, etaAt);
                pResult = new PluginResult(PluginResult.Status.OK, json);

            } else pResult = new PluginResult(PluginResult.Status.OK, false);

            pResult.setKeepCallback(true);
            orderObserverContext.sendPluginResult(pResult);
        }
    }

    /**
     * Builds a flat copy: each top-level key maps to the value read by getString, and nested
     * structure is not preserved as a map.
     */
    private static Map<String, String> jsonToMap(JSONObject json) throws JSONException {
        Map<String, String> retMap = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            retMap.put(key, json.getString(key));
        }
        return retMap;
    }

    /**
     * SDK callback for calls that report only an error. Any exception raised while building the
     * error message, for example a missing resource, is printed and swallowed, so the lambda still
     * returns normally.
     */
    private Function1<SdkError, Unit> handleResult(CallbackContext context) {
        return (SdkError e) -> {
            if (e != null) {
                try {
                    context.error(handleFlyBuyErrorMsg(e));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
            // A successful call replies true with keep-callback set.
            PluginResult pResult = new PluginResult(PluginResult.Status.OK, true);
            pResult.setKeepCallback(true);
            context.sendPluginResult(pResult);
            return null;
        };
    }

    /**
     * Serializes the returned customer to a JSON object. A JSONException during parsing becomes an
     * error reply carrying the exception message, not the SDK error mapping.
     */
    private Function2<Customer, SdkError, Unit> handleCustomerResult(CallbackContext callbackContext) {
        return (Customer customer, SdkError e) -> {
            if (e != null) {
                try {
                    callbackContext.error(handleFlyBuyErrorMsg(e));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
            try {
                Gson gson = new Gson();
                JSONObject customerJson = new JSONObject(gson.toJson(customer));
                PluginResult pResult = new PluginResult(PluginResult.Status.OK, customerJson);
                pResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pResult);
            } catch (JSONException ex) {
                ex.printStackTrace();
                callbackContext.error(ex.getMessage());
            }
            return null;
        };
    }

    /**
     * Same error handling as handleCustomerResult, but the success value is an order list sent as
     * a JSON array.
     */
    private Function2<List<Order>, SdkError, Unit> handleOrdersResult(CallbackContext callback) {
        return (List<Order> orders, SdkError e) -> {
            if (e != null) {
                try {
                    callback.error(handleFlyBuyErrorMsg(e));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
            try {

                String json = new Gson().toJson(orders);
                JSONArray res = new JSONArray(json);

                PluginResult pResult = new PluginResult(PluginResult.Status.OK, res);
                pResult.setKeepCallback(true);
                callback.sendPluginResult(pResult);
            } catch (JSONException ex) {
                ex.printStackTrace();
                callback.error(ex.getMessage());
            }
            return null;
        };
    }

    /**
     * On success it replies to the caller and then pushes the same order to the observer. This is
     * why fetchOrder, updateOrderState, updateOrderCustomerState and rateOrder results also reach
     * observeOrder's callback.
     */
    private Function2<Order, SdkError, Unit> handleOrderResult(CallbackContext callback) {
        return (Order order, SdkError e) -> {
            if (e != null) {
                try {
                    callback.error(handleFlyBuyErrorMsg(e));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
            try {
                if (order != null) {
                    Gson gson = new Gson();
                    JSONObject json = new JSONObject(gson.toJson(order));
                    PluginResult pResult = new PluginResult(PluginResult.Status.OK, json);
                    pResult.setKeepCallback(true);
                    callback.sendPluginResult(pResult);

                    // Runs after the direct reply, so the caller is answered before the observer.
                    // This push is inside the try, so a JSONException from it also ends in
                    // callback.error.
                    sendObserverOrder(order, null);
                } else {
                    // A successful call with no order is still reported to JavaScript as an error.
                    callback.error(getStringResource("order_not_found"));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                callback.error(ex.getMessage());
            }
            return null;
        };
    }

    /**
     * Works like handleOrderResult, with one extra step for a non-null claimed order: when
     * permissionsGranted is true, PickupManager is told that permissions changed before the reply
     * is sent.
     */
    private Function2<? super Order, ? super SdkError, Unit> handleClaimOrderResult(CallbackContext callbackContext, boolean permissionsGranted) {
        return (Order order, SdkError e) -> {
            if (e != null) {
                try {
                    callbackContext.error(handleFlyBuyErrorMsg(e));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            try {
                if (order != null) {
                    if (permissionsGranted) {
                        PickupManager.Companion.getInstance(null).onPermissionChanged();
                    }

                    Gson gson = new Gson();
                    JSONObject json = new JSONObject(gson.toJson(order));
                    PluginResult pResult = new PluginResult(PluginResult.Status.OK, json);
                    pResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pResult);

                    sendObserverOrder(order, null);
                } else {
                    callbackContext.error(getStringResource("order_not_found"));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                callbackContext.error(ex.getMessage());
            }
            return null;
        };
    }

    /**
     * The default applies only when the key is absent; a present value is returned as stored,
     * without conversion, under an unchecked cast to T. With no default given, an absent key
     * yields null.
     */
    @SafeVarargs
    private final <T> T getValue(JSONObject data, String key, T... defaultValue) throws JSONException {
        if (data.has(key)) {
            return (T) data.get(key);
        }
        return defaultValue != null && defaultValue.length > 0 ? defaultValue[0] : null;
    }

    private String getString(int resId) {
        return act.getResources().getString(resId);
    }

    /**
     * Maps an SDK error to a user message, each branch logging it as well. NO_CONNECTION gives the
     * error prefix plus the no-connection text. FAILED with code 425 gives the prefix plus the
     * update text. Any other FAILED gives the prefix plus userError(). A null error or any other
     * type gives flybuy_sdk_no_error.
     */
    private String handleFlyBuyErrorMsg(SdkError e) {
        if (e != null && e.getType() == ResponseEventType.NO_CONNECTION) {
            Log.e(getStringResource("flybuy_sdk_error"), getStringResource("flybuy_sdk_no_connection"));
            return getStringResource("flybuy_sdk_error") + getStringResource("flybuy_sdk_no_connection");

        }else if (e != null && e.getType() == ResponseEventType.FAILED) {
            if (e.getCode() == 425) {
                Log.e(getStringResource("flybuy_sdk_error"), getStringResource("flybuy_sdk_update"));
                return getStringResource("flybuy_sdk_error") + getStringResource("flybuy_sdk_update");
            }
            Log.e(getStringResource("flybuy_sdk_error"), e.userError());
            return getStringResource("flybuy_sdk_error") + e.userError();
        }
        return getStringResource("flybuy_sdk_no_error");
    }

    @Override
    public Lifecycle getLifecycle() {
        Log.i("Flybuy LifeCycleOwner", "Returning registry!!");
        return lifecycleRegistry;
    }

    /**
     * ON_STOP moves the registry back to CREATED, so observers that need at least STARTED stop
     * receiving updates.
     */
    public void stopListening() {
        Log.i("Flybuy LifeCycleOwner", "StopListening registry LifeCycleOwner!!");
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    /**
     * ON_START returns the registry to STARTED and reactivates those observers.
     */
    public void startListening() {
        Log.i("Flybuy LifeCycleOwner", "StartListening registry LifeCycleOwner!!");
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }
}
