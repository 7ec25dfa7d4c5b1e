package com.brivebex.sdwan.bridge.brivebex

import io.flutter.plugin.common.MethodChannel

/** A dial-up asked for by Dart, kept while the VPN consent screen is shown. */
data class VpnData(val userId: String, val accessToken: String, val templateId: String, val result: MethodChannel.Result)
