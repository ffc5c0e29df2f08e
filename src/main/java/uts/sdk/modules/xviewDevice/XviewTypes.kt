package uts.sdk.modules.xviewDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The public device snapshot has DeviceInternalInfo's fields in its order (buildPublicInfo copies by position).
 */
typealias XviewDeviceSnapshot = DeviceInternalInfo

/**
 * getDeviceId's answer: the unique id, its source, and the os id pair.
 */
open class XviewUniqueIdInfo(
  @JsonNotNull
  open var id: String,
  @JsonNotNull
  open var idType: String,
  @JsonNotNull
  open var osId: String,
  @JsonNotNull
  open var osType: String
) : UTSObject()

/**
 * getPlatformInfo's answer.
 */
open class XviewPlatformInfo(
  @JsonNotNull
  open var platform: String,
  @JsonNotNull
  open var brand: String,
  @JsonNotNull
  open var model: String,
  @JsonNotNull
  open var systemName: String,
  @JsonNotNull
  open var systemVersion: String
) : UTSObject()

/**
 * getDeviceInfo's answer.
 */
open class XviewDeviceInfo(
  @JsonNotNull
  open var deviceId: String,
  @JsonNotNull
  open var deviceType: String,
  @JsonNotNull
  open var deviceOrientation: String,
  @JsonNotNull
  open var devicePixelRatio: Number,
  @JsonNotNull
  open var osName: String,
  @JsonNotNull
  open var osVersion: String,
  @JsonNotNull
  open var screenWidth: Number,
  @JsonNotNull
  open var screenHeight: Number,
  @JsonNotNull
  open var statusBarHeight: Number,
  @JsonNotNull
  open var uniPlatform: String
) : UTSObject()
