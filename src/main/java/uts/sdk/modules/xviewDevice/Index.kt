/*
 * Reads device data from DeviceBridge and builds it into one full snapshot. It then hands out
 * three narrower views, each in a blocking form and a callback form, and also starts registration.
 * Data flows from DeviceBridge.getInfo through buildInfoFromNative and DeviceInternalInfo, then
 * buildPublicInfo, then a pick function. Every call reads the native info again, and nothing is
 * cached except the callback wrappers stored in UTSCallback.fnJS. The ByJs functions adapt JS
 * callbacks and option objects to the Kotlin functions above them.
 */
package uts.sdk.modules.xviewDevice

import com.xview.device.DeviceBridge
import com.xview.device.DeviceNativeInfo

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError

/**
 * Takes success if it is set, otherwise complete, otherwise null. When both are set, only success
 * is returned, so complete is not run. An options object that has only complete gives complete.
 */
fun resolveRegisterCallback(options: XviewRegisterOptions?): (() -> Unit)? {
  if (options == null) {
    return null
  }
  if (options.success != null) {
    return options.success!!
  }
  if (options.complete != null) {
    return options.complete!!
  }
  return null
}

/**
 * The arguments are positional, so they must keep the order of the XviewDeviceSnapshot
 * constructor. Many fields share a type, so swapping two of them would still compile.
 */
fun buildPublicInfo(source: DeviceInternalInfo): XviewDeviceSnapshot {
  return XviewDeviceSnapshot(
    source.platform,
    source.brand,
    source.model,
    source.systemName,
    source.systemVersion,
    source.deviceId,
    source.deviceType,
    source.deviceOrientation,
    source.devicePixelRatio,
    source.osName,
    source.osVersion,
    source.screenWidth,
    source.screenHeight,
    source.statusBarHeight,
    source.uniPlatform,
    source.id,
    source.idType,
    source.osId,
    source.osType
  )
}

/**
 * Keeps only the four identity fields from the full snapshot.
 */
fun pickUniqueId(full: XviewDeviceSnapshot): XviewUniqueIdInfo {
  return XviewUniqueIdInfo(
    full.id,
    full.idType,
    full.osId,
    full.osType
  )
}

fun pickPlatformInfo(full: XviewDeviceSnapshot): XviewPlatformInfo {
  return XviewPlatformInfo(
    full.platform,
    full.brand,
    full.model,
    full.systemName,
    full.systemVersion
  )
}

fun pickDeviceInfo(full: XviewDeviceSnapshot): XviewDeviceInfo {
  return XviewDeviceInfo(
    full.deviceId,
    full.deviceType,
    full.deviceOrientation,
    full.devicePixelRatio,
    full.osName,
    full.osVersion,
    full.screenWidth,
    full.screenHeight,
    full.statusBarHeight,
    full.uniPlatform
  )
}

/**
 * Emptiness is checked by length only, so a blank but non-empty id still wins. For example,
 * primaryId "" with uuid "abc" gives ("abc", "uuid"), and both empty gives ("", "none").
 */
fun resolveAppOsId(primaryId: String, primaryType: String, uuid: String): OsIdResult {
  if (primaryId.length > 0) {
    return OsIdResult(primaryId, primaryType)
  }
  if (uuid.length > 0) {
    return OsIdResult(uuid, "uuid")
  }
  return OsIdResult("", "none")
}

fun buildInfoFromNative(nativeInfo: DeviceNativeInfo): XviewDeviceSnapshot {
  // This cast fails at runtime unless deviceUniqueIdSource holds a String.
  val deviceUniqueIdSource = nativeInfo.deviceUniqueIdSource as String
  // The Android ID is the primary OS id, labelled "androidId", and the native uuid is the
  // fallback.
  val osIdResult = resolveAppOsId(nativeInfo.androidId, "androidId", nativeInfo.uuid)
  val internalInfo = DeviceInternalInfo(
    nativeInfo.platform,
    nativeInfo.brand,
    nativeInfo.model,
    nativeInfo.systemName,
    nativeInfo.systemVersion,
    nativeInfo.deviceId,
    nativeInfo.deviceType,
    nativeInfo.deviceOrientation,
    nativeInfo.devicePixelRatio,
    nativeInfo.osName,
    nativeInfo.osVersion,
    nativeInfo.screenWidth,
    nativeInfo.screenHeight,
    nativeInfo.statusBarHeight,
    nativeInfo.uniPlatform,
    nativeInfo.deviceUniqueId,
    deviceUniqueIdSource,
    osIdResult.osId,
    osIdResult.osType
  )
  return buildPublicInfo(internalInfo)
}

/**
 * Blocks the calling thread while the native info is read.
 */
fun getFullInfoSync(): XviewDeviceSnapshot {
  return buildInfoFromNative(DeviceBridge.getInfo())
}

// Collects the info on the io dispatcher and delivers it on the main dispatcher.
fun getFullInfoAsync(callback: ((info: XviewDeviceSnapshot) -> Unit)) {
  val mainDispatcher = UTSAndroid.getDispatcher("main")
  val ioDispatcher = UTSAndroid.getDispatcher("io")
  // The native read runs on the io dispatcher, and only the finished snapshot crosses back to main
  // for the callback.
  ioDispatcher.async({ _ ->
    val info = buildInfoFromNative(DeviceBridge.getInfo())
    mainDispatcher.async({ _ ->
      callback(info)
    })
  })
}

/**
 * When options is null, or sets neither callback, registration still runs but nothing is called
 * back.
 */
fun register(options: XviewRegisterOptions? = null) {
  val callback = resolveRegisterCallback(options)
  val mainDispatcher = UTSAndroid.getDispatcher("main")
  val ioDispatcher = UTSAndroid.getDispatcher("io")
  ioDispatcher.async({ _ ->
    try {
      // Waits up to 3000 ms on the io thread. Only UTSError is caught, so any other exception ends
      // the task before the callback is posted.
      DeviceBridge.registerBlockingWithTimeout(3000L)
    } catch (err: UTSError) {
      // Registration errors are ignored; the callback still runs.
    }
    if (callback != null) {
      mainDispatcher.async({ _ ->
        callback()
      })
    }
  })
}

/**
 * Delivers its result on the main dispatcher; the sibling callback forms below follow the same
 * pattern.
 */
fun getDeviceId(callback: ((info: XviewUniqueIdInfo) -> Unit)) {
  getFullInfoAsync({ info ->
    callback(
      pickUniqueId(info)
    )
  })
}

/**
 * Blocking counterpart; it runs the native read on the caller's thread, as do the other Sync
 * functions.
 */
fun getDeviceIdSync(): XviewUniqueIdInfo {
  return pickUniqueId(getFullInfoSync())
}

fun getDeviceInfo(callback: ((info: XviewDeviceInfo) -> Unit)) {
  getFullInfoAsync({ info ->
    callback(
      pickDeviceInfo(info)
    )
  })
}

fun getDeviceInfoSync(): XviewDeviceInfo {
  return pickDeviceInfo(getFullInfoSync())
}

fun getPlatformInfo(callback: ((info: XviewPlatformInfo) -> Unit)) {
  getFullInfoAsync({ info ->
    callback(
      pickPlatformInfo(info)
    )
  })
}

fun getPlatformInfoSync(): XviewPlatformInfo {
  return pickPlatformInfo(getFullInfoSync())
}

fun registerByJs(options: XviewRegisterOptionsJSONObject? = null) {
  // Null JS options stay null, so register gets no callback.
  var mappedOptions: XviewRegisterOptions? = null
  if (options != null) {
    val currentOptions = options
    // Each wrapper reads the JS field when it is invoked, so a later change to success or complete
    // is seen. The success wrapper, always picked, runs complete when success is not set.
    mappedOptions = XviewRegisterOptions(
      fun() {
        val work = currentOptions.success ?: currentOptions.complete
        if (work != null) {
          (work)()
        }
      },
      fun() {
        val work = currentOptions.complete
        if (work != null) {
          (work)()
        }
      }
    )
  }
  register(mappedOptions)
}

// The wrapper is cached on the callback so repeated calls reuse it.
fun getDeviceIdByJs(callback: UTSCallback) {
  val fnJS = if (callback.fnJS != null) {
    callback.fnJS
  } else {
    callback.fnJS = fun(info: XviewUniqueIdInfo) {
      callback.invoke(info)
    }
    callback.fnJS
  }
  getDeviceId(fnJS as ((res: XviewUniqueIdInfo) -> Unit))
}

/**
 * Same as getDeviceIdSync, with no conversion of the result.
 */
fun getDeviceIdSyncByJs(): XviewUniqueIdInfo {
  return getDeviceIdSync()
}

// The wrapper is cached on the callback so repeated calls reuse it.
fun getDeviceInfoByJs(callback: UTSCallback) {
  val fnJS = if (callback.fnJS != null) {
    callback.fnJS
  } else {
    callback.fnJS = fun(info: XviewDeviceInfo) {
      callback.invoke(info)
    }
    callback.fnJS
  }
  getDeviceInfo(fnJS as ((res: XviewDeviceInfo) -> Unit))
}

fun getDeviceInfoSyncByJs(): XviewDeviceInfo {
  return getDeviceInfoSync()
}

// The wrapper is cached on the callback so repeated calls reuse it.
fun getPlatformInfoByJs(callback: UTSCallback) {
  val fnJS = if (callback.fnJS != null) {
    callback.fnJS
  } else {
    callback.fnJS = fun(info: XviewPlatformInfo) {
      callback.invoke(info)
    }
    callback.fnJS
  }
  getPlatformInfo(fnJS as ((res: XviewPlatformInfo) -> Unit))
}

fun getPlatformInfoSyncByJs(): XviewPlatformInfo {
  return getPlatformInfoSync()
}
