/*
 * Routes the launcher's broadcasts and the module's own action broadcasts into
 * `BusinessWidgetNative`: an update redraws the listed widgets and then starts a refresh, a resize
 * redraws only the resized widget, and refresh or stop actions are handled before the standard
 * dispatch.
 */
package uts.sdk.modules.whaleBusinessWidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * The home-screen widget's receiver. Launcher updates and resizes redraw through
 * BusinessWidgetNative; the module's own refresh and live actions arrive here as explicit
 * broadcasts.
 */
class BusinessWidgetProvider : AppWidgetProvider() {
	override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
		BusinessWidgetNative.updateWidgets(context, appWidgetManager, appWidgetIds, false)
		// Passes false here, while the explicit refresh broadcasts below pass true;
		// `BusinessWidgetNative` decides what the flag changes.
		BusinessWidgetNative.refreshBusinessWidget(context, false)
	}

	override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
		// Redraws only this widget and starts no fetch.
		BusinessWidgetNative.updateWidget(context, appWidgetManager, appWidgetId, false)
	}

	override fun onReceive(context: Context, intent: Intent) {
		// Any other action falls through to `super`, which is what dispatches the standard widget
		// broadcasts to `onUpdate` and `onAppWidgetOptionsChanged`.
		when (intent.action) {
			BusinessWidgetNative.ACTION_REFRESH, BusinessWidgetNative.ACTION_LIVE_REFRESH -> BusinessWidgetNative.refreshBusinessWidget(context, true)
			BusinessWidgetNative.ACTION_LIVE_STOP -> BusinessWidgetNative.stopLiveNotification(context)
			else -> super.onReceive(context, intent)
		}
	}
}
