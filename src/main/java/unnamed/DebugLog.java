/*
 * Logs text to standard output and shows an alert over the current screen after logging its text;
 * one constructor builds a titled error alert, the other an info alert that modal keeps up until
 * dismissed.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** The game's log, and the alerts that show an error over the current screen. */
public final class DebugLog {
	public static void append(String text) {
		System.out.println(text);
	}

	public DebugLog(Display display, String title, String text) {
		show(display, new Alert(title, text, null, AlertType.ERROR));
	}

	public DebugLog(Display display, String text, boolean modal) {
		Alert alert = new Alert(null, text, null, AlertType.INFO);
		if (modal) alert.setTimeout(Alert.FOREVER);
		show(display, alert);
	}

	private static void show(Display display, Alert alert) {
		append(alert.getString());
		Displayable current = display.getCurrent();
		// With no current screen, or an alert already shown, there is no screen to return to, and
		// setCurrent(alert, next) rejects an Alert as next.
		if (current == null || current instanceof Alert) display.setCurrent(alert);
		else display.setCurrent(alert, current);
	}
}
