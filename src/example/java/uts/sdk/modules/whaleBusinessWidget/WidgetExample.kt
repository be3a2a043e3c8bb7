/*
 * Drives the widget module from the command line by running this class as a Robolectric test.
 * `main` stores the arguments in a system property, because `JUnitCore.runClasses` passes the test
 * no parameters. `run` then reads the steps back from that property. Each step calls one module
 * entry point, waits for broadcasts and fetch threads through `awaitFetches`, and prints the
 * result, every placed widget's visible texts, the first live notification and any activities
 * started since the last step. The class shares the widget and notification state of one
 * Robolectric application for the whole run, so each step sees what the earlier ones left.
 */
package uts.sdk.modules.whaleBusinessWidget

import android.Manifest
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.system.exitProcess

/**
 * The start. Under Robolectric it plays the phone and its launcher (a compact, a medium and a
 * large widget placed, pin requests accepted, notifications allowed) and the app's page, which
 * runs the steps given on the command line through Index.kt's …ByJs calls:
 * sync FILE, pin, refresh, status, floating, stop, settings, tap VIEW_ID, press N.
 * After each step it prints what the module returned and drew.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetExample : WidgetTestBase() {
	companion object {
		@JvmStatic
		fun main(args: Array<String>) {
			// Steps are joined with newlines, so an argument that itself contains a newline
			// becomes two steps.
			System.setProperty("widget.example.steps", args.joinToString("\n"))
			val result = JUnitCore.runClasses(WidgetExample::class.java)
			result.failures.forEach { println(it.trace) }
			// Exits with 1 when the run failed, including when an unknown step threw or a step ran
			// out of arguments.
			exitProcess(if (result.wasSuccessful()) 0 else 1)
		}
	}

	private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

	@Test
	fun run() {
		// Lets the "pin" step place a real widget instead of getting a refusal.
		shadowOf(widgets).setRequestPinAppWidgetSupported(true)
		shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
		// Sizes are minimum width and height in dp, for a compact, a medium and a large widget;
		// `place` also waits for the fetches each placement starts.
		place(140, 110)
		place(220, 120)
		place(320, 220)
		// Blank entries are dropped, so a run with no arguments yields an empty property and
		// performs no steps.
		val steps = System.getProperty("widget.example.steps").split("\n").filter { it.isNotEmpty() }.iterator()
		while (steps.hasNext()) {
			val step = steps.next()
			// These three steps consume the next entry as their argument; if that entry is
			// missing, `next()` throws and the run exits with 1.
			val argument = if (step in listOf("sync", "tap", "press")) steps.next() else ""
			// "press N" counts from 1: "press 1" sends the first action of the first active
			// notification and reports "sent".
			val result: Any = when (step) {
				"sync" -> syncBusinessWidgetByJs(File(argument).readText())
				"pin" -> requestPinBusinessWidgetByJs()
				"refresh" -> refreshBusinessWidgetByJs()
				"status" -> getBusinessWidgetStatusByJs()
				"floating" -> requestFloatingPermissionByJs()
				"stop" -> stopBusinessLiveNotificationByJs()
				"settings" -> openPromotedNotificationSettingsByJs()
				"tap" -> tap(context.resources.getIdentifier(argument, "id", context.packageName))
				"press" -> notifications.activeNotifications.first().notification.actions[argument.toInt() - 1].actionIntent.run { send(); "sent" }
				else -> throw IllegalArgumentException("unknown step: $step")
			}
			// Waits for the broadcasts and fetch threads the step started, so the printout shows
			// the finished state.
			awaitFetches()
			// `trimEnd` drops the trailing space when a step has no argument, as in "== pin".
			println("== $step $argument".trimEnd())
			println("returned: $result")
			printScreen()
		}
	}

	/**
	 * Clicks the view in the first widget, in id order, that contains it; throws when no placed
	 * widget has that view.
	 */
	private fun tap(viewId: Int) = widgetViews().firstNotNullOf { it.second.findViewById<View>(viewId) }.performClick()

	/**
	 * Keeps each id next to its view so `printScreen` can look up that widget's size options; ids
	 * that have no view are skipped.
	 */
	private fun widgetViews(): List<Pair<Int, View>> = widgets.getAppWidgetIds(ComponentName(context, BusinessWidgetProvider::class.java)).toList()
		.mapNotNull { id -> shadowOf(widgets).getViewFor(id)?.let { id to it } }

	private fun printScreen() {
		for ((id, view) in widgetViews()) {
			val options = widgets.getAppWidgetOptions(id)
			println("widget $id (${options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)}x${options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)} dp):")
			printTexts(view)
		}
		val live = notifications.activeNotifications.firstOrNull()?.notification
		if (live == null) {
			println("live notification: none")
		} else {
			println("live notification: ${live.extras.getCharSequence("android.title")} | ${live.extras.getCharSequence("android.text")} | buttons ${live.actions.map { it.title }}")
		}
		// Each `nextStartedActivity` call removes one activity from the queue, so every activity
		// is printed once, after the step that started it.
		while (true) {
			val intent = shadowOf(context).nextStartedActivity ?: break
			// Keys are sorted so the output stays stable between runs; the braces hold "null" when
			// the intent has no extras.
			val extras = intent.extras?.let { bundle -> bundle.keySet().sorted().joinToString { "$it=${bundle.get(it)}" } }
			println("started activity: ${intent.action} ${intent.data ?: ""} {$extras}")
		}
	}

	private fun printTexts(view: View) {
		// Prints only visible, non-empty `TextView`s that have an id, by resource name, for
		// example "widget_title: Shop".
		if (view is TextView && view.id != View.NO_ID && view.visibility == View.VISIBLE && view.text.isNotEmpty()) {
			println("  ${context.resources.getResourceEntryName(view.id)}: ${view.text}")
		}
		if (view is ViewGroup) {
			// Walks the tree depth-first in child order, so texts appear in layout order.
			for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
		}
	}
}
