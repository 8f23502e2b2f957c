/*
 * Drives VideoPlayerController under Robolectric, with ShadowMediaPlayer supplying fake media
 * whose duration and preparation delay are registered per URL before each player is created. Most
 * tests build players through play(), which creates a container view, attaches it to the activity,
 * hands over a surface by calling the surface callback directly, optionally starts playback and
 * then advances the main looper past preparation. Every controller listener appends a short string
 * to events, so assertions check which callbacks arrived and how often. waitFor polls that list
 * while advancing the looper, because some callbacks arrive later. MediaPlayerPool is a singleton,
 * so setUp empties both of its lists first.
 */
package com.tapsdk.tapad.internal.runtime

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.ViewGroup
import com.tapsdk.tapad.internal.video.MediaPlayerPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoPlayerControllerTest {
    /**
     * These are instance fields, so JUnit 4 builds a fresh activity, controller and event list for
     * every test method; only the pool outlives a test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val controller = VideoPlayerController(activity)
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // Without this, players left by earlier tests would change the pool counts checked at the
        // end of releaseReturnsPlayersToThePoolAndFocusPausesAndResumes.
        MediaPlayerPool.getInstance().idlePlayers.clear()
        MediaPlayerPool.getInstance().activePlayers.clear()
        controller.startListener = StartListener { events += "start $it" }
        controller.completionListener = CompletionListener { events += "complete $it" }
        controller.errorListener = ErrorListener { key, _, message -> events += "error $key $message" }
        controller.infoListener = InfoListener { _, _, message -> events += "info $message" }
        // Progress fires repeatedly during playback, so it is recorded once per key; waitFor only
        // needs to see that it happened.
        controller.progressListener = ProgressListener { key, _, _ -> if ("progress $key" !in events) events += "progress $key" }
        controller.videoSizeListener = VideoSizeListener { key, w, h -> events += "size $key ${w}x$h" }
    }

    /**
     * Advances the paused main looper by the given time and runs every posted or delayed task that
     * falls due; preparation delays, retry delays and timeouts are all triggered this way.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Creates and attaches a player; the device then gives its surface and preparation begins. */
    private fun play(key: Int, durationMs: Int = 10_000, prepareDelayMs: Int = 100, looping: Boolean = false, start: Boolean = true): SurfaceState {
        val url = "https://media.example/$key.mp4"
        // Media info is keyed by data source, so it must be registered before the controller sets
        // the URL on a player; putting the key in the URL keeps each player's media apart.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), MediaInfo(durationMs, prepareDelayMs))
        val view = controller.createPlayer(key, url, looping, false)
        activity.addContentView(view, ViewGroup.LayoutParams(-1, -1))
        // Robolectric creates no surface on its own, so the callback is called by hand with the
        // view's holder to let preparation begin.
        view.surfaceCallback.surfaceCreated(view.renderView.let { (it as VideoSurfaceView).holder })
        if (start) controller.start(key)
        idle(prepareDelayMs + 1L)
        return controller.players.get(key)
    }

    /**
     * Each of up to 100 rounds sleeps 50 ms of real time, which lets work on other threads
     * progress, and also runs 50 ms of looper time. If the event never appears, the failure
     * message lists the events that did arrive.
     */
    private fun waitFor(event: String) {
        repeat(100) {
            if (event in events) return
            Thread.sleep(50)
            idle(50)
        }
        throw AssertionError("no $event in $events")
    }

    @Test
    fun createdPlayerPreparesOnItsSurfaceAndPlaysWithProgress() {
        val state = play(1)
        assertTrue(state.prepared && state.playing && state.player.isPlaying)
        waitFor("progress 1")
        waitFor("start 1")
    }

    @Test
    fun aTextureViewPlayerPlaysOnceItsTextureIsAvailableAndIsRevealed() {
        val url = "https://media.example/texture.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), MediaInfo(10_000, 100))
        // The last argument selects the TextureView render path, and start is requested before any
        // texture exists, so the request has to wait for it.
        val view = controller.createPlayer(5, url, false, true)
        activity.addContentView(view, ViewGroup.LayoutParams(-1, -1))
        controller.start(5)
        val texture = view.renderView as VideoTextureView
        // The texture view must stay fully transparent until playback has started and be opaque
        // once start is reported.
        assertEquals(0f, texture.alpha, 0f)
        texture.onSurfaceTextureAvailable(SurfaceTexture(0), 16, 9)
        idle(101)
        assertTrue(controller.players.get(5).playing)
        waitFor("start 5")
        assertEquals(1f, texture.alpha, 0f)
    }

    @Test
    fun pauseStopSeekVolumeDurationAndVideoSize() {
        val state = play(1)
        // EMULATE makes a call in the wrong player state behave as a real MediaPlayer would rather
        // than being ignored, so the failed check after stop and restart shows that this sequence
        // made only valid calls.
        shadowOf(state.player).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        // Positions are given in seconds as floats: 2.5 becomes 2500 ms on the player, and the 10
        // 000 ms media is reported back as a duration of 10.
        controller.seekTo(2.5f, 1)
        idle(0)
        assertEquals(2500, state.player.currentPosition)
        assertEquals(10f, controller.getDuration(1), 0f)
        controller.pause(1)
        assertFalse(state.playing || state.player.isPlaying)
        controller.stop(1)
        assertFalse(state.playing)
        controller.start(1)
        idle(101)
        assertTrue(state.playing && state.player.isPlaying && !state.failed)

        // The size-change listener that the controller registered is read from MediaPlayer's
        // private field by reflection and called directly.
        val listener = MediaPlayer::class.java.getDeclaredField("mOnVideoSizeChangedListener")
            .apply { isAccessible = true }.get(state.player) as MediaPlayer.OnVideoSizeChangedListener
        listener.onVideoSizeChanged(state.player, 640, 360)
        // The same size reported twice must reach the listener only once, and it must also be
        // passed on to the render view.
        listener.onVideoSizeChanged(state.player, 640, 360)
        assertEquals(listOf("size 1 640x360"), events.filter { it.startsWith("size") })
        assertEquals(640f, controller.getVideoWidth(1), 0f)
        assertEquals(640, (state.container.renderView as VideoSurfaceView).videoWidth)
    }

    @Test
    fun audioFocusIsRequestedOnlyForAudiblePlayback() {
        val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
        // The player is created without starting it. Audio focus is expected only for running
        // playback at a non-zero volume: volume 0.5 before start does not request it, nor does
        // start at volume 0, but raising to 1 while playing does.
        val state = play(1, start = false)
        controller.setVolume(0.5f, 1)
        assertNull(audio.lastAudioFocusRequest)
        controller.setVolume(0f, 1)
        controller.start(1)
        assertTrue(state.playing)
        assertNull(audio.lastAudioFocusRequest)
        controller.setVolume(1f, 1)
        assertTrue(controller.audioFocusHeld)
    }

    @Test
    fun focusGainResumesOnlyWhatFocusPausedAndKeepsEachPlayersVolume() {
        val paused = play(1)
        val stopped = play(2)
        val muted = play(3)
        controller.setVolume(0f, 3)
        // Ducking must leave a muted player at volume 0.
        controller.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0f, shadowOf(muted.player).leftVolume, 0f)
        // After a transient loss the caller itself pauses player 1 and stops player 2; the gain
        // must then resume only player 3, whose pause came from focus, and restore its own volume
        // of 0.
        controller.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        controller.pause(1)
        controller.stop(2)
        idle(101)
        controller.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(paused.playing || stopped.playing || stopped.failed)
        assertTrue(muted.playing)
        assertEquals(0f, shadowOf(muted.player).leftVolume, 0f)
    }

    @Test
    fun completionReportsAndLoopingRestarts() {
        // With 300 ms media, 400 ms of looper time reaches the end: the plain player reports
        // completion, while the looping one keeps playing and reports nothing.
        play(1, durationMs = 300)
        val looping = play(2, durationMs = 300, looping = true)
        idle(400)
        assertTrue("complete 1" in events)
        assertFalse("complete 2" in events)
        assertTrue(looping.playing && looping.player.isPlaying)
    }

    @Test
    fun errorsRetryWithGrowingDelayThenFail() {
        val state = play(1)
        // Retry n waits n × 1000 ms (1 s, 2 s, 3 s). The state stays errored until one millisecond
        // before that point and clears exactly at it; 101 ms later the 100 ms preparation has
        // finished and playback has resumed.
        for (attempt in 1..3) {
            shadowOf(state.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            idle(attempt * 1000L - 1)
            assertTrue(state.errored)
            idle(1)
            assertFalse(state.errored)
            idle(101)
            assertTrue(state.prepared && state.playing)
        }
        // A fourth error comes after three retries and marks the player failed at once. Each retry
        // logged one info event, and the final error event carries the code and extra.
        shadowOf(state.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertTrue(state.failed)
        assertEquals(3, events.count { it.startsWith("info Error code") })
        assertTrue("error 1 Error code: 1, extra: 0" in events)
    }

    @Test
    fun prepareTimeoutsRetryThenFail() {
        val state = play(1, prepareDelayMs = -1)
        // This covers four 30-second prepare windows: three timeouts are retried and reported as
        // info, and the fourth ends in failure.
        idle(4 * 30_000L)
        assertEquals(3, events.count { it == "info Prepare timeout" })
        assertTrue(state.failed && "error 1 Prepare timeout" in events)
    }

    @Test
    fun lostSurfaceResumesFromPositionAndStaleGenerationsChangeNothing() {
        val state = play(1)
        val view = state.container
        // The seek puts the player at 1200 ms. Losing the surface must stop playback and mark a
        // resume as pending, and the new surface must continue from that position.
        controller.seekTo(1.2f, 1)
        idle(0)
        val holder = (view.renderView as VideoSurfaceView).holder
        view.surfaceCallback.surfaceDestroyed(holder)
        assertFalse(state.playing || state.surfaceReady)
        assertTrue(state.resumePending)
        view.surfaceCallback.surfaceCreated(holder)
        idle(0)
        assertTrue(state.playing)
        assertEquals(1200, state.player.currentPosition)

        // The old callback is kept. Once recreateRenderView raises the generation to 2, a destroy
        // reported through it belongs to the replaced view and must leave playback running.
        val stale = view.surfaceCallback
        view.recreateRenderView()
        assertEquals(2, view.generation)
        stale.surfaceDestroyed(holder)
        assertTrue(state.playing)
    }

    @Test
    fun releaseReturnsPlayersToThePoolAndFocusPausesAndResumes() {
        val first = play(1)
        val second = play(2)
        // A full loss pauses both players, and because focus paused them, the gain resumes both.
        controller.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(first.playing || second.playing)
        controller.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(first.playing && second.playing)

        play(3)
        play(4)
        val view = controller.players.get(4).container
        controller.releaseAll()
        // Waiting on an empty task submitted after releaseAll lets release work queued earlier on
        // the same executor run before the checks.
        VideoPlayerController.executor.submit {}.get()
        assertEquals(0, controller.players.size())
        assertTrue(first.released && view.parent == null && view.released)
        val pool = MediaPlayerPool.getInstance()
        // After four players are released, the idle list is expected to hold three and nothing
        // stays active.
        assertEquals(3, pool.idlePlayers.size)
        assertEquals(0, pool.activePlayers.size)
    }
}
