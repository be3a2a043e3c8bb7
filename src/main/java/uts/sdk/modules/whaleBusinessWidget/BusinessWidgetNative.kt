/*
 * Keeps a home-screen business dashboard widget and one ongoing live notification in step with a
 * JSON payload. The app pushes the payload in, and a background HTTP fetch later refreshes it. The
 * payload, the last error, the live switch and the promotion diagnostics all sit in one private
 * SharedPreferences file. Every renderer rereads that file through loadPayload rather than taking
 * state as an argument, so each write has to happen before the widget or notification update that
 * depends on it. In live mode an alarm and a main-looper runnable force a fetch every two seconds,
 * and each successful fetch reposts the notification. Vendor focus extras and promotion requests
 * are attached through reflection and string keys, so platforms without them skip those steps.
 */
package uts.sdk.modules.whaleBusinessWidget

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Singleton whose members run on the caller's thread, on the fetch worker thread started by
 * refreshBusinessWidget, or on the main looper. Persisted flags survive process death; the
 * in-memory fields below do not.
 */
object BusinessWidgetNative {
	/**
	 * All persisted state lives in this one private preferences file. KEY_PAYLOAD holds the whole
	 * normalized payload as a JSON string, and the other keys hold single flags or strings beside
	 * it.
	 */
	private const val PREF_NAME = "whale_business_widget"
	private const val KEY_PAYLOAD = "payload"
	private const val KEY_ERROR = "last_error"
	private const val KEY_LIVE_ENABLED = "live_enabled"
	private const val KEY_FLOATING_ENABLED = "floating_enabled"
	private const val KEY_LIVE_REQUESTED = "live_requested"
	private const val KEY_LIVE_PROMOTABLE = "live_promotable"
	private const val KEY_LIVE_PROMOTED = "live_promoted"
	private const val KEY_XIAOMI_FOCUS_WRITTEN = "xiaomi_focus_written"
	private const val WIDGET_ROUTE = "/pages/index/index"
	private const val LIVE_CHANNEL_ID = "business_live_dashboard_v2"
	/**
	 * Broadcast actions set on intents aimed at BusinessWidgetProvider by liveRefreshIntent,
	 * liveRefreshAlarmIntent, liveStopIntent and refreshIntent.
	 */
	const val ACTION_LIVE_REFRESH = "com.jfaka.appmerchant.widget.LIVE_REFRESH"
	const val ACTION_LIVE_STOP = "com.jfaka.appmerchant.widget.LIVE_STOP"
	const val ACTION_REFRESH = "com.jfaka.appmerchant.widget.REFRESH"
	/**
	 * Fixed id, so each notify replaces the same single live notification, and
	 * cancelLiveNotification and readActivePromotionState find it by this id.
	 */
	private const val LIVE_NOTIFICATION_ID = 62031
	private const val KEY_LAST_WIDGET_ROUTE = "last_widget_route"
	/**
	 * Process-wide mutable state: the floating overlay view and its expanded flag, the main-looper
	 * handler with its single pending runnable, the pulse generation counter and the rendered app
	 * icon cache.
	 */
	private var floatingExpanded = false
	private var floatingView: View? = null
	private var liveRefreshHandler: Handler? = null
	private var liveRefreshRunnable: Runnable? = null
	private var livePulseSequence = 0
	private var appIconCache: Bitmap? = null
	/**
	 * One period serves three uses: the alarm delay, the runnable delay and, in shouldRefresh, the
	 * minimum payload age while live mode is on.
	 */
	private const val LIVE_REFRESH_INTERVAL_MS = 2000L

	/**
	 * Stores a payload pushed by the app and redraws everything from it. The live switch comes
	 * from live_config.enabled in the payload, not from a separate argument. Returns false when
	 * there is no app context, or when any step throws, in which case a sync-failure message is
	 * saved as the last error.
	 */
	@JvmStatic
	fun syncBusinessWidget(payload: String): Boolean {
		val context = appContext() ?: return false
		return try {
			// Unparseable input becomes an empty object with default sections, so a bad string
			// clears the displayed data instead of failing here.
			val state = normalizePayload(payload)
			val liveEnabled = payloadLiveEnabled(state)
			// Written before the widget update because updateWidget reloads the payload from
			// preferences. apply() makes the values visible in memory at once even though the disk
			// write happens later. The last error is cleared and the floating flag is always reset
			// to false.
			context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.edit()
				.putString(KEY_PAYLOAD, state.toString())
				.putString(KEY_ERROR, "")
				.putBoolean(KEY_LIVE_ENABLED, liveEnabled)
				.putBoolean(KEY_FLOATING_ENABLED, false)
				.apply()
			safeUpdateAllWidgets(context, false)
			// When live is on, post the notification, start the event pulses (they run only if an
			// event is active) and arm the refresh. When live is off, cancel both the notification
			// and any pending refresh.
			if (liveEnabled) {
				showLiveNotification(context, state)
				pulseLiveNotification(context, state)
				scheduleLiveRefresh(context)
			} else {
				cancelLiveNotification(context)
				cancelLiveRefresh()
			}
			// The floating overlay is removed on every sync, whatever the live state.
			removeFloatingCapsule(context)
			true
		} catch (e: Exception) {
			saveError(context, "同步失败")
			false
		}
	}

	/**
	 * Asks the launcher to pin the widget and answers with a {code, msg} JSON string. Code 1 only
	 * means the request was handed to the launcher; the user still has to confirm. The early
	 * returns check, in order: app context, bundled widget resources, API 26 or higher, and
	 * launcher support.
	 */
	@JvmStatic
	fun requestPinBusinessWidget(): String {
		val context = appContext() ?: return resultJson(0, "安卓小组件不可用")
		if (!hasNativeWidgetResources(context)) {
			return resultJson(0, "当前调试基座缺少小组件原生资源，请重新打安卓自定义基座或正式包")
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return resultJson(0, "当前安卓版本不支持一键添加，请在桌面小组件列表里手动添加经营看板")
		}
		val manager = AppWidgetManager.getInstance(context)
		if (!manager.isRequestPinAppWidgetSupported) {
			return resultJson(0, "当前桌面不支持一键添加，请在桌面小组件列表里手动添加经营看板")
		}
		return try {
			val provider = ComponentName(context, BusinessWidgetProvider::class.java)
			// With a null configuration bundle and a null success callback, no callback is
			// delivered after the user confirms.
			val accepted = manager.requestPinAppWidget(provider, null, null)
			if (accepted) resultJson(1, "已发起添加，请在系统弹窗中确认") else resultJson(0, "桌面未接受添加请求，请在小组件列表里手动添加经营看板")
		} catch (_: Exception) {
			resultJson(0, "添加小组件失败，请在桌面小组件列表里手动添加经营看板")
		}
	}

	/**
	 * App-facing forced refresh. It shows the loading label at once and returns true before the
	 * background fetch has run, so the result says nothing about whether the fetch succeeded.
	 */
	@JvmStatic
	fun refreshBusinessWidget(): Boolean {
		val context = appContext() ?: return false
		refreshBusinessWidget(context, true)
		return true
	}

	/**
	 * Turns live mode off completely through stopLiveNotification; false without an app context.
	 */
	@JvmStatic
	fun stopBusinessLiveNotification(): Boolean {
		val context = appContext() ?: return false
		return stopLiveNotification(context)
	}

	/**
	 * Builds a diagnostics snapshot as {code:1, msg, data} for the app's status screen.
	 * Permissions, settings and system properties are read fresh on each call, so the answer
	 * reflects the current device state and not the state at the last sync.
	 */
	@JvmStatic
	fun getBusinessWidgetStatus(): String {
		val context = appContext() ?: return resultJson(0, "安卓小组件不可用")
		val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
		val liveEnabled = prefs.getBoolean(KEY_LIVE_ENABLED, false)
		val notificationEnabled = notificationsAllowed(context)
		val promotedSupported = isPromotedOngoingAvailable()
		val promotedAllowed = promotedNotificationsAllowed(context)
		val requested = prefs.getBoolean(KEY_LIVE_REQUESTED, false)
		val promotable = prefs.getBoolean(KEY_LIVE_PROMOTABLE, false)
		// The stored flag can lag behind the system, so the currently posted notification is also
		// checked; promoted is reported when either one is true.
		val promoted = prefs.getBoolean(KEY_LIVE_PROMOTED, false) || readActivePromotionState(context)
		val xiaomiFocusProtocol = xiaomiFocusProtocol(context)
		val xiaomiIslandSupported = xiaomiIslandSupported(context, xiaomiFocusProtocol)
		val xiaomiFocusPermission = xiaomiFocusPermission(context)
		val xiaomiFocusParamWritten = prefs.getBoolean(KEY_XIAOMI_FOCUS_WRITTEN, false)
		val romBrand = romBrand()
		val data = JSONObject()
			.put("sdk_int", Build.VERSION.SDK_INT)
			.put("live_channel_id", LIVE_CHANNEL_ID)
			.put("widget_resources_available", hasNativeWidgetResources(context))
			.put("rom_brand", romBrand)
			.put("standard_live_supported", promotedSupported)
			.put("notification_permission", notificationEnabled)
			.put("promoted_supported", promotedSupported)
			.put("promoted_allowed", promotedAllowed)
			.put("request_promoted_ongoing", requested)
			.put("promotable_characteristics", promotable)
			.put("promoted_ongoing", promoted)
			.put("xiaomi_rom", isXiaomiRom())
			.put("xiaomi_focus_protocol", xiaomiFocusProtocol)
			.put("xiaomi_island_supported", xiaomiIslandSupported)
			.put("xiaomi_focus_supported", xiaomiIslandSupported)
			.put("xiaomi_focus_permission", xiaomiFocusPermission)
			.put("xiaomi_focus_param_written", xiaomiFocusParamWritten)
			.put("vendor_private_name", vendorPrivateIslandName(romBrand))
			.put("vendor_private_sdk_required", vendorPrivateIslandRequiresSdk(romBrand))
			.put("standard_live_reason", standardLiveReason(liveEnabled, notificationEnabled, promotedSupported, promotedAllowed, promotable, promoted))
			.put("vendor_island_status", vendorIslandStatus(romBrand, liveEnabled, notificationEnabled, promotedSupported, promotedAllowed, promotable, promoted, xiaomiIslandSupported, xiaomiFocusPermission, xiaomiFocusParamWritten))
			.put("last_widget_route", prefs.getString(KEY_LAST_WIDGET_ROUTE, "") ?: "")
			.put("live_enabled", liveEnabled)
			.put("mode", statusMode(liveEnabled, notificationEnabled, promotedSupported, promotedAllowed, promotable, promoted))
			.put("last_error", loadPayload(context).optString(KEY_ERROR, ""))
		return JSONObject().put("code", 1).put("msg", "ok").put("data", data).toString()
	}

	/**
	 * Opens the most specific notification settings screen it can find and returns true once an
	 * activity has been started. It tries, in order: the vendor app-notification screen (only when
	 * romBrand is "xiaomi" and the intent resolves), the promoted-notifications screen, and then
	 * the generic app notification settings.
	 */
	@JvmStatic
	fun openPromotedNotificationSettings(): Boolean {
		val context = appContext() ?: return false
		return try {
			if (isXiaomiRom()) {
				// The package name is put under three extra keys, so the target screen finds it
				// whichever of them it reads.
				val xiaomiIntent = Intent("miui.intent.action.APP_NOTIFICATION_SETTINGS").apply {
					addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
					putExtra("app_package", context.packageName)
					putExtra("package_name", context.packageName)
				}
				if (xiaomiIntent.resolveActivity(context.packageManager) != null) {
					context.startActivity(xiaomiIntent)
					return true
				}
			}
			// The action constant is read by reflection, so SDKs without the field still compile
			// and run. A missing field or a non-String value falls back to the literal action
			// string.
			val action = try {
				Settings::class.java.getField("ACTION_MANAGE_APP_PROMOTED_NOTIFICATIONS").get(null) as? String
					?: "android.settings.MANAGE_APP_PROMOTED_NOTIFICATIONS"
			} catch (_: Exception) {
				"android.settings.MANAGE_APP_PROMOTED_NOTIFICATIONS"
			}
			val intent = Intent(action).apply {
				addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
			}
			if (intent.resolveActivity(context.packageManager) != null) {
				context.startActivity(intent)
				true
			} else {
				// The last resort is started without a resolve check. If no activity handles it,
				// the exception is caught below and the method returns false.
				context.startActivity(
					Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
						addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
					}
				)
				true
			}
		} catch (_: Exception) {
			false
		}
	}

	/**
	 * Clears the live switch and every diagnostic flag in one edit, then removes the notification,
	 * the refresh runnable and alarm, and the floating overlay. Returns false only if one of these
	 * steps throws.
	 */
	fun stopLiveNotification(context: Context): Boolean {
		return try {
			context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.edit()
				.putBoolean(KEY_LIVE_ENABLED, false)
				.putBoolean(KEY_FLOATING_ENABLED, false)
				.putBoolean(KEY_LIVE_REQUESTED, false)
				.putBoolean(KEY_LIVE_PROMOTABLE, false)
				.putBoolean(KEY_LIVE_PROMOTED, false)
				.putBoolean(KEY_XIAOMI_FOCUS_WRITTEN, false)
				.apply()
			cancelLiveNotification(context)
			cancelLiveRefresh()
			removeFloatingCapsule(context)
			true
		} catch (_: Exception) {
			false
		}
	}

	/**
	 * Marks all widgets as loading on the calling thread, then fetches on a new plain thread;
	 * fetchLatest redraws the widgets itself when it finishes. Any exception from the fetch
	 * (network, HTTP or JSON) ends up here: it saves an update-failed message and redraws without
	 * the loading label. With force=false, shouldRefresh can skip the fetch while the stored
	 * payload is still fresh.
	 */
	fun refreshBusinessWidget(context: Context, force: Boolean = true) {
		safeUpdateAllWidgets(context, true)
		Thread {
			try {
				fetchLatest(context, force)
			} catch (_: Exception) {
				saveError(context, "更新失败")
				safeUpdateAllWidgets(context, false)
			}
		}.start()
	}

	/**
	 * Guarded redraw used throughout this object. It returns quietly when widget resources are
	 * missing and turns any Throwable from RemoteViews or AppWidgetManager into a saved error, so
	 * the caller's thread is not crashed.
	 */
	fun safeUpdateAllWidgets(context: Context, loading: Boolean) {
		if (!hasNativeWidgetResources(context)) {
			return
		}
		try {
			updateAllWidgets(context, loading)
		} catch (_: Throwable) {
			saveError(context, "小组件资源不可用")
		}
	}

	/**
	 * Redraws every placed instance of BusinessWidgetProvider; with none placed the id array is
	 * empty and nothing happens.
	 */
	fun updateAllWidgets(context: Context, loading: Boolean) {
		if (!hasNativeWidgetResources(context)) {
			return
		}
		val manager = AppWidgetManager.getInstance(context)
		val ids = manager.getAppWidgetIds(ComponentName(context, BusinessWidgetProvider::class.java))
		updateWidgets(context, manager, ids, loading)
	}

	fun updateWidgets(context: Context, manager: AppWidgetManager, ids: IntArray, loading: Boolean) {
		if (!hasNativeWidgetResources(context)) {
			return
		}
		for (id in ids) {
			updateWidget(context, manager, id, loading)
		}
	}

	/**
	 * True only when this module's generated R classes load and the compact layout resolves to a
	 * non-zero resource id. Throwable is caught because a missing class can surface as an Error
	 * rather than an Exception. The R.layout and R.id lookups in this object are reached only
	 * after this check has passed.
	 */
	private fun hasNativeWidgetResources(context: Context): Boolean {
		return try {
			Class.forName("uts.sdk.modules.whaleBusinessWidget.R\$layout")
			Class.forName("uts.sdk.modules.whaleBusinessWidget.R\$id")
			context.resources.getIdentifier("whale_business_widget_compact", "layout", context.packageName) != 0
		} catch (_: Throwable) {
			false
		}
	}

	/**
	 * Renders one widget instance. The size options pick the layout and the metric count, and the
	 * matching fill method sets the header and the main metric. Non-compact layouts then get their
	 * extra metric slots. Theme colours and the two root-level click targets are applied last,
	 * before the RemoteViews are pushed.
	 */
	fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int, loading: Boolean) {
		if (!hasNativeWidgetResources(context)) {
			return
		}
		// Reading options can fail for a stale id. The empty bundle then makes chooseLayout and
		// metricCountForOptions use their 220x120 defaults, which select the medium layout with
		// three metrics.
		val options = try {
			manager.getAppWidgetOptions(widgetId)
		} catch (_: Exception) {
			Bundle()
		}
		val layoutId = chooseLayout(options)
		val metricCount = metricCountForOptions(layoutId, options)
		// Loaded fresh for each widget id, so every instance shows the last saved payload and
		// error.
		val state = loadPayload(context)
		val views = RemoteViews(context.packageName, layoutId)
		when (layoutId) {
			R.layout.whale_business_widget_compact -> fillCompact(context, views, state, loading)
			R.layout.whale_business_widget_large -> fillLarge(context, views, state, loading)
			else -> fillMedium(context, views, state, loading)
		}
		if (layoutId != R.layout.whale_business_widget_compact) {
			fillBusinessMetricOrder(context, views, state, layoutId, metricCount)
		}
		applyWidgetTheme(views, layoutId)
		// The root opens the index route. The main value and the metric slots carry their own
		// metric intents, set by the fill methods, and the refresh button broadcasts
		// ACTION_REFRESH.
		views.setOnClickPendingIntent(R.id.widget_root, openAppIntent(context, WIDGET_ROUTE, 2002, "widget"))
		views.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent(context))
		manager.updateAppWidget(widgetId, views)
	}

	/**
	 * Runs on the worker thread started by refreshBusinessWidget and needs api_base and token in
	 * the stored payload. Without them it records a log-in message and redraws. On a code 1 reply
	 * it replaces the data section, stamps updated_at, saves, redraws, and, if live mode is on,
	 * reposts the notification and re-arms the refresh.
	 */
	private fun fetchLatest(context: Context, force: Boolean) {
		val state = loadPayload(context)
		// Trailing slashes are removed so the default endpoint never gets a double slash; for
		// example, a base ending in "api/" gives ".../api/widgetDashboard".
		val baseUrl = state.optString("api_base", "").trim().trimEnd('/')
		val token = state.optString("token", "")
		if (baseUrl.isEmpty() || token.isEmpty()) {
			saveError(context, "请打开 App 并登录")
			safeUpdateAllWidgets(context, false)
			return
		}
		if (!force && !shouldRefresh(state)) {
			safeUpdateAllWidgets(context, false)
			return
		}
		// A non-blank widget_api_url replaces the default endpoint built from api_base.
		var endpoint = state.optString("widget_api_url", "").trim()
		if (endpoint.isEmpty()) {
			endpoint = "$baseUrl/widgetDashboard"
		}
		// The token is joined with & when the endpoint already has a query string and with ?
		// otherwise. It is URL-encoded in the query and also sent unencoded in the X-App-Token
		// header.
		val connector = if (endpoint.contains("?")) "&" else "?"
		val url = "$endpoint${connector}token=${URLEncoder.encode(token, "UTF-8")}"
		val connection = URL(url).openConnection() as HttpURLConnection
		connection.requestMethod = "GET"
		connection.connectTimeout = 8000
		connection.readTimeout = 8000
		connection.setRequestProperty("Content-Type", "application/json")
		connection.setRequestProperty("X-App-Token", token)
		try {
			val status = connection.responseCode
			// For error statuses the body is read from errorStream. An empty or non-JSON body
			// makes JSONObject throw, which reaches the catch in refreshBusinessWidget.
			val stream = if (status in 200..299) connection.inputStream else connection.errorStream
			val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
			val result = JSONObject(body)
			// A reply is accepted only when code is 1 and a data key is present; a data value that
			// is not an object becomes an empty object.
			if (result.optInt("code") == 1 && result.has("data")) {
				val data = result.optJSONObject("data") ?: JSONObject()
				val oldData = state.optJSONObject("data")
				val oldEvent = liveEvent(oldData ?: JSONObject())
				// Keep the previous live event unless the fresh data carries a newer active one
				if (liveEventActive(oldEvent)) {
					val nextEvent = liveEvent(data)
					val oldTime = eventMillis(oldEvent)
					val nextTime = eventMillis(nextEvent)
					// Example: a stored active event at time 1000 (seconds, so 1000000 ms after
					// eventMillis) and a fresh event at 900 keeps the stored event. The flat
					// live_event_* fields are rewritten as well, with the time now stored in
					// milliseconds.
					if (!liveEventActive(nextEvent) || oldTime >= nextTime) {
						data.put("live_event", oldEvent)
						data.put("live_event_title", oldEvent.optString("title", ""))
						data.put("live_event_content", oldEvent.optString("content", ""))
						data.put("live_event_category", oldEvent.optString("category", "notice"))
						data.put("live_event_type", oldEvent.optString("type", "notice"))
						data.put("live_event_url", oldEvent.optString("url", "/pages/index/index"))
						data.put("live_event_time", oldTime)
					}
				}
				state.put("data", data)
				state.put("status", "ok")
				// updated_at is the local receipt time in milliseconds; shouldRefresh and
				// updateLabel both read it.
				state.put("updated_at", System.currentTimeMillis())
				context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
					.edit()
					.putString(KEY_PAYLOAD, state.toString())
					.putString(KEY_ERROR, "")
					.apply()
				safeUpdateAllWidgets(context, false)
				if (isLiveEnabled(context)) {
					showLiveNotification(context, state)
					pulseLiveNotification(context, state)
					scheduleLiveRefresh(context)
				}
				removeFloatingCapsule(context)
			} else {
				// The server's msg becomes the widget's status line, because updateLabel shows any
				// non-empty last error in place of the update time.
				saveError(context, result.optString("msg", "更新失败"))
				safeUpdateAllWidgets(context, false)
			}
		} finally {
			connection.disconnect()
		}
	}

	/**
	 * Decides from the age of updated_at whether a non-forced fetch is due. Live mode uses the
	 * two-second interval. Otherwise config.refresh_minutes (default 15) is clamped to 5..120; for
	 * example, 3 becomes 5, giving a 300000 ms threshold. A missing or non-positive updated_at
	 * always allows the fetch.
	 */
	private fun shouldRefresh(state: JSONObject): Boolean {
		val config = state.optJSONObject("config") ?: JSONObject()
		if (payloadLiveEnabled(state)) {
			val updatedAt = state.optLong("updated_at", 0L)
			return updatedAt <= 0L || System.currentTimeMillis() - updatedAt >= LIVE_REFRESH_INTERVAL_MS
		}
		var minutes = config.optInt("refresh_minutes", 15)
		if (minutes < 5) minutes = 5
		if (minutes > 120) minutes = 120
		val updatedAt = state.optLong("updated_at", 0L)
		return updatedAt <= 0L || System.currentTimeMillis() - updatedAt >= minutes * 60L * 1000L
	}

	/**
	 * Null when the UTS runtime throws, which makes each public entry point return its failure
	 * value.
	 */
	private fun appContext(): Context? {
		return try {
			UTSAndroid.getAppContext()
		} catch (_: Exception) {
			null
		}
	}

	/**
	 * Ensures the config, data and live_config sections exist and stamps updated_at with the sync
	 * time when it is absent. Keys already present are kept as sent.
	 */
	private fun normalizePayload(raw: String): JSONObject {
		val json = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
		if (!json.has("config")) json.put("config", JSONObject())
		if (!json.has("data")) json.put("data", JSONObject())
		if (!json.has("live_config")) json.put("live_config", JSONObject())
		if (!json.has("updated_at")) json.put("updated_at", System.currentTimeMillis())
		return json
	}

	/**
	 * Renderers read state through here, so the result always carries the current error under
	 * "last_error". A missing or corrupt stored payload yields an object holding only that key.
	 */
	private fun loadPayload(context: Context): JSONObject {
		val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
		val raw = prefs.getString(KEY_PAYLOAD, "") ?: ""
		val json = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
		json.put("last_error", prefs.getString(KEY_ERROR, "") ?: "")
		return json
	}

	/**
	 * Overwrites the single last-error slot; the next successful sync or fetch resets it to an
	 * empty string.
	 */
	private fun saveError(context: Context, message: String) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
			.edit()
			.putString(KEY_ERROR, message)
			.apply()
	}

	/**
	 * Thresholds apply to the host's reported minimum size in dp. Examples: 320x220 gives large,
	 * 250x110 gives medium, and 140x200 gives compact because the width is under 150.
	 */
	private fun chooseLayout(options: Bundle): Int {
		val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 220)
		val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120)
		return when {
			width >= 300 && height >= 210 -> R.layout.whale_business_widget_large
			width >= 150 && height >= 100 -> R.layout.whale_business_widget_medium
			else -> R.layout.whale_business_widget_compact
		}
	}

	/**
	 * Large always gets six slots and compact none. Medium gets two only when it is both narrower
	 * than 220 and shorter than 180: 180x150 gives 2, while 180x200 gives 3.
	 */
	private fun metricCountForOptions(layoutId: Int, options: Bundle): Int {
		if (layoutId == R.layout.whale_business_widget_large) return 6
		if (layoutId == R.layout.whale_business_widget_compact) return 0
		val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 220)
		val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120)
		return if (width < 220 && height < 180) 2 else 3
	}

	/**
	 * Compact layout: the title, one main metric, the update line and a one-letter refresh label.
	 * When not logged in, the main value shows "--" with a log-in prompt instead of a metric.
	 */
	private fun fillCompact(context: Context, views: RemoteViews, state: JSONObject, loading: Boolean) {
		val data = state.optJSONObject("data") ?: JSONObject()
		val key = firstMetricKey(state)
		val main = if (hasLogin(state)) Pair(metricValue(key, data), displayMetricLabel(key)) else Pair("--", "请先登录")
		views.setTextViewText(R.id.widget_title, shopName(state, data))
		views.setTextViewText(R.id.widget_main_value, main.first)
		views.setTextViewText(R.id.widget_main_label, main.second)
		views.setTextViewText(R.id.widget_update, updateLabel(state, loading))
		views.setTextViewText(R.id.widget_refresh, "R")
		val mainOpenIntent = metricOpenIntent(context, key, 2200)
		views.setOnClickPendingIntent(R.id.widget_main_value, mainOpenIntent)
		views.setOnClickPendingIntent(R.id.widget_main_label, mainOpenIntent)
	}

	/**
	 * Medium layout header and main metric. It differs from fillLarge only in clearing three
	 * metric slots instead of six.
	 */
	private fun fillMedium(context: Context, views: RemoteViews, state: JSONObject, loading: Boolean) {
		val data = state.optJSONObject("data") ?: JSONObject()
		val key = firstMetricKey(state)
		val main = if (hasLogin(state)) Pair(metricValue(key, data), displayMetricLabel(key)) else Pair("--", "请先登录")
		views.setTextViewText(R.id.widget_title, shopName(state, data))
		views.setTextViewText(R.id.widget_subtitle, "经营看板")
		views.setTextViewText(R.id.widget_main_value, main.first)
		views.setTextViewText(R.id.widget_main_label, main.second)
		// Slots are blanked first, so any slot beyond the computed count stays empty after
		// fillBusinessMetricOrder fills the visible ones.
		clearMetric(views, R.id.widget_metric_1_value, R.id.widget_metric_1_label)
		clearMetric(views, R.id.widget_metric_2_value, R.id.widget_metric_2_label)
		clearMetric(views, R.id.widget_metric_3_value, R.id.widget_metric_3_label)
		views.setTextViewText(R.id.widget_update, updateLabel(state, loading))
		views.setTextViewText(R.id.widget_refresh, "刷新")
		val mainOpenIntent = metricOpenIntent(context, key, 2200)
		views.setOnClickPendingIntent(R.id.widget_main_value, mainOpenIntent)
		views.setOnClickPendingIntent(R.id.widget_main_label, mainOpenIntent)
	}

	/**
	 * Large layout: clears all six metric slots, and fillBusinessMetricOrder then writes all six,
	 * since metricCount is always 6 here.
	 */
	private fun fillLarge(context: Context, views: RemoteViews, state: JSONObject, loading: Boolean) {
		val data = state.optJSONObject("data") ?: JSONObject()
		val key = firstMetricKey(state)
		val main = if (hasLogin(state)) Pair(metricValue(key, data), displayMetricLabel(key)) else Pair("--", "请先登录")
		views.setTextViewText(R.id.widget_title, shopName(state, data))
		views.setTextViewText(R.id.widget_subtitle, "经营看板")
		views.setTextViewText(R.id.widget_main_value, main.first)
		views.setTextViewText(R.id.widget_main_label, main.second)
		clearMetric(views, R.id.widget_metric_1_value, R.id.widget_metric_1_label)
		clearMetric(views, R.id.widget_metric_2_value, R.id.widget_metric_2_label)
		clearMetric(views, R.id.widget_metric_3_value, R.id.widget_metric_3_label)
		clearMetric(views, R.id.widget_metric_4_value, R.id.widget_metric_4_label)
		clearMetric(views, R.id.widget_metric_5_value, R.id.widget_metric_5_label)
		clearMetric(views, R.id.widget_metric_6_value, R.id.widget_metric_6_label)
		views.setTextViewText(R.id.widget_update, updateLabel(state, loading))
		views.setTextViewText(R.id.widget_refresh, "刷新")
		val mainOpenIntent = metricOpenIntent(context, key, 2200)
		views.setOnClickPendingIntent(R.id.widget_main_value, mainOpenIntent)
		views.setOnClickPendingIntent(R.id.widget_main_label, mainOpenIntent)
	}

	/**
	 * The main metric is the first entry of config.metrics that passes metricAllowed. optString
	 * turns non-string entries into strings, and those then have to pass the same check. With no
	 * match, today_amount is used.
	 */
	private fun firstMetricKey(state: JSONObject): String {
		val config = state.optJSONObject("config") ?: JSONObject()
		val metrics = config.optJSONArray("metrics") ?: JSONArray()
		for (i in 0 until metrics.length()) {
			val key = metrics.optString(i)
			if (metricAllowed(key)) return key
		}
		return "today_amount"
	}

	/**
	 * Keys the renderers understand; unknown keys from config.metrics are skipped.
	 */
	private fun metricAllowed(key: String): Boolean {
		return listOf("today_amount", "balance", "today_pending_order", "after_sale_pending", "pending_order", "unread_message", "stock_warning", "today_order_count").contains(key)
	}

	/**
	 * Money metrics come out as ¥-prefixed strings taken verbatim from the data, and count metrics
	 * as non-negative integers. A missing field renders as ¥0.00 or 0, and an unknown key as 0.
	 */
	private fun metricValue(key: String, data: JSONObject): String {
		return when (key) {
			"today_amount" -> money(data.optString("today_amount", "0.00"))
			"balance" -> money(data.optString("balance", "0.00"))
			"today_order_count" -> intText(data.optInt("today_order_count", 0))
			"today_pending_order" -> intText(data.optInt("today_pending_order", 0))
			"after_sale_pending" -> intText(data.optInt("after_sale_pending", 0))
			"pending_order" -> intText(data.optInt("pending_order", 0))
			"stock_warning" -> intText(data.optInt("stock_warning", 0))
			"unread_message" -> intText(data.optInt("unread_message", 0))
			else -> intText(0)
		}
	}

	private fun displayMetricLabel(key: String): String {
		return when (key) {
			"today_amount" -> "今日成交"
			"balance" -> "账户余额"
			"today_order_count" -> "今日订单"
			"today_pending_order" -> "今日待处理"
			"after_sale_pending" -> "售后待处理"
			"pending_order" -> "待处理"
			"stock_warning" -> "库存预警"
			"unread_message" -> "未读消息"
			else -> "经营数据"
		}
	}

	/**
	 * Empty input becomes ¥0.00 and an existing ¥ prefix is not doubled: "12.50" gives "¥12.50",
	 * and "¥3" stays "¥3".
	 */
	private fun money(value: String): String {
		val safe = if (value.isEmpty()) "0.00" else value
		return if (safe.startsWith("¥")) safe else "¥$safe"
	}

	/**
	 * Negative counts are shown as 0.
	 */
	private fun intText(value: Int): String = if (value < 0) "0" else value.toString()

	/**
	 * Blanks the text only; visibility is left as it is, and setMetricSlot later makes the used
	 * slots visible.
	 */
	private fun clearMetric(views: RemoteViews, valueId: Int, labelId: Int) {
		views.setTextViewText(valueId, "")
		views.setTextViewText(labelId, "")
	}

	private fun setMetric(views: RemoteViews, valueId: Int, labelId: Int, value: String, label: String) {
		views.setTextViewText(valueId, value)
		views.setTextViewText(labelId, label)
	}

	/**
	 * Returns an ordered, de-duplicated metric list: allowed keys from config.metrics first, then
	 * the rest of the fixed fallback list in its own order, cut to maxCount. Example: config
	 * [balance, balance, today_amount] with maxCount 4 gives [balance, today_amount,
	 * today_pending_order, after_sale_pending].
	 */
	private fun metricKeys(state: JSONObject, maxCount: Int): List<String> {
		val allowed = listOf("today_amount", "balance", "today_pending_order", "after_sale_pending", "pending_order", "unread_message", "stock_warning")
		val config = state.optJSONObject("config") ?: JSONObject()
		val metrics = config.optJSONArray("metrics") ?: JSONArray()
		val result = mutableListOf<String>()
		for (index in 0 until metrics.length()) {
			val key = metrics.optString(index)
			if (metricAllowed(key) && !result.contains(key)) result.add(key)
		}
		for (key in allowed) {
			if (!result.contains(key)) result.add(key)
		}
		return result.take(maxCount)
	}

	/**
	 * Fills one slot with a metric's value and label and makes both views open that metric's page.
	 * The per-slot request code is the base for that slot's PendingIntent.
	 */
	private fun setMetricSlot(context: Context, views: RemoteViews, valueId: Int, labelId: Int, key: String, data: JSONObject, requestCode: Int) {
		setMetric(views, valueId, labelId, metricValue(key, data), displayMetricLabel(key))
		val metricOpenIntent = metricOpenIntent(context, key, requestCode)
		views.setOnClickPendingIntent(valueId, metricOpenIntent)
		views.setOnClickPendingIntent(labelId, metricOpenIntent)
		views.setViewVisibility(valueId, View.VISIBLE)
		views.setViewVisibility(labelId, View.VISIBLE)
	}

	/**
	 * Picks metricCount secondary metrics and leaves out the main one. One extra key is requested
	 * before filtering, so removing the main metric still leaves enough. Example: config [balance]
	 * with metricCount 3 makes balance the main metric; metricKeys(4) gives [balance,
	 * today_amount, today_pending_order, after_sale_pending], and the slots get the last three.
	 */
	private fun fillBusinessMetricOrder(context: Context, views: RemoteViews, state: JSONObject, layoutId: Int, metricCount: Int) {
		val data = state.optJSONObject("data") ?: JSONObject()
		val key = firstMetricKey(state)
		var keys = metricKeys(state, metricCount + 1).filter { it != key }.take(metricCount)
		// Falls back to the unfiltered list when nothing is left after filtering.
		if (keys.isEmpty()) {
			keys = metricKeys(state, metricCount)
		}
		// The getOrElse defaults cover a list shorter than the slot count; slots 4 to 6 are
		// written only for the large layout.
		if (metricCount >= 1) setMetricSlot(context, views, R.id.widget_metric_1_value, R.id.widget_metric_1_label, keys.getOrElse(0) { "balance" }, data, 2201)
		if (metricCount >= 2) setMetricSlot(context, views, R.id.widget_metric_2_value, R.id.widget_metric_2_label, keys.getOrElse(1) { "today_pending_order" }, data, 2202)
		if (metricCount >= 3) setMetricSlot(context, views, R.id.widget_metric_3_value, R.id.widget_metric_3_label, keys.getOrElse(2) { "after_sale_pending" }, data, 2203)
		if (layoutId == R.layout.whale_business_widget_large) {
			setMetricSlot(context, views, R.id.widget_metric_4_value, R.id.widget_metric_4_label, keys.getOrElse(3) { "pending_order" }, data, 2204)
			setMetricSlot(context, views, R.id.widget_metric_5_value, R.id.widget_metric_5_label, keys.getOrElse(4) { "unread_message" }, data, 2205)
			setMetricSlot(context, views, R.id.widget_metric_6_value, R.id.widget_metric_6_label, keys.getOrElse(5) { "stock_warning" }, data, 2206)
		}
	}

	/**
	 * Text colours are set from code on every redraw. Metric slots 4 to 6 are coloured only for
	 * the large layout, and the subtitle only for non-compact layouts.
	 */
	private fun applyWidgetTheme(views: RemoteViews, layoutId: Int) {
		val gold = Color.parseColor("#D6A84F")
		val muted = Color.parseColor("#C8B98D")
		val white = Color.parseColor("#F8FAFC")
		val dim = Color.parseColor("#8A8377")
		val green = Color.parseColor("#16A34A")
		views.setTextColor(R.id.widget_title, white)
		views.setTextColor(R.id.widget_main_value, green)
		views.setTextColor(R.id.widget_main_label, muted)
		views.setTextColor(R.id.widget_update, dim)
		views.setTextColor(R.id.widget_refresh, gold)
		if (layoutId != R.layout.whale_business_widget_compact) {
			setMetricTheme(views, R.id.widget_metric_1_value, R.id.widget_metric_1_label)
			setMetricTheme(views, R.id.widget_metric_2_value, R.id.widget_metric_2_label)
			setMetricTheme(views, R.id.widget_metric_3_value, R.id.widget_metric_3_label)
			if (layoutId == R.layout.whale_business_widget_large) {
				setMetricTheme(views, R.id.widget_metric_4_value, R.id.widget_metric_4_label)
				setMetricTheme(views, R.id.widget_metric_5_value, R.id.widget_metric_5_label)
				setMetricTheme(views, R.id.widget_metric_6_value, R.id.widget_metric_6_label)
			}
			views.setTextColor(R.id.widget_subtitle, muted)
		}
	}

	private fun setMetricTheme(views: RemoteViews, valueId: Int, labelId: Int) {
		views.setTextColor(valueId, Color.parseColor("#F8FAFC"))
		views.setTextColor(labelId, Color.parseColor("#C8B98D"))
	}

	/**
	 * A logged-out widget never shows a shop name. Otherwise data.shop_name takes precedence over
	 * a top-level shop_name, and an empty result falls back to the default title.
	 */
	private fun shopName(state: JSONObject, data: JSONObject): String {
		if (!hasLogin(state)) return "商户工作台"
		val name = data.optString("shop_name", state.optString("shop_name", "商户工作台"))
		return if (name.isEmpty()) "商户工作台" else name
	}

	/**
	 * Logged in means both api_base and token are non-empty in the payload; fetchLatest makes a
	 * similar check after trimming the base.
	 */
	private fun hasLogin(state: JSONObject): Boolean {
		return state.optString("api_base", "").isNotEmpty() && state.optString("token", "").isNotEmpty()
	}

	/**
	 * The status line takes the first that applies: not logged in, loading, a saved error, then
	 * the formatted update time.
	 */
	private fun updateLabel(state: JSONObject, loading: Boolean): String {
		if (!hasLogin(state)) return "未登录"
		if (loading) return "刷新中..."
		val error = state.optString("last_error", "")
		if (error.isNotEmpty()) return error
		val data = state.optJSONObject("data") ?: JSONObject()
		var ts = data.optLong("update_time", 0L)
		// Small positive values are seconds; missing values fall back to the local sync time
		if (ts <= 100000000000L) {
			if (ts > 0L) {
				ts *= 1000L
			} else {
				ts = state.optLong("updated_at", 0L)
			}
		}
		// Example: an update_time of 5000 is taken as seconds and becomes 5000000 ms. A zero or
		// missing update_time uses the local updated_at instead, and if that is also zero the
		// label asks the user to wait for a sync.
		if (ts <= 0L) return "等待同步"
		// The formatter is created on each call, so no SimpleDateFormat instance, which is not
		// thread-safe, is shared between the main thread and the fetch thread.
		val formatter = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
		return "更新于 " + formatter.format(Date(ts))
	}

	/**
	 * Reads the persisted live switch written by syncBusinessWidget and stopLiveNotification;
	 * payloadLiveEnabled reads the same setting from the payload instead.
	 */
	private fun isLiveEnabled(context: Context): Boolean {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_LIVE_ENABLED, false)
	}

	/**
	 * Org.json's optInt turns numeric values and numeric strings into an int, so both 1 and "1"
	 * turn live on, while a boolean true falls back to 0 and counts as off.
	 */
	private fun payloadLiveEnabled(state: JSONObject): Boolean {
		val config = state.optJSONObject("live_config") ?: JSONObject()
		return config.optInt("enabled", 0) == 1
	}

	/**
	 * Removes the notification by its fixed id. Pulse reposts that are still pending check
	 * isLiveEnabled before posting again.
	 */
	private fun cancelLiveNotification(context: Context) {
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
		manager.cancel(LIVE_NOTIFICATION_ID)
	}

	/**
	 * Drives live mode in two ways. An elapsed-realtime wake alarm broadcasts ACTION_LIVE_REFRESH
	 * to the provider, and is re-armed on every call under the same request code, so it replaces
	 * the previous one. A main-looper runnable is also posted. Every tick forces a fetch.
	 * Synchronized with cancelLiveRefresh, because the fetch thread calls it too.
	 */
	@Synchronized
	fun scheduleLiveRefresh(context: Context) {
		// The application context is what the runnable and the alarm keep, rather than whatever
		// context the caller passed.
		val appContext = context.applicationContext ?: context
		// Checked first, so a tick arriving after live mode was turned off neither re-arms the
		// alarm nor posts another runnable.
		if (!isLiveEnabled(appContext)) return
		scheduleLiveRefreshAlarm(appContext)
		if (liveRefreshHandler == null) {
			liveRefreshHandler = Handler(Looper.getMainLooper())
		}
		// At most one runnable is pending at a time; later calls only re-arm the alarm.
		if (liveRefreshRunnable != null) return
		liveRefreshRunnable = Runnable {
			// Cleared before refreshing, so the scheduleLiveRefresh call below can post the next
			// runnable.
			liveRefreshRunnable = null
			if (isLiveEnabled(appContext)) {
				refreshBusinessWidget(appContext, true)
				scheduleLiveRefresh(appContext)
			}
		}
		liveRefreshHandler?.postDelayed(liveRefreshRunnable!!, LIVE_REFRESH_INTERVAL_MS)
	}

	/**
	 * Removes the pending runnable and the alarm. AlarmManager matches the alarm by an equal
	 * PendingIntent (same component, action and request code), so liveRefreshAlarmIntent is
	 * rebuilt here instead of being stored. Without a context only the runnable is cancelled.
	 */
	@Synchronized
	private fun cancelLiveRefresh(context: Context? = appContext()) {
		val handler = liveRefreshHandler
		val runnable = liveRefreshRunnable
		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable)
		}
		liveRefreshRunnable = null
		if (context != null) {
			try {
				val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
				manager?.cancel(liveRefreshAlarmIntent(context))
			} catch (_: Exception) {
			}
		}
	}

	/**
	 * One-shot alarm two seconds ahead on the elapsed-realtime clock, so wall-clock changes do not
	 * shift it. On API 23 and higher, setAndAllowWhileIdle lets it fire while the device is idle.
	 * Failures, including a missing alarm service, are ignored.
	 */
	private fun scheduleLiveRefreshAlarm(context: Context) {
		try {
			val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
			val triggerAt = SystemClock.elapsedRealtime() + LIVE_REFRESH_INTERVAL_MS
			val pending = liveRefreshAlarmIntent(context)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
			} else {
				manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
			}
		} catch (_: Exception) {
		}
	}

	/**
	 * Built from the same intent as liveRefreshIntent but with request code 2104, so cancelling
	 * the alarm leaves the notification's refresh action in place.
	 */
	private fun liveRefreshAlarmIntent(context: Context): PendingIntent {
		val intent = Intent(context, BusinessWidgetProvider::class.java)
		intent.action = ACTION_LIVE_REFRESH
		return PendingIntent.getBroadcast(context, 2104, intent, pendingFlags())
	}

	/**
	 * The notification runtime permission exists only from API 33. Below that this returns true
	 * without checking whether notifications are blocked in settings.
	 */
	private fun notificationsAllowed(context: Context): Boolean {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
		} else {
			true
		}
	}

	/**
	 * Promotion is tied to API level 36 and higher; the promotion helpers below return their
	 * negative value when this is false.
	 */
	private fun isPromotedOngoingAvailable(): Boolean {
		return Build.VERSION.SDK_INT >= 36
	}

	/**
	 * Requires the promoted-notifications permission and then the manager's
	 * canPostPromotedNotifications answer, looked up by reflection. When that method is missing,
	 * returns a non-Boolean, or throws, the result is true.
	 */
	private fun promotedNotificationsAllowed(context: Context): Boolean {
		if (!isPromotedOngoingAvailable()) return false
		return try {
			val permissionGranted = context.checkSelfPermission("android.permission.POST_PROMOTED_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED
			if (!permissionGranted) return false
			val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return false
			val method = manager.javaClass.getMethod("canPostPromotedNotifications")
			(method.invoke(manager) as? Boolean) ?: true
		} catch (_: Exception) {
			true
		}
	}

	/**
	 * Manufacturer, brand, model and a marketing-name system property, joined and lower-cased, so
	 * romBrand can match substrings from any of them.
	 */
	private fun deviceText(): String {
		return "${Build.MANUFACTURER} ${Build.BRAND} ${Build.MODEL} ${systemProperty("ro.product.marketname")}".lowercase()
	}

	/**
	 * Matches substrings in a fixed order, and the first matching branch wins. A device text
	 * containing words from two branches therefore gets the earlier one, and no match gives
	 * "android".
	 */
	private fun romBrand(): String {
		val device = deviceText()
		return when {
			device.contains("redmi") || device.contains("poco") || device.contains("xiaomi") -> "xiaomi"
			device.contains("honor") -> "honor"
			device.contains("huawei") -> "huawei"
			device.contains("oneplus") || device.contains("one plus") -> "oneplus"
			device.contains("oppo") || device.contains("realme") -> "oppo"
			device.contains("meizu") -> "meizu"
			device.contains("samsung") -> "samsung"
			device.contains("vivo") || device.contains("iqoo") -> "vivo"
			else -> "android"
		}
	}

	/**
	 * Maps the detected brand to the label reported as vendor_private_name in the status JSON;
	 * unknown brands get the generic label.
	 */
	private fun vendorPrivateIslandName(brand: String): String {
		return when (brand) {
			"xiaomi" -> "miui_focus"
			"huawei" -> "huawei_live_view"
			"oppo" -> "oppo_fluid_cloud"
			"vivo" -> "vivo_atom"
			"oneplus" -> "oneplus_fluid_cloud"
			"honor" -> "honor_magic_capsule"
			"meizu" -> "meizu_live"
			else -> "android_live_updates"
		}
	}

	/**
	 * Brands for which the status reports that a vendor SDK is needed; the "xiaomi" and generic
	 * brands return false.
	 */
	private fun vendorPrivateIslandRequiresSdk(brand: String): Boolean {
		return when (brand) {
			"huawei", "oppo", "vivo", "oneplus", "honor", "meizu" -> true
			else -> false
		}
	}

	/**
	 * The first failing condition decides the reason. Example: live on, notifications allowed and
	 * an API level below 36 gives "android16_required", whatever the promotable flag says.
	 */
	private fun standardLiveReason(liveEnabled: Boolean, notificationEnabled: Boolean, promotedSupported: Boolean, promotedAllowed: Boolean, promotable: Boolean, promoted: Boolean): String {
		return when {
			!liveEnabled -> "off"
			!notificationEnabled -> "notification_permission_missing"
			!promotedSupported -> "android16_required"
			!promotedAllowed -> "promoted_permission_missing"
			promoted -> "promoted"
			!promotable -> "not_promotable"
			else -> "waiting_system"
		}
	}

	/**
	 * Follows the same first-match order as standardLiveReason, but the "xiaomi" brand resolves to
	 * one of its own four states before any standard promotion check. Example: brand "android",
	 * live on, notifications allowed, API 36, promotion allowed, not promotable gives
	 * "standard_not_promotable".
	 */
	private fun vendorIslandStatus(brand: String, liveEnabled: Boolean, notificationEnabled: Boolean, promotedSupported: Boolean, promotedAllowed: Boolean, promotable: Boolean, promoted: Boolean, xiaomiIsland: Boolean, xiaomiFocusPermission: Boolean, xiaomiFocusWritten: Boolean): String {
		return when {
			!liveEnabled -> "off"
			!notificationEnabled -> "notification_permission_missing"
			brand == "xiaomi" && xiaomiFocusWritten -> "xiaomi_focus_written"
			brand == "xiaomi" && xiaomiIsland && xiaomiFocusPermission -> "xiaomi_focus_ready"
			brand == "xiaomi" && xiaomiIsland && !xiaomiFocusPermission -> "xiaomi_focus_permission_missing"
			brand == "xiaomi" -> "xiaomi_focus_unsupported"
			promoted -> "standard_promoted"
			!promotedSupported && vendorPrivateIslandRequiresSdk(brand) -> "vendor_sdk_required"
			!promotedSupported -> "standard_unsupported"
			!promotedAllowed -> "standard_permission_missing"
			!promotable && vendorPrivateIslandRequiresSdk(brand) -> "vendor_or_standard_not_promotable"
			!promotable -> "standard_not_promotable"
			promotable -> "standard_promotable"
			else -> "standard_pending"
		}
	}

	/**
	 * Recomputed on each call from the build fields and a system property.
	 */
	private fun isXiaomiRom(): Boolean {
		return romBrand() == "xiaomi"
	}

	/**
	 * Reads a system settings integer; a missing or unreadable value gives 0.
	 */
	private fun xiaomiFocusProtocol(context: Context): Int {
		return try {
			Settings.System.getInt(context.contentResolver, "notification_focus_protocol", 0)
		} catch (_: Exception) {
			0
		}
	}

	/**
	 * True only on the "xiaomi" brand, when the protocol setting is 3 or more or, failing that,
	 * when the island feature property reads "true" (case-insensitive).
	 */
	private fun xiaomiIslandSupported(context: Context, quickProtocol: Int = xiaomiFocusProtocol(context)): Boolean {
		if (!isXiaomiRom()) return false
		if (quickProtocol >= 3) return true
		return systemProperty("persist.sys.feature.island").equals("true", ignoreCase = true)
	}

	/**
	 * Asks a system content provider whether this package may show focus notifications, passing
	 * the package name under three key names. Any exception or a null reply means false.
	 */
	private fun xiaomiFocusPermission(context: Context): Boolean {
		if (!isXiaomiRom()) return false
		return try {
			val extras = Bundle().apply {
				putString("package", context.packageName)
				putString("pkg", context.packageName)
				putString("packageName", context.packageName)
			}
			val result = context.contentResolver.call(
				Uri.parse("content://miui.statusbar.notification.public"),
				"canShowFocus",
				null,
				extras
			)
			result?.getBoolean("canShowFocus", false) ?: false
		} catch (_: Exception) {
			false
		}
	}

	/**
	 * Reads a hidden platform class by reflection and returns an empty string when the class, the
	 * method or the value is unavailable.
	 */
	private fun systemProperty(key: String): String {
		return try {
			val clazz = Class.forName("android.os.SystemProperties")
			val method = clazz.getMethod("get", String::class.java, String::class.java)
			method.invoke(null, key, "") as? String ?: ""
		} catch (_: Exception) {
			""
		}
	}

	/**
	 * Coarse mode for the app. Both "promoted" and "promotable" also require API-level support,
	 * and any other case that is live and has notification permission is "ongoing".
	 */
	private fun statusMode(liveEnabled: Boolean, notificationEnabled: Boolean, promotedSupported: Boolean, promotedAllowed: Boolean, promotable: Boolean, promoted: Boolean): String {
		return when {
			!liveEnabled -> "off"
			!notificationEnabled -> "permission_missing"
			promotedSupported && promoted -> "promoted"
			promotedSupported && promotedAllowed && promotable -> "promotable"
			else -> "ongoing"
		}
	}

	/**
	 * Overlay permission is a runtime check only from API 23; earlier releases count as granted.
	 */
	private fun canDrawOverlays(context: Context): Boolean {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
	}

	/**
	 * Creates the high-importance channel, without badge or vibration, only when it does not exist
	 * yet. The system keeps an existing channel's settings, so changing these values has no effect
	 * on devices where this channel id was already created.
	 */
	private fun ensureLiveChannel(context: Context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
			if (manager.getNotificationChannel(LIVE_CHANNEL_ID) != null) return
			val channel = NotificationChannel(
				LIVE_CHANNEL_ID,
				"经营实时看板",
				NotificationManager.IMPORTANCE_HIGH
			)
			channel.description = "展示今日成交、余额、待处理订单和售后状态"
			channel.setShowBadge(false)
			channel.enableVibration(false)
			channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
			manager.createNotificationChannel(channel)
		}
	}

	/**
	 * Builds and posts the single live notification from a payload. Without notification
	 * permission it stores an error and posts nothing. With an active live event, the event's
	 * title and content lead and the metrics follow; otherwise the metrics summary is the content.
	 * After posting, the promotion diagnostics are saved and then re-read 700 ms later.
	 */
	private fun showLiveNotification(context: Context, state: JSONObject) {
		if (!notificationsAllowed(context)) {
			saveError(context, "通知权限未开启")
			return
		}
		ensureLiveChannel(context)
		val data = state.optJSONObject("data") ?: JSONObject()
		val liveEvent = liveEvent(data)
		val eventActive = liveEventActive(liveEvent)
		val title = if (eventActive) liveEvent.optString("title", "新通知") else data.optString("live_title", "经营实时看板").ifEmpty { "经营实时看板" }
		val todayAmount = metricValue("today_amount", data)
		val balance = metricValue("balance", data)
		val pending = metricValue("today_pending_order", data)
		val afterSale = metricValue("after_sale_pending", data)
		val summaryLine = "成交 ${todayAmount} · 余额 ${balance}"
		val detailLine = "待处理 ${pending} 项 · 售后 ${afterSale} 项"
		val preview = if (eventActive) liveEvent.optString("content", "") + "\n\n今日成交：${todayAmount}\n账户余额：${balance}\n待处理订单：${pending} 项\n售后待处理：${afterSale} 项" else "今日成交：${todayAmount}\n账户余额：${balance}\n待处理订单：${pending} 项\n售后待处理：${afterSale} 项"
		// Short text for status chips: the first six characters of the event title, or the
		// compacted amount; for example, ¥12345.6 gives 1.2w as the amount part.
		val smallTitle = if (eventActive) compactLiveText(title) else "成交${compactMoney(todayAmount)}"
		// The small-icon resource id. It is also used for the action
		// icons and as the focus logo fallback.
		val smallIcon = notificationSmallIcon(context)
		val style = Notification.BigTextStyle()
			.bigText(preview)
			.setBigContentTitle(title)
			.setSummaryText(if (eventActive) eventBadge(liveEvent) else "经营看板")
		val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder(context, LIVE_CHANNEL_ID)
		} else {
			Notification.Builder(context)
		}
		// setOnlyAlertOnce stops the repeated reposts under the same id from alerting again. The
		// content intent opens the event's page or the index route, with request code 2100 as its
		// base.
		builder
			.setSmallIcon(smallIcon)
			.setContentTitle(title)
			.setContentText(if (eventActive) liveEvent.optString("content", "") else summaryLine + " · " + detailLine)
			.setStyle(style)
			.setContentIntent(openAppIntent(context, if (eventActive) liveEventPage(liveEvent) else WIDGET_ROUTE, 2100, if (eventActive) "live_event" else "live"))
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.setColor(Color.parseColor("#D6A84F"))
			.setCategory(Notification.CATEGORY_STATUS)
			.setPriority(Notification.PRIORITY_HIGH)
			.setSubText(if (eventActive) eventBadge(liveEvent) else "经营看板")
			.setTicker(if (eventActive) eventBadge(liveEvent) + " " + liveEvent.optString("title", "") else title + " " + summaryLine)
			.addAction(smallIcon, "刷新", liveRefreshIntent(context))
			.addAction(smallIcon, "关闭", liveStopIntent(context))
		val appIcon = appIconBitmap(context)
		if (appIcon != null) builder.setLargeIcon(appIcon)
		// The short text and the promotion request change the builder, so they are applied before
		// build(). The vendor focus extras are written into the built notification's extras
		// afterwards, but before notify, so they are part of what gets posted.
		applyLiveShortText(builder, smallTitle)
		builder.setVisibility(Notification.VISIBILITY_PUBLIC)
		requestPromotedOngoing(builder)
		val notification = builder.build()
		val xiaomiFocusWritten = applyXiaomiFocusExtras(
			notification,
			context,
			data,
			todayAmount,
			balance,
			pending,
			afterSale,
			smallIcon
		)
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
		manager?.notify(LIVE_NOTIFICATION_ID, notification)
		// Promoted is true if the built notification already carries the promoted flag or the
		// posted copy does; the delayed re-read below checks only the posted state.
		saveLiveDiagnostics(context, true, hasPromotableCharacteristics(notification), isNotificationPromoted(notification) || readActivePromotionState(context), xiaomiFocusWritten)
		// Re-read the promotion state once the system has had time to process the notification
		Handler(Looper.getMainLooper()).postDelayed({
			saveLiveDiagnostics(context, true, hasPromotableCharacteristics(notification), readActivePromotionState(context), xiaomiFocusWritten)
		}, 700)
	}

	/**
	 * Reposts the notification 350, 1300 and 2800 ms after a sync or fetch, but only while a live
	 * event is active. Each call bumps livePulseSequence, so posts scheduled by an earlier call
	 * see a different number and do nothing; they also stop once live mode is off. Each repost
	 * rereads the stored payload rather than using the state passed in.
	 */
	private fun pulseLiveNotification(context: Context, state: JSONObject) {
		if (!payloadLiveEnabled(state)) return
		val data = state.optJSONObject("data") ?: JSONObject()
		if (!liveEventActive(liveEvent(data))) return
		livePulseSequence++
		val expected = livePulseSequence
		val appContext = context.applicationContext ?: context
		val handler = Handler(Looper.getMainLooper())
		listOf(350L, 1300L, 2800L).forEach { delay ->
			handler.postDelayed({
				if (expected != livePulseSequence || !isLiveEnabled(appContext)) return@postDelayed
				showLiveNotification(appContext, loadPayload(appContext))
			}, delay)
		}
	}

	/**
	 * Falls back to a platform info icon when the module's drawable is not bundled.
	 */
	private fun notificationSmallIcon(context: Context): Int {
		val icon = resourceId(context, "drawable", "whale_business_notify_icon")
		return if (icon != 0) icon else android.R.drawable.ic_dialog_info
	}

	/**
	 * getIdentifier returns 0 for a missing resource, and exceptions are mapped to 0 as well.
	 */
	private fun resourceId(context: Context, type: String, name: String): Int {
		return try {
			context.resources.getIdentifier(name, type, context.packageName)
		} catch (_: Exception) {
			0
		}
	}

	/**
	 * Draws the app icon onto a rounded dark square with a thin border, 48 dp wide with a 7 dp
	 * inset, and caches the bitmap for the life of the process. Example at density 3.0: 144 px
	 * square, 21 px inset, 36 px corner radius. A failure returns null and caches nothing, so the
	 * next call tries again.
	 */
	private fun appIconBitmap(context: Context): Bitmap? {
		appIconCache?.let { return it }
		return try {
			val drawable = context.packageManager.getApplicationIcon(context.packageName)
			val size = dp(context, 48)
			val pad = dp(context, 7)
			val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
			val canvas = Canvas(bitmap)
			val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
				color = Color.parseColor("#202226")
				style = Paint.Style.FILL
			}
			val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
				color = Color.parseColor("#66D6A84F")
				style = Paint.Style.STROKE
				strokeWidth = dp(context, 1).toFloat()
			}
			// The rectangle is inset by 1 px, so the stroke is not clipped at the bitmap edge.
			val rect = RectF(1f, 1f, (size - 1).toFloat(), (size - 1).toFloat())
			val radius = dp(context, 12).toFloat()
			canvas.drawRoundRect(rect, radius, radius, bg)
			canvas.drawRoundRect(rect, radius, radius, border)
			drawable.setBounds(pad, pad, size - pad, size - pad)
			drawable.draw(canvas)
			appIconCache = bitmap
			bitmap
		} catch (_: Throwable) {
			null
		}
	}

	/**
	 * Calls setShortCriticalText if the builder has it, first looking for a CharSequence parameter
	 * and then a String one; when neither exists, nothing is set.
	 */
	private fun applyLiveShortText(builder: Notification.Builder, text: String) {
		try {
			val method = builder.javaClass.getMethod("setShortCriticalText", CharSequence::class.java)
			method.invoke(builder, text)
		} catch (_: Exception) {
			try {
				val method = builder.javaClass.getMethod("setShortCriticalText", String::class.java)
				method.invoke(builder, text)
			} catch (_: Exception) {
			}
		}
	}

	/**
	 * Attaches vendor focus data to an already built notification, only when the island is
	 * supported. It writes a JSON param string, day and night RemoteViews (only when widget
	 * resources exist), and on API 23 and higher a logo Icon bundle. Returns true when the writes
	 * finish. On an exception it saves an error and returns false, and this result is stored as
	 * the focus-written diagnostic.
	 */
	private fun applyXiaomiFocusExtras(
		notification: Notification,
		context: Context,
		data: JSONObject,
		todayAmount: String,
		balance: String,
		pending: String,
		afterSale: String,
		smallIcon: Int
	): Boolean {
		if (!xiaomiIslandSupported(context)) return false
		return try {
			notification.extras.putString(
				"miui.focus.param",
				buildXiaomiFocusParam(data, todayAmount, balance, pending, afterSale)
			)
			if (hasNativeWidgetResources(context)) {
				notification.extras.putParcelable(
					"miui.focus.rvBar",
					xiaomiFocusBarView(context, data, todayAmount, balance, pending, afterSale, false)
				)
				notification.extras.putParcelable(
					"miui.focus.rvBarNight",
					xiaomiFocusBarView(context, data, todayAmount, balance, pending, afterSale, true)
				)
			}
			// Icon is an API 23 class, so the logo bundle is skipped on older releases. Without
			// the cached app icon, the small icon resource is used instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				val pics = Bundle()
				val logo = appIconBitmap(context)
				if (logo != null) {
					pics.putParcelable("miui.focus.pic_logo", Icon.createWithBitmap(logo))
				} else {
					pics.putParcelable("miui.focus.pic_logo", Icon.createWithResource(context, smallIcon))
				}
				notification.extras.putBundle("miui.focus.pics", pics)
			}
			true
		} catch (_: Exception) {
			saveError(context, "Xiaomi focus params failed")
			false
		}
	}

	/**
	 * Normalizes the live event. A nested live_event object is returned as it is; otherwise an
	 * event is assembled from the flat live_event_* fields with defaults. When both title and
	 * content are empty the result is an empty object, which liveEventActive treats as no event.
	 */
	private fun liveEvent(data: JSONObject): JSONObject {
		val event = data.optJSONObject("live_event")
		if (event != null) return event
		val title = data.optString("live_event_title", "")
		val content = data.optString("live_event_content", "")
		if (title.isEmpty() && content.isEmpty()) return JSONObject()
		return JSONObject()
			.put("title", title)
			.put("content", content)
			.put("category", data.optString("live_event_category", "notice"))
			.put("type", data.optString("live_event_type", "notice"))
			.put("url", data.optString("live_event_url", "/pages/index/index"))
			.put("time", data.optLong("live_event_time", 0L))
			.put("updated_at", data.optLong("live_event_time", 0L))
	}

	/**
	 * Active means a non-empty title or content and, when a time is known, no more than six hours
	 * (21600000 ms) old. An event stamped seven hours ago is inactive, and one with no time stays
	 * active indefinitely.
	 */
	private fun liveEventActive(event: JSONObject): Boolean {
		val title = event.optString("title", "")
		val content = event.optString("content", "")
		if (title.isEmpty() && content.isEmpty()) return false
		val eventTime = eventMillis(event)
		if (eventTime <= 0L) return true
		return System.currentTimeMillis() - eventTime <= 6 * 60 * 60 * 1000L
	}

	private fun eventMillis(event: JSONObject): Long {
		val raw = event.optLong("updated_at", event.optLong("time", 0L))
		// Values below 10^10 are treated as seconds
		return when {
			// Example: 1000 becomes 1000000 ms, 20000000000 is already taken as milliseconds, and
			// zero or negative values pass through unchanged.
			raw in 1..9999999999L -> raw * 1000L
			else -> raw
		}
	}

	/**
	 * Localized badge chosen from category, falling back to type; several raw values share one
	 * badge. Unknown values use the event's own badge field, or the default when that is empty.
	 */
	private fun eventBadge(event: JSONObject): String {
		val raw = event.optString("category", event.optString("type", ""))
		return when (raw) {
			"order" -> "订单"
			"wallet" -> "资金"
			"stock" -> "库存"
			"chat" -> "聊天"
			"after_sale" -> "售后"
			"complaint" -> "售后"
			"goods" -> "库存"
			"risk" -> "风控"
			"cash" -> "资金"
			"chat_message" -> "聊天"
			else -> event.optString("badge", "通知").ifEmpty { "通知" }
		}
	}

	/**
	 * Only in-app routes starting with /pages/ are followed; anything else, including an empty
	 * url, opens the index route.
	 */
	private fun liveEventPage(event: JSONObject): String {
		val url = event.optString("url", "")
		return if (url.startsWith("/pages/")) url else WIDGET_ROUTE
	}

	/**
	 * Trims and cuts to six characters, with no ellipsis added.
	 */
	private fun compactLiveText(value: String): String {
		val text = value.trim()
		if (text.length <= 6) return text
		return text.take(6)
	}

	/**
	 * Turns line breaks and tabs into spaces. When the text is still too long, it keeps
	 * maxLength-1 characters and adds an ellipsis; for example, maxLength 18 on a 25-character
	 * title gives 17 characters plus "…".
	 */
	private fun fitLiveText(value: String, maxLength: Int): String {
		val text = value.replace("\r", " ").replace("\n", " ").replace("\t", " ").trim()
		if (text.length <= maxLength) return text
		return text.take((maxLength - 1).coerceAtLeast(1)) + "…"
	}

	/**
	 * Serializes the focus description as nested JSON. The text pieces are built once and reused
	 * across the base, hint, ticker and island sections, using event wording or metric wording
	 * depending on eventActive. sequence is the current time, so every post carries a new value.
	 */
	private fun buildXiaomiFocusParam(data: JSONObject, todayAmount: String, balance: String, pending: String, afterSale: String): String {
		val title = data.optString("live_title", "经营实时看板").ifEmpty { "经营实时看板" }
		val liveEvent = liveEvent(data)
		val eventActive = liveEventActive(liveEvent)
		val eventTitle = liveEvent.optString("title", "新通知").ifEmpty { "新通知" }
		val eventContent = liveEvent.optString("content", "").ifEmpty { data.optString("live_status", "") }
		val eventTypeText = eventBadge(liveEvent)
		val amountText = "成交" + compactMoney(todayAmount)
		val balanceText = "余额" + compactMoney(balance)
		val pendingText = "待处理" + pending
		val afterSaleText = "售后" + afterSale
		val line1 = amountText + "  " + balanceText
		val line2 = pendingText + "  " + afterSaleText
		// Without an event, titleText is the live title, contentText the amount-and-balance line
		// and subContentText the pending-and-after-sale line; with an event they become the badge
		// plus title, the event content, and both metric lines.
		val titleText = if (eventActive) eventTypeText + "·" + eventTitle else title
		val contentText = if (eventActive) eventContent else line1
		val subContentText = if (eventActive) line1 + "  " + line2 else line2
		val islandContent = if (eventActive) eventContent + "  " + line1 + "  " + line2 else balanceText + "  " + pendingText + "  " + afterSaleText
		val focusIsland = JSONObject()
			.put("islandProperty", 1)
			.put("islandOrder", true)
			.put("islandTimeout", 7200)
			.put("highlightColor", "#D6A84F")
			.put("bigIslandArea", JSONObject()
				.put("imageTextInfoLeft", JSONObject()
					.put("type", 1)
					.put("picInfo", JSONObject().put("type", 1).put("pic", "miui.focus.pic_logo"))
					.put("textInfo", JSONObject()
						.put("frontTitle", if (eventActive) eventTypeText else "经营")
						.put("title", if (eventActive) eventTitle else amountText)
						.put("content", islandContent)
						.put("useHighLight", true)))
				.put("picInfo", JSONObject().put("type", 1).put("pic", "miui.focus.pic_logo")))
			.put("smallIslandArea", JSONObject()
				.put("picInfo", JSONObject().put("type", 1).put("pic", "miui.focus.pic_logo")))
		val focus = JSONObject()
			.put("param_v2", JSONObject()
				.put("protocol", 1)
				.put("business", "business_dashboard")
				.put("scene", "business_live")
				.put("islandFirstFloat", true)
				.put("enableFloat", true)
				.put("title", titleText)
				.put("content", contentText + "  " + subContentText)
				.put("ticker", if (eventActive) eventTitle + "  " + eventContent else amountText + "  " + pendingText)
				.put("tickerPic", "miui.focus.pic_logo")
				.put("aodTitle", if (eventActive) eventTitle else amountText)
				.put("aodPic", "miui.focus.pic_logo")
				.put("timeout", 720)
				.put("islandTimeout", 7200)
				.put("sequence", System.currentTimeMillis())
				.put("orderId", "business_live_dashboard")
				.put("updatable", true)
				.put("filterWhenNoPermission", false)
				.put("param_island", focusIsland)
				.put("baseInfo", JSONObject()
					.put("title", titleText)
					.put("content", contentText)
					.put("subContent", subContentText)
					.put("highlight", "#D6A84F"))
				.put("hintInfo", JSONObject()
					.put("title", if (eventActive) eventTypeText else pendingText)
					.put("content", if (eventActive) eventContent else afterSaleText)
					.put("highlight", "#F97316"))
				.put("smallIslandArea", JSONObject()
					.put("title", if (eventActive) eventTypeText else amountText)
					.put("content", if (eventActive) eventTitle else pendingText)
					.put("highlight", "#D6A84F"))
				.put("bigIslandArea", JSONObject()
					.put("title", titleText)
					.put("line1", contentText)
					.put("line2", subContentText)
					.put("eventTitle", if (eventActive) eventTitle else "")
					.put("eventContent", if (eventActive) eventContent else "")
					.put("todayAmount", amountText)
					.put("balance", balanceText)
					.put("pending", pendingText)
					.put("afterSale", afterSaleText)
					.put("highlight", "#D6A84F")))
		return focus.toString()
	}

	/**
	 * RemoteViews for the vendor focus bar. It uses the dedicated focus layout when that resource
	 * exists and the compact widget layout otherwise, filling the same view ids in both; the logo
	 * is set only with the focus layout. The dark flag selects the night text colours, and the
	 * root opens the event's page or the index route.
	 */
	private fun xiaomiFocusBarView(context: Context, data: JSONObject, todayAmount: String, balance: String, pending: String, afterSale: String, dark: Boolean): RemoteViews {
		val focusLayoutId = resourceId(context, "layout", "whale_business_focus_bar")
		val views = RemoteViews(context.packageName, if (focusLayoutId != 0) R.layout.whale_business_focus_bar else R.layout.whale_business_widget_compact)
		val liveEvent = liveEvent(data)
		val eventActive = liveEventActive(liveEvent)
		val title = if (eventActive) eventBadge(liveEvent) + "·" + fitLiveText(liveEvent.optString("title", "新通知"), 18) else "经营看板"
		val main = if (eventActive) fitLiveText(liveEvent.optString("content", "你有一条新通知"), 46) else "今日成交 " + compactMoney(todayAmount) + "  账户余额 " + compactMoney(balance)
		val sub = "成交 " + compactMoney(todayAmount) + "    余额 " + compactMoney(balance) + "\n待处理 " + pending + "    售后 " + afterSale
		views.setTextViewText(R.id.widget_title, title)
		views.setTextViewText(R.id.widget_main_value, main)
		views.setTextViewText(R.id.widget_main_label, sub)
		views.setTextViewText(R.id.widget_update, (if (eventActive) "实时通知" else "实时看板") + " · " + SimpleDateFormat("HH:mm", Locale.CHINA).format(Date()))
		views.setViewVisibility(R.id.widget_refresh, View.GONE)
		if (focusLayoutId != 0) {
			val appIcon = appIconBitmap(context)
			if (appIcon != null) {
				views.setImageViewBitmap(R.id.widget_logo, appIcon)
			} else {
				views.setImageViewResource(R.id.widget_logo, notificationSmallIcon(context))
			}
		}
		views.setTextColor(R.id.widget_title, Color.parseColor(if (dark) "#D6A84F" else "#A87412"))
		views.setTextColor(R.id.widget_main_value, Color.parseColor(if (dark) "#F8FAFC" else "#101113"))
		views.setTextColor(R.id.widget_main_label, Color.parseColor(if (dark) "#C8B98D" else "#6B5E45"))
		views.setTextColor(R.id.widget_update, Color.parseColor(if (dark) "#8A8377" else "#7A6A4A"))
		views.setOnClickPendingIntent(R.id.widget_root, openAppIntent(context, if (eventActive) liveEventPage(liveEvent) else WIDGET_ROUTE, 2300, if (eventActive) "live_event" else "live"))
		return views
	}

	/**
	 * Shortens a money string for chips. Non-numeric input keeps its first six characters; 10000
	 * and up is shown in units of ten thousand with one decimal and a w suffix; anything else is
	 * rounded to a whole number. Examples: "¥12345.6" gives "1.2w", and "¥820.3" gives "820".
	 */
	private fun compactMoney(value: String): String {
		val clean = value.replace("¥", "").trim()
		val amount = clean.toDoubleOrNull()
		if (amount == null) return value.take(6)
		return when {
			amount >= 10000 -> String.format(Locale.CHINA, "%.1fw", amount / 10000)
			amount >= 1000 -> String.format(Locale.CHINA, "%.0f", amount)
			else -> String.format(Locale.CHINA, "%.0f", amount)
		}
	}

	/**
	 * Requests promotion in three independent ways, each skipped quietly on failure: the literal
	 * extra key, the extra key read from the Notification constant when it exists, and the
	 * builder's setRequestPromotedOngoing setter if present. Does nothing below API 36.
	 */
	private fun requestPromotedOngoing(builder: Notification.Builder) {
		if (!isPromotedOngoingAvailable()) return
		val extras = Bundle().apply {
			putBoolean("android.requestPromotedOngoing", true)
			try {
				val field = Notification::class.java.getField("EXTRA_REQUEST_PROMOTED_ONGOING")
				val key = field.get(null) as? String
				if (key != null) {
					putBoolean(key, true)
				}
			} catch (_: Exception) {
			}
		}
		try {
			builder.addExtras(extras)
		} catch (_: Exception) {
		}
		try {
			val method = builder.javaClass.getMethod("setRequestPromotedOngoing", Boolean::class.javaPrimitiveType)
			method.invoke(builder, true)
		} catch (_: Exception) {
		}
	}

	/**
	 * Asks the built notification, by reflection, whether it qualifies for promotion; false below
	 * API 36 or when the method is absent.
	 */
	private fun hasPromotableCharacteristics(notification: Notification): Boolean {
		if (!isPromotedOngoingAvailable()) return false
		return try {
			val method = notification.javaClass.getMethod("hasPromotableCharacteristics")
			(method.invoke(notification) as? Boolean) ?: false
		} catch (_: Exception) {
			false
		}
	}

	/**
	 * Tests the FLAG_PROMOTED_ONGOING bit, read by reflection, against the notification's flags.
	 */
	private fun isNotificationPromoted(notification: Notification): Boolean {
		if (!isPromotedOngoingAvailable()) return false
		return try {
			val field = Notification::class.java.getField("FLAG_PROMOTED_ONGOING")
			val flag = field.getInt(null)
			(notification.flags and flag) != 0
		} catch (_: Exception) {
			false
		}
	}

	/**
	 * Searches this app's active notifications for LIVE_NOTIFICATION_ID and checks that one's
	 * promoted flag; false on any failure.
	 */
	private fun readActivePromotionState(context: Context): Boolean {
		if (!isPromotedOngoingAvailable()) return false
		return try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
			val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return false
			val active = manager.activeNotifications ?: return false
			active.any { item ->
				item.id == LIVE_NOTIFICATION_ID && isNotificationPromoted(item.notification)
			}
		} catch (_: Exception) {
			false
		}
	}

	/**
	 * Overwrites all four diagnostic flags together; getBusinessWidgetStatus reads them back.
	 */
	private fun saveLiveDiagnostics(context: Context, requested: Boolean, promotable: Boolean, promoted: Boolean, xiaomiFocusWritten: Boolean = false) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
			.edit()
			.putBoolean(KEY_LIVE_REQUESTED, requested)
			.putBoolean(KEY_LIVE_PROMOTABLE, promotable)
			.putBoolean(KEY_LIVE_PROMOTED, promoted)
			.putBoolean(KEY_XIAOMI_FOCUS_WRITTEN, xiaomiFocusWritten)
			.apply()
	}

	/**
	 * Notification action. Its request code differs from those of the stop action and the alarm,
	 * so the three PendingIntents stay distinct.
	 */
	private fun liveRefreshIntent(context: Context): PendingIntent {
		val intent = Intent(context, BusinessWidgetProvider::class.java)
		intent.action = ACTION_LIVE_REFRESH
		return PendingIntent.getBroadcast(context, 2101, intent, pendingFlags())
	}

	private fun liveStopIntent(context: Context): PendingIntent {
		val intent = Intent(context, BusinessWidgetProvider::class.java)
		intent.action = ACTION_LIVE_STOP
		return PendingIntent.getBroadcast(context, 2102, intent, pendingFlags())
	}

	/**
	 * View and WindowManager work belongs on the main thread. Called on it, the block runs
	 * synchronously; otherwise it is posted and runs later.
	 */
	private fun runOnMain(block: () -> Unit) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			block()
		} else {
			Handler(Looper.getMainLooper()).post { block() }
		}
	}

	/**
	 * Converts dp to px, rounding to nearest; for example, 7 dp at density 2.75 is 19.25, plus 0.5
	 * gives 19.75, truncated to 19.
	 */
	private fun dp(context: Context, value: Int): Int {
		return (value * context.resources.displayMetrics.density + 0.5f).toInt()
	}

	/**
	 * Horizontal gradient capsule with a faint border, using 24 dp corners when expanded and 28 dp
	 * when collapsed.
	 */
	private fun capsuleBg(context: Context, expanded: Boolean): GradientDrawable {
		return GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT,
			intArrayOf(Color.parseColor("#101113"), Color.parseColor("#1A1C22"))
		).apply {
			cornerRadius = dp(context, if (expanded) 24 else 28).toFloat()
			setStroke(dp(context, 1), Color.parseColor("#33D6A84F"))
		}
	}

	/**
	 * One tappable metric label. The compact form puts label and value on one line, the other form
	 * puts the value above the label, and a tap opens the metric's page.
	 */
	private fun capsuleText(context: Context, value: String, label: String, key: String, compact: Boolean = false): TextView {
		return TextView(context).apply {
			text = if (compact) "$label $value" else "$value\n$label"
			setTextColor(Color.parseColor("#F8FAFC"))
			textSize = if (compact) 12f else 13f
			typeface = Typeface.DEFAULT_BOLD
			gravity = android.view.Gravity.CENTER
			maxLines = if (compact) 1 else 2
			setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4))
			setOnClickListener { openMetricPage(context, key) }
		}
	}

	/**
	 * Builds the overlay from the payload's data: three compact chips in a row when collapsed, or
	 * a title plus two rows of two metrics when expanded. Tapping the capsule background flips
	 * floatingExpanded and rebuilds the overlay from the stored payload.
	 */
	private fun buildFloatingView(context: Context, state: JSONObject): View {
		val data = state.optJSONObject("data") ?: JSONObject()
		return LinearLayout(context).apply {
			orientation = if (floatingExpanded) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
			gravity = android.view.Gravity.CENTER
			background = capsuleBg(context, floatingExpanded)
			setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
			setOnClickListener {
				floatingExpanded = !floatingExpanded
				showFloatingCapsule(context, loadPayload(context))
			}
			if (!floatingExpanded) {
				addView(capsuleText(context, metricValue("today_amount", data), "成交", "today_amount", true))
				addView(capsuleText(context, metricValue("balance", data), "余额", "balance", true))
				addView(capsuleText(context, metricValue("today_pending_order", data), "待处理", "today_pending_order", true))
			} else {
				addView(TextView(context).apply {
					text = data.optString("live_title", "经营实时看板").ifEmpty { "经营实时看板" }
					setTextColor(Color.parseColor("#D6A84F"))
					textSize = 13f
					typeface = Typeface.DEFAULT_BOLD
					gravity = android.view.Gravity.CENTER
					setPadding(0, 0, 0, dp(context, 6))
				})
				addView(LinearLayout(context).apply {
					orientation = LinearLayout.HORIZONTAL
					gravity = android.view.Gravity.CENTER
					addView(capsuleText(context, metricValue("today_amount", data), displayMetricLabel("today_amount"), "today_amount"))
					addView(capsuleText(context, metricValue("balance", data), displayMetricLabel("balance"), "balance"))
				})
				addView(LinearLayout(context).apply {
					orientation = LinearLayout.HORIZONTAL
					gravity = android.view.Gravity.CENTER
					addView(capsuleText(context, metricValue("today_pending_order", data), displayMetricLabel("today_pending_order"), "today_pending_order"))
					addView(capsuleText(context, metricValue("after_sale_pending", data), displayMetricLabel("after_sale_pending"), "after_sale_pending"))
				})
			}
		}
	}

	/**
	 * Replaces any existing overlay with a freshly built one, placed at the top centre 26 dp down.
	 * Without overlay permission it saves an error and returns. The WindowManager work runs on the
	 * main thread.
	 */
	private fun showFloatingCapsule(context: Context, state: JSONObject) {
		if (!canDrawOverlays(context)) {
			saveError(context, "Floating window permission is disabled")
			return
		}
		runOnMain {
			try {
				val manager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return@runOnMain
				floatingView?.let {
					try { manager.removeView(it) } catch (_: Exception) {}
				}
				val view = buildFloatingView(context, state)
				// TYPE_APPLICATION_OVERLAY is the overlay type from API 26; older releases use
				// TYPE_PHONE.
				val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
				val params = WindowManager.LayoutParams(
					if (floatingExpanded) dp(context, 300) else dp(context, 260),
					WindowManager.LayoutParams.WRAP_CONTENT,
					type,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					android.graphics.PixelFormat.TRANSLUCENT
				)
				params.gravity = android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL
				params.y = dp(context, 26)
				manager.addView(view, params)
				floatingView = view
			} catch (_: Exception) {
				saveError(context, "Floating capsule failed")
			}
		}
	}

	/**
	 * The reference is dropped even when removeView throws, so a view that was never attached or
	 * was already removed is not held on to.
	 */
	private fun removeFloatingCapsule(context: Context) {
		runOnMain {
			try {
				val manager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return@runOnMain
				floatingView?.let { manager.removeView(it) }
				floatingView = null
			} catch (_: Exception) {
				floatingView = null
			}
		}
	}

	/**
	 * Starts the app's launch activity directly, with the metric's page in the extras and in the
	 * widget URI. Unlike openAppIntent it does not record the last route, and launch failures are
	 * ignored.
	 */
	private fun openMetricPage(context: Context, key: String) {
		val page = metricPage(key)
		try {
			val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent(Intent.ACTION_MAIN)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
			intent.putExtra("widget_scene", "business_widget")
			intent.putExtra("widget_page", page)
			intent.putExtra("widget_source", "metric")
			intent.putExtra("widget_metric", key)
			intent.data = widgetUri(page, "metric", key)
			context.startActivity(intent)
		} catch (_: Exception) {
		}
	}

	/**
	 * Broadcast for the widget's refresh button, with request code 2001.
	 */
	private fun refreshIntent(context: Context): PendingIntent {
		val intent = Intent(context, BusinessWidgetProvider::class.java)
		intent.action = ACTION_REFRESH
		return PendingIntent.getBroadcast(context, 2001, intent, pendingFlags())
	}

	/**
	 * Maps each metric key to the in-app page it opens; unknown keys open the index route.
	 */
	private fun metricPage(key: String): String {
		return when (key) {
			"today_amount", "today_order_count" -> "/pages/order/order"
			"balance" -> "/pages/wallet/wallet"
			"today_pending_order" -> "/pages/order/wait-send"
			"pending_order" -> "/pages/todo/todo"
			"after_sale_pending" -> "/pages/order/after-sale"
			"stock_warning" -> "/pages/stock/warning"
			"unread_message" -> "/pages/chat/chat"
			else -> "/pages/index/index"
		}
	}

	private fun metricOpenIntent(context: Context, key: String, requestCode: Int): PendingIntent {
		return openAppIntent(context, metricPage(key), requestCode, "metric", key)
	}

	/**
	 * Builds a launch PendingIntent that carries page, source and an optional metric both as
	 * extras and in a widget URI with the appmerchant scheme. The page is stored as the last
	 * widget route when the intent is built, so the stored value follows the latest rendering.
	 */
	private fun openAppIntent(context: Context, page: String = WIDGET_ROUTE, requestCode: Int = 2002, source: String = "widget", metric: String = ""): PendingIntent {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
			.edit()
			.putString(KEY_LAST_WIDGET_ROUTE, page)
			.apply()
		val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent(Intent.ACTION_MAIN)
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
		intent.putExtra("widget_scene", "business_widget")
		intent.putExtra("widget_page", page)
		intent.putExtra("widget_source", source)
		if (metric.isNotEmpty()) {
			intent.putExtra("widget_metric", metric)
		}
		intent.data = widgetUri(page, source, metric)
		// Offset the request code by the current time so each launch intent is distinct
		val jitter = (System.currentTimeMillis() % 100000L).toInt()
		// Example: request code 2002 built when the clock modulo 100000 is 43210 becomes 45212.
		return PendingIntent.getActivity(context, requestCode + jitter, intent, pendingFlags())
	}

	/**
	 * The ts parameter makes each URI different. Intent equality includes the data URI, so each
	 * call yields a separate PendingIntent even when two request codes coincide.
	 */
	private fun widgetUri(page: String, source: String, metric: String = ""): Uri {
		val builder = Uri.Builder()
			.scheme("appmerchant")
			.authority("widget")
			.appendQueryParameter("page", page)
			.appendQueryParameter("source", source)
			.appendQueryParameter("ts", System.currentTimeMillis().toString())
		if (metric.isNotEmpty()) {
			builder.appendQueryParameter("metric", metric)
		}
		return builder.build()
	}

	/**
	 * FLAG_IMMUTABLE on API 23 and higher stops the receiving side from altering the wrapped
	 * intent. FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
	 */
	private fun pendingFlags(): Int {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
	}

	/**
	 * Shape of the app-facing string results, {code, msg}, with code 1 meaning success;
	 * getBusinessWidgetStatus builds its own reply and adds data to it.
	 */
	private fun resultJson(code: Int, msg: String): String {
		return JSONObject().put("code", code).put("msg", msg).toString()
	}

	private fun payloadFloatingEnabled(state: JSONObject): Boolean {
		return false
	}

	@JvmStatic
	fun requestFloatingPermission(): Boolean {
		return false
	}
}
