import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Drives MP3Player in MicroEmulator's headless mode as the phone does. Each start loads the MIDlet's
 * classes afresh through MicroEmulator's own MIDlet class loader, so its static fields are read by name.
 */
class Phone {
	/**
	 * The nanoTime suffix gives each JVM its own home, so files from an earlier run are never
	 * read.
	 */
	static final File HOME = new File(System.getProperty("java.io.tmpdir"), "mp3player-phone-" + System.nanoTime());
	static final File MUSIC = new File(HOME, ".microemulator/filesystem/e/healing_hbp");
	static final String[] PERMISSIONS = {"javax.microedition.io.Connector.file.read",
			"javax.microedition.io.Connector.file.write", "javax.microedition.io.Connector.http"};

	MIDlet midlet;

	/** A phone as new: no files, no record stores. */
	static void reset() {
		delete(HOME);
		// MicroEmulator keeps its file system and, with "--rms file", its record stores under
		// user.home. It must be set before start().
		System.setProperty("user.home", HOME.getPath());
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		// listFiles() gives null for a plain or missing file, which ends the recursion.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/** Starts the MIDlet, with its permissions set to "Always allowed" or left unanswered. */
	static Phone start(boolean granted) throws Exception {
		for (int i = 0; i < PERMISSIONS.length; i++) {
			// 1 stands for "Always allowed", -1 for a question left unanswered.
			MIDletSystemProperties.setPermission(PERMISSIONS[i], granted ? 1 : -1);
		}
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--quiet", "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "MP3Player"});
		Phone phone = new Phone();
		phone.midlet = MIDletBridge.getCurrentMIDlet();
		// If the current MIDlet is unchanged after Headless.main, no new MP3Player came up.
		if (phone.midlet == before || !phone.midlet.getClass().getName().equals("MP3Player")) {
			throw new AssertionError("MP3Player did not start");
		}
		return phone;
	}

	/** Starts the MIDlet as allowed and dismisses its splash screen with a key. */
	static Phone startToPlaylist() throws Exception {
		Phone phone = start(true);
		// The splash screen is the screen without a title.
		phone.waitFor(null);
		phone.key(49);
		phone.waitFor(" Playlist");
		return phone;
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 5 s for the condition. */
	static void await(String what, Condition condition) throws Exception {
		// 100 tries 50 ms apart take about 5 s. The condition is checked once more after the last
		// sleep.
		for (int i = 0; i < 100 && !condition.holds(); i++) {
			Thread.sleep(50);
		}
		if (!condition.holds()) {
			throw new AssertionError("waited in vain for " + what);
		}
	}

	/** Waits until the current screen has this title (null: a screen without one). */
	Displayable waitFor(final String title) throws Exception {
		await("screen \"" + title + "\"", () -> current() != null
				&& (title == null ? current().getTitle() == null : title.equals(current().getTitle())));
		return current();
	}

	void key(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
	}

	/** Highlights a title of the playlist and presses the select key. */
	void select(int index) throws Exception {
		List list = (List) waitFor(" Playlist");
		list.setSelectedIndex(index, true);
		key(-5);
	}

	/** Selects a title twice while the display is busy, so that the first selection shows nothing before the second. */
	void selectTwice(int index) throws Exception {
		((List) waitFor(" Playlist")).setSelectedIndex(index, true);
		// While this thread holds the display's event-dispatcher lock, MicroEmulator cannot show
		// either selection, so both land before any screen change.
		Field events = Display.class.getDeclaredField("eventDispatcher");
		events.setAccessible(true);
		Field play = midlet.getClass().getDeclaredField("cmdPlay");
		play.setAccessible(true);
		synchronized (events.get(Display.getDisplay(midlet))) {
			for (int i = 0; i < 2; i++) {
				((CommandListener) midlet).commandAction((Command) play.get(midlet), current());
			}
			Thread.sleep(500);
		}
	}

	Command command(String label) throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(current());
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				return c;
			}
		}
		// Null means the current screen lacks the command. Tests use this to check that a command
		// is absent.
		return null;
	}

	/** Chooses a soft-key command of the current screen. */
	void choose(String label) throws Exception {
		Command c = command(label);
		if (c == null) {
			throw new AssertionError("no command \"" + label + "\" on " + current().getTitle());
		}
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, current());
	}

	Object field(String name) throws Exception {
		// getField finds only public fields, and get(null) only works for static ones.
		return midlet.getClass().getField(name).get(null);
	}
}
