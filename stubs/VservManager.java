import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK's VservManager. It shows no ad: showAtStart() hands over to the
 * MIDlet's constructorMainApp() and startMainApp(), showAtEnd() to its notifyDestroyed().
 */
public class VservManager {
	private MP3Player midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = (MP3Player) midlet;
	}

	public void showAtStart() {
		midlet.constructorMainApp();
		midlet.startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
