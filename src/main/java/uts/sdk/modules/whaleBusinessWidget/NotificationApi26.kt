/*
 * Forwards its arguments straight to the Android Notification.Builder and NotificationChannel
 * constructors, both of which exist only from API level 26.
 */
package uts.sdk.modules.whaleBusinessWidget

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context

// Wrappers around the notification channel constructors.
object NotificationApi26 {
  fun builder(context: Context, channelId: String?): Notification.Builder {
    return Notification.Builder(context, channelId);
  }

  /**
   * importance is not checked here; NotificationChannel expects a NotificationManager importance
   * constant.
   */
  fun channel(id: String?, name: CharSequence?, importance: Int): NotificationChannel {
    return NotificationChannel(id, name, importance);
  }

  fun m() {
  }
}
