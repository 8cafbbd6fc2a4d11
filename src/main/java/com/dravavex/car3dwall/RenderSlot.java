/*
 * Runs one shared OpenGL render loop for up to three surface hosts. Each host has a priority, and
 * the render loop goes to the highest-priority host that is visible and has a surface. Host
 * callbacks call select, which updates the volatile current and posts work. Drawing, memory
 * recovery and unloading run on the "HanGL" worker thread, and the minute clock runs on the main
 * looper. draw creates the EGL window, renderer, profile and orbit lazily. It shows a background
 * before it uploads the model. Vehicle updates, touches and quality changes mark the scene dirty
 * and call request, which coalesces them into one paced frame.
 */
package com.dravavex.car3dwall;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

final class RenderSlot {
	private static final String TAG = "HanRender";
	final Desk desk;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Runnable tick = this::clock;
	private final Runnable effect = this::request;
	private final VehicleSource source;
	private final DriveLog log;
	private final VehicleLink feed;
	private final Handler worker;
	/**
	 * get creates this on the first call, with no locking.
	 */
	private static RenderSlot shared;
	private final Context context;
	private EglWindow egl;
	private Renderer renderer;
	private VehicleProfile profile;
	private volatile Orbit orbit;
	private Host bound;
	private boolean loggedSurface;
	private boolean loaded;
	private boolean dragged;
	private long start;
	/**
	 * Indexed by priority 0 to 2. A slot holds a host only while that host is visible and has a
	 * surface.
	 */
	private final Host[] hosts = new Host[3];
	/**
	 * Written by select and read by draw on the worker thread, so it must be volatile.
	 */
	private volatile Host current;

	enum Quality { FULL, REDUCED, BACKGROUND }

	static RenderSlot get(Context context) {
		// The application context keeps this long-lived instance from holding onto whatever
		// context the caller passed.
		if (shared == null) shared = new RenderSlot(context.getApplicationContext());
		return shared;
	}

	private RenderSlot(Context context) {
		this.context = context;
		source = new HanDmi2023Source(context.getAssets());
		var prefs = context.getSharedPreferences("drive", Context.MODE_PRIVATE);
		desk = new Desk(prefs);
		log = new DriveLog(context);
		// Reports can request frames, desk consent calls activate, and desk refresh and authorize
		// go straight to the vehicle link.
		desk.reports = new Reports(context, desk, log, this::request);
		desk.consent = this::activate;
		feed = new VehicleLink(context, this::receive, log);
		desk.refresh = feed::refresh;
		desk.authorize = feed::authorize;
		// All EGL and renderer calls go through this one looper, so the GL context stays on a
		// single thread.
		var thread = new HandlerThread("HanGL");
		thread.start();
		worker = new Handler(thread.getLooper());
	}

	/**
	 * Uptime before which the next posted frame will not run; draw sets it to now + FRAME_MS.
	 */
	private volatile long nextFrame;
	/**
	 * Set by changes in readings, touches or quality, and consumed by the next draw.
	 */
	private volatile boolean dirty;
	private volatile Quality quality = Quality.FULL;
	private long nextMemoryCheck;
	private final Runnable recover = this::checkMemory;
	private final Runnable showGuide = () -> deskGuide(true);
	private final Runnable dismissGuide = () -> deskGuide(false);

	/**
	 * Reads current.priority, so callers must make sure current is not null.
	 */
	private void activate() {
		log.visible(true);
		desk.reports.visible(true, current.priority);
		feed.start();
		feed.wallpaper(current.priority != 1);
	}

	private void select(Host host) {
		// Example: a priority 1 host becomes visible with a surface and fills hosts[1]; it later
		// hides and clears the slot only if it still owns it.
		if (host.visible && host.surface != null) hosts[host.priority] = host;
		else if (hosts[host.priority] == host) hosts[host.priority] = null;
		// The highest-priority visible host with a surface gets the renderer.
		var next = hosts[2] != null ? hosts[2] : hosts[1] != null ? hosts[1] : hosts[0];
		// If the winner is unchanged and the caller is someone else, there is nothing to do. If
		// the caller is the winner, for example after a resize, it falls through to request a
		// redraw.
		if (next == current && next != host) return;
		if (next != current && orbit != null) orbit.stop();
		var wasIdle = current == null && next != null;
		var becameIdle = current != null && next == null;
		if (current != next && desk.open) desk.panel(false);
		var changed = next != current;
		if (changed) {
			worker.removeCallbacks(showGuide);
			desk.hideGuide();
		}
		current = next;
		if (wasIdle) {
			if (desk.agreed) activate();
			worker.post(this::scheduleRecovery);
			// Leaving idle restarts the minute ticker, and the ticker also draws a frame.
			clock();
		} else if (changed && desk.agreed) feed.wallpaper(next != null && next.priority != 1);
		if (becameIdle) {
			main.removeCallbacks(tick);
			worker.removeCallbacks(recover);
			worker.removeCallbacks(effect);
			if (desk.agreed) {
				feed.stop();
				desk.reports.visible(false, 0);
				log.visible(false);
			}
		}
		// While idle, the surface is detached on the worker only if no host returned in the
		// meantime. EGL is torn down 8 seconds later unless a host reappears first.
		worker.removeCallbacks(unload);
		if (next == null) {
			worker.removeCallbacks(reset);
			worker.post(() -> { if (current == null) unbind(); });
			worker.postDelayed(unload, 8000);
		} else request();
	}

	private void clock() {
		desk.updateTime();
		request();
		// Tick again at the start of the next minute.
		main.postDelayed(tick, 60000 - System.currentTimeMillis() % 60000);
	}

	private void receive(CarState state) {
		var old = desk.state;
		desk.state = state;
		if (!old.sameStatus(state)) log.info("vehicle", "status", "native", state.nativeStatus, "host", state.host, "access", state.access, "stream", state.stream, "fields", state.count);
		var frame = !old.sameReadings(state);
		// The panel needs a new revision only while it is open and the status changed, or while
		// diagnostics are shown and the update time moved.
		var panel = desk.open && (!old.sameStatus(state)
				|| desk.diagnostics && old.updated != state.updated);
		if (!frame && !panel) return;
		if (panel || orbit != null && orbit.inspecting()) desk.revision++;
		if (frame) dirty = true;
		// At background quality, readings only set dirty; the next frame that is requested for
		// another reason picks them up.
		if (current != null && quality != Quality.BACKGROUND) request();
	}

	boolean closePanel() {
		if (!desk.agreed) return true;
		if (!desk.open) return false;
		desk.panel(false);
		dirty = true;
		request();
		return true;
	}

	void trim(int level) {
		// Quality fields are changed only on the worker, so the reaction is posted there.
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) return;
		log.trim(level);
		worker.post(() -> {
			var critical = level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
			if (critical || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
				if (critical) changeQuality(Quality.BACKGROUND);
				else if (quality == Quality.FULL) changeQuality(Quality.REDUCED);
				nextMemoryCheck = SystemClock.uptimeMillis() + 10_000;
			}
			// With no host showing, EGL and the renderer are freed at once; otherwise a recovery
			// check is scheduled.
			if (current == null) release();
			else scheduleRecovery();
		});
	}

	private void scheduleRecovery() {
		worker.removeCallbacks(recover);
		// Runs only while quality is degraded and a host is showing, at the uptime stored in
		// nextMemoryCheck.
		if (quality != Quality.FULL && current != null)
			worker.postAtTime(recover, nextMemoryCheck);
	}

	private void checkMemory() {
		if (current == null) return;
		var memory = new ActivityManager.MemoryInfo();
		var manager = context.getSystemService(ActivityManager.class);
		manager.getMemoryInfo(memory);
		var ready = canRecover(memory);
		log.info("memory", "recheck", "mode", quality.name(), "available_mb", memory.availMem / 1048576,
				"threshold_mb", memory.threshold / 1048576, "low", memory.lowMemory, "ready", ready);
		// Steps up one level per check, BACKGROUND to REDUCED to FULL, with at least 10 seconds
		// between steps.
		if (ready) changeQuality(quality == Quality.BACKGROUND ? Quality.REDUCED : Quality.FULL);
		nextMemoryCheck = SystemClock.uptimeMillis() + 10_000;
		scheduleRecovery();
	}

	// Quality may step back up once there are 128 MiB available above the low-memory threshold.
	static boolean canRecover(ActivityManager.MemoryInfo memory) {
		// Example: 600 MiB available with a 450 MiB threshold leaves 150 MiB, which is enough; 500
		// MiB with the same threshold leaves 50, which is not.
		return !memory.lowMemory && memory.availMem - memory.threshold >= 128L << 20;
	}

	private void changeQuality(Quality next) {
		if (next == quality) return;
		log.finishFrames();
		log.info("render", "quality", "from", quality.name(), "to", next.name());
		Log.i(TAG, "quality " + quality + " -> " + next);
		quality = next;
		worker.removeCallbacks(effect);
		// Background quality drops the model, so the next draw presents only the background and
		// skips the upload.
		if (next == Quality.BACKGROUND) {
			if (orbit != null) orbit.stop();
			if (loaded) renderer.releaseModel();
			loaded = false;
			worker.removeCallbacks(reset);
		}
		// Clearing start suppresses a load-time report that the quality change would otherwise
		// skew.
		start = 0;
		dirty = true;
		if (current != null) request();
	}

	private void deskGuide(boolean show) {
		var host = current;
		if (show) {
			// loaded is set only after draw created orbit, so orbit is non-null past this check.
			// The guide shows only on priority 0, outside inspection.
			if (!loaded || host == null || host.priority != 0
					|| orbit.inspecting() || !desk.showGuide()) return;
			worker.postDelayed(dismissGuide, 7000);
		} else desk.hideGuide();
		if (host != null) request();
	}

	private final Runnable frame = this::draw;
	private final Runnable unload = this::release;
	private final Runnable reset = this::returnHome;
	private final AtomicBoolean pending = new AtomicBoolean();

	private void returnHome() {
		// Posted as reset 30 seconds after a touch ends; touch posts it only when orbit exists.
		orbit.home(SystemClock.uptimeMillis());
		dirty = true;
		request();
	}

	// Coalesces requests into at most one pending frame, no earlier than the frame pacing allows.
	private void request() {
		// The flag is cleared at the start of draw, so a request made while drawing schedules
		// exactly one follow-up frame.
		if (pending.compareAndSet(false, true)) worker.postAtTime(frame, nextFrame);
	}

	private void unbind() {
		// Detaches the surface but keeps EGL, the renderer and the uploaded model, so reattaching
		// is fast.
		if (bound != null) {
			log.finishFrames();
			egl.detach();
		}
		bound = null;
	}

	private void release() {
		// Full teardown: loaded becomes false, so the model is uploaded again on the next draw.
		if (egl == null) return;
		if (renderer != null) renderer.close();
		egl.close();
		bound = null;
		egl = null;
		renderer = null;
		loaded = false;
		log.info("egl", "released");
		Log.i(TAG, "released");
	}

	private void draw() {
		var now = SystemClock.uptimeMillis();
		nextFrame = now + MotionResolution.FRAME_MS;
		// Cleared before any work, so requests made during this frame are not lost.
		pending.set(false);
		var host = current;
		if (host == null) return;
		try {
			// A switch of host rebinds the window, and start records the time so the load can be
			// reported.
			if (bound != host) {
				unbind();
				start = now;
				if (egl == null) egl = new EglWindow();
				// EGL creation can be slow; if the winner changed meanwhile, select has already
				// requested a frame for the new one.
				if (host != current) return;
				egl.attach(host.surface);
				bound = host;
				log.info("egl", "attach", "host", host.priority, "warm", loaded);
				Log.i(TAG, "host=" + host.priority + " " + host.width + "x" + host.height + " warm=" + loaded);
			}
			if (renderer == null) {
				loggedSurface = false;
				// Profile and orbit outlive release, so the camera state carries over when the
				// renderer is rebuilt.
				if (profile == null) {
					profile = source.profile();
					orbit = new Orbit(profile);
				}
				renderer = new Renderer(context.getAssets(), orbit, desk);
				Log.i(TAG, android.opengl.GLES30.glGetString(android.opengl.GLES30.GL_RENDERER) + " night=" + desk.night);
			}
			var width = host.width;
			var height = host.height;
			if (current != host) return;
			var reduced = quality != Quality.FULL;
			var staticFrame = quality == Quality.BACKGROUND;
			var ready = renderer.resize(width, height, reduced);
			// The surface is logged once per renderer, and again every time resize returns true.
			if (desk.agreed && (ready || !loggedSurface)) {
				log.info("egl", "surface", "gpu", android.opengl.GLES30.glGetString(android.opengl.GLES30.GL_RENDERER),
						"width", width, "height", height, "quality", quality.name(),
						"frame_budget_kb", staticFrame ? 0 : renderer.frameKiB());
				loggedSurface = true;
			}
			var appearance = dirty;
			dirty = false;
			var animated = desk.animate(now);
			var camera = orbit.update(now, width, height, desk, host.priority == 1);
			// The first pass presents only the background, so something shows before the upload.
			// Without agreement, or at background quality, it stops there.
			if (!loaded) {
				if (start == 0) start = now;
				renderer.background(host.priority == 1);
				egl.present();
				Log.i(TAG, (staticFrame ? "static" : "scene") + " ms=" + (SystemClock.uptimeMillis() - start));
				if (!desk.agreed || staticFrame) {
					start = 0;
					if (ready) request();
					return;
				}
				if (host != current) return;
				renderer.upload(source, profile);
				loaded = true;
				request();
				return;
			}
			var movement = camera || orbit.held() || animated;
			// The second argument is true only when neither the appearance nor the camera changed.
			var weather = renderer.render(
					movement, !appearance && !movement, now, host.priority == 1);
			if (host != current) return;
			var swapStart = SystemClock.uptimeMillis();
			egl.present();
			var swapEnd = SystemClock.uptimeMillis();
			if (movement) renderer.motionTime(swapEnd - now);
			log.frame(now, swapStart, swapEnd,
					movement || weather ? 1 : renderer.weatherActive() ? 2 : 0,
					renderer.renderedWidth(), renderer.renderedHeight(), desk);
			// start is non-zero only for the first full frame after an attach or a fresh load:
			// report its timing once and maybe queue the guide.
			if (start != 0) {
				log.info("render", "ready", "ms", SystemClock.uptimeMillis() - start,
						"quality", quality.name(), "frame_budget_kb", renderer.frameKiB());
				Log.i(TAG, "car ms=" + (SystemClock.uptimeMillis() - start));
				if (host.priority == 0 && !desk.guideSeen)
					worker.postDelayed(showGuide, 800);
				start = 0;
			}
			worker.removeCallbacks(effect);
			// Frames run continuously while anything changes; otherwise weather is polled every 66
			// ms. Example for the blink: now = 1000 gives 1000 % 380 = 240, so the next frame is
			// at 1140.
			if (ready || camera || animated || weather) request();
			else if (renderer.weatherActive() && !orbit.held())
				worker.postAtTime(effect, now + 66);
			else if (desk.state.left || desk.state.right)
				// Indicator blink, aligned to 380 ms steps.
				worker.postAtTime(effect, now + 380 - now % 380);
		} catch (Exception error) {
			log.error("egl", "render_failed", error);
			Log.e(TAG, "render", error);
			// Releasing everything means the next request rebuilds EGL, the renderer and the model
			// from scratch.
			release();
		}
	}

	final class Host {
		Surface surface;
		final int priority;
		int width;
		int height;
		boolean visible;

		Host(int priority) { this.priority = priority; }

		void show(boolean value) {
			visible = value;
			select(this);
		}

		void resize(SurfaceHolder holder, int width, int height) {
			this.width = width;
			this.height = height;
			// A zero-sized holder counts as having no surface, so the host drops out of selection.
			surface = width > 0 && height > 0 ? holder.getSurface() : null;
			select(this);
		}

		void redraw() {
			if (current == this) request();
		}

		/**
		 * Blocks the caller until the worker has unbound this host; posting at the front of the
		 * queue jumps ahead of pending frames that might still touch the surface.
		 */
		void destroy() {
			surface = null;
			select(this);
			var done = new CountDownLatch(1);
			worker.postAtFrontOfQueue(() -> {
				if (bound == this) unbind();
				done.countDown();
			});
			try { done.await(); } catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			}
		}

		void touch(MotionEvent event) {
			var live = orbit;
			// Once the user has agreed, touches are ignored at background quality because no model
			// is loaded.
			if (current != this || live == null
					|| quality == Quality.BACKGROUND && desk.agreed) return;
			var action = event.getActionMasked();
			if (desk.agreed) desk.reports.touch(action);
			if (action == MotionEvent.ACTION_DOWN) {
				worker.removeCallbacks(reset);
				dragged = false;
			}
			// The desk gets the event first. On release it redraws and, unless the panel is open,
			// queues a camera reset after 30 seconds.
			if (desk.touch(event, width, height, priority == 1, live.inspecting())) {
				if (action == MotionEvent.ACTION_UP) {
					dirty = true;
					request();
					if (!desk.open)
						worker.postDelayed(reset, 30000);
				}
				return;
			}
			var before = live.inspecting();
			if (live.touch(event, width, height, desk.state.tyres)) {
				if (!before && live.inspecting()) desk.reports.tyres();
				// dragged, cleared on ACTION_DOWN, limits the rotation report to one per gesture.
				if (action == MotionEvent.ACTION_MOVE && !dragged) {
					desk.reports.rotation();
					dragged = true;
				}
				dirty = true;
				request();
			}
			if (action == MotionEvent.ACTION_UP)
				worker.postDelayed(reset, 30000);
		}
	}
}
