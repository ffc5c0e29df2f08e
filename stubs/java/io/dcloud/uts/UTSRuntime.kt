// Stand-in for the uni-app host's UTS runtime (io.dcloud.uts), which loads this plug-in and is not
// served here: only the members the xviewDevice module uses.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

open class UTSObject

open class UTSJSONObject : UTSObject()

/** Marks a field that is never null in JSON. */
annotation class JsonNotNull

open class UTSError(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/** A JS function handed in by the host; fnJS caches the native wrapper made for it. */
abstract class UTSCallback {
  var fnJS: Any? = null

  abstract operator fun invoke(vararg args: Any?)
}

object UTSAndroid {
  /** Runs tasks on Android's main looper ("main") or on one worker thread (any other name). */
  class Dispatcher(private val main: Boolean) {
    fun async(action: (Any?) -> Unit, param: Any? = null) {
      if (main) {
        Handler(Looper.getMainLooper()).post { action(param) }
      } else {
        worker.execute { action(param) }
      }
    }
  }

  private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "uts-io").apply { isDaemon = true } }
  private val mainDispatcher = Dispatcher(true)
  private val ioDispatcher = Dispatcher(false)

  fun getDispatcher(name: String): Dispatcher = if (name == "main") mainDispatcher else ioDispatcher
}
