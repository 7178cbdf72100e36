/*
 * Shows a full-screen splash image chosen by screen width, then moves to the playlist after three
 * seconds or on the first key or pointer press. Both paths end in dismiss, which cancels the
 * shared timer before switching screens.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SplashScreen extends Canvas {
	private MP3Player mp3Player;
	private Timer timer = new Timer();

	public SplashScreen(MP3Player mp3Player) {
		this.mp3Player = mp3Player;

		setFullScreenMode(true);
	}

	protected void keyPressed(int keyCode) {
		dismiss();
	}

	protected void paint(Graphics g) {
		// A 176-pixel-wide screen, for example, fails this test and gets the 208x208 image.
		if (getWidth() < 150) { // 128x160
			g.drawImage(mp3Player.getImage("Splash Screen_128x160"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		} else if (getWidth() < 220){ // 208x208
			g.drawImage(mp3Player.getImage("Splash Screen_208x208"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		} else if (getWidth() < 290){ // 240x320
			g.drawImage(mp3Player.getImage("Splash Screen_240x320"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		} else if (getWidth() > 300){ // 320x480
			g.drawImage(mp3Player.getImage("Splash Screen_320x480"), getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		}


	}

	protected void pointerPressed(int x, int y) {
		dismiss();
	}

	protected void showNotify() {
		try {
			// A cancelled Timer rejects new tasks with IllegalStateException, which is caught here
			// if the screen is shown again after dismiss.
			timer.schedule(new CountDown(this), 3000);
		} catch (IllegalStateException e) {
			e.getMessage();
		}
	}

	private void dismiss() {
		// Cancelling first stops a pending countdown from switching screens again.
		timer.cancel();
		mp3Player.getDisplay().setCurrent(mp3Player.getLstPlayList());
	}

	private static class CountDown extends TimerTask {
		final SplashScreen screen;

		private CountDown(SplashScreen screen) {
			this.screen = screen;
		}

		public void run() {
			screen.dismiss();
		}
	}
}
