package com.pelnoza.poshost

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context

class `CupLabelLayout$$ExternalSyntheticApiModelOutline0` {
    companion object {
        /* synthetic */ @JvmStatic fun m() {
        }

        /* synthetic */ @JvmStatic fun m(channelId: String, name: CharSequence, importance: Int): NotificationChannel =
            NotificationChannel(channelId, name, importance)

        /* synthetic */ @JvmStatic fun m(
            service: LocalCoreService,
            id: Int,
            value: Notification,
            unescapeSecondsSinceReferenceDate3: Int,
        ) {
            // The three-argument startForeground requires API 29 or higher.
            service.startForeground(id, value, unescapeSecondsSinceReferenceDate3)
        }

        /* synthetic */ @JvmStatic fun m(
            context: Context,
            channelId: String,
        ): Notification.Builder = Notification.Builder(context, channelId)

        /* synthetic */ @JvmStatic fun `m$1`() {
        }
    }
}
