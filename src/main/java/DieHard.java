import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game's canvas and runs the game on a thread of its own. */
public final class DieHard extends MIDlet implements Runnable {

	public static InputKeys canvas;

	protected void startApp() {
		if (canvas != null)
			return;
		InputKeys.midlet = this;
		canvas = new InputKeys();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	public void run() {
		GameMain.runGame();
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
