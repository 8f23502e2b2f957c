/*
 * Sign-in API types: a service for the current account, whose SDK token may be absent, and the
 * serializable token.
 */
package com.taptap.sdk.login.api

import kotlinx.serialization.Serializable

/**
 * The sign-in service, provided by the sign-in module through the ServiceManager.
 */
interface LoginService {
    fun getCurrentTapAccount(): TapAccount?
}

class TapAccount(private val sdkToken: AccessToken?) {
    fun getSdkToken(): AccessToken? = sdkToken
}

@Serializable
data class AccessToken(
    val kid: String,
    val macKey: String
)
