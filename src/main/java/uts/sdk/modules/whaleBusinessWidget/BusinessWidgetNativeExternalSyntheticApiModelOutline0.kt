package uts.sdk.modules.whaleBusinessWidget

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context

// Wrappers around the notification channel constructors.
object BusinessWidgetNativeExternalSyntheticApiModelOutline0 {
  /**
   * Both of these constructors need API level 26 or higher, so callers must check the SDK version
   * first.
   */
  fun m(context: Context, str: String?): Notification.Builder {
    return Notification.Builder(context, str);
  }

  fun m(str: String?, charSequence: CharSequence?, i: Int): NotificationChannel {
    return NotificationChannel(str, charSequence, i);
  }

  fun m() {
  }
}
