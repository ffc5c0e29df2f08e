/*
 * Kotlin-side register callbacks; resolveRegisterCallback picks success before complete.
 */
package uts.sdk.modules.xviewDevice

import io.dcloud.uts.UTSObject

open class XviewRegisterOptions(
  open var success: (() -> Unit)? = null,
  open var complete: (() -> Unit)? = null
) : UTSObject()
