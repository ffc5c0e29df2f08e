/*
 * Pairs a resolved OS id with the label of its source.
 */
package uts.sdk.modules.xviewDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OsIdResult(
  @JsonNotNull
  open var osId: String,
  @JsonNotNull
  open var osType: String
) : UTSObject()
