package uts.sdk.modules.whaleBusinessWidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the launcher and the phone around the module, as the tests' common ground. */
abstract class WidgetTestBase {
	val context: Application get() = RuntimeEnvironment.getApplication()
	val widgets: AppWidgetManager get() = AppWidgetManager.getInstance(context)

	@After
	fun stopLive() {
		awaitFetches()
		stopBusinessLiveNotificationByJs()
	}

	/** Places a widget as the launcher does, then gives it the launcher's size. */
	fun place(width: Int = 220, height: Int = 120): Int {
		val id = shadowOf(widgets).createWidget(BusinessWidgetProvider::class.java, R.layout.whale_business_widget_medium)
		widgets.updateAppWidgetOptions(id, Bundle().apply {
			putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
			putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
		})
		awaitFetches()
		return id
	}

	fun text(id: Int, viewId: Int): String? = shadowOf(widgets).getViewFor(id).findViewById<TextView>(viewId)?.text?.toString()

	/** Lets the broadcasts land, waits for the fetch threads that refreshBusinessWidget starts, then runs what they posted. */
	fun awaitFetches() {
		shadowOf(Looper.getMainLooper()).idle()
		Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") && it !== Thread.currentThread() }.forEach { it.join(20000) }
		shadowOf(Looper.getMainLooper()).idle()
	}

	fun status(): JSONObject = JSONObject(getBusinessWidgetStatusByJs()).getJSONObject("data")

	fun payload(api: String = "http://127.0.0.1:9", extra: String = "", data: String = SHOP): String =
		"""{"api_base":"$api","token":"demo","shop_name":"Top",$extra"data":$data}"""

	companion object {
		const val SHOP = """{"shop_name":"Shop","today_amount":"12.50","balance":"300","today_pending_order":4,"after_sale_pending":-2,"pending_order":7,"unread_message":1,"stock_warning":3}"""
	}
}
