/*
 * Tests playback. Each test writes songs straight into the music folder as N.mp3, N being the
 * playlist index, then starts the phone and selects a title. It checks the MIDlet's public static
 * fields player, volumeLevel and volumeControl and the playing canvas's private strCurrentPlaying.
 * Songs repeated five times last through a test; a single copy lets the end of media come quickly.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PlayTest {
	/**
	 * These are the titles at playlist indices 0 to 2 and also the file names in stubs/songs.
	 */
	static final String[] SONGS = {"Blessings From The Vedas", "Gayatri For High Blood Pressure", "Inner Voice Signature Shlok"};

	@Before
	public void newPhone() {
		Phone.reset();
		// reset deletes the whole home folder, so the music folder must be made again before songs
		// are written into it.
		Phone.MUSIC.mkdirs();
	}

	/** Puts a served song into the music folder as N.mp3, its frames repeated to make it longer. */
	static void song(int index, int times) throws Exception {
		byte[] frames = Files.readAllBytes(new File("stubs/songs/" + SONGS[index] + ".mp3").toPath());
		FileOutputStream out = new FileOutputStream(new File(Phone.MUSIC, index + ".mp3"));
		// Copies are written back to back, so the player decodes them one after another as a
		// longer stream.
		for (int i = 0; i < times; i++) {
			out.write(frames);
		}
		out.close();
	}

	static Phone startAndPlay(int index) throws Exception {
		Phone phone = DownloadTest.startAndSelect(index);
		phone.waitFor("Playing");
		return phone;
	}

	Player player(Phone phone) throws Exception {
		return (Player) phone.field("player");
	}

	int level(Phone phone) throws Exception {
		int level = ((Integer) phone.field("volumeLevel")).intValue();
		// Every read of the level also asserts that the MIDlet's stored level and its
		// VolumeControl agree.
		assertEquals(level, ((VolumeControl) phone.field("volumeControl")).getLevel());
		return level;
	}

	static String playing(Displayable canvas) throws Exception {
		// getDeclaredField looks only at the runtime class, so the screen passed in must itself
		// declare strCurrentPlaying.
		Field f = canvas.getClass().getDeclaredField("strCurrentPlaying");
		f.setAccessible(true);
		return (String) f.get(canvas);
	}

	@Test
	public void selectingADownloadedTitlePlaysItAtHalfVolume() throws Exception {
		song(1, 5);
		Phone phone = startAndPlay(1);
		assertEquals(SONGS[1], playing(phone.current()));
		assertEquals(Player.STARTED, player(phone).getState());
		// A fresh phone plays at level 50.
		assertEquals(50, level(phone));
	}

	@Test
	public void volumeChangesByFiveWithinZeroAndHundred() throws Exception {
		song(0, 5);
		final Phone phone = startAndPlay(0);
		// Up takes the level from 50 to 55; Down takes it back to 50, and the down key then brings
		// it to 45.
		phone.choose("Up");
		assertEquals(55, level(phone));
		phone.choose("Down");
		phone.key(-2);
		Phone.await("key down", () -> ((VolumeControl) phone.field("volumeControl")).getLevel() == 45);
		assertEquals(45, level(phone));
		// From 45, nine presses reach 0, and the remaining three leave it at 0, so the level never
		// goes negative.
		for (int i = 0; i < 12; i++) {
			phone.choose("Down");
		}
		assertEquals(0, level(phone));
		// Twenty up-key presses from 0 would reach 100; the extra Up must then leave it at 100.
		for (int i = 0; i < 20; i++) {
			phone.key(-1);
		}
		phone.choose("Up");
		// Key presses go through the emulator's event queue, so the level is polled until all of
		// them have been handled.
		Phone.await("key up", () -> ((VolumeControl) phone.field("volumeControl")).getLevel() == 100);
		assertEquals(100, level(phone));
	}

	@Test
	public void pauseResumeBackAndAnotherTitle() throws Exception {
		song(0, 5);
		song(2, 5);
		Phone phone = startAndPlay(0);
		Player first = player(phone);
		phone.choose("Pause");
		// Pausing stops the player without closing it and replaces the Pause command with Resume.
		assertEquals(Player.PREFETCHED, first.getState());
		assertNull(phone.command("Pause"));
		phone.choose("Resume");
		assertEquals(Player.STARTED, first.getState());
		assertNotNull(phone.command("Pause"));
		phone.choose(" Playlist");
		phone.select(0);
		phone.waitFor("Playing");
		// Selecting the title already playing keeps the same Player instead of opening the file
		// again.
		assertSame(first, player(phone));
		phone.choose(" Playlist");
		phone.select(2);
		Phone.await("the second title", () -> player(phone) != first);
		// Switching to another title must close the old player.
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(Player.STARTED, player(phone).getState());
		assertEquals(SONGS[2], playing(phone.waitFor("Playing")));
	}

	@Test
	public void atTheEndTheNextDownloadedTitlePlaysThenNothing() throws Exception {
		song(0, 1);
		song(1, 1);
		Phone phone = startAndPlay(0);
		Player first = player(phone);
		// With single copies, title 0 ends quickly and the MIDlet moves on to the next downloaded
		// title, 1, by itself.
		Phone.await("the next title", () -> player(phone) != first);
		assertEquals(SONGS[1], playing(phone.current()));
		final Player second = player(phone);
		assertEquals(Player.STARTED, second.getState());
		// Only titles 0 and 1 exist, so after title 1 ends no new player may start. The sleep
		// gives a wrongly started one time to appear, and the finished player must stay
		// PREFETCHED.
		Phone.await("the end", () -> second.getState() != Player.STARTED);
		Thread.sleep(300);
		assertSame(second, player(phone));
		assertEquals(Player.PREFETCHED, second.getState());
	}

	@Test
	public void pausingTheAppStopsTheSongAndResumingGoesOn() throws Exception {
		song(0, 5);
		Phone phone = startAndPlay(0);
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		// Calling pauseApp and startApp directly imitates the system pausing and resuming the
		// MIDlet.
		access.pauseApp();
		assertEquals(Player.PREFETCHED, player(phone).getState());
		access.startApp();
		assertEquals(Player.STARTED, player(phone).getState());
	}

	@Test
	public void exitStoresTheLevelAndTheNextStartPlaysAtIt() throws Exception {
		song(0, 5);
		Phone phone = startAndPlay(0);
		phone.choose("Up");
		phone.choose(" Playlist");
		phone.waitFor(" Playlist");
		// The record stores under the home folder outlive Exit within a test, so the next start
		// reads back the level of 55 set by one Up.
		phone.choose("Exit");
		Phone next = Phone.startToPlaylist();
		assertEquals(55, ((Integer) next.field("volumeLevel")).intValue());
		next.select(0);
		next.waitFor("Playing");
		assertEquals(55, level(next));
	}

	@Test
	public void aFileThatIsNotMP3EndsInAnAlert() throws Exception {
		// These bytes hold no MP3 frame, so creating the player fails and the MIDlet must show an
		// alert.
		Files.write(new File(Phone.MUSIC, "1.mp3").toPath(), "not a song".getBytes());
		Phone phone = DownloadTest.startAndSelect(1);
		Phone.await("the alert", () -> phone.current() instanceof Alert);
		assertTrue(((Alert) phone.current()).getString().startsWith("Error Playing Song"));
	}

	@Test
	public void selectingATitleTwiceQuicklyStartsOnePlayer() throws Exception {
		song(0, 1);
		song(1, 1);
		song(2, 5);
		Phone phone = startAndPlay(2);
		phone.choose(" Playlist");
		// Title 2 plays first, so selecting title 0 is a real switch; a second player would not be
		// paused below.
		phone.selectTwice(0);
		phone.waitFor("Playing");
		phone.choose("Pause");
		// During the wait an unpaused second player would run single-copy title 0 to its end and
		// move the canvas on to title 1.
		Thread.sleep(3000);
		assertEquals(SONGS[0], playing(phone.current()));
	}
}
