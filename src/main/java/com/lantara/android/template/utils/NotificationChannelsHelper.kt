/*
 * Registers two high-importance notification channels, one for ride events and one for chat
 * messages, with the system NotificationManager on Android 8.0 (API 26) and later, and does
 * nothing on older versions. createNotificationChannels builds each channel through a private
 * builder and then registers both in a single call. The two channels have identical settings
 * (lights, vibration, default notification sound) and differ only in id and user-visible name. The
 * ids are public so code that posts notifications can target the matching channel.
 */
package com.lantara.android.template.utils

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import com.lantara.android.template.R

/**
 * Creates notification channels for ride events and chat events.
 *
 */
class NotificationChannelsHelper {
    companion object {
        /**
         * The id is the channel's identity: notifications posted with this id go to the ride
         * channel, and renaming it registers a separate channel.
         */
        val rideEventsId = "ride_events_id"
        val chatEventsId = "chat_events_id"

        /**
         * Create the notification channels.
         */
        fun createNotificationChannels(context: Context) {
            // Notification channels were introduced in API 26
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Returning here is required, because the builders below construct
                // NotificationChannel, which older API levels lack.
                return
            }

            val rideEventsNotificationChannel =
                getRideEventsNotificationChannel(context)
            val chatEventsNotificationChannel =
                getChatEventsNotificationChannel(context)

            val systemNotificationManager =
                context.getSystemService(
                    NotificationManager::class.java
                )
            // If the service lookup returns null, no channels are created and no error is raised.
            systemNotificationManager?.createNotificationChannels(
                listOf(
                    rideEventsNotificationChannel,
                    chatEventsNotificationChannel
                )
            )
        }

        /**
         * The lint warning is suppressed because the API-level check is done by the caller, so any
         * new caller must keep that guard.
         */
        @SuppressLint("NewApi")
        private fun getRideEventsNotificationChannel(context: Context): NotificationChannel {
            val mChannel = NotificationChannel(
                rideEventsId,
                context.getString(R.string.ride_events),
                NotificationManager.IMPORTANCE_HIGH
            )

            // Once the system has created a channel, these light, vibration and sound settings no
            // longer change on later registrations, so edits only reach fresh installs.
            mChannel.enableLights(true)
            mChannel.enableVibration(true)

            val audioAttributes =
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            mChannel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                audioAttributes
            )

            return mChannel
        }


        @SuppressLint("NewApi")
        private fun getChatEventsNotificationChannel(context: Context): NotificationChannel {
            // This is built the same way as the ride channel; only the id and the name string
            // differ.
            val mChannel = NotificationChannel(
                chatEventsId,
                context.getString(R.string.chat_messages),
                NotificationManager.IMPORTANCE_HIGH
            )

            mChannel.enableLights(true)
            mChannel.enableVibration(true)

            val audioAttributes =
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            mChannel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                audioAttributes
            )

            return mChannel
        }
    }
}
