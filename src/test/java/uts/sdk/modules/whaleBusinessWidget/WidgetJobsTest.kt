package uts.sdk.modules.whaleBusinessWidget

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.TimeZone

/** The jobs that the page and the launcher start, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest : WidgetTestBase() {
	/**
	 * Getters fetch a new shadow on each use, so the checks read the current test's services.
	 */
	private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
	private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

	@Test
	fun syncDrawsEveryPlacedWidget() {
		val id = place()
		assertTrue(syncBusinessWidgetByJs(payload()))
		// The title comes from `shop_name` inside the data, which wins over the payload's
		// top-level "Top".
		assertEquals("Shop", text(id, R.id.widget_title))
		assertEquals("经营看板", text(id, R.id.widget_subtitle))
		assertEquals("¥12.50", text(id, R.id.widget_main_value))
		assertEquals("今日成交", text(id, R.id.widget_main_label))
		assertEquals("¥300", text(id, R.id.widget_metric_1_value))
		assertEquals("账户余额", text(id, R.id.widget_metric_1_label))
		assertTrue(text(id, R.id.widget_update)!!.startsWith("更新于 "))
		// A plain sync posts no notification unless the payload enables live mode.
		assertEquals(0, notifications.size())
	}

	@Test
	fun invalidPayloadShowsLoggedOut() {
		val id = place()
		syncBusinessWidgetByJs(payload())
		// Malformed JSON still returns true and replaces the earlier data with the logged-out
		// state.
		assertTrue(syncBusinessWidgetByJs("{not json"))
		assertEquals("商户工作台", text(id, R.id.widget_title))
		assertEquals("--", text(id, R.id.widget_main_value))
		assertEquals("请先登录", text(id, R.id.widget_main_label))
		assertEquals("未登录", text(id, R.id.widget_update))
	}

	@Test
	fun launcherSizePicksLayoutAndSlots() {
		syncBusinessWidgetByJs(payload())
		val compact = place(140, 110)
		val medium2 = place(180, 110)
		val medium3 = place(250, 110)
		val large = place(320, 220)
		// The compact widget (140×110) gets a short refresh label and has no metric views.
		assertEquals("R", text(compact, R.id.widget_refresh))
		assertNull(text(compact, R.id.widget_metric_1_value))
		// 180×110 shows two metric slots; the third view exists but stays empty.
		assertEquals("4", text(medium2, R.id.widget_metric_2_value))
		assertEquals("", text(medium2, R.id.widget_metric_3_value))
		// 250×110 fills three slots and has no fourth view; 320×220 reaches a sixth slot.
		assertEquals("售后待处理", text(medium3, R.id.widget_metric_3_label))
		assertNull(text(medium3, R.id.widget_metric_4_value))
		assertEquals("库存预警", text(large, R.id.widget_metric_6_label))
		assertEquals("刷新", text(large, R.id.widget_refresh))
	}

	@Test
	fun periodicUpdateRefreshesOnlyStaleData() {
		val now = System.currentTimeMillis()
		// Data four minutes old is kept without a fetch, while six minutes old triggers a fetch
		// that fails, so with `refresh_minutes` set to 3 the cut-off lies between four and six
		// minutes.
		syncBusinessWidgetByJs(payload(extra = """"config":{"refresh_minutes":3},"updated_at":${now - 4 * 60000},"""))
		assertTrue(text(place(), R.id.widget_update)!!.startsWith("更新于 "))
		syncBusinessWidgetByJs(payload(extra = """"config":{"refresh_minutes":3},"updated_at":${now - 6 * 60000},"""))
		assertEquals("更新失败", text(place(), R.id.widget_update))
	}

	@Test
	fun tapsOpenTheAppOrRefresh() {
		// This socket accepts connections but never answers, so the refresh stays in progress
		// until the socket is closed.
		val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
		syncBusinessWidgetByJs(payload("http://127.0.0.1:${silent.localPort}"))
		val id = place()
		val view = shadowOf(widgets).getViewFor(id)
		view.findViewById<View>(R.id.widget_metric_1_value)!!.performClick()
		val metric = shadowOf(context).nextStartedActivity
		// A metric tap carries the page, the source and the metric key both as extras and as query
		// parameters.
		assertEquals("/pages/wallet/wallet", metric.getStringExtra("widget_page"))
		assertEquals("metric", metric.getStringExtra("widget_source"))
		assertEquals("balance", metric.getStringExtra("widget_metric"))
		assertEquals("/pages/wallet/wallet", metric.data!!.getQueryParameter("page"))
		view.findViewById<View>(R.id.widget_main_value)!!.performClick()
		assertEquals("today_amount", shadowOf(context).nextStartedActivity.data!!.getQueryParameter("metric"))
		// A tap on the widget's root opens the index page and carries no metric extra.
		view.findViewById<View>(R.id.widget_root)!!.performClick()
		val root = shadowOf(context).nextStartedActivity
		assertEquals("/pages/index/index", root.getStringExtra("widget_page"))
		assertEquals("widget", root.getStringExtra("widget_source"))
		assertFalse(root.hasExtra("widget_metric"))
		view.findViewById<View>(R.id.widget_refresh)!!.performClick()
		shadowOf(Looper.getMainLooper()).idle()
		// Checked before the socket closes, while the fetch is still waiting.
		assertEquals("刷新中...", text(id, R.id.widget_update))
		silent.close()
		awaitFetches()
		// Closing the socket makes the pending fetch fail.
		assertEquals("更新失败", text(id, R.id.widget_update))
	}

	@Test
	fun pinAsksTheLauncher() {
		shadowOf(widgets).setRequestPinAppWidgetSupported(true)
		// With pinning supported, the module returns code 1 and the launcher now holds one widget.
		assertEquals(1, JSONObject(requestPinBusinessWidgetByJs()).getInt("code"))
		assertEquals(1, widgets.getAppWidgetIds(ComponentName(context, BusinessWidgetProvider::class.java)).size)
		shadowOf(widgets).setRequestPinAppWidgetSupported(false)
		val refused = JSONObject(requestPinBusinessWidgetByJs())
		assertEquals(0, refused.getInt("code"))
		// With pinning unsupported, the module returns code 0 and a message.
		assertTrue(refused.getString("msg").startsWith("当前桌面不支持一键添加"))
	}

	@Test
	fun statusFollowsFlagsAndBrand() {
		assertEquals("off", status().getString("mode"))
		assertTrue(status().getBoolean("widget_resources_available"))
		syncBusinessWidgetByJs(payload(extra = """"live_config":{"enabled":1},"""))
		var s = status()
		// Live mode requested without notification permission reports `permission_missing`.
		assertEquals("notification_permission_missing", s.getString("standard_live_reason"))
		assertEquals("permission_missing", s.getString("mode"))
		assertEquals("通知权限未开启", s.getString("last_error"))
		shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
		syncBusinessWidgetByJs(payload(extra = """"live_config":{"enabled":1},"""))
		s = status()
		assertEquals("android16_required", s.getString("standard_live_reason"))
		assertEquals("standard_unsupported", s.getString("vendor_island_status"))
		// With permission granted, mode becomes "ongoing", while the standard live path reports
		// that it needs Android 16.
		assertEquals("ongoing", s.getString("mode"))
		assertEquals("android", s.getString("rom_brand"))
		ShadowBuild.setManufacturer("HUAWEI")
		// The manufacturer is read at each status call, so vendor fields change without a new
		// sync.
		assertEquals("vendor_sdk_required", status().getString("vendor_island_status"))
		ShadowBuild.setManufacturer("Xiaomi")
		s = status()
		assertEquals("xiaomi", s.getString("rom_brand"))
		assertEquals("xiaomi_focus_unsupported", s.getString("vendor_island_status"))
	}

	@Test
	fun floatingPermissionStaysOff() {
		// The floating permission request returns false in this environment.
		assertFalse(requestFloatingPermissionByJs())
	}

	@Test
	fun stopEndsLiveMode() {
		shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
		val id = place()
		syncBusinessWidgetByJs(payload(extra = """"live_config":{"enabled":1},"""))
		assertEquals(1, notifications.size())
		// Live mode posts one notification and schedules one alarm.
		assertEquals(1, alarms.scheduledAlarms.size)
		assertTrue(stopBusinessLiveNotificationByJs())
		assertEquals(0, notifications.size())
		assertTrue(alarms.scheduledAlarms.isEmpty())
		assertFalse(status().getBoolean("live_enabled"))
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
		awaitFetches()
		// After idling 3 s, the update line still shows the synced time rather than a failure, so
		// no tick fetched once live mode stopped.
		assertTrue(text(id, R.id.widget_update)!!.startsWith("更新于 "))
	}

	@Test
	fun settingsOpenTheAppsNotificationScreen() {
		assertTrue(openPromotedNotificationSettingsByJs())
		val intent = shadowOf(context).nextStartedActivity
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
		// Opens the app's notification settings for the app's own package.
		assertEquals("uni.app.UNI2D037A3", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
	}

	@Test
	fun configuredMetricsOrderHeadlineAndSlots() {
		// The unknown "x" and the second "balance" are ignored; the first known key becomes the
		// headline, and the slots continue with `stock_warning`, then the default metrics that are
		// not yet shown.
		syncBusinessWidgetByJs(payload(extra = """"config":{"metrics":["x","balance","stock_warning","balance"]},"""))
		val id = place()
		assertEquals("¥300", text(id, R.id.widget_main_value))
		assertEquals("账户余额", text(id, R.id.widget_main_label))
		assertEquals("库存预警", text(id, R.id.widget_metric_1_label))
		assertEquals("今日成交", text(id, R.id.widget_metric_2_label))
		assertEquals("今日待处理", text(id, R.id.widget_metric_3_label))
		syncBusinessWidgetByJs(payload(extra = """"config":{"metrics":["today_order_count"]},"""))
		assertEquals("今日订单", text(id, R.id.widget_main_label))
		// With only `today_order_count` configured, the slots fall back to the defaults, so
		// `today_amount` takes slot 1 and balance takes slot 2.
		assertEquals("账户余额", text(id, R.id.widget_metric_2_label))
	}

	@Test
	fun valuesAreFormatted() {
		// An empty amount formats as ¥0.00, "¥8" gets no second sign, -2 shows as 0, and with no
		// `shop_name` anywhere the default title appears.
		syncBusinessWidgetByJs("""{"api_base":"http://127.0.0.1:9","token":"demo","data":{"today_amount":"","balance":"¥8","after_sale_pending":-2}}""")
		val id = place(320, 220)
		assertEquals("¥0.00", text(id, R.id.widget_main_value))
		assertEquals("¥8", text(id, R.id.widget_metric_1_value))
		assertEquals("0", text(id, R.id.widget_metric_3_value))
		assertEquals("商户工作台", text(id, R.id.widget_title))
	}

	@Test
	fun updateLabelTakesTheServerTime() {
		// Sets UTC so the formatted minute does not depend on the machine's time zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
		val id = place()
		syncBusinessWidgetByJs("""{"api_base":"http://127.0.0.1:9","token":"demo","data":{"update_time":1700000000}}""")
		assertEquals("更新于 11-14 22:13", text(id, R.id.widget_update))
		// The first value is in seconds and this one is in milliseconds, 60 s later; both format
		// alike, one minute apart.
		syncBusinessWidgetByJs("""{"api_base":"http://127.0.0.1:9","token":"demo","data":{"update_time":1700000060000}}""")
		assertEquals("更新于 11-14 22:14", text(id, R.id.widget_update))
		syncBusinessWidgetByJs("""{"api_base":"","token":"demo","data":{"update_time":1700000000}}""")
		// An empty API base shows the logged-out line even when the data carries a time.
		assertEquals("未登录", text(id, R.id.widget_update))
	}
}
