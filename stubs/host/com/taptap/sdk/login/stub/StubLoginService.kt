package com.taptap.sdk.login.stub

import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.api.TapAccount

/**
 * STAND-IN for the sign-in service (test and example class path only): no sign-in happens; the
 * signed-in account is whatever the caller sets. Registered in META-INF/services.
 */
class StubLoginService : LoginService {
    override fun getCurrentTapAccount(): TapAccount? = account

    companion object {
        @Volatile
        var account: TapAccount? = null
    }
}
