package company.greenergrass.fertilizer.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * FCM delivers here. Both handlers only hand the data to {@link FertilizerPush},
 * where it waits to be polled.
 */
public final class FertilizerPushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // A refreshed token replaces the stored one, and any pending token error stays as it is.
        FertilizerPush.onToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data map is passed on. Notification title and body are not kept.
        FertilizerPush.onReceived(message.getData());
    }
}
