/*
 * Handles incoming push messages by reading the text, a numeric mode and an object id from the
 * data payload, sending a local broadcast every time and, for most modes, posting a notification.
 * The parsed mode is stored in a field that the broadcast and pending-intent helpers read instead
 * of taking it as an argument, so getMode has to run before any of them. Mode 5 becomes a chat
 * notification with a reply action, unless that ride's chat screen is already showing, in which
 * case only the broadcast goes out. Modes 12 to 14 are broadcast-only.
 */
package com.lantara.android.template;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.template.utils.NotificationChannelsHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@SuppressWarnings("FieldCanBeLocal")
public class DRFirebaseMessagingService extends FirebaseMessagingService {

    ///////////////////////////////////////////////////////////////////////////
    // member
    ///////////////////////////////////////////////////////////////////////////

    private int mModeInt = -1;

    ///////////////////////////////////////////////////////////////////////////
    // overridden
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Get message values
        final Map<String, String> data = message.getData();
        final String content = data.get("message");
        // Throws NumberFormatException when "lantara_mode" is present but not an integer; a
        // missing key yields -1.
        mModeInt = getMode(data);
        // Used as the ride id for the chat check and the chat intent, and passed to broadcast
        // receivers unchanged; null if the key is absent.
        final String objectId = data.get("lantara_objectId");

        // These modes only get broadcast, no notification is shown
        if (mModeInt == 12 || mModeInt == 13 || mModeInt == 14) {
            // Modes 12, 13 and 14 stop here, so no notification or PendingIntent is built for
            // them.
            sendBroadcast(objectId);
            return;
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(content);

        // Starts on the ride-events channel; a chat message not already on screen is moved to the
        // chat channel below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannelsHelper.Companion.getRideEventsId())
                .setAutoCancel(true)
                .setSmallIcon(getSmallIcon())
                .setContentText(content)
                .setColor(ContextCompat.getColor(this, R.color.client_primary))
                .setPriority(Notification.PRIORITY_HIGH)
                .setStyle(bigTextStyle);

        // Stays null only for mode 5 with the chat open, a case in which nothing is posted.
        String title = null;
        final Uri soundUri = getDefaultSound();
        // Built up front with the mode as request code; the chat branch replaces it with the chat
        // intent.
        PendingIntent pendingIntent = getDefaultIntent();

        // Stays false for every mode except 5, so all other modes reaching this point always
        // notify.
        boolean viewingChat = false;
        if (mModeInt == 5) {
            // Check if the chat is opened, if so don't show it
            viewingChat = isViewingChat(objectId);
            if (!viewingChat) {
                // Set title
                title = getString(R.string.new_chat_message);

                // Set pending intent to {#ChatActivity}
                pendingIntent = getChatIntent(objectId);

                // Set a reply
                RemoteInput input = new RemoteInput.Builder("extra_voice_reply")
                        .setLabel(getString(R.string.reply)).build();

                builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_reply_24dp,
                        getString(R.string.reply), pendingIntent)
                        .addRemoteInput(input)
                        .setAllowGeneratedReplies(true)
                        .build());

                builder.setCategory(Notification.CATEGORY_MESSAGE);
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                builder.setChannelId(NotificationChannelsHelper.Companion.getChatEventsId());
            }
        } else {
            title = getString(R.string.app_name);
        }

        builder.setContentTitle(title)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        // Broadcast it
        sendBroadcast(objectId);

        // The broadcast just above is sent even when this check suppresses the notification, so
        // receivers hear about a chat message the user is already viewing.
        if (!viewingChat) {
            // Use the mode as notification id
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            // Because the id is the mode, a later message with the same mode replaces the earlier
            // notification instead of stacking; a payload without a mode posts under id -1.
            notificationManager.notify(mModeInt, builder.build());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // private helpers
    ///////////////////////////////////////////////////////////////////////////

    private int getSmallIcon() {
        return R.drawable.ic_notification;
    }

    /**
     * True only when some activity is open, the chat screen is showing, a current ride exists and
     * its id equals the given one; a null rideId never matches.
     */
    private boolean isViewingChat(String rideId) {
        // Get current ride
        RiderRide ride = RideUtils.getRide(this);

        // If the passed id matches the current ride id the chat is open
        return ActivityUtils.getOpenActivities() > 0
                && ActivityUtils.isInChat()
                && ride != null
                && ride.getId().equals(rideId);
    }

    private void sendBroadcast(String objectId) {
        Intent intent;
        // Mode 5 goes out as the chat action; every other mode, including -1 and 12 to 14, uses
        // the generic event action.
        if (mModeInt == 5) {
            intent = new Intent("com.lantara.android.action.NEWCHAT");
        } else {
            intent = new Intent("com.lantara.android.action.EVENT");
        }
        // Also add the mode
        intent.putExtra("com.lantara.android.extra.NOTIFICATION_ID", mModeInt);
        intent.putExtra("com.lantara.android.extra.PUSHOBJECT_ID", objectId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private PendingIntent getChatIntent(String rideId) {
        // Send to ChatActivity
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("OpenedDirectly", true);
        intent.putExtra("com.lantara.android.extra.RIDE_ID", rideId);
        // The mode is the request code and FLAG_UPDATE_CURRENT is set, so each new chat message
        // reuses one PendingIntent with its ride id extra replaced by the newest value.
        return PendingIntent.getActivity(this, mModeInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getDefaultIntent() {
        // Send to MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        return PendingIntent.getActivity(this, mModeInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Uri getDefaultSound() {
        // Set default sound
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Returns -1 when the key is missing; for example "5" is parsed and unboxed to 5.
     */
    private int getMode(Map<String, String> data) {
        int ret = -1;
        String mode = data.get("lantara_mode");
        if (mode != null) {
            ret = Integer.valueOf(mode);
        }
        return ret;
    }
}
