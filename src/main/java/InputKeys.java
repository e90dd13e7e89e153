import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's full-screen canvas: the frame clock, the keys and the clip helpers. As a Runnable it
 * steps and renders the loading screen while loading is true.
 */
public final class InputKeys extends Canvas implements Runnable {

	public static MIDlet midlet;

	/** True while the canvas is shown. */
	public static volatile boolean ready;

	/** Loading-screen thread runs while this is true. */
	public volatile boolean loading = true;

	/** Time of the last step, on System.currentTimeMillis. */
	public long now;

	private static final int FRAME_MS = 40;

	// Key indices: 0-9 digits, 10 '*', 11 '#', 12 left soft, 13 right soft, 14 up, 15 down,
	// 16 fire, 17 left, 18 right.
	public static final int KEY_SCROLL_UP = 14;

	public static final int KEY_SCROLL_DOWN = 15;

	public static final int KEY_FIRE = 16;

	public static final int KEY_CURSOR_UP = 17;

	public static final int KEY_CURSOR_DOWN = 18;

	public static final int[] upKeys = { 2, 14 };

	public static final int[] downKeys = { 8, 15 };

	public static final int[] leftKeys = { 4, 17 };

	public static final int[] rightKeys = { 6, 18 };

	public static final int[] fireKeys = { 5, 16 };

	/** Per key: bit 1 held, bit 2 pressed since the last poll. */
	public static int[] keyStates = new int[19];

	private static boolean[] down = new boolean[19];

	private static boolean[] hit = new boolean[19];

	/** Counts polls, so once a frame; zeroed per level. */
	public static int frameCount;

	/** Keys whose bit is set are not reported held again until released. */
	public static int holdFlags;

	public InputKeys() {
		setFullScreenMode(true);
	}

	public void run() {
		while (loading) {
			step();
			render();
		}
	}

	/** Waits out the rest of the frame, then sets now. */
	public void step() {
		long wait = now + FRAME_MS - System.currentTimeMillis();
		if (wait > 0)
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		now = System.currentTimeMillis();
	}

	/** Repaints and waits for the paint. */
	public void render() {
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		GameMain.paint(g);
	}

	protected void showNotify() {
		ready = true;
	}

	protected void hideNotify() {
		ready = false;
	}

	private static int keyIndex(int code) {
		if (code >= 48 && code <= 57)
			return code - 48;
		switch (code) {
			case 42:
				return 10;
			case 35:
				return 11;
			case -6:
				return 12;
			case -7:
				return 13;
			case -1:
				return 14;
			case -2:
				return 15;
			case -5:
				return 16;
			case -3:
				return 17;
			case -4:
				return 18;
		}
		return -1;
	}

	protected void keyPressed(int code) {
		setKey(keyIndex(code), true);
		// 5 is fire too, so that it selects in the menus like Enter.
		if (code == 53)
			setKey(KEY_FIRE, true);
	}

	protected void keyReleased(int code) {
		setKey(keyIndex(code), false);
		if (code == 53)
			setKey(KEY_FIRE, false);
	}

	private static synchronized void setKey(int k, boolean pressed) {
		if (k < 0)
			return;
		down[k] = pressed;
		if (pressed)
			hit[k] = true;
	}

	/** Turns the recorded keys into keyStates; once a frame. */
	public static synchronized void poll() {
		frameCount++;
		for (int k = 0; k < keyStates.length; k++) {
			keyStates[k] = (down[k] ? 1 : 0) | (hit[k] ? 2 : 0);
			hit[k] = false;
			if (!down[k])
				holdFlags &= ~(1 << k);
		}
	}

	public static synchronized void clearInput() {
		for (int k = 0; k < keyStates.length; k++) {
			keyStates[k] = 0;
			down[k] = false;
			hit[k] = false;
		}
	}

	public static boolean held(int k) {
		return (keyStates[k] & 1) != 0 && (holdFlags & 1 << k) == 0;
	}

	public static boolean held(int[] keys) {
		for (int i = 0; i < keys.length; i++)
			if (held(keys[i]))
				return true;
		return false;
	}

	public static boolean wasPressed(int k) {
		return (keyStates[k] & 2) != 0;
	}

	public static boolean wasPressed(int[] keys) {
		for (int i = 0; i < keys.length; i++)
			if (wasPressed(keys[i]))
				return true;
		return false;
	}

	/** The whole 130 x 130 screen. */
	public static void resetClip(Graphics g) {
		g.setClip(0, 0, 130, 130);
	}

	/** The 130 x 96 play area. */
	public static void prepare(Graphics g) {
		g.setClip(0, 0, 130, 96);
	}
}
