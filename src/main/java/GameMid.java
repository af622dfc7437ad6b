import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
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
	// 暂停时显示的画面：游戏画布或名字输入表单
	private Displayable shown;

	protected void startApp() throws MIDletStateChangeException {
		// A start after pauseApp shows again what was shown, the canvas (its thread is still
		// running) or the name form.
		if (canvas == null) {
			display = Display.getDisplay(this);
			canvas = new GameCanvas(this);
			display.setCurrent(canvas);
			canvas.startThread();
		} else {
			display.setCurrent(shown);
			if (shown == canvas) {
				canvas.showNotify();
			}
		}
	}

	protected void pauseApp() {
		// The host may pause without hiding the canvas (MicroEmulator does when its window is
		// minimized), so the canvas is told here: play moves to the pause screen, music stops.
		shown = display.getCurrent();
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}
}
