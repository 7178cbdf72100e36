package javax.microedition.media;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * Stand-in for the phone's media player (JSR-135 Manager), ahead of MicroEmulator's own on the
 * classpath, whose createPlayer(String) returns null. It reads the file through Connector and plays
 * it with SilentMP3Player: decoded for real, at the pace of its frames, with no sound device.
 */
public final class Manager {
	/**
	 * Only createPlayer(String) exists here. JSR-135's Manager also has createPlayer(InputStream,
	 * String).
	 */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
		try {
			return new SilentMP3Player(connection.openInputStream());
		} finally {
			connection.close();
		}
	}
}
