/*
 * Tests PlatformLeaderboardDialogFragment under Robolectric by showing it for an activity and then
 * driving the page's JavaScript bridge. The tests call the bridge object that the dialog
 * registered on its WebView and read the answer from the last script the dialog evaluated. The
 * init block sets up the SDK with client id client-1, which then appears in the loaded URL and in
 * common params. The share callback and the stub's signed-in account are static, so tearDown
 * resets them after each test. UnityHost counts focus gains, so a test can check that the dialog
 * tells a Unity host activity it has focus again.
 */
package com.taptap.sdk.leaderboard

import android.Manifest
import android.app.Activity
import android.app.DialogFragment
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewProgress.ProgressWebViewContainer
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBridge
import com.taptap.sdk.kit.TapSdkOptions
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.androidx.dialog.PlatformLeaderboardDialogFragment
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.unity.UnityWrapper
import com.taptap.sdk.login.api.AccessToken
import com.taptap.sdk.login.api.TapAccount
import com.taptap.sdk.login.stub.StubLoginService
import com.unity3d.player.UnityPlayerActivity
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Only gains of focus are counted; tests zero the counter after setup so that only calls made
 * because of the dialog count.
 */
class UnityHost : UnityPlayerActivity() {
    var focusCalls = 0
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) focusCalls++
    }
}

@RunWith(RobolectricTestRunner::class)
class LeaderboardDialogTest {
    private val shared = mutableListOf<String>()

    init {
        LeaderboardInitializeTask.init(TapSdkOptions("client-1"))
    }

    @After
    fun tearDown() {
        TapTapLeaderboard.shareCallback = null
        StubLoginService.account = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs posted main-thread work after showing, so the fragment and its views exist before the
     * helpers below look them up.
     */
    private fun <T : Activity> open(activity: T): T {
        PlatformLeaderboardDialogFragment.show(activity, LeaderboardDialogArguments("weekly", "friends"))
        idle()
        return activity
    }

    private fun open() = open(Robolectric.buildActivity(Activity::class.java).setup().get())

    /**
     * single() fails the test if there is no dialog fragment or more than one.
     */
    private val Activity.dialogFragment get() = fragmentManager.fragments.single() as DialogFragment

    /**
     * The WebView sits inside a progress container, which is the first child of the container
     * frame.
     */
    private val Activity.webView: WebView
        get() = (dialogFragment.view!!.findViewById<FrameLayout>(R.id.web_view_container)!!.getChildAt(0) as ProgressWebViewContainer).webView

    private val Activity.closeButton: View get() = dialogFragment.view!!.findViewById<View>(R.id.leaderboard_web_close)!!

    /** Calls the bridge as the page does and returns the response it got back. */
    private fun Activity.call(handler: String, data: String = "{}"): JSONObject {
        invoke(handler, data)
        return webView.response()
    }

    /**
     * Every handler is called with callback id cb, which response() then looks for in the answer
     * script.
     */
    private fun Activity.invoke(handler: String, data: String) {
        (shadowOf(webView).getJavascriptInterface(JSBridge.NAME) as JSBridge).callHandler(handler, data, "cb")
        idle()
    }

    /**
     * Takes the text after the cb argument, up to the closing parenthesis, as a JSON string that
     * itself holds a JSON object. Wrapping it as field r lets JSONObject unquote it before it is
     * parsed a second time.
     */
    private fun WebView.response(): JSONObject {
        val script = shadowOf(this).lastEvaluatedJavascript
        return JSONObject(JSONObject("{\"r\":" + script.substringAfter("\"cb\", ").removeSuffix(")") + "}").getString("r"))
    }

    @Test
    fun showLoadsTheLeaderboardPageOnce() {
        val activity = open()
        assertEquals(
            "https://www.leaderboard.example/leaderboard/weekly?collection=friends&client_id=client-1",
            shadowOf(activity.webView).lastLoadedUrl
        )
        // Opening the dialog again on the same activity must not add a second fragment.
        open(activity)
        assertEquals(1, activity.fragmentManager.fragments.size)
    }

    @Test
    fun closeButtonHidesAFullScreenTransparentDialog() {
        val activity = open()
        val window = activity.dialogFragment.dialog.window!!
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.attributes.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.attributes.height)
        // The window must fill the screen with a transparent background. Closing it removes the
        // fragment and destroys the WebView.
        assertEquals(Color.TRANSPARENT, (window.decorView.background as ColorDrawable).color)
        val webView = activity.webView
        activity.closeButton.performClick()
        idle()
        assertTrue(activity.fragmentManager.fragments.isEmpty())
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun unityWrapperEncodesItsStatus() {
        assertEquals(
            """{"status":"success","data":"ok"}""",
            TapJson.json.encodeToString(UnityWrapper.Success(data = "ok"))
        )
        assertEquals(
            """{"status":"failure","errCode":7,"errMessage":"no"}""",
            TapJson.json.encodeToString(UnityWrapper.Failure(errCode = 7, errMessage = "no"))
        )
    }

    @Test
    fun showNativeCloseShowsAndHidesTheCloseButton() {
        val activity = open()
        // With show false the native close button becomes GONE, not merely INVISIBLE.
        activity.call("showNativeClose", """{"show":false}""")
        assertEquals(View.GONE, activity.closeButton.visibility)
        activity.call("showNativeClose", """{"show":true}""")
        assertEquals(View.VISIBLE, activity.closeButton.visibility)
    }

    @Test
    fun openTapUserCardOpensTheProfile() {
        val activity = open()
        // The openId becomes part of the profile URL of the started activity.
        activity.call("openTapUserCard", """{"openId":"u-9"}""")
        assertEquals(
            "https://www.leaderboard.example/user/u-9",
            shadowOf(activity).nextStartedActivity.dataString
        )
    }

    @Test
    fun envAndCommonParamsAnswerThePage() {
        val anonymous = open()
        // Sharing is reported as disabled when no share callback is set, and the common params
        // carry a token only when an account is signed in; the token's kid comes from that
        // account.
        assertFalse(anonymous.call("tapEnv").getBoolean("shareEnabled"))
        assertFalse(anonymous.call("getCommonParams").has("token"))

        TapTapLeaderboard.shareCallback = recorder()
        StubLoginService.account = TapAccount(AccessToken("kid-1", "mac-1"))
        val signedIn = open()
        assertTrue(signedIn.call("tapEnv").getBoolean("shareEnabled"))
        val params = signedIn.call("getCommonParams")
        assertEquals("client-1", params.getString("clientId"))
        assertEquals("kid-1", params.getJSONObject("token").getString("kid"))
    }

    private fun recorder() = object : TapTapLeaderboard.ShareCallback {
        override fun onShareSuccess(image: String) { shared += "shared $image" }
        override fun onShareFailed(message: String) { shared += "failed $message" }
    }

    @Test
    fun openImgShareWindowReachesTheShareCallback() {
        TapTapLeaderboard.shareCallback = recorder()
        val activity = open()
        // A valid image reaches onShareSuccess. A body that is not JSON is answered with success
        // false and reaches onShareFailed with the message image missing.
        assertTrue(activity.call("openImgShareWindow", """{"image":"img-data"}""").getBoolean("success"))
        assertFalse(activity.call("openImgShareWindow", "not json").getBoolean("success"))
        assertEquals(listOf("shared img-data", "failed image missing"), shared)
    }

    @Test
    fun saveImageWritesOnlyOncePermissionIsGranted() {
        val activity = open()
        val fragment = activity.dialogFragment
        // Each save asks for the write permission through an activity started for result and
        // answers it through the fragment with request code 1001. It then polls, with real sleeps,
        // until a new answer script appears; it compares by identity, because the same answer text
        // can come back twice.
        fun save(vararg grants: Int): JSONObject {
            val before = shadowOf(activity.webView).lastEvaluatedJavascript
            activity.invoke("saveImage", """{"image":"data:image/png;base64,iVBORw0KGgo="}""")
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.single())
            fragment.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), grants)
            repeat(50) {
                idle()
                if (shadowOf(activity.webView).lastEvaluatedJavascript !== before) return activity.webView.response()
                Thread.sleep(20)
            }
            throw AssertionError("no answer")
        }
        val saved = save(PackageManager.PERMISSION_GRANTED)
        assertTrue(saved.getBoolean("success"))
        // The answer's message is the path of the saved file, whose length equals the size of the
        // payload decoded after the data-URL prefix.
        assertEquals(8, File(saved.getString("message")).length())
        assertFalse(save(PackageManager.PERMISSION_DENIED).getBoolean("success"))
        // An empty grant array also counts as a denial.
        assertEquals("permission denied", save().getString("message"))

        // A save that is still waiting for permission when the dialog is dismissed must be
        // answered with permission denied.
        activity.invoke("saveImage", """{"image":"iVBORw0KGgo="}""")
        val webView = activity.webView
        val pending = shadowOf(webView).lastEvaluatedJavascript
        fragment.dismiss()
        idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript !== pending)
        assertEquals("permission denied", webView.response().getString("message"))
    }

    @Test
    fun aUnityHostIsToldItHasFocusOnResume() {
        // Opening the dialog must call onWindowFocusChanged(true) once on a Unity host, and not at
        // all on one that is finishing.
        val host = Robolectric.buildActivity(UnityHost::class.java).setup().get()
        host.focusCalls = 0
        open(host)
        assertEquals(1, host.focusCalls)

        val finishing = Robolectric.buildActivity(UnityHost::class.java).setup().get()
        finishing.focusCalls = 0
        finishing.finish()
        open(finishing)
        assertEquals(0, finishing.focusCalls)
    }
}
