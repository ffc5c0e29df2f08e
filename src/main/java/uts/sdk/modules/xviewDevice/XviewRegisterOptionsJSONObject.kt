package uts.sdk.modules.xviewDevice

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 注册回调的参数（JS 侧对象）。
 */
open class XviewRegisterOptionsJSONObject : UTSJSONObject() {
    /**
     * 注册流程结束后触发。
     */
    open var success: UTSCallback? = null

    /**
     * 注册流程结束后触发（仅在未设置 success 时）。
     */
    open var complete: UTSCallback? = null
}
