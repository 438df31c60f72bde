/*
 * Receives FCM data messages, reads the "result" code, and forwards the "data" payload as a local
 * broadcast that other parts of the app register for. Only code 2 (new delivery assignment) and
 * code 3 (delivery status) are forwarded; any other code is dropped after logging. In each
 * broadcast the intent action and its extra key are the same string resource, so a receiver
 * filters on that action and reads the extra with the same name.
 */
package ir.sollavik.customer.FireBases;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.G;

public class SrvFireBaseMessaging extends FirebaseMessagingService {

    private final String TAG = getClass().getSimpleName();

    /**
     * Value of the "result" field that dispatchResult forwards as a delivery-assignment broadcast.
     */
    private final int newOrderResultCode = 2;
    /**
     * Value of "result" that dispatchResult forwards as a delivery-status broadcast.
     */
    private final int deliveryStatusResultCode = 3;
    private final int resultCodeFive = 5;
    private final int resultCodeSeven = 7;

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> data = message.getData();
        // Logs the raw values before dispatch, so dropped messages still leave a trace.
        G.log(TAG, "User FireBase Got push Result: " + data.get("result") +
                "  Data: " + data.get("data"));
        dispatchResult(message);
    }


    private void dispatchResult(RemoteMessage message) {
        // A message whose "result" is missing or not a number is dropped like an unknown one.
        int result;
        try {
            result = Integer.parseInt(message.getData().get("result"));
        } catch (NumberFormatException e) {
            return;
        }
        switch (result) {
            case newOrderResultCode:
                broadcastNewOrder(message);
                break;
            case deliveryStatusResultCode:
                broadcastDeliveryStatus(message);
                break;
        }
    }

    private void broadcastNewOrder(RemoteMessage message) {
        // The action string doubles as the extra key, and the payload string is passed through
        // unparsed.
        Intent intent = new Intent(getResources().getString(R.string.fcmDeliveryAssignmentExtra));
        intent.putExtra(getResources().getString(R.string.fcmDeliveryAssignmentExtra),
                message.getData().get("data"));
        // LocalBroadcastManager delivers only to receivers in this app's own process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        G.log(TAG, " RESULT_NEW_ORDER_RESPONSE post to BroadCast");
    }

    private void broadcastDeliveryStatus(RemoteMessage message) {
        Intent intent = new Intent(getResources().getString(R.string.fcmDeliveryStatusExtra));
        intent.putExtra(getResources().getString(R.string.fcmDeliveryStatusExtra),
                message.getData().get("data"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        G.log(TAG, " RESULT_DELIVERIES_ORDER_STATUS post to BroadCast");
    }
}
