/*
 * Routes calls arriving on the sdk.speedup Flutter channel to SpeedUpSDK, checks required
 * arguments and answers with error code 400 when any is missing, and sends tunnel events from
 * Master back to Dart over the same channel. configureChannel must run first, because it sets the
 * activity and channel that both the handler and Listener read. The tunnel listener is registered
 * later, through init, once SDK initialization reports completion.
 */
package com.brivebex.sdwan.bridge.brivebex

import android.content.Intent
import android.net.VpnService
import com.brivebex.speedup.Master
import com.brivebex.speedup.intf.TunnelEventListener
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object NativeMethodChannel {
    private const val CHANNEL_NAME = "sdk.speedup"

    /**
     * Set only by configureChannel; reading it before that call throws, and Listener reads it too.
     */
    private lateinit var context: MainActivity
    private lateinit var methodChannel: MethodChannel

    fun configureChannel(context: MainActivity, flutterEngine: FlutterEngine) {
        this.context = context
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        methodChannel.setMethodCallHandler { call, result ->
            when {
                call.method.contentEquals("init") -> {
                    val guid: String? = call.argument("guid")
                    val version: String? = call.argument("version")
                    val mode: Int? = call.argument("mode")

                    // 필수 값 체크
                    if (guid != null && version != null && mode != null)
                        // The reply is sent at once and embeds whatever SpeedUpSDK.init returns;
                        // completion of initialization arrives later through the SDK callback, not
                        // through this reply.
                        result.success("SDK init success, ${SpeedUpSDK.init(context, guid, version, mode, result)}")
                    else
                        result.error("400", "GUID,Version,Mode Required", null)
                }

                call.method.contentEquals("setEnv") -> {
                    val env: Int? = call.argument("env")
                    if (env != null)
                        SpeedUpSDK.setEnv(env, result)
                    else
                        result.error("400", "env is required", null)
                }

                call.method.contentEquals("dialUp") -> {
                    val userId: String? = call.argument("userId")
                    val accessToken: String? = call.argument("accessToken")
                    val templateId: String? = call.argument("templateId")

                    if (userId != null && accessToken != null && templateId != null) {
                        // The arguments and the pending result are kept on the activity before
                        // consent is requested, because in the consent branch this handler returns
                        // without answering result.
                        context.vpnData = VpnData(userId, accessToken, templateId, result)
                        // VpnService.prepare returns an Intent when the user has not yet granted
                        // VPN permission and null when permission is already granted, so null lets
                        // dialing start at once.
                        val intent = VpnService.prepare(context)
                        if (intent != null)
                            context.startActivityForResult(intent, 35)
                        else
                            SpeedUpSDK.dialUp(userId, accessToken, templateId, result)
                    } else
                        result.error("400", "userId, accessToken, templateId are required", null)
                }

                call.method.contentEquals("hangUp") -> SpeedUpSDK.hangUp(result)

                call.method.contentEquals("getTrafficInfo") -> SpeedUpSDK.traffic(result)

                call.method.contentEquals("getDeviceId") -> SpeedUpSDK.getDeviceId(result)

                call.method.contentEquals("updateToken") -> {
                    val token = call.argument<String>("token")
                    if (token != null)
                        SpeedUpSDK.updateToken(token, result)
                    else
                        result.error("400", "token is required", null)
                }

                call.method.contentEquals("setLogLevel") -> {
                    val level = call.argument<Int>("level")
                    if (level != null)
                        SpeedUpSDK.setLogLevel(level = level, result = result)
                    else
                        result.error("400", "level is required", null)
                }
            }
        }
    }


    /**
     * Called from the SDK's init-completed callback, so tunnel events are forwarded only after
     * initialization finishes.
     */
    fun init() {
        Master.setTunnelEventListener(Listener())
    }


    private class Listener : TunnelEventListener {
        override fun onTunnelEvent(event: Int, code: Int, extra: String?) {
            // Channel calls must be made on the platform main thread, so each event is posted to
            // the UI thread before it is sent; extra is passed through even when null.
            context.runOnUiThread {
                methodChannel.invokeMethod("onTunnelEvent", mapOf("event" to event, "code" to code, "extra" to extra))
            }
        }

    }
}
