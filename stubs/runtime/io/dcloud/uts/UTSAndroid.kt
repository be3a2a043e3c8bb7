// Stand-in for the uni-app runtime's UTSAndroid (io.dcloud.uts), which no registry serves: the
// host app hands the plug-in its application context through it. Here it returns the context of
// the application that is running, as the platform's ActivityThread knows it.
package io.dcloud.uts

import android.content.Context

object UTSAndroid {
  fun getAppContext(): Context? {
    return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
  }
}
