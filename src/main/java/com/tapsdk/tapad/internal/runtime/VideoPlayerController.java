/*
 * Manages several MediaPlayer instances keyed by an int, each paired with a VideoView and a
 * SurfaceState that holds its flags and its pending main-thread runnables. createPlayer takes a
 * pooled player and binds its callbacks. The surface entry points resumeOnPlay and hideSurface
 * drive prepare and pause, and onPrepared or start leads into startPlayback, which requests audio
 * focus and launches a progress polling thread. Errors and prepare timeouts are retried through
 * reset up to MAX_RETRY times before notifyError marks the state failed for good. Delayed work
 * runs on a main-looper Handler, the players map is guarded by synchronizing on it, and player
 * teardown runs on a single daemon executor thread.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.internal.video.MediaPlayerPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class VideoPlayerController {

	/**
	 * One daemon thread runs every releasePlayer call in submission order, keeping MediaPlayer
	 * teardown off the main thread; as a daemon it does not keep the process alive.
	 */
	public static final ExecutorService executor =
		Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "DirichletVideoRelease");
			t.setDaemon(true);
			return t;
		});

	public final Context context;
	/**
	 * Bound to the main looper, so every start check, prepare timeout, retry and listener dispatch
	 * posted here runs on the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Maps each caller key to its playback state; callers hold the lock on this map while they
	 * read or change it, except release, which locks the state object itself.
	 */
	public final SparseArray<SurfaceState> players = new SparseArray<>();
	public final AudioManager audioManager;
	public final AudioManager.OnAudioFocusChangeListener focusListener;
	public final AtomicInteger generation = new AtomicInteger(1);
	/**
	 * Tracks whether this controller believes it holds audio focus, so startPlayback and setVolume
	 * request focus only once and releaseAll or pauseAll(true) abandon it only when it is held.
	 */
	public boolean audioFocusHeld = false;

	public CompletionListener completionListener;
	public ErrorListener errorListener;
	public ProgressListener progressListener;
	public PreparedListener preparedListener;
	public InfoListener infoListener;
	public StartListener startListener;
	public VideoSizeListener videoSizeListener;

	public VideoPlayerController(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.focusListener = focusChange -> {
			// GAIN restores every player's own volume and resumes players paused by focus. Transient
			// loss pauses without clearing audioFocusHeld. Ducking lowers each volume to 0.2 of its
			// own without pausing.
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					audioFocusHeld = true;
					setAllVolume(1.0f);
					resumePendingPlayers();
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					// Permanent loss goes through pauseAll(true), which also abandons focus and
					// clears audioFocusHeld, so a later startPlayback asks for focus again.
					pauseAll(true);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					pauseAll(false);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					setAllVolume(0.2f);
					break;
			}
		};
		// Pool warm-up is posted one second later on the main thread rather than run inside the
		// constructor.
		handler.postDelayed(VideoPlayerController::preallocatePlayers, 1000L);
	}

	private static final int MAX_RETRY = 3;
	private static final int PREPARE_TIMEOUT_MS = 30000;
	private static final int START_DELAY_MS = 120;
	private static final int PREALLOC_COUNT = 2;

	// Warms up the pool so that it holds at most three idle players.
	public static void preallocatePlayers() {
		MediaPlayerPool pool = MediaPlayerPool.getInstance();
		int needCount;
		// The free room is read under the pool lock, but the players are built outside it, so
		// creating MediaPlayer objects does not block other pool users.
		synchronized (pool.lock) {
			// Caps creation at PREALLOC_COUNT; when the pool already has MAX_IDLE or more idle
			// players the result is zero or negative and the loop below creates nothing.
			needCount = Math.min(PREALLOC_COUNT, MediaPlayerPool.MAX_IDLE - pool.idlePlayers.size());
		}
		List<MediaPlayer> created = new ArrayList<>();
		for (int i = 0; i < needCount; i++) {
			try {
				created.add(new MediaPlayer());
			} catch (Exception e) {
				// A failed construction stops the batch, and whatever players were already built
				// are still offered to the pool.
				break;
			}
		}
		List<MediaPlayer> overflow = new ArrayList<>();
		// Capacity is checked again under the lock because other threads may have filled the pool
		// while players were being built; any extras are collected instead of offered.
		synchronized (pool.lock) {
			for (MediaPlayer player : created) {
				if (pool.idlePlayers.size() < MediaPlayerPool.MAX_IDLE) {
					pool.idlePlayers.offer(player);
				} else {
					overflow.add(player);
				}
			}
		}
		// Surplus players are destroyed after the lock is released.
		for (MediaPlayer player : overflow) {
			pool.destroy(player);
		}
	}

	/**
	 * A state counts as current only while it is unreleased and its container's generation still
	 * equals the generation captured when the work was scheduled, so a check queued for an older
	 * render view is ignored.
	 */
	public static boolean isCurrentSurface(SurfaceState state, int expectedGeneration) {
		return state != null
			&& !state.released
			&& state.container != null
			&& state.container.getGeneration() == expectedGeneration;
	}

	/**
	 * Runs on the executor thread. Clearing every callback first keeps a pooled player that is
	 * later reused from calling back into this state.
	 */
	public final void releasePlayer(MediaPlayer player) {
		// Each step has its own try block so that a failure in one still lets the later steps and
		// the recycle run.
		try {
			player.setOnPreparedListener(null);
			player.setOnCompletionListener(null);
			player.setOnErrorListener(null);
			player.setOnInfoListener(null);
			player.setOnVideoSizeChangedListener(null);
			player.setOnBufferingUpdateListener(null);
			player.setOnSeekCompleteListener(null);
			player.setOnTimedTextListener(null);
		} catch (Throwable ignored) {
		}
		try {
			player.setDisplay(null);
		} catch (Throwable ignored) {
		}
		try {
			player.setSurface(null);
		} catch (Throwable ignored) {
		}
		try {
			MediaPlayerPool.getInstance().recycle(player);
		} catch (Throwable e) {
			// Recycling failed: drop the player from the pool and destroy it
			MediaPlayerPool pool = MediaPlayerPool.getInstance();
			if (player != null) {
				synchronized (pool.lock) {
					// The player is removed from both pool lists under the lock so that neither
					// list keeps a reference to a destroyed player.
					pool.activePlayers.remove(player);
					pool.idlePlayers.remove(player);
				}
				pool.destroy(player);
			}
		}
	}

	/**
	 * View removal must happen on the main thread: it runs at once when already there, otherwise
	 * it is posted to the handler.
	 */
	public final void removeView(View view) {
		if (view == null) return;
		Runnable task = () -> detachView(view);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			handler.post(task);
		}
	}

	public static void detachView(View view) {
		if (view instanceof VideoView) {
			VideoView container = (VideoView) view;
			// Marking the container released and dropping its surface listener means late surface
			// callbacks from the removed view no longer reach the controller.
			container.released = true;
			container.recreatePending = false;
			container.surfaceListener = null;
			container.clearSnapshot();
			container.removeRenderView();
		}
		view.setOnClickListener(null);
		view.setOnTouchListener(null);
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * Tears down one state once; the released flag checked under the state's own lock makes a
	 * second call return at once. The entry stays in the players map, where createPlayer replaces
	 * it or releaseAll clears it.
	 */
	public final void release(SurfaceState state) {
		if (state == null) {
			return;
		}
		MediaPlayer player;
		VideoView container;
		synchronized (state) {
			if (state.released) {
				return;
			}
			state.released = true;
			state.playRequested = false;
			state.resumePending = false;
			state.pausedByFocus = false;
			state.playing = false;
			// Every pending start check, prepare timeout and error retry is cancelled so none of
			// them runs against a player that is about to be recycled.
			if (state.startRunnable != null) {
				handler.removeCallbacks(state.startRunnable);
				state.startRunnable = null;
			}
			if (state.prepareTimeoutRunnable != null) {
				handler.removeCallbacks(state.prepareTimeoutRunnable);
				state.prepareTimeoutRunnable = null;
			}
			if (state.retryRunnable != null) {
				handler.removeCallbacks(state.retryRunnable);
				state.retryRunnable = null;
			}
			state.progressStopped = true;
			// Setting progressStopped and nulling progressThread before the interrupt makes the
			// polling loop's own checks end it even if it is between sleeps.
			Thread t = state.progressThread;
			state.progressThread = null;
			if (t != null) {
				t.interrupt();
			}
			// The player and container are taken out under the lock, and the view removal and
			// asynchronous player release happen after it is dropped.
			player = state.player;
			container = state.container;
			state.player = null;
			state.container = null;
			state.dataSource = null;
		}
		removeView(container);
		if (player != null) {
			releasePlayerAsync(player);
		}
	}

	public final void releaseAll() {
		// States are copied and the map cleared under the lock, then released outside it, so
		// release's view removal and executor hand-off never run while holding players.
		List<SurfaceState> states = new ArrayList<>();
		synchronized (players) {
			for (int i = 0; i < players.size(); i++) {
				SurfaceState state = players.valueAt(i);
				if (state != null) {
					states.add(state);
				}
			}
			players.clear();
		}
		for (SurfaceState state : states) {
			release(state);
		}
		// Focus is abandoned only after all players are released, and only if it is believed held.
		if (audioFocusHeld) {
			audioManager.abandonAudioFocus(focusListener);
			audioFocusHeld = false;
		}
	}

	public final void releasePlayerAsync(final MediaPlayer player) {
		executor.execute(() -> releasePlayer(player));
	}

	/**
	 * Creates the player for key with a pooled MediaPlayer and returns the view for the host to add.
	 * A player already under key is released first. Preparation starts once the view's surface is
	 * ready.
	 */
	public final VideoView createPlayer(int key, String dataSource, boolean looping, boolean useTextureView) {
		// Any earlier player under the same key is released first, so two players never share a
		// key.
		SurfaceState previous;
		synchronized (players) {
			previous = players.get(key);
		}
		release(previous);
		SurfaceState state = new SurfaceState();
		state.player = MediaPlayerPool.getInstance().acquire();
		state.dataSource = dataSource;
		state.looping = looping;
		VideoView view = new VideoView(context, useTextureView);
		state.container = view;
		// The surface listener is set and callbacks are bound before the state is published in the
		// map.
		view.setSurfaceListener(new ViewSurfaceListener(key, state, this));
		bindListeners(state, key);
		synchronized (players) {
			players.put(key, state);
		}
		return view;
	}

	public final void start(int key) {
		synchronized (players) {
			SurfaceState state = players.get(key);
			// A failed state ignores start; only createPlayer with the same key brings it back.
			if (state == null || state.released || state.failed) return;
			boolean prepared = state.prepared;
			// Decision table: prepared with a ready surface and not playing starts now; prepared,
			// ready and playing does nothing; any other case records playRequested.
			if (prepared && state.surfaceReady && !state.playing) {
				startPlayback(state, key);
				return;
			}
			if (prepared && state.surfaceReady) {
				// already playing
				return;
			}
			state.playRequested = true;
			// Unprepared with a ready surface: onPrepared sees playRequested and starts playback.
			if (!prepared && state.surfaceReady) {
				// playback begins once preparation completes
				return;
			}
			// No ready surface: a delayed start check is scheduled, and resumeOnPlay starts
			// playback once the surface arrives. For example, prepared=true and surfaceReady=false
			// sets playRequested and reaches here.
			requestStart(state, key);
		}
	}

	/**
	 * Checks both the tracked flag and the player's own isPlaying. Clearing playRequested,
	 * resumePending and pausedByFocus keeps a later surface or focus callback from restarting
	 * playback.
	 */
	public final void pause(int key) {
		synchronized (players) {
			SurfaceState state = players.get(key);
			if (state == null || state.released) return;
			state.playRequested = false;
			state.resumePending = false;
			state.pausedByFocus = false;
			boolean playing = false;
			try {
				// The player's own isPlaying is read as well because the tracked flag can disagree
				// with the player; a throwing query counts as not playing.
				playing = state.player.isPlaying();
			} catch (Exception ignored) {
			}
			if (state.playing || playing) {
				try {
					state.player.pause();
				} catch (Exception ignored) {
				} finally {
					// Done in finally so the state is marked paused and polling stops even if
					// pause() throws.
					state.playing = false;
					state.progressStopped = true;
					Thread t = state.progressThread;
					state.progressThread = null;
					if (t != null) t.interrupt();
				}
			}
		}
	}

	/**
	 * The pending retry is cancelled and errored is cleared, so a scheduled reset cannot restart a
	 * stopped player. A stopped player is reset and prepared again, so a later start plays it.
	 */
	public final void stop(int key) {
		synchronized (players) {
			SurfaceState state = players.get(key);
			if (state == null || state.released) return;
			try {
				if (state.retryRunnable != null) {
					handler.removeCallbacks(state.retryRunnable);
					state.retryRunnable = null;
				}
				state.errored = false;
				state.playRequested = false;
				state.resumePending = false;
				state.pausedByFocus = false;
				// stop() runs before reset; an unprepared player is only stopped, because reset
				// would start another prepare.
				state.player.stop();
				// reset saves and restores playRequested, which was cleared above, so the fresh
				// prepare ends prepared but not playing.
				if (state.prepared) reset(state, key);
			} catch (Exception ignored) {
			} finally {
				// Runs even when stop() or reset throws, so polling always ends and the state
				// never stays marked as playing.
				state.playing = false;
				state.progressStopped = true;
				Thread t = state.progressThread;
				state.progressThread = null;
				if (t != null) t.interrupt();
			}
		}
	}

	public final void pauseAll() {
		pauseAll(false);
	}

	/**
	 * Pauses every playing, live player and marks it pausedByFocus so resumePendingPlayers can
	 * restart it; the mark is set only when pause() did not throw. With the flag true, focus is
	 * also given up.
	 */
	public final void pauseAll(boolean resumeOnRestore) {
		synchronized (players) {
			for (int i = 0; i < players.size(); i++) {
				SurfaceState state = players.valueAt(i);
				if (state != null && state.playing && !state.released && !state.failed) {
					try {
						state.player.pause();
						state.pausedByFocus = true;
					} catch (Exception ignored) {
					} finally {
						state.playing = false;
						state.progressStopped = true;
						Thread t = state.progressThread;
						state.progressThread = null;
						if (t != null) t.interrupt();
					}
				}
			}
		}
		if (resumeOnRestore && audioFocusHeld) {
			audioManager.abandonAudioFocus(focusListener);
			audioFocusHeld = false;
		}
	}

	public final void resumeAll() {
		resumePendingPlayers();
	}

	/**
	 * Scales each player's own stored volume without changing it: a player at 0.5 plays at 0.1
	 * under a 0.2 duck and returns to 0.5 when the factor is 1.0.
	 */
	public final void setAllVolume(float volume) {
		synchronized (players) {
			for (int i = 0; i < players.size(); i++) {
				SurfaceState state = players.valueAt(i);
				if (state != null && !state.released) {
					state.player.setVolume(volume * state.volume, volume * state.volume);
				}
			}
		}
	}

	/**
	 * Stores the per-player volume used by setAllVolume and applies it at once.
	 */
	public final void setVolume(float volume, int key) {
		synchronized (players) {
			SurfaceState state = players.get(key);
			if (state != null && !state.released) {
				state.volume = volume;
				state.player.setVolume(volume, volume);
				// Turning sound up on a playing player asks for transient focus when it is not
				// held; the grant result decides audioFocusHeld.
				if (state.playing && volume > 0 && !audioFocusHeld) {
					int result = audioManager.requestAudioFocus(focusListener,
						AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					audioFocusHeld = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
				}
			}
		}
	}

	public final void seekTo(float time, int key) {
		synchronized (players) {
			SurfaceState state = players.get(key);
			if (state == null || !state.prepared || state.released) {
				return;
			}
			// Seconds become milliseconds with truncation, so 1.2345 seeks to 1234 ms. Seeks
			// before preparation are dropped.
			state.player.seekTo((int) (time * 1000));
		}
	}

	public final float getDuration(int key) {
		synchronized (players) {
			SurfaceState state = players.get(key);
			if (state == null || !state.prepared || state.errored || state.released) {
				return 0;
			}
			try {
				// Milliseconds become seconds, for example 15500 gives 15.5; any failed query or
				// unprepared or errored state reports 0.
				return (float) state.player.getDuration() / 1000;
			} catch (Exception ignored) {
				return 0;
			}
		}
	}

	public final float getVideoWidth(int key) {
		synchronized (players) {
			SurfaceState state = players.get(key);
			if (state == null || state.released) {
				return 0;
			}
			// Returns the width last stored by updateVideoSize, or 0 when the key has no live
			// state.
			return state.videoWidth;
		}
	}

	public final float getVideoHeight(int key) {
		synchronized (players) {
			SurfaceState state = players.get(key);
			if (state == null || state.released) {
				return 0;
			}
			return state.videoHeight;
		}
	}

	/**
	 * Sets the data source and starts asynchronous preparation; completion arrives in onPrepared,
	 * failure in onError, or, after PREPARE_TIMEOUT_MS, onPrepareTimeout.
	 */
	public final void prepare(final SurfaceState state, final int key) {
		if (state.released || state.failed) {
			return;
		}
		try {
			MediaPlayer player = state.player;
			String dataSource = state.dataSource;
			// Prefer a locally cached copy of the source when one is available
			try {
				// An IOException keeps the original source string, so playback falls back to it.
				dataSource = CacheFiles.getFile(dataSource).getAbsolutePath();
			} catch (IOException ignored) {
			}
			player.setDataSource(dataSource);
			// Marking the source as set stops resumeOnPlay from calling prepare again while this
			// prepare is in flight.
			state.dataSourceSet = true;
			state.prepareTimeoutRunnable = () -> onPrepareTimeout(state, key);
			// The timeout is posted before prepareAsync, and onPrepared or onError removes it.
			handler.postDelayed(state.prepareTimeoutRunnable, PREPARE_TIMEOUT_MS);
			state.player.prepareAsync();
		} catch (Exception e) {
			// Any failure here is terminal: notifyError marks the state failed without a retry.
			notifyError(key, state, -1, "Failed to set data source", e);
		}
	}

	/**
	 * Shares errorRetryCount with onError: counts 0, 1 and 2 each lead to reset and another
	 * prepare, and a timeout at count 3 fails the state.
	 */
	public final void onPrepareTimeout(SurfaceState state, int key) {
		if (state.prepared || state.released || state.failed) {
			return;
		}
		if (state.errorRetryCount < MAX_RETRY) {
			if (infoListener != null) {
				infoListener.onInfo(key, -1, "Prepare timeout");
			}
			state.errorRetryCount++;
			reset(state, key);
		} else {
			notifyError(key, state, -1, "Prepare timeout", null);
		}
	}

	/**
	 * Starts a fresh run of surface checks: startAttempts goes back to zero and the check is bound
	 * to the container's current generation.
	 */
	public final void requestStart(final SurfaceState state, final int key) {
		if (state.released || state.failed || state.detached) {
			return;
		}
		if (state.container != null) {
			state.startAttempts = 0;
			scheduleStart(state, key, state.container.getGeneration());
		}
	}

	/**
	 * Returns the player to its idle state and prepares it again when the surface is ready;
	 * otherwise resumeOnPlay prepares it, since dataSourceSet is now false.
	 */
	public final void reset(final SurfaceState state, int key) {
		if (state.released || state.failed) {
			return;
		}
		try {
			// playRequested is saved and written back so a request made before the reset survives
			// it and onPrepared can still start playback.
			final boolean resumeRequested = state.playRequested;
			state.player.reset();
			state.dataSourceSet = false;
			state.prepared = false;
			markSurfaceInactive(state);
			state.errored = false;
			state.playRequested = resumeRequested;
			if (state.surfaceReady) {
				prepare(state, key);
			}
		} catch (Exception e) {
			state.errored = false;
			// A failing reset ends retries: notifyError marks the state failed.
			notifyError(key, state, -1, "Failed to retry playback", e);
		}
	}

	/**
	 * Runs START_DELAY_MS after scheduleStart. If the surface became ready in the meantime there
	 * is nothing to do.
	 */
	public final void startIfReady(final SurfaceState state, int key, int expectedGeneration) {
		state.startRunnable = null;
		if (state.released || state.failed || state.detached || state.surfaceReady) {
			return;
		}
		if (!isCurrentSurface(state, expectedGeneration) || !state.container.isShowing()) {
			return;
		}
		// The surface never became available: recreate the view a limited number of times
		if (state.startAttempts < MAX_RETRY) {
			// After MAX_RETRY recreations with no surface, no further check is scheduled until
			// requestStart resets the count.
			state.startAttempts++;
			state.container.recreateRenderView();
			// The generation is read again after recreation so the next check is bound to the new
			// render view.
			if (isCurrentSurface(state, state.container.getGeneration())
				&& state.container.isAttachedToWindow() && !state.surfaceReady) {
				scheduleStart(state, key, state.container.getGeneration());
			}
		}
	}

	/**
	 * Clearing firstFrameShown makes showSurface reveal the video again after the next first
	 * frame; a detached container also freezes its current frame.
	 */
	public static void markSurfaceInactive(SurfaceState state) {
		if (state == null) {
			return;
		}
		state.firstFrameShown = false;
		if (state.detached && state.container != null) {
			state.container.freezeFrame();
		}
	}

	/**
	 * Entry point for a surface that has become available: it marks the surface ready, cancels the
	 * pending surface check and resumes whatever work waited for it.
	 */
	public static void resumeOnPlay(final int key, final SurfaceState state, final VideoPlayerController controller) {
		if (state.failed) {
			return;
		}
		if (state.startRunnable != null) {
			controller.handler.removeCallbacks(state.startRunnable);
			state.startRunnable = null;
		}
		state.startAttempts = 0;
		state.surfaceReady = true;
		// Without a data source yet, preparation starts now, and onPrepared handles any pending
		// play request.
		if (!state.dataSourceSet && state.dataSource != null) {
			controller.prepare(state, key);
		} else if (state.prepared && (state.playRequested || state.resumePending)) {
			// resumePending means playback was interrupted by a lost surface or by a focus resume,
			// so the player continues from its current position; otherwise it is a plain start
			// through startPlayback.
			final boolean shouldResume = state.resumePending;
			state.playRequested = false;
			state.resumePending = false;
			if (shouldResume) {
				if (state.released || state.failed) return;
				if (!state.surfaceReady) {
					state.resumePending = true;
					return;
				}
				try {
					int pos = state.player.getCurrentPosition();
					// Seeking to the current position before start makes the player continue from
					// the same place on the new surface.
					state.player.seekTo(pos);
					state.player.start();
					state.playing = true;
					controller.startProgressThread(state, key);
				} catch (Exception e) {
					controller.notifyError(key, state, -1, "Failed to resume playback", e);
				}
			} else {
				controller.startPlayback(state, key);
			}
		}
	}

	/**
	 * Restarts only players that pauseAll paused and that are still prepared and live; the others
	 * are skipped.
	 */
	public final void resumePendingPlayers() {
		synchronized (players) {
			for (int i = 0; i < players.size(); i++) {
				int key = players.keyAt(i);
				final SurfaceState state = players.valueAt(i);
				if (state == null || !state.pausedByFocus || !state.prepared || state.released || state.failed) {
					continue;
				}
				if (state.surfaceReady) {
					startPlayback(state, key);
				} else {
					// Without a surface the resume is deferred: resumeOnPlay sees resumePending
					// once the surface comes back.
					state.resumePending = true;
					requestStart(state, key);
				}
				state.pausedByFocus = false;
			}
		}
	}

	/**
	 * Handles a lost surface. When there was neither a surface nor playback, only a start check is
	 * scheduled.
	 */
	public static void hideSurface(final VideoPlayerController controller, final int key, final SurfaceState state, int expectedGeneration) {
		markSurfaceInactive(state);
		if (!state.surfaceReady && !state.playing) {
			controller.scheduleStart(state, key, expectedGeneration);
			return;
		}
		state.surfaceReady = false;
		if (state.playing) {
			try {
				state.player.pause();
			} catch (Exception ignored) {
			}
			// resumePending lets resumeOnPlay continue playback when a surface returns.
			state.resumePending = true;
			state.playing = false;
			state.progressStopped = true;
			Thread progressThread = state.progressThread;
			state.progressThread = null;
			if (progressThread != null) {
				progressThread.interrupt();
			}
		}
		// The start check recreates the render view if no surface returns within START_DELAY_MS.
		controller.scheduleStart(state, key, expectedGeneration);
	}

	/**
	 * Returns true when nothing more is needed (released, failed, or first frame already shown)
	 * and false when the reveal should be tried later.
	 */
	public final boolean showSurface(SurfaceState state, int key) {
		if (state.released || state.failed) {
			return true;
		}
		if (state.firstFrameShown) {
			return true;
		}
		if (!state.prepared || state.errored) {
			return false;
		}
		// An attached view reveals on the first frame; a detached one only while it has a surface
		// and is playing.
		if (!state.detached || (state.surfaceReady && state.playing)) {
			state.firstFrameShown = true;
			if (state.container != null) {
				state.container.revealVideo();
			}
			// A frame on screen shows playback works, so the error retry budget starts over.
			state.errorRetryCount = 0;
			if (startListener != null) {
				startListener.onStart(key);
			}
			return true;
		}
		return false;
	}

	public final void bindListeners(final SurfaceState state, final int key) {
		state.player.setOnPreparedListener(mp -> onPrepared(state, key, mp));
		state.player.setOnCompletionListener(mp -> onCompletion(state, key, mp));
		state.player.setOnErrorListener((mp, what, extra) -> onError(state, key, mp, what, extra));
		// Only MEDIA_INFO_VIDEO_RENDERING_START is handled and consumed; the progress thread's
		// position check is the other route to showSurface.
		state.player.setOnInfoListener((mp, what, extra) -> {
			if (!state.released && !state.failed && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
				showSurface(state, key);
				return true;
			}
			return false;
		});
		state.player.setOnVideoSizeChangedListener((mp, width, height) -> {
			if (!state.released && !state.failed) {
				updateVideoSize(key, state, width, height);
			}
		});
	}

	/**
	 * The timeout is cancelled first so a late timeout cannot reset a player that is already
	 * prepared.
	 */
	public final void onPrepared(final SurfaceState state, int key, MediaPlayer mp) {
		if (state.released || state.failed) {
			return;
		}
		if (state.prepareTimeoutRunnable != null) {
			handler.removeCallbacks(state.prepareTimeoutRunnable);
			state.prepareTimeoutRunnable = null;
		}
		state.prepared = true;
		updateVideoSize(key, state, mp.getVideoWidth(), mp.getVideoHeight());
		if (preparedListener != null) {
			preparedListener.onPrepared(key);
		}
		// Without a surface playRequested stays set, and resumeOnPlay starts playback when the
		// surface arrives.
		if (state.playRequested && state.surfaceReady) {
			state.playRequested = false;
			startPlayback(state, key);
		}
	}

	public final void updateVideoSize(int key, SurfaceState state, int width, int height) {
		// Non-positive sizes, such as 0 × 0 before a video track is known, are ignored.
		if (width <= 0 || height <= 0) {
			return;
		}
		// An unchanged size is still pushed to the container so a recreated render view gets it,
		// but the listener is told only about real changes.
		if (state.videoWidth == width && state.videoHeight == height) {
			VideoView container = state.container;
			if (container != null) {
				container.videoWidth = width;
				container.videoHeight = height;
				container.applyVideoSize(container.renderView);
			}
			return;
		}
		state.videoWidth = width;
		state.videoHeight = height;
		VideoView container = state.container;
		if (container != null) {
			container.videoWidth = width;
			container.videoHeight = height;
			container.applyVideoSize(container.renderView);
		}
		if (videoSizeListener != null) {
			videoSizeListener.onVideoSizeChanged(key, width, height);
		}
	}

	public final void onCompletion(final SurfaceState state, final int key, MediaPlayer mp) {
		if (state.released || state.failed) {
			return;
		}
		// Looping restarts manually from 0 inside this callback; playing stays true and the
		// progress thread keeps running.
		if (state.looping) {
			try {
				mp.seekTo(0);
				mp.start();
			} catch (Exception e) {
				notifyError(key, state, -1,
					"Failed to restart looping playback", e);
			}
			return;
		}
		state.playing = false;
		state.progressStopped = true;
		Thread t = state.progressThread;
		state.progressThread = null;
		if (t != null) t.interrupt();
		if (completionListener != null) {
			completionListener.onCompletion(key);
		}
	}

	/**
	 * Always returns true, so MediaPlayer treats the error as handled and does not also call the
	 * completion listener.
	 */
	public final boolean onError(final SurfaceState state, final int key, MediaPlayer mp, int what, int extra) {
		if (state.released || state.failed) {
			return true;
		}
		if (state.prepareTimeoutRunnable != null) {
			handler.removeCallbacks(state.prepareTimeoutRunnable);
			state.prepareTimeoutRunnable = null;
		}
		// A second error while a retry is already pending is ignored, so errorRetryCount grows
		// once per failure.
		if (state.errored) {
			return true;
		}
		// Any sign that playback was wanted becomes playRequested, so after reset and preparation
		// onPrepared starts the player again.
		final boolean shouldPlayAfterReset = state.playing || state.playRequested || state.resumePending || state.pausedByFocus;
		state.errored = true;
		state.prepared = false;
		state.playing = false;
		markSurfaceInactive(state);
		state.playRequested = shouldPlayAfterReset;
		state.resumePending = false;
		state.progressStopped = true;
		Thread t = state.progressThread;
		state.progressThread = null;
		if (t != null) t.interrupt();
		if (state.errorRetryCount < MAX_RETRY) {
			String message = "Error code: " + what + ", extra: " + extra;
			if (infoListener != null) {
				infoListener.onInfo(key, what, message);
			}
			// Retry with a growing delay: one second per attempt
			long delay = (++state.errorRetryCount) * 1000L;
			if (state.retryRunnable != null) {
				handler.removeCallbacks(state.retryRunnable);
				state.retryRunnable = null;
			}
			state.retryRunnable = () -> {
				// The field is cleared before reset runs so stop or a later error never cancels a
				// runnable that has already fired.
				state.retryRunnable = null;
				if (state.released || state.failed) {
					return;
				}
				reset(state, key);
			};
			handler.postDelayed(state.retryRunnable, delay);
		} else {
			String message = "Error code: " + what + ", extra: " + extra;
			notifyError(key, state, what, message, null);
		}
		return true;
	}

	/**
	 * Terminal failure: it hops to the main thread, and the failed flag makes nearly every other
	 * method return early afterwards and stops this from running twice for a state.
	 */
	public final void notifyError(final int key, final SurfaceState state, final int what, final String message, final Throwable throwable) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(() -> notifyError(key, state, what, message, throwable));
			return;
		}
		if (state == null || state.released || state.failed) {
			return;
		}
		state.failed = true;
		state.errored = true;
		state.prepared = false;
		state.playing = false;
		markSurfaceInactive(state);
		state.playRequested = false;
		state.resumePending = false;
		state.pausedByFocus = false;
		// All pending start checks, timeouts and retries are cancelled so none revives the failed
		// state.
		if (state.startRunnable != null) {
			handler.removeCallbacks(state.startRunnable);
			state.startRunnable = null;
		}
		if (state.prepareTimeoutRunnable != null) {
			handler.removeCallbacks(state.prepareTimeoutRunnable);
			state.prepareTimeoutRunnable = null;
		}
		if (state.retryRunnable != null) {
			handler.removeCallbacks(state.retryRunnable);
			state.retryRunnable = null;
		}
		state.progressStopped = true;
		Thread progressThread = state.progressThread;
		state.progressThread = null;
		if (progressThread != null) {
			progressThread.interrupt();
		}
		if (errorListener != null) {
			errorListener.onError(key, what, message);
		}
	}

	/**
	 * Without a ready surface the start is deferred by setting playRequested, which resumeOnPlay
	 * acts on.
	 */
	public final void startPlayback(final SurfaceState state, final int key) {
		if (state.released || state.failed) {
			return;
		}
		if (!state.surfaceReady) {
			state.playRequested = true;
			return;
		}
		// Transient focus is requested only for an audible player; the player starts whether or
		// not it is granted.
		if (state.volume > 0 && !audioFocusHeld) {
			int result = audioManager.requestAudioFocus(focusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			audioFocusHeld = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		}
		try {
			state.player.start();
			state.playing = true;
			startProgressThread(state, key);
		} catch (Exception e) {
			notifyError(key, state, -1, "Failed to start playback", e);
		}
	}

	/**
	 * Any earlier poller is stopped first, so at most one thread per state remains active.
	 */
	public final void startProgressThread(final SurfaceState state, final int key) {
		state.progressStopped = true;
		Thread oldThread = state.progressThread;
		state.progressThread = null;
		if (oldThread != null) {
			oldThread.interrupt();
		}
		if (state.released || state.failed) {
			return;
		}
		state.progressStopped = false;
		// Polls the playback position every 250 ms and reports it on the main thread
		state.progressThread = new Thread(() -> {
			Thread currentThread = Thread.currentThread();
			// Besides the flags, the loop checks that it is still the state's current thread, so
			// an older poller that missed its interrupt still exits.
			while (!state.progressStopped && state.progressThread == currentThread && state.playing && !state.released && !state.failed) {
				try {
					if (state.prepared && !state.errored) {
						final float position = (float) state.player.getCurrentPosition() / 1000;
						final float duration = (float) state.player.getDuration() / 1000;
						// A position of at least 0.05 seconds, with no frame shown yet on an
						// attached view, triggers showSurface.
						final boolean needShow = !state.firstFrameShown && !state.detached && position >= 0.05f;
						handler.post(() -> {
							// The state may change between post and run, so the flags and thread
							// identity are checked again on the main thread.
							if (state.released || state.failed || state.progressStopped || state.progressThread != currentThread) return;
							if (needShow) {
								showSurface(state, key);
							}
							if (progressListener != null) {
								progressListener.onProgress(key, position, duration);
							}
						});
					}
					Thread.sleep(250);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				} catch (Exception e) {
					// Query failures become a terminal error only if this thread is still current
					// and playback still active.
					handler.post(() -> {
						if (state.released || state.failed || state.progressStopped || !state.playing) return;
						if (state.progressThread != currentThread) return;
						notifyError(key, state, -1, "Failed to query playback progress", e);
					});
					break;
				}
			}
		});
		state.progressThread.start();
	}

	/**
	 * Schedules one delayed startIfReady, but only when there is something to play, the state is
	 * live and attached, the generation is current and the container is showing.
	 */
	public final void scheduleStart(final SurfaceState state, final int key, final int expectedGeneration) {
		if (state.detached || state.released || state.failed
			|| !(state.dataSourceSet || state.prepared || state.playRequested || state.resumePending)
			|| !isCurrentSurface(state, expectedGeneration)
			|| !state.container.isShowing()) {
			return;
		}
		// Any earlier pending check is replaced, so each state has at most one start check in
		// flight.
		if (state.startRunnable != null) {
			handler.removeCallbacks(state.startRunnable);
			state.startRunnable = null;
		}
		state.startRunnable = () -> startIfReady(state, key, expectedGeneration);
		handler.postDelayed(state.startRunnable, START_DELAY_MS);
	}
}
