/*
 * Tests start-up in the emulator, each from an empty home folder. The cases are the splash screen
 * and the eight-title playlist, the permission request when file and HTTP access are refused, the
 * alert when the file system has no storage, the About screen and exit.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
	@Before
	public void newPhone() {
		Phone.reset();
	}

	@Test
	public void startShowsSplashThenPlaylistAndMakesMusicFolder() throws Exception {
		Phone phone = Phone.start(true);
		// The splash screen has no title, so waitFor(null) finds it; key 49, the '1' key,
		// dismisses it.
		assertEquals("SplashScreen", phone.waitFor(null).getClass().getName());
		phone.key(49);
		List list = (List) phone.waitFor(" Playlist");
		assertEquals(8, list.size());
		assertEquals("Blessings From The Vedas", list.getString(0));
		assertEquals("Vedic Richa Raag Charukeshi", list.getString(7));
		assertTrue(Phone.MUSIC.isDirectory());
	}

	@Test
	public void withoutPermissionsAsksForThem() throws Exception {
		Phone phone = Phone.start(false);
		phone.waitFor("Request permissions");
		assertNotNull(phone.command("Exit"));
		// With permissions refused, the MIDlet must stop before making the music folder.
		assertFalse(Phone.MUSIC.exists());
	}

	@Test
	public void withoutStorageWarnsThenShowsPlaylist() throws Exception {
		// Making only the filesystem folder, with no storage folder such as e inside it, leaves
		// the file system without roots.
		new File(Phone.HOME, ".microemulator/filesystem").mkdirs();
		final Phone phone = Phone.start(true);
		Phone.await("the alert", () -> phone.current() instanceof Alert);
		assertTrue(((Alert) phone.current()).getString().startsWith("Could not get any storages for storing music."));
		// The select key dismisses the alert.
		phone.key(-5);
		assertEquals(8, ((List) phone.waitFor(" Playlist")).size());
	}

	@Test
	public void aboutUsShowsLogoAndGoesBack() throws Exception {
		Phone phone = Phone.startToPlaylist();
		phone.choose("About Us");
		final Form about = (Form) phone.waitFor("About us");
		final Image logo = ((ImageItem) about.get(about.size() - 1)).getImage();
		// The logo is scaled after the form appears, so its width is polled until it equals the
		// form width minus 5.
		Phone.await("the logo scaled to the width", () -> logo.getWidth() == about.getWidth() - 5);
		phone.choose(" Playlist");
		phone.waitFor(" Playlist");
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception {
		Phone phone = Phone.startToPlaylist();
		phone.choose("Exit");
		// After Exit, the emulator no longer reports this MIDlet as current.
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
