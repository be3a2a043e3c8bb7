package uts.sdk.modules.whaleBusinessWidget

import android.appwidget.AppWidgetManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
	@Test
	fun syncDrawsPlacedWidget() {
		val context = RuntimeEnvironment.getApplication()
		val manager = AppWidgetManager.getInstance(context)
		val id = shadowOf(manager).createWidget(BusinessWidgetProvider::class.java, R.layout.whale_business_widget_medium)
		syncBusinessWidgetByJs("""{"api_base":"http://127.0.0.1:1","token":"t","data":{"shop_name":"Shop","today_amount":"12.50"}}""")
		val view = shadowOf(manager).getViewFor(id)
		assertEquals("Shop", view.findViewById<TextView>(R.id.widget_title)!!.text.toString())
		assertEquals("¥12.50", view.findViewById<TextView>(R.id.widget_main_value)!!.text.toString())
	}
}
