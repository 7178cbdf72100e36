/*
 * Tests the download path end to end. Each test starts an emulated phone with an empty home
 * folder, points Java's HTTP proxy at a local song server and selects a playlist title. It then
 * watches the " Download" form, whose item 0 is a gauge labelled with progress and item 1 a status
 * text. A finished download must leave N.mp3 in the music folder, where N is the playlist index.
 * Two tests swap in a hand-built server, one to hold a response halfway and one to count requests.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloadTest {
	private HttpServer server;

	@Before
	public void newPhoneAndSongServer() throws Exception {
		Phone.reset();
		// Port 0 lets the system choose a free port, and proxy reads the real port back from the
		// server's address.
		server = SongServer.start(0, new File("stubs/songs"));
		proxy(server);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	static void proxy(HttpServer server) {
		// These standard proxy properties send the app's HTTP requests to the local server
		// whatever host it names. The server takes the song from the last path segment.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Starts the phone, dismisses the splash screen and selects a title. */
	static Phone startAndSelect(int index) throws Exception {
		Phone phone = Phone.startToPlaylist();
		phone.select(index);
		return phone;
	}

	@Test
	public void downloadSavesSongAndOffersPlay() throws Exception {
		Phone phone = startAndSelect(4);
		final Form form = (Form) phone.waitFor(" Download");
		Phone.await("Done!", () -> ((StringItem) form.get(1)).getText().endsWith("Done!"));
		byte[] served = Files.readAllBytes(new File("stubs/songs/Surya Kavach.mp3").toPath());
		// Integer division by 1000 is what the label is expected to use: a 123456-byte file gives
		// 123, so the label must begin "Downloading... 123 KB of 123".
		long kb = served.length / 1000;
		assertTrue(((Gauge) form.get(0)).getLabel().startsWith("Downloading... " + kb + " KB of " + kb));
		assertNotNull(phone.command("Play"));
		assertArrayEquals(served, Files.readAllBytes(new File(Phone.MUSIC, "4.mp3").toPath()));
		// A completed download must not leave a 4._a file beside the song.
		assertFalse(new File(Phone.MUSIC, "4._a").exists());
	}

	@Test
	public void songMissingOnServerEndsInError() throws Exception {
		// Title 6 is expected to have no file in stubs/songs, so the song server answers 404.
		Phone phone = startAndSelect(6);
		final Form form = (Form) phone.waitFor(" Download");
		Phone.await("the error", () -> ((StringItem) form.get(1)).getText().endsWith("Error: Could not find the song on server!"));
		assertNull(phone.command("Play"));
		// The music folder must exist and be empty: list() on a missing folder gives null, which
		// fails this comparison.
		assertArrayEquals(new String[0], Phone.MUSIC.list());
	}

	@Test
	public void selectingADownloadingTitleShowsItsFormAgain() throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			// The handler announces 4000 bytes but sends only 2000, then blocks on the latch, so
			// the download stays unfinished for the whole test.
			exchange.sendResponseHeaders(200, 4000);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[2000]);
			out.flush();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			out.write(new byte[2000]);
			out.close();
		});
		slow.start();
		proxy(slow);
		try {
			Phone phone = startAndSelect(0);
			Form form = (Form) phone.waitFor(" Download");
			// Going back and picking the same title while its transfer is blocked must bring back
			// the very same Form object.
			phone.choose(" Playlist");
			phone.select(0);
			Phone.await("the same download form", () -> phone.current() == form);
		} finally {
			// Opening the latch in finally lets the blocked handler finish its response even when
			// the test fails.
			release.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void selectingATitleTwiceQuicklyDownloadsItOnce() throws Exception {
		final byte[] song = Files.readAllBytes(new File("stubs/songs/Surya Kavach.mp3").toPath());
		final AtomicInteger requests = new AtomicInteger();
		HttpServer counting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final SongServer songs = new SongServer(new File("stubs/songs"));
		counting.createContext("/", exchange -> {
			requests.incrementAndGet();
			songs.handle(exchange);
		});
		counting.start();
		proxy(counting);
		try {
			Phone phone = Phone.startToPlaylist();
			// Both play commands are fired while the display's event lock is held, so the second
			// arrives before the first can show anything.
			phone.selectTwice(4);
			final Form form = (Form) phone.waitFor(" Download");
			Phone.await("Done!", () -> ((StringItem) form.get(1)).getText().endsWith("Done!"));
			// The pause gives a late second request time to reach the counter before it is
			// checked.
			Thread.sleep(500);
			assertEquals(1, requests.get());
			assertArrayEquals(song, Files.readAllBytes(new File(Phone.MUSIC, "4.mp3").toPath()));
		} finally {
			counting.stop(0);
		}
	}
}
