/*
 * Bridges JavaScript actions from a Cordova web view to the FlyBuy SDK, with most SDK work handed
 * to a CDVFlyBuyService built in initialize. execute matches the action name and queues the work,
 * either on the UI thread or on Cordova's thread pool. Each private wrapper calls the service, or
 * the SDK directly for configure, and reports a thrown exception through the call's callback.
 * createCustomer and fetchOrder need both location permissions. When either is missing, they park
 * their arguments and callback in shared fields and ask for permission, and
 * onRequestPermissionResult reads those fields to resume the matching call.
 */
package com.rs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.PermissionChecker;

import com.radiusnetworks.flybuy.sdk.FlyBuyCore;
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager;
import com.radiusnetworks.flybuy.sdk.pickup.PickupManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CDVFlyBuy extends CordovaPlugin {
    /**
     * Callback that a permission result answers. It is set by every execute call and set again by
     * a deferred createCustomer or fetchOrder.
     */
    CallbackContext context;
    /**
     * Arguments passed to the service when a permission grant resumes a deferred call.
     */
    JSONArray executeArgs;
    /**
     * Kept from initialize so configure and getNotificationMetadata can reach the activity.
     */
    CordovaInterface cdv;
    String TAG = "FlybuyCordovaPlugin";
    /**
     * Request codes 0 and 1 pick which action onRequestPermissionResult resumes. Code 2 only gates
     * the Bluetooth prompt and resumes nothing.
     */
    private static final int CREATE_CUSTOMER_CODE = 0;
    private static final int ORDER_CLAIM_CODE = 1;
    private static final int CONNECTED_BLUETOOTH_DEVICE = 2;
    private static final String CAMPAIGN_NOTIFICATION = "CAMPAIGN_NOTIFICATION";
    /**
     * Built once in initialize from the activity and shared by every action except configure.
     */
    private CDVFlyBuyService flybuyService;
    /**
     * hasPermission requires every entry, and requestPermissions asks for all of them in one
     * prompt.
     */
    String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    @Override
    public void initialize(CordovaInterface cdv, CordovaWebView webView) {
        super.initialize(cdv, webView);
        // The service is created before any execute call can reach it, since Cordova initializes a
        // plugin before dispatching to it.
        flybuyService = new CDVFlyBuyService(cdv.getActivity());
        this.cdv = cdv;
    }

    /**
     * Asks only on API level 31 or later and only while the permission is not granted, so on older
     * devices nothing happens. The answer arrives in onRequestPermissionResult with code 2.
     */
    public void requestConnectedDevice() {
        // PROMPT FOR BLUETOOTH_CONNECT PERMISSION IF DEVICE IS ON ANDROID 12 OR LATER
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && PermissionChecker.checkSelfPermission(cordova.getActivity().getApplicationContext(),
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, CONNECTED_BLUETOOTH_DEVICE, Manifest.permission.BLUETOOTH_CONNECT);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the activity's intent lets getNotificationMetadata, which reads getIntent, see
        // the notification that most recently reopened the app.
        cordova.getActivity().setIntent(intent);
    }

    /**
     * Every call overwrites context and executeArgs, which a permission result reads. Each queued
     * task is handed its own call's arguments and callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        context = callbackContext;
        executeArgs = args;

        // configure, claimOrder and observeOrder run on the UI thread, and every other action runs
        // on the thread pool. Returning true only means the action was recognised, and the real
        // answer comes later through the callback.
        if (action.equals("configure")) {
          cordova.getActivity().runOnUiThread(() -> {
            configure(args, callbackContext);
          });
          return true;
        }

        if (action.equals("loginWithToken")) {
          cordova.getThreadPool().execute(() -> {
            loginWithToken(args, callbackContext);
          });
          return true;
        }

        if (action.equals("createCustomer")) {
          cordova.getThreadPool().execute(() -> {
            createCustomer(args, callbackContext);
          });
          return true;
        }

        if (action.equals("fetchOrders")) {
          cordova.getThreadPool().execute(() -> {
            // fetchOrders needs no arguments, so only the callback is passed.
            fetchOrders(callbackContext);
          });
          return true;
        }

        if (action.equals("fetchOrder")) {
          cordova.getThreadPool().execute(() -> {
            fetchOrder(args, callbackContext);
          });
          return true;
        }

        if (action.equals("claimOrder")) {
          cordova.getActivity().runOnUiThread(() -> {
            claimOrder(args, callbackContext);
          });
          return true;
        }

        if (action.equals("observeOrder")) {
          cordova.getActivity().runOnUiThread(() -> {
            observeOrder(args, callbackContext);
          });
          return true;
        }

        if (action.equals("updateOrderCustomerState")) {
          cordova.getThreadPool().execute(() -> {
            updateOrderCustomerState(args, callbackContext);
          });
          return true;
        }

        if (action.equals("updateOrderState")) {
          cordova.getThreadPool().execute(() -> {
            updateOrderState(args, callbackContext);
          });
          return true;
        }

        if (action.equals("logout")) {
          cordova.getThreadPool().execute(() -> {
            logout(callbackContext);
          });
          return true;
        }

        if (action.equals("currentCustomer")) {
          cordova.getThreadPool().execute(() -> {
            currentCustomer(callbackContext);
          });
          return true;
        }

        if (action.equals("rateOrder")) {
          cordova.getThreadPool().execute(() -> {
            rateOrder(args, callbackContext);
          });
          return true;
        }

        if (action.equals("getCachedOrders")) {
          cordova.getThreadPool().execute(() -> {
            getCachedOrders(args, callbackContext);
          });
          return true;
        }

        if (action.equals("updatePushToken")) {
          cordova.getThreadPool().execute(() -> {
            updatePushToken(args, callbackContext);
          });
          return true;
        }

        if (action.equals("handleRemoteNotification")) {
          cordova.getThreadPool().execute(() -> {
            handleRemoteNotification(args, callbackContext);
          });
          return true;
        }

        if (action.equals("getNotificationMetadata")) {
          cordova.getThreadPool().execute(() -> {
            getNotificationMetadata(callbackContext);
          });
          return true;
        }

        // An unmatched action name returns false, which Cordova reports to JavaScript as an
        // invalid action.
        return false;
    }

    private void handleRemoteNotification(JSONArray executeArgs, CallbackContext context) {
      try {
        flybuyService.handleRemoteNotification(executeArgs, context);
      } catch(Exception e) {
        // Every action reports a thrown exception's message through its own callback.
        context.error(e.getMessage());
      }
    }

    private void updatePushToken(JSONArray executeArgs, CallbackContext context) {
      try {
        flybuyService.updatePushToken(executeArgs, context);
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void configure(JSONArray executeArgs, CallbackContext context) {
      try {
        // Expects the first argument to be an object with a token field. A missing field throws
        // JSONException, and the catch below reports it.
        String token = executeArgs.getJSONObject(0).getString("token");
        FlyBuyCore.configure(cordova.getActivity().getApplicationContext(), token);
        // The SDK managers are fetched as singletons with a null argument after the core has been
        // configured with the token, then bound to the activity.
        NotifyManager.Companion.getInstance(null).configure(cordova.getActivity());
        PickupManager.Companion.getInstance(null).configure(cdv.getActivity());
        // Runs last, so the Bluetooth prompt follows SDK setup.
        requestConnectedDevice();
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void loginWithToken(JSONArray executeArgs, CallbackContext context) {
      try {
        flybuyService.loginWithToken(executeArgs, context);
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void createCustomer(JSONArray executeArgs, CallbackContext context) {
      try {
        // With both location permissions held the customer is created at once. Otherwise the call
        // waits for the permission result under code 0.
        if (hasPermission())
          flybuyService.createCustomer(executeArgs, context);
        else {
          // The permission result resumes this call, so it stores its own arguments and callback.
          this.executeArgs = executeArgs;
          this.context = context;
          requestPermissions(CREATE_CUSTOMER_CODE);
        }
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void fetchOrders(CallbackContext context) {
      try {
        flybuyService.fetchOrders(context);
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void fetchOrder(JSONArray executeArgs, CallbackContext context) {
      try {
        // Same gating as createCustomer, but it waits under code 1.
        if (hasPermission())
          flybuyService.fetchOrder(executeArgs, context);
        else {
          // The permission result resumes this call, so it stores its own arguments and callback.
          this.executeArgs = executeArgs;
          this.context = context;
          requestPermissions(ORDER_CLAIM_CODE);
        }
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void claimOrder(JSONArray executeArgs, CallbackContext context) {
      try {
        // claimOrder never prompts. It passes the current permission state to the service instead.
        flybuyService.claimOrder(executeArgs, context, hasPermission());
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void observeOrder(JSONArray executeArgs, CallbackContext context) {
      try {
        flybuyService.observeOrder(executeArgs, context);
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void updateOrderCustomerState(JSONArray executeArgs, CallbackContext context) {
      try {
        flybuyService.updateOrderCustomerState(executeArgs, context);
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void updateOrderState(JSONArray executeArgs, CallbackContext context) {
      try {
        flybuyService.updateOrderState(executeArgs, context);
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void logout(CallbackContext context) {
      try {
        flybuyService.logout(context);
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

   private void currentCustomer(CallbackContext context) {
    try {
        flybuyService.getCurrentCustomer(context);
    } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void rateOrder(JSONArray executeArgs, CallbackContext context) {
      try {
        flybuyService.rateOrder(executeArgs, context);
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void getCachedOrders(JSONArray executeArgs, CallbackContext context) {
      try {
        flybuyService.getCachedOrders(executeArgs, context);
      } catch(Exception e) {
        context.error(e.getMessage());
      }
    }

    private void getNotificationMetadata(CallbackContext context) {
      try {
        // Reads whatever intent the activity holds now, which onNewIntent keeps current.
        flybuyService.handleLocalNotification(cdv.getActivity().getIntent(), context);
      } catch (Exception e) {
        context.error(e.getMessage());
      }
    }

    /**
     * Stops at the first missing permission, so it returns true only when both location
     * permissions are granted.
     */
    public boolean hasPermission() {
        for(String p : permissions)
        {
            if(!PermissionHelper.hasPermission(this, p))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(int requestCode) {
        // Asks for every entry of the permissions array in one request, tagged with the caller's
        // code.
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException
    {
        // With no stored callback there is no call to answer, so the result is ignored.
        if (context != null) {
          // A single denial fails the whole request. For example, grantResults of granted then
          // denied sends ILLEGAL_ACCESS_EXCEPTION to the stored callback and resumes nothing.
          for(int r:grantResults)
          {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                LOG.d(TAG, "Permission Denied!");
                PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                context.sendPluginResult(result);
                return;
            }
          }
          // Runs on every fully granted result, including code 2, before any deferred call is
          // resumed.
          NotifyManager.Companion.getInstance(null).onPermissionChanged();
          // ORDER_CLAIM_CODE resumes fetchOrder and CREATE_CUSTOMER_CODE resumes createCustomer,
          // using the stored args.
          if (requestCode == ORDER_CLAIM_CODE) {
            // Calls the service directly, without the wrapper's try and catch, so a JSONException
            // propagates out of this method as declared.
            flybuyService.fetchOrder(executeArgs, context);
          } else if (requestCode == CREATE_CUSTOMER_CODE) {
            flybuyService.createCustomer(executeArgs, context);
          }
        }
    }
}
