/*
 * Plays the game headless in MicroEmulator as one ordered session, each test starting from the
 * screen the one before it left. startEmulator boots the host once and keeps the MIDlet's class
 * loader, and every lookup of a game class, field or method goes through it by reflection. Menu
 * tests send real key events and wait for the game thread to react. Level tests take the lock that
 * InputKeys' static synchronized methods use, so the game thread stops at its next poll. They then
 * rebuild a level with level() and step it with frame(), which repeats the level loop's per-frame
 * calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the game in MicroEmulator's headless host and plays it: keys go to the game's canvas, and
 * the game's statics are read by reflection through the MIDlet's class loader. The tests run in
 * name order, as one session of play. Scenes in a level are set up and played while the game
 * thread is held at its key poll, by the same calls its level loop makes each frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DieHardTest {

	/**
	 * A class loaded by another loader would be a separate class with its own statics, so every
	 * game class is looked up through this one.
	 */
	static ClassLoader loader;
	static Object canvas;
	/**
	 * Which key indices frame() held on its previous call, so that it can set the pressed bit only
	 * on the first frame of a hold; level() clears it.
	 */
	static boolean[] down = new boolean[19];

	@BeforeClass
	public static void startEmulator() throws Exception {
		// The loader stays set after the first start, so the host is booted at most once in the
		// JVM.
		if (loader != null)
			return;
		// The descriptor has no jar URL or size, since the classes come from target/classes
		// through --appclasspath.
		File jad = new File("target/test.jad");
		Files.write(jad.toPath(), ("MIDlet-1: DieHard, , DieHard\nMIDlet-Name: DieHard\nMIDlet-Vendor: test\n"
				+ "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n")
				.getBytes("UTF-8"));
		// Set before the host starts, so that AWT never asks for a display.
		System.setProperty("java.awt.headless", "true");
		// Record stores are kept in memory, so the save that a03 and a17 read back lives only as
		// long as this run.
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/classes",
				"--propertiesjad", jad.getPath(), "DieHard" });
		loader = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// DieHard.canvas is set by startApp; it receives every keyPressed and keyReleased that the
		// tests send.
		canvas = get("DieHard", "canvas");
	}

	// === reflection and keys ===

	static Class<?> cls(String name) {
		try {
			return loader.loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(Class<?> c, String name) throws Exception {
		// getDeclaredField sees only fields declared on this exact class; setAccessible reaches
		// private ones such as MapCamera.map.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String c, String name) throws Exception {
		return field(cls(c), name).get(null);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static int num(String c, String name) throws Exception {
		return ((Number) get(c, name)).intValue();
	}

	static int num(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static void put(Class<?> c, Object o, String name, Object v) throws Exception {
		Field f = field(c, name);
		// Field.set does not narrow, so an Integer written to a short field would throw. Numbers
		// are therefore converted to the field's own type: 40 written to a short becomes Short 40.
		// Booleans, arrays and other objects are passed as they are.
		if (v instanceof Number) {
			Number n = (Number) v;
			Class<?> t = f.getType();
			v = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
					: t == long.class ? (Object) n.longValue() : (Object) n.intValue();
		}
		f.set(o, v);
	}

	static void set(String c, String name, Object v) throws Exception {
		put(cls(c), null, name, v);
	}

	static void set(Object o, String name, Object v) throws Exception {
		put(o.getClass(), o, name, v);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		// A String or Class target names a static method; any other object is the receiver of an
		// instance method, looked up on its runtime class.
		boolean statics = target instanceof String || target instanceof Class;
		Class<?> c = target instanceof String ? cls((String) target)
				: target instanceof Class ? (Class<?>) target : target.getClass();
		// Methods match by name and argument count only, and the first one listed wins. For
		// same-count overloads such as InputKeys.held(int) and held(int[]), the list order
		// decides, which is why b03 looks held up by its exact type.
		for (Method m : c.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				Class<?>[] p = m.getParameterTypes();
				// Number arguments are narrowed in place to the parameter's type: setAnim gets
				// byte 7 from call(player(), "setAnim", 7).
				for (int i = 0; i < args.length; i++)
					if (args[i] instanceof Number)
						args[i] = p[i] == byte.class ? (Object) ((Number) args[i]).byteValue()
								: p[i] == short.class ? (Object) ((Number) args[i]).shortValue()
										: (Object) ((Number) args[i]).intValue();
				return m.invoke(statics ? null : target, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** Presses and releases a key code on the game's canvas. */
	static void key(int code) throws Exception {
		// Each wait of 120 ms covers three of the game's 40 ms frames, so a poll sees the press
		// before the release, and the release before the next key.
		call(canvas, "keyPressed", code);
		Thread.sleep(120);
		call(canvas, "keyReleased", code);
		Thread.sleep(120);
	}

	static void keys(int... codes) throws Exception {
		for (int c : codes)
			key(c);
	}

	interface Check {
		boolean get() throws Exception;
	}

	/** Waits for the condition; a condition that throws is not met yet. */
	static void waitFor(String what, long ms, Check cond) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!met(cond)) {
			// Fails the test once the deadline has passed, and otherwise checks again every 20 ms.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static boolean met(Check cond) {
		// A null field or a failed cast while the game is still setting up counts as not met,
		// rather than failing the test.
		try {
			return cond.get();
		} catch (Exception e) {
			return false;
		}
	}

	static boolean is(String c, String name, int value) {
		return met(() -> num(c, name) == value);
	}

	/**
	 * True once level n (any level for -1) runs: set up by the game thread, painted once and not
	 * ending, so that a scene set up next does not race the level's own setup.
	 */
	static boolean playing(int n) {
		// Each part of the check reads the statics separately. A thread painting between the reads
		// can change one of them, so callers repeat the check through waitFor.
		return is("GameMain", "state", 5) && is("GameMain", "countdown", 0) && (n < 0 || is("GameMain", "levelIndex", n))
				&& met(() -> get("GameMain", "player") != null && (Boolean) get("GameMain", "paintedFrame"));
	}

	static Object player() throws Exception {
		return ((Object[]) get("MapCamera", "sprites"))[0];
	}

	/** A black 130 x 130 image to draw on. */
	static Object screen() throws Exception {
		// A new mutable image is white; a Graphics starts with black as its colour, so this fill
		// leaves every pixel black.
		Object img = call(cls("javax.microedition.lcdui.Image"), "createImage", 130, 130);
		Object g = call(img, "getGraphics");
		call(g, "fillRect", 0, 0, 130, 130);
		return img;
	}

	/** True when anything was drawn in the given rectangle of a screen(). */
	static boolean drawn(Object img, int x, int y, int w, int h) throws Exception {
		int[] rgb = new int[w * h];
		// getRGB fills rgb row by row with scan length w; masking off alpha means any pixel that
		// is not black counts as drawn.
		call(img, "getRGB", rgb, 0, w, x, y, w, h);
		for (int c : rgb)
			if ((c & 0xffffff) != 0)
				return true;
		return false;
	}

	// === scenes, played while the game thread waits at its key poll ===

	interface Scene {
		void run() throws Exception;
	}

	/** Runs the scene while the game thread is held at InputKeys.poll. */
	static void held(Scene s) throws Exception {
		// poll, setKey and clearInput are static synchronized, so they lock this same Class
		// object. While the scene runs, the game thread waits at its poll and key events from the
		// UI thread wait too.
		synchronized (cls("InputKeys")) {
			s.run();
		}
	}

	/**
	 * Starts a level afresh as the level loop does, as level n on level 0's map, and leaves only
	 * the player in it, at x, y.
	 */
	static void level(int n, int x, int y) throws Exception {
		// An open message is closed and the old tileset released before level 0's map is read
		// again. levelIndex is then set to n, so that resetLevel and the level rules work as on
		// level n.
		call("GameResources", "closeMessage");
		call("MapCamera", "endLevel");
		call("MapCamera", "setLevel", 0);
		set("GameMain", "levelIndex", n);
		call("GameMain", "resetLevel");
		set("GameMain", "hintTimer", -1);
		// Level 0's own sprites are switched off, so only what the scene spawns can touch or shoot
		// the player.
		Object[] sprites = (Object[]) get("MapCamera", "sprites");
		for (int i = 1; i < sprites.length; i++)
			set(sprites[i], "active", false);
		// The player type always takes slot 0, and start clears its speeds, timer and flags.
		call("MapCamera", "spawnSprite", 0, x, y, 0, 0, true);
		// With no key recorded as down, a key held on the first frame counts as a fresh press.
		java.util.Arrays.fill(down, false);
	}

	static Object spawn(int type, int x, int y, int a, int b) throws Exception {
		// Takes the first inactive slot from 1 up; with none free, the last slot is restarted.
		return call("MapCamera", "spawnSprite", type, x, y, a, b, true);
	}

	/** One frame of the level loop with the given key indices held. */
	static void frame(int... heldKeys) throws Exception {
		int[] states = (int[]) get("InputKeys", "keyStates");
		boolean[] now = new boolean[19];
		for (int k : heldKeys)
			now[k] = true;
		int hold = num("InputKeys", "holdFlags");
		for (int k = 0; k < 19; k++) {
			// Matches poll's encoding: frame(16) twice gives keyStates[16] 3, then 1.
			states[k] = (now[k] ? 1 : 0) | (now[k] && !down[k] ? 2 : 0);
			down[k] = now[k];
			// As in poll, a released key drops its bit from holdFlags, so it reports held again
			// after the next press.
			if (!now[k])
				hold &= ~(1 << k);
		}
		set("InputKeys", "holdFlags", hold);
		set("InputKeys", "frameCount", num("InputKeys", "frameCount") + 1);
		// Sprites then move only if no message is open, or the open one is timed, and the
		// inventory is closed.
		call("GameMain", "tick");
		if ((!(Boolean) get("GameMain", "messageOpen") || (Boolean) get("GameResources", "timedMessage"))
				&& !(Boolean) get("GameMain", "inventoryOpen"))
			call("MapCamera", "update");
	}

	static void frames(int n, int... heldKeys) throws Exception {
		for (int i = 0; i < n; i++)
			frame(heldKeys);
	}

	// Floor in level 0's open bottom rows: tiles 1-22 of rows 13-15.
	static final int X = 44;
	/**
	 * setLevel puts feet at tile × 8 + 7, and 111 = 13 × 8 + 7 is the bottom pixel of row 13; 44 =
	 * 5 × 8 + 4 is the middle of tile 5.
	 */
	static final int Y = 111;

	// === the jobs, in the order a person meets them ===

	@Test
	public void a01_startUpScreensLoadAndReachTheTitle() throws Exception {
		// Loading may take longer than any other wait in the session, so this one allows 30 s.
		waitFor("the title menu", 30000, () -> is("GameMain", "state", 4) && get("GameMain", "titleImage") != null);
		String[] texts = (String[]) get("GameResources", "texts");
		for (int i = 0; i < 138; i++)
			assertNotNull("text " + i, texts[i]);
		assertTrue(num("GameMain", "fadeTarget") > 8);
		assertNotNull(get("GameResources", "smallFont"));
		// Text 9 is the notice that PICKUP_NOTICES gives to pickup kind 5, ammo.
		assertTrue(texts[9].contains("8") && !texts[9].contains("5"));
		assertTrue(texts[20].contains("10"));
	}

	@Test
	public void a02_titleMenuMovesWithLeftAndRight() throws Exception {
		// -4 maps to index 18 (right) and -3 to 17 (left); a second left at entry 0 leaves the
		// cursor where it is.
		key(-4);
		assertEquals(1, num("GameResources", "cursorIndex"));
		key(-3);
		assertEquals(0, num("GameResources", "cursorIndex"));
		key(-3);
		assertEquals(0, num("GameResources", "cursorIndex"));
	}

	@Test
	public void a03_settingsAreKeptInTheSave() throws Exception {
		int music = num("GameResources", "musicOff");
		keys(-4, -5);
		assertEquals(2, num("GameResources", "menuIndex"));
		key(-5);
		assertEquals(1 - music, num("GameResources", "musicOff"));
		// 53 is the '5' key, which keyPressed also reports as fire.
		keys(-4, 53);
		assertEquals(0, num("GameResources", "vibrateOff"));
		set("GameResources", "musicOff", music);
		set("GameResources", "vibrateOff", 1);
		// loadSave writes the saved values back over the changed fields, which shows that both
		// toggles were written to the save.
		call("GameResources", "loadSave");
		assertEquals(1 - music, num("GameResources", "musicOff"));
		assertEquals(0, num("GameResources", "vibrateOff"));
		// Toggles both settings back to what they were before this test, then leaves through the
		// right soft key.
		keys(-3, -5, -4, 53);
		key(-7);
		assertEquals(0, num("GameResources", "menuIndex"));
	}

	@Test
	public void a04_helpAndAboutShowTheirTexts() throws Exception {
		keys(-4, -4, -5);
		assertEquals(4, num("GameResources", "menuIndex"));
		assertTrue(((String) get("GameResources", "menuText")).contains("Shoot"));
		held(() -> {
			set("GameResources", "messageHeight", 40); // as a closed message box leaves it
			Object img = screen();
			call("GameResources", "drawMenu", call(img, "getGraphics"));
			assertTrue("down arrow under the help text", drawn(img, 41, 111, 8, 4));
		});
		key(-7);
		keys(-4, -4, -4, -5);
		assertEquals(3, num("GameResources", "menuIndex"));
		assertTrue(((String) get("GameResources", "menuText")).contains("v1.0.0"));
		key(-7);
		keys(-3, -3, -3, -3);
		assertEquals(0, num("GameResources", "cursorIndex"));
	}

	@Test
	public void a05_newGameStartsLevelZero() throws Exception {
		// Fire on the first title entry starts a new game.
		key(-5);
		waitFor("level 0", 10000, () -> playing(0));
		waitFor("the player", 5000, () -> (Boolean) get(player(), "active"));
		assertEquals(200, num(player(), "health"));
	}

	@Test
	public void a06_arrowsMoveThePlayerAndTheViewFollows() throws Exception {
		held(() -> {
			level(0, X, Y);
			call("MapCamera", "follow", player());
			frames(40, 18);
			assertTrue(num(player(), "posX") > X + 30);
			assertEquals(2, num(player(), "direction"));
			// The view starts scrolling once the player passes the middle of the screen.
			assertTrue(num("MapCamera", "offsetX") > 0);
			// The target speed holds for one tick only, so with no key the speed falls by up to
			// ACCEL each tick until the player stands still.
			frames(10);
			int x = num(player(), "posX");
			frames(5);
			assertEquals(x, num(player(), "posX"));
			frames(60, 14);
			int y = num(player(), "posY");
			frames(10, 14);
			assertEquals("a wall stops the player", y, num(player(), "posY"));
			assertTrue(y > 80 && y < Y);
		});
	}

	@Test
	public void a07_shootingHitsTheNearerEnemyUntilItFalls() throws Exception {
		held(() -> {
			level(0, X, Y);
			// Up-right of the player, further than the other: a wrong distance would pick it.
			Object far = spawn(1, X + 20, Y - 20, 100, 1000);
			// paramB 1000 is the first enemy's shot delay in ticks, so neither enemy shoots during
			// the test.
			Object near = spawn(1, X + 14, Y, 50, 1000);
			set("GameMain", "ammo", 10);
			frames(3);
			for (int i = 0; i < 60 && (num(near, "stateFlags") & 64) == 0; i++)
				frame(16);
			assertTrue((num(near, "stateFlags") & 64) != 0);
			assertEquals(100, num(far, "health"));
			// Two shots from 10 rounds bring the near enemy's 50 health to its dying action.
			assertEquals(8, num("GameMain", "ammo"));
			// Eight death steps of four ticks each end after 32 ticks, when died() frees a
			// non-player slot; 40 frames leave some margin.
			frames(40);
			assertFalse((Boolean) get(near, "active"));
		});
	}

	@Test
	public void a08_outOfAmmoNoticeShowsOnce() throws Exception {
		held(() -> {
			level(0, X, Y);
			set("GameMain", "ammo", 0);
			set("GameMain", "flags", 0);
			frames(2, 16);
			assertTrue(((String) get("GameResources", "messageText")).contains("ammo"));
			call("GameResources", "closeMessage");
			frames(2);
			frames(2, 16);
			assertNull(get("GameResources", "messageText"));
		});
	}

	@Test
	public void a09_grenadeIsAimedThrownAndExplodes() throws Exception {
		held(() -> {
			level(0, X, Y);
			Object enemy = spawn(1, X + 40, Y, 100, 1000);
			set("GameMain", "grenades", 1);
			frames(2);
			// A hold of 21 frames on key 0 starts aiming; the empty frame() before each press
			// releases the key, so the next frame counts as a new press.
			frame(0);
			frames(20, 0);
			assertEquals("holding 0 aims", 5, num(player(), "action"));
			frame();
			frame(0);
			assertEquals("0 again puts it away", 0, num(player(), "action"));
			frame();
			frame(0);
			frame();
			assertEquals("a short press throws", 6, num(player(), "action"));
			frames(8);
			assertEquals(0, num("GameMain", "grenades"));
			Object[] sprites = (Object[]) get("MapCamera", "sprites");
			boolean flying = false;
			for (Object s : sprites)
				flying |= (Boolean) get(s, "active") && num(s, "type") == 11;
			assertTrue(flying);
			// A grenade explodes at its 18th tick. An enemy within 3 tiles (24 px) has flag 8, so
			// it takes 100 damage and dies with its 100 health.
			frames(20);
			assertTrue((num(enemy, "stateFlags") & 64) != 0);
			assertEquals(-1, num("GameMain", "dropX"));
		});
	}

	@Test
	public void a10_pickupsHostagesAndObjectivesCountDown() throws Exception {
		held(() -> {
			level(2, 20, Y);
			int hostagesLeft = num("GameMain", "hostagesLeft");
			// Kind 3 is gold, with paramB 4 as the amount added.
			spawn(5, 28, Y, 3, 4);
			frames(10, 18);
			assertEquals(4, num("GameMain", "gold"));
			assertTrue((Boolean) get("GameResources", "timedMessage"));
			call("GameResources", "closeMessage");
			assertFalse("arrows and soft-key labels draw again", (Boolean) get("GameResources", "timedMessage"));
			// paramA 19 is passed on to rescueHostage.
			spawn(2, 36, Y, 19, 0);
			frames(10, 18);
			assertEquals(hostagesLeft - 1, num("GameMain", "hostagesLeft"));
			assertFalse((Boolean) get("GameResources", "timedMessage"));
			// The right soft key, index 13, dismisses the untimed message that the rescue opened.
			frame(13);
			assertNull(get("GameResources", "messageText"));
			frame();
			set("GameMain", "objectivesLeft", 1);
			set("GameMain", "flags", 0);
			Object spot = spawn(3, 44, Y, 0, 0);
			// Each tick of touching the objective adds 2 to bubbleValue until it reaches
			// bubbleMax.
			for (int i = 0; i < 30 && !(Boolean) get("GameMain", "bubbleVisible"); i++)
				frame(18);
			assertTrue((Boolean) get("GameMain", "bubbleVisible"));
			frames(60, 17);
			assertEquals(0, num("GameMain", "objectivesLeft"));
			// objectivesLeft reaching 0 sets FLAG_OBJECTIVES_DONE, which this assert reads as bit
			// 1.
			assertEquals(1, num("GameMain", "flags") & 1);
			assertFalse((Boolean) get(spot, "active"));
			frame();
			frame(13);
			assertTrue((Boolean) get("GameMain", "inventoryOpen"));
			// Index 10 is the '*' key.
			frame(10);
			assertTrue((Boolean) get("GameMain", "showGoals"));
			frame();
			frame(13);
			assertFalse((Boolean) get("GameMain", "inventoryOpen"));
		});
	}

	@Test
	public void a11_messageSpotRunsItsOptionAndTheMapShowsInThePause() throws Exception {
		held(() -> {
			level(1, X, Y);
			int keyCount = num("GameMain", "keyCount");
			// The spot shows message entry 3 when the player walks onto it; the right soft key
			// answers it.
			spawn(6, X + 10, Y, 3, 0);
			frames(8, 18);
			assertTrue((Boolean) get("GameMain", "messageOpen"));
			frames(3);
			frame(13);
			assertEquals(keyCount + 1, num("GameMain", "keyCount"));
			assertFalse((Boolean) get("GameMain", "messageOpen"));
			spawn(6, X + 22, Y, 26, 0);
			frames(8, 18);
			frame();
			frame(13);
			assertTrue((Boolean) get("GameMain", "mapFound"));
			frame();
			frame(12);
			assertTrue((Boolean) get("GameMain", "paused"));
			assertEquals(7, num("GameResources", "menuIndex"));
			assertTrue((Boolean) get("GameMain", "hasOverlay"));
			// The pause menu has an overlay image, here after the map spot 26 was found.
			assertNotNull(get("GameMain", "overlayImage"));
		});
		// Sent as a real key after the lock is released, so the game thread sees it at its own
		// poll.
		key(-5);
		waitFor("the game to resume", 3000, () -> !(Boolean) get("GameMain", "paused"));
	}

	@Test
	public void a12_hintComesAndReadsWithTheRightSoftKey() throws Exception {
		held(() -> {
			level(1, X, Y);
			set("GameMain", "subState", 1);
			set("GameMain", "subTimer", 2);
			// Starting from subTimer 2, two calls are enough for the hint to appear.
			call("GameMain", "updateHint");
			call("GameMain", "updateHint");
			assertTrue((Boolean) get("GameMain", "hintShown"));
			assertEquals(22, num("GameMain", "hintIndex"));
			frame();
			frame(13);
			assertNotNull(get("GameResources", "messageText"));
		});
	}

	static final long MINUTE = 60000L;

	/** On level n, walks onto a spot with the timer message entry and answers it; the time set. */
	static long timerFromSpot(int n, int entry) throws Exception {
		level(n, X, Y);
		spawn(6, X + 10, Y, entry, 0);
		frames(8, 18);
		frame();
		frame(13);
		// The deadline is in System.currentTimeMillis time, so the difference is the time left in
		// ms.
		return (Long) get("GameMain", "deadline") - System.currentTimeMillis();
	}

	@Test
	public void a13_levelFiveTimerRunsOutAndRestartsTheLevel() throws Exception {
		held(() -> {
			long left = timerFromSpot(5, 34);
			assertTrue(left > 7 * MINUTE && left <= 8 * MINUTE);
			set("GameMain", "deadline", System.currentTimeMillis() - 1);
		});
		waitFor("the time-up message", 10000, () -> is("GameResources", "rightOption", 14));
		key(-7);
		// Restarting the level resets bonusTimer and deadline to -1.
		waitFor("the level to restart", 10000, () -> is("GameMain", "bonusTimer", -1) && playing(5));
		assertEquals(-1L, ((Long) get("GameMain", "deadline")).longValue());
	}

	@Test
	public void a14_levelEightTimerKillsThePlayer() throws Exception {
		held(() -> {
			long left = timerFromSpot(8, 36);
			assertTrue(left > 9 * MINUTE && left <= 10 * MINUTE);
			set("GameMain", "lives", 1);
			set("GameMain", "deadline", System.currentTimeMillis() - 1);
		});
		// With a life left, died() takes one, sets phase 4 and starts a 64-tick countdown.
		waitFor("the retry", 10000, () -> is("GameMain", "phase", 4));
		assertEquals(0, num("GameMain", "lives"));
		waitFor("level 8 again", 10000, () -> playing(8) && is("GameMain", "phase", 0));
	}

	@Test
	public void a15_exitEndsTheLevelSavesTheScoreAndStartsTheNext() throws Exception {
		held(() -> {
			level(0, X, Y);
			set("GameResources", "levelReached", 0);
			set("GameResources", "unlocked", false);
			set("GameMain", "gold", 2);
			set("GameMain", "flags", 3);
			spawn(4, X + 16, Y, 0, 0);
			frames(15, 18);
			// Outside level 9 the exit sets phase 0 with a countdown of 64.
			assertEquals(0, num("GameMain", "phase"));
			assertTrue(num("GameMain", "countdown") > 0);
		});
		waitFor("level 1", 10000, () -> playing(1) && is("GameResources", "levelReached", 1));
		assertEquals(100, ((byte[]) get("GameResources", "bestScores"))[0]);
		assertTrue((Boolean) get("GameResources", "unlocked"));
	}

	@Test
	public void a16_deathRetriesThenEndsTheGame() throws Exception {
		held(() -> {
			level(1, X, Y);
			set("GameMain", "lives", 0);
			Object enemy = spawn(1, X + 16, Y, 50, 0);
			set(player(), "health", 5);
			frames(200);
			assertTrue((num(player(), "stateFlags") & 64) != 0);
			// With no lives left, died() sets phase 3 instead of 4.
			assertEquals(3, num("GameMain", "phase"));
			assertNotNull(enemy);
		});
		waitFor("game over", 10000, () -> is("GameMain", "state", 6));
		keys(-5, -5);
		waitFor("two fire presses to cut the 6 s short", 2000, () -> is("GameMain", "state", 4));
	}

	@Test
	public void a17_continueListsLevelsWithTheirBestScore() throws Exception {
		assertTrue((Boolean) get("GameResources", "unlocked"));
		key(-5);
		assertEquals(10, num("GameResources", "menuIndex"));
		byte[] script = ((byte[][]) get("GameResources", "menuScripts"))[10];
		assertArrayEquals(new byte[] { 52, 50, 119, 1, 119, 0 }, script);
		set("GameResources", "bestScores", new byte[13]);
		call("GameResources", "loadSave");
		assertEquals(100, ((byte[]) get("GameResources", "bestScores"))[0]);
		key(-7);
		assertEquals("the unlocked title menu", 1, num("GameResources", "menuIndex"));
	}

	@Test
	public void a18_newGameAsksBeforeWipingProgress() throws Exception {
		// Right, then fire on the unlocked title's second entry, opens the confirmation menu 8;
		// the right soft key declines it.
		key(-4);
		key(-5);
		assertEquals(8, num("GameResources", "menuIndex"));
		key(-7);
		assertEquals(1, num("GameResources", "menuIndex"));
		assertEquals(100, ((byte[]) get("GameResources", "bestScores"))[0]);
		keys(-3, -3);
	}

	@Test
	public void a19_secretCodeGivesFullStock() throws Exception {
		keys(51, 57, 54, 50, 54, 52, 56, 51);
		assertTrue((Boolean) get("GameMain", "secretUnlocked"));
		held(() -> {
			level(3, X, Y);
			// '*' is held for 160 frames and then released.
			frames(160, 10);
			frame();
			assertEquals(100, num("GameMain", "ammo"));
			assertEquals(15, num("GameMain", "grenades"));
			assertEquals(3, num("GameMain", "flags") & 3);
		});
	}

	@Test
	public void a20_soundsQueueOnlyWithMusicOn() throws Exception {
		held(() -> {
			level(0, X, Y);
			set("GameResources", "musicOff", 1);
			set("GameResources", "queuedSound", -1);
			set("GameResources", "nextSound", -1);
			spawn(5, X + 8, Y, 5, 5);
			frames(6, 18);
			assertEquals(-1, num("GameResources", "queuedSound"));
			set("GameResources", "musicOff", 0);
			spawn(5, X + 24, Y, 5, 5);
			frames(12, 18);
			// touched() queues sound 3 for every pickup, but with music off the queue stays at -1.
			assertEquals(3, num("GameResources", "queuedSound"));
		});
	}

	@Test
	public void a21_endOfTheGameAfterLevelNine() throws Exception {
		keys(-5, -5);
		waitFor("a level", 10000, () -> playing(-1));
		held(() -> {
			level(9, X, Y);
			set("GameMain", "flags", 3);
			spawn(4, X + 16, Y, 0, 0);
			frames(15, 18);
			// On level 9 the exit sets phase 6 instead of 0.
			assertEquals(6, num("GameMain", "phase"));
		});
		waitFor("the end screen", 10000, () -> is("GameMain", "state", 6));
		keys(-5, -5);
		waitFor("the title", 10000, () -> is("GameMain", "state", 4));
	}

	// === rules the jobs rest on ===

	@Test
	public void b01_archiveEntriesReadBackWholeAcrossChunks() throws Exception {
		held(() -> {
			// Pack puts an entry starting at byte 5000 in bin2 (5000 / 4096 + 1) at offset 904.
			// Entries that start near the end of a chunk run into the next one, and must still
			// read back byte for byte.
			for (File f : new File("src/main/archive").listFiles())
				assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()),
						(byte[]) call("GameResources", "readResource", f.getName()));
			assertNull(call("GameResources", "readResource", "missing.png"));
		});
	}

	@Test
	public void b02_wrappedLinesFitTheirWidth() throws Exception {
		Object font = get("GameResources", "smallFont");
		String s = (String) call("GameResources", "wrapText", "Rescue the hostages and get out of the building", font,
				60);
		// Each line of wrapText output must measure under 60 px; with the breaks turned back into
		// spaces, the text must equal the input.
		for (String line : s.split("\\|"))
			assertTrue(line, (Integer) call(font, "stringWidth", line) < 60);
		assertEquals("Rescue the hostages and get out of the building", s.replace('|', ' ').trim());
	}

	@Test
	public void b03_heldKeyStaysSilentUntilReleased() throws Exception {
		held(() -> {
			Object cls = cls("InputKeys");
			Method held = cls("InputKeys").getMethod("held", int.class);
			call(canvas, "keyPressed", -3);
			call(cls, "poll");
			assertTrue((Boolean) held.invoke(null, 17));
			set("InputKeys", "holdFlags", 1 << 17);
			call(cls, "poll");
			assertFalse((Boolean) held.invoke(null, 17));
			call(canvas, "keyReleased", -3);
			// Releasing and polling clears bit 17, so the next press reads as held again; the
			// final release leaves no key down.
			call(cls, "poll");
			call(canvas, "keyPressed", -3);
			call(cls, "poll");
			assertTrue((Boolean) held.invoke(null, 17));
			call(canvas, "keyReleased", -3);
			call(cls, "poll");
		});
	}

	@Test
	public void b04_levelsHoldTheirHostagesObjectivesAndGoals() throws Exception {
		byte[] stats = (byte[]) get("GameMain", "levelStats");
		byte[][] goals = (byte[][]) get("GameMain", "goals");
		String[] counters = { "wood", "stone", "metal", "gold", "potion" };
		held(() -> {
			for (int n = 0; n < 10; n++) {
				call("MapCamera", "endLevel");
				call("MapCamera", "setLevel", n);
				int[] count = new int[12];
				for (String c : counters)
					set("GameMain", c, 0);
				for (Object s : (Object[]) get("MapCamera", "sprites"))
					if ((Boolean) get(s, "active")) {
						count[num(s, "type")]++;
						int kind = num(s, "paramA");
						// Pickups of kinds 0 to 4 add to the counters, so isGoalMet checks each
						// goal against all the stock the level holds.
						if (num(s, "type") == 5 && kind < 5)
							set("GameMain", counters[kind], num("GameMain", counters[kind]) + num(s, "paramB"));
					}
				byte[][] map = (byte[][]) get("MapCamera", "map");
				for (int r = 0; r < map.length; r++)
					for (int c = 0; c < map[r].length; c++)
						assertTrue("passage of " + n + " at " + c + "," + r, map[r][c] != 0 || inOpenSquare(map, r, c));
				if (n == 0)
					assertTrue("the start hint fits above the player",
							num(player(), "posY") - num("MapCamera", "offsetY") >= 24);
				assertEquals("player of " + n, 1, count[0]);
				assertEquals("exit of " + n, 1, count[4]);
				assertTrue("enemies of " + n, count[1] > 0);
				// levelStats holds four bytes per level: the hostage count first, then the
				// objective count.
				assertEquals("hostages of " + n, stats[n * 4], count[2]);
				assertEquals("objectives of " + n, stats[n * 4 + 1], count[3]);
				for (byte r : goals[n])
					assertTrue("goal " + r + " of " + n, (Boolean) call("GameMain", "isGoalMet", r));
			}
		});
	}

	@Test
	public void b05_hurtWhileWalkingUpKeepsWalking() throws Exception {
		held(() -> {
			level(1, X, Y);
			frames(4, 14);
			assertEquals(1, num(player(), "action"));
			// Action 7 is what an enemy's hit sets on the player; walking up must come back to
			// action 1.
			call(player(), "setAnim", 7);
			frames(6, 14);
			assertEquals(1, num(player(), "action"));
		});
	}

	/** True when the floor tile r, c lies in some 2 x 2 square of floor. */
	static boolean inOpenSquare(byte[][] map, int r, int c) {
		// Tries the up to four squares that have r, c as a corner; for r = 0, c = 0 only the
		// square down and right of it fits.
		for (int y = r - 1; y <= r; y++)
			for (int x = c - 1; x <= c; x++)
				if (y >= 0 && x >= 0 && y + 1 < map.length && x + 1 < map[y].length
						&& map[y][x] + map[y + 1][x] + map[y][x + 1] + map[y + 1][x + 1] == 0)
					return true;
		return false;
	}

	@Test
	public void b06_aDoorIsPassedByHoldingOneArrowInFrontOfIt() throws Exception {
		held(() -> {
			// Above the door of tiles 5-6 in row 7, half a tile off its middle.
			level(0, 52, 55);
			frames(30, 15);
			// Row 7 ends at y 63, so posY over 64 means the player went through the door row.
			assertTrue(num(player(), "posY") > 64);
		});
	}

	@Test
	public void b07_wrappedTextDrawsOnlyWholeLinesBetweenTopAndBottom() throws Exception {
		Object font = get("GameResources", "smallFont");
		int step = (Integer) call(font, "getLineHeight") + 2;
		Object img = screen();
		// The first line starts 3 px above the top, the fourth ends 1 px below the bottom.
		call(font, "drawWrapped", call(img, "getGraphics"), "HH|HH|HH|HH", 0, 7, 0, 10, 4 + 4 * step);
		assertFalse(drawn(img, 0, 0, 20, 10));
		assertTrue(drawn(img, 0, 10, 20, 2 * step));
		assertFalse(drawn(img, 0, 7 + 3 * step, 20, 10));
	}

	@Test
	public void b08_hudNumbersUpToAHundredShowBesideTheirSlot() throws Exception {
		Object img = screen();
		// A slot at x 113 draws its number at 121; a value over 99 starts 4 px further left.
		call("GameResources", "drawNumber", call(img, "getGraphics"), 121, 0, 100);
		// 100 gives three 4 px digits, starting at x 117, 121 and 125.
		for (int x = 117; x < 129; x += 4)
			assertTrue("digit at " + x, drawn(img, x, 0, 4, 8));
	}

	// === last: the game ends ===

	@Test
	public void z_exitShowsGoodbyeAndEndsTheMidlet() throws Exception {
		// Six lefts and then six rights move the cursor from wherever it is to the last title
		// entry.
		keys(-3, -3, -3, -3, -3, -3);
		keys(-4, -4, -4, -4, -4, -4);
		key(-5);
		assertEquals(7, num("GameMain", "screen"));
		waitFor("the game to end", 10000, () -> !(Boolean) get("GameMain", "running"));
	}
}
