/*
 * Shows a full-screen dialog that hosts a WebView displaying a leaderboard page. newInstance
 * stores the leaderboard arguments as JSON in the fragment's Bundle, and onCreate decodes them.
 * onViewCreated builds the WebView with its JS bridge handlers and starts a main-thread coroutine
 * scope. That scope loads each successful URL the view model publishes; onViewCreated then asks
 * the view model for that URL. A storage-permission request from the save-image handler suspends
 * on a CompletableDeferred, which onRequestPermissionsResult completes, or teardown completes with
 * false. onDestroyView releases the web container, scope and binding, while the private
 * ViewModelStore is cleared only in onDestroy.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.taptap.sdk.components.androidx.immersive.ImmersiveUtils
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewFactory
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewProgress
import com.taptap.sdk.components.androidx.webview.inteceptor.DefaultInterceptor
import com.taptap.sdk.components.androidx.webview.inteceptor.RealChain
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.NativeCloseHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.OpenUserProfileDialogHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.SaveImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.ShareImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkCommonParamsHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkEnvHandler
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.androidx.LeaderboardFactory
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.androidx.databinding.DialogFragmentLeaderboardBinding
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.ui.ILeaderboardDialogFragment
import com.taptap.sdk.leaderboard.ui.UiState
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Built on the platform android.app.DialogFragment, so it is attached through
 * activity.fragmentManager rather than an AndroidX fragment manager.
 */
class PlatformLeaderboardDialogFragment : DialogFragment(), ILeaderboardDialogFragment {

    /**
     * Referencing the object forces its initialization when the fragment is constructed, before
     * loginService first queries ServiceManager.
     */
    init {
        // ensure ServiceManagerComponent is loaded
        ServiceManagerComponent
    }

    /**
     * Assigned only when the Bundle carries EXTRA_ARGUMENTS; loadData reads it, so a fragment
     * created without newInstance arguments throws UninitializedPropertyAccessException there.
     */
    private lateinit var dialogArgs: LeaderboardDialogArguments

    /**
     * The fragment owns this store itself, so the view model outlives view recreation but is
     * released in onDestroy.
     */
    private val viewModelStore = ViewModelStore()
    /**
     * Created on first access, in loadData, with the SDK options passed to the factory.
     */
    private val viewModel: LeaderboardViewModel by lazy {
        ViewModelProvider(viewModelStore,
            LeaderboardFactory(LeaderboardInitializeTask.sdkOptions))[LeaderboardViewModel::class.java]
    }
    private val loginService: LoginService? by lazy {
        ServiceManager.getService(LoginService::class.java)
    }

    private var _binding: DialogFragmentLeaderboardBinding? = null
    /**
     * Throws outside the view lifetime; bridge callbacks use _binding directly so a late callback
     * does nothing instead of crashing.
     */
    private val binding: DialogFragmentLeaderboardBinding
        get() = _binding
            ?: throw IllegalStateException("DialogFragmentLeaderboardBinding is only valid between onCreateView and onDestroyView.")

    private var progressWebViewContainer: TapSDKWebViewProgress.ProgressWebViewContainer? = null
    private var scope: CoroutineScope? = null
    private var saveImageHandler: SaveImageHandler? = null
    /**
     * At most one permission request is pending; completePermission resolves it and clears the
     * reference.
     */
    private var permissionDeferred: CompletableDeferred<Boolean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar_Fullscreen)
        arguments?.getString(EXTRA_ARGUMENTS)?.let {
            dialogArgs = TapJson.json.decodeFromString<LeaderboardDialogArguments>(it)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Window sizing and immersive settings are reapplied on every start, when the dialog
        // window exists.
        applyWindowStyle(dialog?.window)
    }

    private fun applyWindowStyle(window: Window?) {
        window?.let {
            // A transparent background keeps the default dialog frame from showing behind the
            // full-screen content.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val params = it.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            it.attributes = params

            val flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            // The mask equals the flag, so only the hardware-acceleration bit is set and the other
            // window flags are left unchanged.
            it.setFlags(flags, flags)
            it.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            ImmersiveUtils.applyImmersiveSettgings(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogFragmentLeaderboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When detached from an activity, no WebView is built and nothing is loaded.
        val activity = activity ?: return
        // MainScope dispatches on the main thread, which loadUrl in the collector requires.
        val scope = MainScope()
        this.scope = scope

        val handler = SaveImageHandler("saveImage", activity).apply {
            // Bridges the handler's permission request to the suspending requestPermission below.
            setPermissionRequester { permission -> requestPermission(permission) }
        }
        saveImageHandler = handler

        val webview =
            configureWebviewContainer(
                activity,
                handler
            )
        setupObservers(webview, scope)
        loadData()

        binding.leaderboardWebClose.setDebounceClickListener {
            hide()
        }
    }

    override fun onResume() {
        super.onResume()

        // notify a Unity player host activity that its window has focus again
        val activity = activity ?: return
        // Skips the focus callback while the host activity is finishing.
        if (activity.isUnityPlayerActivityHost() && !activity.isFinishing) {
            activity.onWindowFocusChanged(true)
        }
    }

    /**
     * isAssignableFrom also matches subclasses of the Unity activity; false when that class could
     * not be loaded.
     */
    private fun Activity.isUnityPlayerActivityHost(): Boolean {
        val unityPlayerActvityClass = unityPlayerActivityClass ?: return false
        return unityPlayerActvityClass.isAssignableFrom(this::class.java)
    }

    override fun onDestroyView() {
        // Teardown order: bridge handler and web container are released first, then the scope is
        // cancelled so the collector stops using the destroyed WebView, then any pending
        // permission wait is resolved with false.
        saveImageHandler?.cleanup()
        saveImageHandler = null
        progressWebViewContainer?.cleanup()
        progressWebViewContainer?.destroy()
        progressWebViewContainer = null
        scope?.cancel()
        scope = null
        completePermission(false)
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        viewModelStore.clear()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored; an empty grantResults, as on a cancelled request,
        // yields false through firstOrNull.
        if (requestCode != REQUEST_STORAGE_PERMISSION) return
        completePermission(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    private fun loadData() {
        viewModel.getLeaderboardUrl(
            dialogArgs.leaderboardId,
            dialogArgs.collection
        )
    }

    private fun configureWebviewContainer(
        activity: Activity,
        saveImageHandler: SaveImageHandler,
    ): WebView {
        // Built from the application context; the activity is handed only to the individual bridge
        // handlers.
        val webView = TapSDKWebViewFactory.create(activity.applicationContext)
            .applyTapSDKBasicSettings()
            .withDefaultWebViewClient(
                RealChain(
                    listOf(DefaultInterceptor())
                )
            )
            .withDefaultWebChromeClient()
            .withCookies("https://www.leaderboard.example/", mapOf("skip_captcha" to "1"))
            .withWebContentsDebuggingEnabled(false)
            .registerJSBridgeHandler(saveImageHandler)
            .registerJSBridgeHandler(
                ShareImageHandler("openImgShareWindow", activity, {
                    TapTapLeaderboard.shareCallback?.onShareSuccess(it)
                }, {
                    TapTapLeaderboard.shareCallback?.onShareFailed(it)
                })
            )
            .registerJSBridgeHandler(NativeCloseHandler("showNativeClose", activity, {
                // The page toggles the native close button; the null check covers callbacks
                // arriving after onDestroyView.
                _binding?.let { b ->
                    if (it) {
                        b.leaderboardWebClose.visible()
                    } else {
                        b.leaderboardWebClose.gone()
                    }
                }
            }))
            .registerJSBridgeHandler(
                OpenUserProfileDialogHandler(
                    "openTapUserCard",
                    activity,
                    { openId ->
                        TapTapLeaderboard.showTapUserProfile(activity, openId)
                    }
                )
            )
            .registerJSBridgeHandler(TapSdkEnvHandler(
                "tapEnv",
                activity,
                LeaderboardInitializeTask.sdkOptions,
                TapTapLeaderboard.shareCallback != null
            ))
            .registerJSBridgeHandler(
                TapSdkCommonParamsHandler(
                    "getCommonParams",
                    activity,
                    LeaderboardInitializeTask.sdkOptions,
                    getAccessTokenByLoginService(loginService)
                )
            )
            .build()
        // Closing from the progress container dismisses the whole dialog.
        val progressWebViewContainer = TapSDKWebViewProgress.wrapWithProgressBar(activity, webView, {
            hide()
        }, true)
        this.progressWebViewContainer = progressWebViewContainer
        binding.webViewContainer.addView(
            progressWebViewContainer,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return webView
    }

    private fun setupObservers(webview: WebView, scope: CoroutineScope) {
        scope.launch {
            viewModel.webViewState.collect { state ->
                if (state is UiState.Success) {
                    webview.loadUrl(state.data)
                }
            }
        }
    }

    /**
     * Grants only WRITE_EXTERNAL_STORAGE: returns true if already held, false for other
     * permissions or when detached, and otherwise suspends until the system result arrives.
     */
    private suspend fun requestPermission(permission: String): Boolean {
        if (permission != Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            return false
        }
        val requestContext = activity ?: return false

        if (requestContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true
        }

        if (!isAdded) return false

        // Resolves any earlier pending request with false, so its caller does not hang when the
        // deferred is replaced.
        completePermission(false)
        val deferred = CompletableDeferred<Boolean>()
        permissionDeferred = deferred

        // runCatching also catches the CancellationException raised when the scope is cancelled
        // during await, so the caller gets false.
        return runCatching {
            requestPermissions(arrayOf(permission), REQUEST_STORAGE_PERMISSION)
            deferred.await()
        }.getOrElse {
            completePermission(false)
            false
        }
    }

    private fun completePermission(granted: Boolean) {
        // complete on an already completed deferred has no effect, so repeated calls are harmless.
        permissionDeferred?.complete(granted)
        permissionDeferred = null
    }

    /**
     * Returns null when there is no login service, account or SDK token; otherwise returns the
     * token serialized to JSON.
     */
    private fun getAccessTokenByLoginService(loginService: LoginService?): String? {
        val currentTapAccount = loginService?.getCurrentTapAccount() ?: return null
        val sdkToken = currentTapAccount.getSdkToken() ?: return null
        return Json.encodeToString(sdkToken)
    }

    override fun show(activity: Activity) {
        // Uses the same single-instance check as the companion show, but adds this instance.
        show(activity.fragmentManager, this)
    }

    override fun hide() {
        // Allowing state loss avoids an exception when the page or close button dismisses the
        // dialog after the activity state is saved.
        dismissAllowingStateLoss()
    }

    companion object {
        private const val EXTRA_ARGUMENTS =
            "extra_com_taptap_sdk_leaderboard_androidx_leaderboard"

        private const val TAG =
            "com_taptap_sdk_leaderboard_androidx_platform_leaderboard_dialog"

        private const val REQUEST_STORAGE_PERMISSION = 1001

        // Cached reference to Unity player activity class.
        private const val UNITY_PLAYER_ACTIVITY_CLASS_NAME =
            "com.unity3d.player.UnityPlayerActivity"
        /**
         * The lookup is done once; any Throwable, such as ClassNotFoundException outside Unity,
         * yields null.
         */
        private val unityPlayerActivityClass: Class<*>? by lazy {
            try {
                Class.forName(UNITY_PLAYER_ACTIVITY_CLASS_NAME)
            } catch (_: Throwable) {
                null
            }
        }

        fun newInstance(arguments: LeaderboardDialogArguments): PlatformLeaderboardDialogFragment {
            return PlatformLeaderboardDialogFragment().apply {
                this.arguments = Bundle().apply {
                    // Encoded with the default Json instance; onCreate decodes it with
                    // TapJson.json.
                    putString(EXTRA_ARGUMENTS, Json.encodeToString(arguments))
                }
            }
        }

        fun show(
            activity: Activity,
            arguments: LeaderboardDialogArguments
        ) {
            show(activity.fragmentManager, newInstance(arguments))
        }

        private fun show(
            fragmentManager: FragmentManager,
            dialogFragment: PlatformLeaderboardDialogFragment
        ) {
            // When a fragment with TAG is already attached, the new one is dropped, so at most one
            // leaderboard dialog is shown at a time.
            fragmentManager.findFragmentByTag(TAG) ?: kotlin.run {
                fragmentManager.beginTransaction()
                    .add(dialogFragment, TAG)
                    .commitAllowingStateLoss()
            }
        }
    }
}
