/*
 * Tests the refresh path against a real HTTP server. The server runs in a child JVM started once
 * for the class and serves the shop files in a temporary directory. Each test writes `demo.json`,
 * syncs a payload whose token is "demo" and whose API base is that server, then refreshes and
 * checks widget texts, the live notification and the status JSON. The server reads the file again
 * on every request, so rewriting it between refreshes changes the next answer. `awaitFetches` must
 * follow each action, because fetches run on background threads.
 */
package uts.sdk.modules.whaleBusinessWidget

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.widget.RemoteViews
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration

/** Refresh from the server stand-in, the live notification and the vendor focus extras. */
@RunWith(RobolectricTestRunner::class)
class RefreshLiveTest : WidgetTestBase() {
	companion object {
		private val shops: File = Files.createTempDirectory("shops").toFile()
		private var server: Process? = null
		private var api = ""

		@BeforeClass
		@JvmStatic
		fun startServer() {
			// Binds port 0 to learn a free port, then closes the socket so the server can bind
			// that port.
			val port = ServerSocket(0).use { it.localPort }
			// Uses the `java` launcher of the running JDK to start the server from its source
			// file.
			val java = File(System.getProperty("java.home"), "bin/java").path
			// The server path is relative, so tests must run from the project root.
			server = ProcessBuilder(java, "stubs/server/WidgetDashboardServer.java", "$port", shops.path).start()
			// Blocks until the server prints its first line, which it does only after `start()`,
			// so no test connects before the server is listening.
			server!!.inputStream.bufferedReader().readLine()
			api = "http://127.0.0.1:$port"
		}

		@AfterClass
		@JvmStatic
		fun stopServer() {
			server?.destroy()
		}
	}

	private val manager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	/**
	 * The notification posted under id 62031 is the one these tests treat as the live
	 * notification.
	 */
	private val live get() = shadowOf(manager).getNotification(62031)

	/**
	 * The file name matches the payload's "demo" token; a request with any other token gets HTTP
	 * 401 with code 0.
	 */
	private fun shop(data: String) = File(shops, "demo.json").writeText(data)

	private fun refresh() {
		assertTrue(refreshBusinessWidgetByJs())
		awaitFetches()
	}

	/**
	 * Turns on live mode on top of the normal payload.
	 */
	private fun syncLive(data: String = SHOP) = syncBusinessWidgetByJs(payload(api, """"live_config":{"enabled":1},""", data))

	@Test
	fun refreshDrawsTheServersFigures() {
		shop("""{"shop_name":"Shop A","today_amount":"88.00","balance":"10"}""")
		syncBusinessWidgetByJs(payload(api))
		val id = place()
		refresh()
		// The title comes from the server's `shop_name`, not from the payload's top-level "Top".
		assertEquals("Shop A", text(id, R.id.widget_title))
		assertEquals("¥88.00", text(id, R.id.widget_main_value))
		assertTrue(text(id, R.id.widget_update)!!.startsWith("更新于 "))
		shop("""{"shop_name":"Shop A","today_amount":"99.00"}""")
		// The server matches on the /widgetDashboard path and ignores the extra "v" parameter, so
		// ¥99.00 shows that the module fetched from the new URL.
		syncBusinessWidgetByJs(payload(api, """"widget_api_url":"$api/widgetDashboard?v=2","""))
		refresh()
		assertEquals("¥99.00", text(id, R.id.widget_main_value))
	}

	@Test
	fun refreshShowsWhyItFailed() {
		val id = place()
		// No nobody.json exists, so the server answers 401 with a message, and the widget shows
		// that message as its update line.
		syncBusinessWidgetByJs(payload(api).replace("\"demo\"", "\"nobody\""))
		refresh()
		assertEquals("登录已失效，请重新登录", text(id, R.id.widget_update))
		// With an empty API base, the widget shows the logged-out line and the status carries the
		// login prompt.
		syncBusinessWidgetByJs(payload(""))
		refresh()
		assertEquals("未登录", text(id, R.id.widget_update))
		assertEquals("请打开 App 并登录", status().getString("last_error"))
	}

	@Test
	fun newerLiveEventRule() {
		shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
		val now = System.currentTimeMillis()
		// This event is one hour old in milliseconds and is shown, because no other event exists
		// yet.
		syncLive("""{"live_event":{"title":"Old","content":"o","time":${now - 3600000}}}""")
		assertEquals("Old", live.extras.getString(Notification.EXTRA_TITLE))
		// This event is seven hours old, older than the one shown, so the title stays "Old".
		shop("""{"live_event":{"title":"Stale","content":"s","time":${now - 7 * 3600000}}}""")
		refresh()
		assertEquals("Old", live.extras.getString(Notification.EXTRA_TITLE))
		// This time is in seconds rather than milliseconds, and the assertion requires the event
		// to count as newer; category "wallet" sets the sub-text.
		shop("""{"live_event":{"title":"New","content":"n","category":"wallet","time":${now / 1000}}}""")
		refresh()
		assertEquals("New", live.extras.getString(Notification.EXTRA_TITLE))
		assertEquals("资金", live.extras.getString(Notification.EXTRA_SUB_TEXT))
	}

	@Test
	fun syncPostsTheLiveNotification() {
		syncLive()
		// Without notification permission, nothing is posted and the status explains why.
		assertEquals(0, shadowOf(manager).size())
		assertEquals("通知权限未开启", status().getString("last_error"))
		shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
		syncLive()
		assertEquals(1, shadowOf(manager).size())
		assertEquals("经营实时看板", live.extras.getString(Notification.EXTRA_TITLE))
		// Built from `SHOP`: amount 12.50, balance 300, pending 4 taken from `today_pending_order`
		// (not `pending_order` 7), and `after_sale_pending` -2 shown as 0.
		assertEquals("成交 ¥12.50 · 余额 ¥300 · 待处理 4 项 · 售后 0 项", live.extras.getString(Notification.EXTRA_TEXT))
		assertTrue(live.flags and Notification.FLAG_ONGOING_EVENT != 0)
		assertEquals(listOf("刷新", "关闭"), live.actions.map { it.title.toString() })
		syncLive("""{"live_event":{"title":"新订单","content":"A1024 已付款","category":"order"}}""")
		assertEquals("新订单", live.extras.getString(Notification.EXTRA_TITLE))
		assertEquals("订单", live.extras.getString(Notification.EXTRA_SUB_TEXT))
	}

	@Test
	fun liveButtonsAlarmAndTickReachTheProvider() {
		shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
		val id = place()
		syncLive()
		// Live mode schedules exactly one alarm; `single()` fails the test on zero or several.
		val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
		shop("""{"today_amount":"1.00"}""")
		// The first button's `PendingIntent`; ¥1.00 appearing proves that a refresh ran.
		live.actions[0].actionIntent.send()
		awaitFetches()
		assertEquals("¥1.00", text(id, R.id.widget_main_value))
		shop("""{"today_amount":"2.00"}""")
		// Fires the alarm's operation directly instead of advancing the clock to it.
		alarm.operation!!.send()
		awaitFetches()
		assertEquals("¥2.00", text(id, R.id.widget_main_value))
		// Fields the server omits show as a balance of ¥0.00 and counts of 0.
		assertEquals("成交 ¥2.00 · 余额 ¥0.00 · 待处理 0 项 · 售后 0 项", live.extras.getString(Notification.EXTRA_TEXT))
		shop("""{"today_amount":"3.00"}""")
		// Advancing the main looper by 2 s runs a posted tick that refreshes again, so the tick
		// interval must be at most 2 s for ¥3.00 to appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
		awaitFetches()
		assertEquals("¥3.00", text(id, R.id.widget_main_value))
		// The second button ends live mode: the notification is removed, live mode is disabled and
		// the alarm is cancelled.
		live.actions[1].actionIntent.send()
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(0, shadowOf(manager).size())
		assertFalse(status().getBoolean("live_enabled"))
		assertTrue(shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.isEmpty())
	}

	@Test
	fun xiaomiFocusExtras() {
		shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
		ShadowBuild.setManufacturer("Xiaomi")
		// Sets the vendor manufacturer and the focus protocol setting to 3, the condition under
		// which the focus extras are written.
		Settings.System.putInt(context.contentResolver, "notification_focus_protocol", 3)
		syncLive("""{"today_amount":"12345.6","live_event":{"title":"退款","content":"c","category":"after_sale"}}""")
		val focus = JSONObject(live.extras.getString("miui.focus.param")!!).getJSONObject("param_v2")
		assertEquals("售后·退款", focus.getString("title"))
		// 12345.6 is shortened to "1.2w"; the other counts are 0 because this data has no such
		// fields.
		assertEquals("成交1.2w  余额0  待处理0  售后0", focus.getJSONObject("baseInfo").getString("subContent"))
		val bar = live.extras.getParcelable("miui.focus.rvBar", RemoteViews::class.java)!!
		assertEquals(R.layout.whale_business_focus_bar, bar.layoutId)
		assertNotNull(live.extras.getParcelable("miui.focus.rvBarNight", RemoteViews::class.java))
		assertNotNull(live.extras.getBundle("miui.focus.pics")!!.getParcelable("miui.focus.pic_logo", android.graphics.drawable.Icon::class.java))
		assertEquals("xiaomi_focus_written", status().getString("vendor_island_status"))
	}
}
