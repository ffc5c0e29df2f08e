// Stand-in for the xview device bridge (com.xview.device), the native side of the xviewDevice
// plug-in, which is not served: it reads the values from Android itself.
package com.xview.device

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import io.dcloud.uts.UTSError
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class DeviceNativeInfo(
  val platform: String,
  val brand: String,
  val model: String,
  val systemName: String,
  val systemVersion: String,
  val deviceId: String,
  val deviceType: String,
  val deviceOrientation: String,
  val devicePixelRatio: Number,
  val osName: String,
  val osVersion: String,
  val screenWidth: Number,
  val screenHeight: Number,
  val statusBarHeight: Number,
  val uniPlatform: String,
  val deviceUniqueId: String,
  val deviceUniqueIdSource: String?,
  val androidId: String,
  val uuid: String
)

object DeviceBridge {
  private const val PREFS = "xview_device"
  private const val KEY_UUID = "uuid"

  /** The running Application, taken from Android's ActivityThread, since no host hands one in. */
  private fun app(): Application =
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
      ?: throw UTSError("no application")

  private fun prefs() = app().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Registers this install: gives it a uuid kept in its preferences, or throws UTSError after timeoutMs. */
  fun registerBlockingWithTimeout(timeoutMs: Long) {
    val task = FutureTask {
      synchronized(this) {
        val prefs = prefs()
        if (prefs.getString(KEY_UUID, "").isNullOrEmpty()) {
          prefs.edit().putString(KEY_UUID, UUID.randomUUID().toString()).commit()
        }
      }
    }
    Thread(task).start()
    try {
      task.get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
      throw UTSError("register timed out after $timeoutMs ms", e)
    } catch (e: Exception) {
      throw UTSError("register failed", e)
    }
  }

  /** Screen sizes are in dp (px / devicePixelRatio); the unique id is androidId, else the uuid. */
  fun getInfo(): DeviceNativeInfo {
    val app = app()
    val res = app.resources
    val metrics = res.displayMetrics
    val density = metrics.density
    val barId = res.getIdentifier("status_bar_height", "dimen", "android")
    val barPx = if (barId != 0) res.getDimensionPixelSize(barId) else 0
    val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    val uuid = prefs().getString(KEY_UUID, "") ?: ""
    val uniqueId = if (androidId.isNotEmpty()) androidId else uuid
    val source = if (androidId.isNotEmpty()) "androidId" else if (uuid.isNotEmpty()) "uuid" else "none"
    val config = res.configuration
    return DeviceNativeInfo(
      "android",
      Build.BRAND,
      Build.MODEL,
      "Android",
      Build.VERSION.RELEASE,
      uniqueId,
      if (config.smallestScreenWidthDp >= 600) "pad" else "phone",
      if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait",
      density,
      "android",
      Build.VERSION.RELEASE,
      Math.round(metrics.widthPixels / density),
      Math.round(metrics.heightPixels / density),
      Math.round(barPx / density),
      "app",
      uniqueId,
      source,
      androidId,
      uuid
    )
  }
}
