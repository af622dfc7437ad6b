import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that starts the game: it shows the one GameCanvas and starts its thread. The canvas
 * uses display for its name-entry form and calls destroyApp when the player exits.
 */
public final class GameMid extends MIDlet {
	// 显示屏
	Display display;
	// 游戏画布
	private GameCanvas canvas;

	protected void startApp() throws MIDletStateChangeException {
		// A start after pauseApp shows the same canvas again; its thread is still running.
		if (canvas == null) {
			display = Display.getDisplay(this);
			canvas = new GameCanvas(this);
			display.setCurrent(canvas);
			canvas.startThread();
		} else {
			display.setCurrent(canvas);
		}
	}

	protected void pauseApp() {
		// The canvas pauses play and music itself in hideNotify.
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}
}
