/*
 * Hosts the Flutter engine and lets NativeMethodChannel attach to it. A request-code-35 result
 * finishes the parked dial-up: RESULT_OK dials it through SpeedUpSDK, anything else answers error
 * 403.
 */
package com.brivebex.sdwan.bridge.brivebex

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    /** The dial-up waiting for the VPN consent screen (request code 35). */
    var vpnData: VpnData? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        NativeMethodChannel.configureChannel(this, flutterEngine)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val vpn = vpnData
        if (requestCode != 35 || vpn == null) return
        // Cleared first so a repeated result finds nothing and the Result is answered once.
        vpnData = null
        if (resultCode == RESULT_OK)
            SpeedUpSDK.dialUp(vpn.userId, vpn.accessToken, vpn.templateId, vpn.result)
        else
            vpn.result.error("403", "VPN permission denied", null)
    }
}
