package com.raldenor.andmob5;

import android.content.Intent;
import android.util.Log;

import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.util.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "MyFirebaseMsgService";

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage
	 *            Object representing the message received from Firebase Cloud.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Log.d(TAG, "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload received.");
			scheduleJob();
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
		NotificationHelper.Notification notification = buildNotification(remoteMessage);
		notification.send(this);
		if (MainActivity.isForeground) {
			startOOBAActivity(notification);
		}
	}

	/**
	 * Called when the FCM token is renewed. The mark makes MainActivity report the new id to the
	 * servers after the next authentication.
	 */
	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token: " + token);
		PinStore.setFCMToken(token, this);
		PinStore.setFCMRenew(true, this);
	}

	/**
	 * Build OOBA Notification Object from the data payload.
	 *
	 * @param remoteMessage
	 *            the received message
	 * @return the OOBA notification
	 */
	private NotificationHelper.Notification buildNotification(RemoteMessage remoteMessage) {

		NotificationHelper.Notification.Builder builder = new NotificationHelper.Notification.Builder();

		builder.setPush("true").setForeground(MainActivity.isForeground)
				.setNid((int) (System.currentTimeMillis() & 0xfffffff)).setAckUrl(remoteMessage.getData().get("ackUrl"))
				.setClientIp(remoteMessage.getData().get("clientIp")).setSid(remoteMessage.getData().get("sid"))
				.setSerial(remoteMessage.getData().get("serial")).setServerTime(remoteMessage.getData().get("serverTime"))
				.setAppName(remoteMessage.getData().get("appName")).setAuth(remoteMessage.getData().get("auth"))
				.setEnforceLocalAuthentication(remoteMessage.getData().get("enforceLocalAuthentication") == null ? false
						: Boolean.valueOf(remoteMessage.getData().get("enforceLocalAuthentication")))
				.setTimeout(remoteMessage.getData().get("timeout"))
				.setCompanyId(remoteMessage.getData().get("companyId"))
				.setAppLogo(remoteMessage.getData().get("appLogo"))
				.setAppMsg(remoteMessage.getData().get("appMsg"))
				.setAppNotification(remoteMessage.getData().get("appNotification"));

		return builder.build();
	}

	/**
	 * Start OOBA Activity
	 *
	 * @param notification
	 *            the OOBA notification passed as extras
	 */
	public void startOOBAActivity(final NotificationHelper.Notification notification) {
		final Intent intent = new Intent(this, OOBAActivity.class);
		intent.putExtras(notification.toBundle());
		// Starting an activity from a non-activity context requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}

	private void handleNow() {
		Log.d(TAG, "Short lived task is done.");
	}

	private void scheduleJob() {
	}

}
