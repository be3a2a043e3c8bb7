/*
 * Exposes BusinessWidgetNative calls to script code in two layers: each operation is a
 * function-typed top-level value that forwards to BusinessWidgetNative, and a matching ByJs
 * function invokes that value. Arguments and Boolean or String results pass through unchanged, so
 * any parsing or error handling belongs to BusinessWidgetNative or the caller.
 */
package uts.sdk.modules.whaleBusinessWidget

/**
 * The payload string reaches BusinessWidgetNative untouched, with no validation at this layer.
 */
val syncBusinessWidget: (payload: String) -> Boolean = { payload -> BusinessWidgetNative.syncBusinessWidget(payload) };
val requestPinBusinessWidget: () -> String = { BusinessWidgetNative.requestPinBusinessWidget() };
val refreshBusinessWidget: () -> Boolean = { BusinessWidgetNative.refreshBusinessWidget() };
val getBusinessWidgetStatus: () -> String = { BusinessWidgetNative.getBusinessWidgetStatus() };
val requestFloatingPermission: () -> Boolean =
  { BusinessWidgetNative.requestFloatingPermission() };
val stopBusinessLiveNotification: () -> Boolean =
  { BusinessWidgetNative.stopBusinessLiveNotification() };
val openPromotedNotificationSettings: () -> Boolean =
  { BusinessWidgetNative.openPromotedNotificationSettings() };
/**
 * Calls the value above rather than BusinessWidgetNative directly, so both entry points share one
 * path.
 */
fun syncBusinessWidgetByJs(payload: String): Boolean {
  return syncBusinessWidget(payload);
}
fun requestPinBusinessWidgetByJs(): String {
  return requestPinBusinessWidget();
}
fun refreshBusinessWidgetByJs(): Boolean {
  return refreshBusinessWidget();
}
fun getBusinessWidgetStatusByJs(): String {
  return getBusinessWidgetStatus();
}
fun requestFloatingPermissionByJs(): Boolean {
  return requestFloatingPermission();
}
fun stopBusinessLiveNotificationByJs(): Boolean {
  return stopBusinessLiveNotification();
}
fun openPromotedNotificationSettingsByJs(): Boolean {
  return openPromotedNotificationSettings();
}
