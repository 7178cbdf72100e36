/*
 * Plays an MP3 stream without sound as a JSR-135 Player, its own thread decoding frames at their
 * real pace, and serves as its own VolumeControl.
 */
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;

/**
 * Part of the media player stand-in (see Manager): a Player of an MP3 stream that decodes its frames
 * with JLayer at the pace they give and sends the samples nowhere, this machine having no speaker.
 * It is its own VolumeControl, which keeps the level.
 */
class SilentMP3Player implements Player, VolumeControl, Runnable {
	private final InputStream in;
	private final Bitstream bitstream;
	private Header frame;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private Thread thread;
	private double played; // ms
	private int level = 100;
	private boolean muted;

	SilentMP3Player(InputStream in) throws MediaException {
		this.in = in;
		bitstream = new Bitstream(in);
		try {
			frame = bitstream.readFrame();
		} catch (JavaLayerException e) {
			frame = null;
		}
		if (frame == null) {
			close();
			throw new MediaException("not an MP3 stream");
		}
	}

	public synchronized void realize() {
		if (state < REALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() {
		if (state < PREFETCHED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() {
		prefetch();
		state = STARTED;
		if (thread == null) {
			thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}
		notifyAll();
	}

	public synchronized void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	/**
	 * This does nothing here, unlike a JSR-135 player, where deallocate releases resources and
	 * takes a prefetched player back to REALIZED.
	 */
	public void deallocate() {
	}

	public synchronized void close() {
		state = CLOSED;
		notifyAll();
		try {
			bitstream.close();
			in.close();
		} catch (Exception e) {
		}
	}

	/** Decodes frame after frame while started; tells the listeners when the frames run out. */
	public void run() {
		Decoder decoder = new Decoder();
		double due = System.currentTimeMillis();
		try {
			while (frame != null) {
				synchronized (this) {
					if (state != STARTED) {
						while (state != STARTED && state != CLOSED) {
							wait();
						}
						due = System.currentTimeMillis();
					}
					if (state == CLOSED) {
						return;
					}
				}
				decoder.decodeFrame(frame, bitstream);
				bitstream.closeFrame();
				played += frame.ms_per_frame();
				due += frame.ms_per_frame();
				long wait = (long) due - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
				frame = bitstream.readFrame();
			}
		} catch (Exception e) {
			if (state != CLOSED) {
				tell(PlayerListener.ERROR, e.getMessage());
			}
			return;
		}
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			state = PREFETCHED;
			thread = null;
		}
		tell(PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
	}

	private void tell(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("setMediaTime is not supported");
	}

	public long getMediaTime() {
		return (long) (played * 1000);
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "audio/mpeg";
	}

	/**
	 * The count is ignored, so a stream always plays once, unlike JSR-135, where a higher count
	 * repeats it.
	 */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener playerListener) {
		listeners.addElement(playerListener);
	}

	public void removePlayerListener(PlayerListener playerListener) {
		listeners.removeElement(playerListener);
	}

	public Control[] getControls() {
		return new Control[] {this};
	}

	public Control getControl(String controlType) {
		return controlType.endsWith("VolumeControl") ? this : null;
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int level) {
		this.level = Math.max(0, Math.min(100, level));
		return this.level;
	}

	public int getLevel() {
		return level;
	}
}
