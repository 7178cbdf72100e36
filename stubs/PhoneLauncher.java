import org.microemu.app.Main;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Stand-in for the phone's "Application access: Always allowed" setting: grants the MIDlet the file
 * and HTTP permissions, which MicroEmulator refuses until told, then runs MicroEmulator's window
 * with the given arguments.
 */
public class PhoneLauncher {
	public static void main(String[] args) {
		MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.read", 1);
		MIDletSystemProperties.setPermission("javax.microedition.io.Connector.file.write", 1);
		MIDletSystemProperties.setPermission("javax.microedition.io.Connector.http", 1);
		Main.main(args);
	}
}
