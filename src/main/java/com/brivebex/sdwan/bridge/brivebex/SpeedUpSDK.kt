/*
 * Thin wrappers that call Master and pass its return value to the Flutter result, plus an init
 * callback that finishes setup once the SDK reports it is ready. env is kept here so that a value
 * chosen through setEnv is applied again when initialization completes.
 */
package com.brivebex.sdwan.bridge.brivebex

import android.content.Context
import com.brivebex.speedup.Master
import com.brivebex.speedup.intf.AsyncInitCallback
import io.flutter.plugin.common.MethodChannel

object SpeedUpSDK {
    var env = Master.ENV_PRO

    fun init(context: Context, guid: String, version: String, mode: Int, result: MethodChannel.Result) =
           Master.init(context, guid, version, mode, SdkAsyncInitCallback())


    fun dialUp(userId: String, accessToken: String, templateId: String, result: MethodChannel.Result) {
        // Any Exception from Master.dialUp becomes error code -1, and the exception message is not
        // forwarded.
        try {
            result.success(Master.dialUp(userId, accessToken, null, templateId))
        } catch (e: Exception) {
            result.error("-1", "dialUp error", null)
        }
    }


    fun hangUp(result: MethodChannel.Result) {
        result.success(Master.hangUp())
    }


    fun setEnv(env: Int, result: MethodChannel.Result) {
        this.env = env
        result.success("环境设置成功, 设置为$env, 返回值为${Master.setEnv(env)}")
    }


    fun traffic(result:MethodChannel.Result) {
        val trafficInfo = Master.getTrafficInfo()
        // The fields are copied into a map because the channel codec carries only standard types,
        // such as maps and numbers, and not the SDK's traffic object.
        result.success(mapOf("duration" to trafficInfo.duration, "upBytes" to trafficInfo.upBytes, "downBytes" to trafficInfo.downBytes))
    }


    fun updateToken(token:String, result:MethodChannel.Result) {
        result.success(Master.updateToken(token))
    }


    fun getDeviceId(result:MethodChannel.Result) {
        result.success(Master.getDeviceId())
    }

    fun setLogLevel(level:Int, result:MethodChannel.Result) {
        result.success(Master.setLogLevel(level))
    }


    private class SdkAsyncInitCallback : AsyncInitCallback {
        override fun onSDKInitCompleted(resultCode: Int) {
            NativeMethodChannel.init()
            // Applies the stored env again after init, which covers a setEnv call made before
            // initialization completed.
            Master.setEnv(env)
        }
    }
}
