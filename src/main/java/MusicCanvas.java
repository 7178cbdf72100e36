/*
 * Shows the now-playing screen: the current title, a centred wallpaper, the volume and a help
 * line, and lets the user change volume or pause and resume playback. Key presses and the Up/Down
 * commands both go through adjustvolume, which changes the static volume fields shared in
 * MP3Player. Pause and Resume swap places on the command bar, and Playlist returns to the parent
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MusicCanvas extends Canvas implements CommandListener
{
	Displayable parent = null;
	/**
	 * Used for the Display lookup and, cast to MP3Player, to load the wallpaper image.
	 */
	MIDlet midlet = null;
	private String strCurrentPlaying = "";
	private Command cmdDown = new Command ("Down", Command.ITEM, 4);
	private Command cmdUp = new Command ("Up", Command.ITEM, 3);
	/**
	 * The constructor adds neither Pause nor Resume; addPauseCommand puts Pause on screen, and the
	 * two then swap in commandAction.
	 */
	private Command cmdPause = new Command ("Pause", Command.ITEM,2);
	private Command cmdResume = new Command ("Resume", Command.ITEM,2);
	private Command playList = new Command (" Playlist", Command.BACK,1);

	public MusicCanvas(Displayable parent, MIDlet midlet)
	{
		this.parent = parent;
		this.midlet = midlet;
		setTitle("Playing");
		addCommand(cmdUp);
		addCommand(cmdDown);
		addCommand(playList);
		setCommandListener (this);
	}

	protected void paint(Graphics g)
	{
		g.setColor(0x5fcbfb);
		g.fillRect(0,0,getWidth(),getHeight());
		Font f = g.getFont();
		g.setColor(0,0,0);
		g.drawString(" "+strCurrentPlaying, 0,0,Graphics.TOP|Graphics.LEFT);

		try
		{
			// A missing image or a midlet that is not an MP3Player throws here; the exception is
			// swallowed so the volume text below still draws.
			g.drawImage(((MP3Player)midlet).getImage("wall"),
					getWidth()/2, getHeight()/2,
					Graphics.VCENTER | Graphics.HCENTER);
		}
		catch (Exception e)
		{
		}

		// Raised one font height plus 5 pixels so it sits just above the help line drawn at the
		// bottom edge.
		g.drawString("Volume: "+MP3Player.volumeLevel+"%",
				getWidth(), getHeight()-(f.getHeight() + 5),
				Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString("UP/DOWN: Inc/Dec. Vol.",
				getWidth(), getHeight(),
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	protected void keyPressed(int keycode)
	{
		// device-specific key codes for the up / down navigation keys
		if (keycode == -1)
		{
			adjustvolume (5);
			repaint();
		}
		else if (keycode == -2)
		{
			adjustvolume (-5);
			repaint();
		}
	}

	/**
	 * Applies the step only when a volume control exists and the result stays within 0 to 100; at
	 * 95 a step of +5 gives 100 and is applied, but at 100 it would give 105 and the level stays
	 * put.
	 */
	private void adjustvolume(int increment)
	{
		if (MP3Player.volumeControl != null) {
			int vol = increment + MP3Player.volumeLevel;

			if (vol >= 0 && vol <= 100) {
				MP3Player.volumeLevel = vol;
				MP3Player.volumeControl.setLevel(MP3Player.volumeLevel);
				repaint();
			}
		}
	}

	public void commandAction (Command command, Displayable displayable)
	{
		if (command == cmdUp)
		{
			adjustvolume(5);
			repaint();
		}
		else if (command == cmdDown)
		{
			adjustvolume(-5);
			repaint();
		}
		else if (command == cmdPause)
		{
			// If stop() throws, the commands are not swapped, so Pause stays available.
			if (MP3Player.player != null) {
				try {
					MP3Player.player.stop();
					removeCommand (cmdPause);
					addCommand (cmdResume);
				} catch (Exception me) {

				}
			}
		}
		else if (command == cmdResume)
		{
			if (MP3Player.player != null) {
				try {
					MP3Player.player.start();
					removeCommand (cmdResume);
					addCommand (cmdPause);
				} catch (Exception me) {

				}
			}
		}
		else if (command == playList)
		{
			Display.getDisplay(midlet).setCurrent (parent);
		}
		else if (command.getLabel().equals("Playlist"))
		{
			Display.getDisplay(midlet).setCurrent (parent);
		}
	}

	void setCurrentPlaying(String playing)
	{
		strCurrentPlaying = playing;
		repaint();
	}

	/**
	 * Removing a command that is not on the screen has no effect.
	 */
	public void removePauseCommand() {
		removeCommand (cmdPause);
	}

	public void removeResumeCommand() {
		removeCommand (cmdResume);
	}

	public void addPauseCommand() {
		addCommand (cmdPause);
	}
}
