package com.taptap.sdk.kit

/**
 * The options the host initializes the SDK with.
 */
data class TapSdkOptions(
    val clientId: String
)
