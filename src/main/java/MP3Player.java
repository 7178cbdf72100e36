/*
 * Presents a fixed playlist of songs, downloads each one over HTTP into a music folder on device
 * storage, and plays downloaded songs with the MMAPI player. startApp hands a settings table to
 * VservManager on the first launch and sends later calls to startMainApp, which either resumes
 * playback or runs startMIDlet. startMIDlet checks permissions, picks the storage folder and loads
 * the saved volume. Selecting a list entry runs process on a worker thread, which shows the player
 * canvas, starts playback, shows download progress or starts a new download. A download goes to a
 * temporary "._a" file that is renamed to "<index>.mp3" only when it succeeds, and reaching the
 * end of a song moves on to the next downloaded one. constructorMainApp must run before
 * startMIDlet, getLstPlayList or getFrmAbout, because only it creates the alert, the commands and
 * the song arrays those methods use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MP3Player extends MIDlet implements CommandListener,
        PlayerListener {

    /**
     * Appended to a song's index to form its file name, for example 3 becomes "3.mp3";
     * isFileExisted, processPlay and processDownload all rely on this naming.
     */
    public static String FILE_EXTENSION = ".mp3";
    /**
     * Starts at 1 and is replaced with titles.length in startMIDlet; getLstPlayList uses it as the
     * number of entries and playerUpdate uses it as the wrap-around modulus.
     */
    private static int number_of_songs = 1;

    /**
     * One warning Alert shared by every error path; createFolder and startMIDlet put new messages
     * in front of the existing text, so several folder failures pile up in one alert.
     */
    private Alert alert;
    /**
     * Static and shared: processPlay replaces it, pauseApp and resumeMIDlet stop and restart it,
     * and destroyApp closes it and sets it back to null.
     */
    public static Player player = null;
    public static VolumeControl volumeControl = null;
    /**
     * -1 means no level is known yet; processPlay switches it to 50 the first time it plays
     * without a stored level, and exitMIDlet saves it only when it is no longer -1.
     */
    public static int volumeLevel = -1;

    /**
     * Base file URL, ending in "/", put in front of every song file name; it stays empty until
     * startMIDlet chooses a storage root.
     */
    private static String fullMusicPath = "";
    private static final String musicFolder = "healing_hbp";
    /**
     * Candidate roots, tried in order by startMIDlet: SD card, then memory stick, then CF card.
     */
    private static final String firstDefaultMusicPath = "file:///SDCard/" + musicFolder + "/";
    private static final String secondDefaultMusicPath = "file:///MemoryStick/" + musicFolder + "/";
    private static final String thirdDefaultMusicPath = "file:///CFCard/" + musicFolder + "/";
    /**
     * Set by pauseApp and cleared by startMainApp; it decides whether startMainApp resumes the
     * player or runs the full startMIDlet.
     */
    private boolean midletPaused;
    /**
     * Opened and closed again inside each store or read call; it is not kept open between calls.
     */
    private RecordStore volumeRecordStore; // Store Volume Level
    // Your server items
    private String[] urls;
    // Playlist labels

    private String[] titles;

    // For downloading process
    private boolean[] isDownloading;
    /**
     * Holds the progress form of each download that is in flight, by song index; processDownload
     * sets the entry back to null on success and on every failure path.
     */
    private Form[] downloadingForm;
    /**
     * Used as the list's select command and added to a download form after success; either way
     * commandAction plays the entry currently selected in the playlist.
     */
    private Command cmdPlay;
    private Command cmdToLstPlayList;
    private Command cmdExit;
    private MusicCanvas musicCanvas;
    private List lstPlayList;
    /**
     * Player state captured in pauseApp; resumeMIDlet restarts playback only when this was
     * STARTED.
     */
    private int beforePauseAppState;
    /**
     * Index of the song loaded in the player, or -1 when there is none; process and processPlay
     * compare against it to reopen the canvas instead of restarting the song.
     */
    private int currentPlaying;
    private Form frmAboutUs;
    private Command cmdAboutUs;
    private Font fontBold;
    /**
     * Rebuilt in startApp and again in exitMIDlet with different keys before each is passed to
     * VservManager.
     */
    static Hashtable configHashTable;
    /**
     * Static flag set on the first startApp call so that every later startApp call skips the
     * start-up settings and goes straight to startMainApp.
     */
    static boolean isStartInstanceRunning;

    /*====================================== FORM ABOUT US ABOUT US ABOUT US ABOUT US ============================================= */
    public Form getFrmAbout() {
        // Built lazily once; later calls return the same form with its commands and image.
        if (frmAboutUs == null) {
            // Bold font at the default size, used for the two section headings.
            fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                    Font.getDefaultFont().getSize());
            frmAboutUs = new Form("About us");
            StringItem aboutUsText = new StringItem(
                    "",
                    "Healing Mantras for High Blood Pressure - \n"
                    + "Yes it`s true! Music Therapy has proven to reduce high blood pressure. In general it is recommended for mild hypertension but when you take into consideration the effect it has on mood and breathing, it must benefit even in a contributory way, those who suffer also from moderate and severe hypertension. Consider people who are under stress. If their stress is the cause of their high blood pressure, a regular session with the right music may help them relax, reducing the stress and so lower the blood pressure.");
            StringItem aboutWinjit = new StringItem("", "\n\nAbout Bluepeak -\n(www.bluepeak.example)");
            aboutWinjit.setFont(fontBold);
            StringItem aboutWinjitText = new StringItem(
                    "",
                    "\nBluepeak Software is a Premium application developer on the mobility platform. Bluepeak over a period of time has evolved as a leading mobile application development organization in the consumer as well as the enterprise space. Bluepeak along with its partners have brought over some exclusive application on the mobility platform.");
            StringItem timesWellness = new StringItem("", "\n\nHarmony Health -");
            timesWellness.setFont(fontBold);
            StringItem timesWellnessText = new StringItem(
                    "",
                    "\nHarmony Media, a leader in the wellness category of content brings premium health and fitness content to its customers through CDs, DVDs and mobile applications. Wellness content is specifically created keeping in mind the users needs and certified workout sessions by experts.");
            frmAboutUs.append(aboutUsText);
            frmAboutUs.append(aboutWinjit);
            frmAboutUs.append(aboutWinjitText);
            frmAboutUs.append(timesWellness);
            frmAboutUs.append(timesWellnessText);
            Image img = null;
            // Picks a logo variant by form width: below 220 the 208 variant, 220 to 289 the 240
            // variant, above 300 the 320 variant; widths 290 to 300 match no branch and get no
            // image. Each logo is scaled to width minus 5, with height width*h/w; for example, a
            // 176-wide form and a 208x40 logo give 171 by 176*40/208 = 33.
            if (frmAboutUs.getWidth() < 150) {
                img = getImage("BottomStrips_ Logo_208");
                img = rescaleImage(img, frmAboutUs.getWidth() - 5, frmAboutUs.getWidth() * img.getHeight() / img.getWidth());
            } else if (frmAboutUs.getWidth() < 220) {
                img = getImage("BottomStrips_ Logo_208");
                img = rescaleImage(img, frmAboutUs.getWidth() - 5, frmAboutUs.getWidth() * img.getHeight() / img.getWidth());
            } else if (frmAboutUs.getWidth() < 290) {
                img = getImage("BottomStrips_ Logo_240");
                img = rescaleImage(img, frmAboutUs.getWidth() - 5, frmAboutUs.getWidth() * img.getHeight() / img.getWidth());
            } else if (frmAboutUs.getWidth() > 300) {
                img = getImage("BottomStrips_ Logo_320");
                img = rescaleImage(img, frmAboutUs.getWidth() - 5, frmAboutUs.getWidth() * img.getHeight() / img.getWidth());

            }
            // Null only when the width fell into the 290 to 300 gap.
            if (img != null) {
                frmAboutUs.append(img);
            }

            // cmdToLstPlayList must already exist, so constructorMainApp has to run before the
            // first call.
            frmAboutUs.addCommand(cmdToLstPlayList);
            frmAboutUs.setCommandListener(this);

        }
        return frmAboutUs;
    }
    /*====================================== END FORM ABOUT US ======================================= */

    /*===================================== 	STORE VOLUME LEVEL ============================================= */
    public void storeVolumeLevelInRecordStore(int vol) {
        // The outer catch handles failure to open or create the store; the inner one handles
        // serialising and writing the value. Both show the shared alert over the current screen.
        try {
            //                 Open the volume record store or create one if it doesn't exist
            volumeRecordStore = RecordStore.openRecordStore("volumeRecordStore", true);
            try {
                // Prepare the volume to be stored in the record store
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                DataOutputStream outputDataStream = new DataOutputStream(outStream);
                outputDataStream.writeInt(vol);
                outputDataStream.flush();
                // writeInt produces a 4-byte big-endian record. This method keeps the store to a
                // single record by overwriting the first enumerated record when one exists and
                // adding one only when the store is empty.
                byte[] outputRecord = outStream.toByteArray();
                // Check if there is already a record in the record store
                if (volumeRecordStore.getNumRecords() > 0) {
                    // There is already a record in the record store, get the record id
                    int recordID = volumeRecordStore.enumerateRecords(null, null, false).nextRecordId();
                    // Replace the existing volume record in the volume record store
                    volumeRecordStore.setRecord(recordID, outputRecord, 0, outputRecord.length);
                } else {
                    // There is no record in the record store
                    // Add the new volume as a record
                    volumeRecordStore.addRecord(outputRecord, 0, outputRecord.length);
                }
                // The record bytes have already been copied out with toByteArray, so closing the
                // streams here does not affect what was written.
                outStream.close();
                outputDataStream.close();
                // Close the volume record store
                volumeRecordStore.closeRecordStore();
            } catch (Exception e) {
                //                 Display alert for error storing the volume level in the record store
                alert.setString("Error Storing Volume Level in Record Store. Error message: " + e.getMessage());
                // The alert returns to whatever screen was showing once it is dismissed.
                Displayable d = getDisplay().getCurrent();
                switchDisplayable(alert, d);
            }
        } catch (Exception e) {
            //                 Display alert for error opening the volume record store
            alert.setString("Error Opening Volume Record Store. Error message: " + e.getMessage());
            Displayable d = getDisplay().getCurrent();
            switchDisplayable(alert, d);
        }
    }
    /*===================================== END STORE VOLUME LEVEL ================================================== */

    /*===================================== GET VOLUME LEVEL FROM RECORD STORE ==================================== */
    public int getVolumeLevelFromRecordStore() {
        // Stays -1 when the store is empty or the read fails, which callers treat as "no saved
        // level"; the store is created if it does not exist yet.
        int vol = -1;
        try {
            volumeRecordStore = RecordStore.openRecordStore("volumeRecordStore", true);
            if (volumeRecordStore.getNumRecords() > 0) {
                // Reads the first enumerated record and decodes it with readInt, matching the
                // 4-byte format written by storeVolumeLevelInRecordStore.
                byte[] data = volumeRecordStore.enumerateRecords(null, null, false).nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream inputStream = new DataInputStream(bais);
                vol = inputStream.readInt();
                inputStream.close();
                bais.close();
                volumeRecordStore.closeRecordStore();
            }
        } catch (Exception e) {
            alert.setString("Error Reading Record Store. Error message: " + e.getMessage());
            Displayable d = getDisplay().getCurrent();
            switchDisplayable(alert, d);
        }
        return vol;
    }
    /*===================================== END GET VOLUME LEVEL FROM RECORD STORE ==================================== */

    private Image rescaleImage(Image image, int width, int height) {
        // Nearest-neighbour resize: for each target pixel the source image is redrawn, shifted so
        // that the chosen source pixel falls inside a 1x1 clip.
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();

        // createImage(width, height) gives a mutable blank image, which is needed to get a
        // Graphics to draw on.
        Image newImage = Image.createImage(width, height);
        Graphics g = newImage.getGraphics();

        // Nearest-neighbour scaling: shift the source so the wanted pixel lands in a 1x1 clip
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                g.setClip(x, y, 1, 1);

                // Maps the target column to a source column by proportion. For example, with
                // source width 208 and target width 171, x = 100 gives dx = 20800/171 = 121, so
                // the image is drawn at -21 and source pixel 121 lands in the clip at x = 100.
                int dx = x * sourceWidth / width;
                int dy = y * sourceHeight / height;
                g.drawImage(image, x - dx, y - dy, Graphics.LEFT | Graphics.TOP);
            }
        }

        // Returns an immutable copy of the drawn result.
        return Image.createImage(newImage);
    }

    /*===================================== INSTANCE OF MAIN APPLICATION ====================================== */
    public void startMIDlet() {
        // Depends on titles having been filled by constructorMainApp.
        number_of_songs = titles.length;
        // When permissions are missing, checkPermission has already shown the request form and
        // nothing else is set up.
        if (checkPermission()) {
            // Display splash screen while the MIDlet initializes
            switchDisplayable(null, new SplashScreen(this));
            // FOREVER makes the alert stay until the user dismisses it, so the accumulated folder
            // errors can be read.
            alert.setTimeout(Alert.FOREVER);
            // createFolder returns true when the folder already exists or was just made; the first
            // root that succeeds wins, and each failure adds a message to the alert.
            if (createFolder(firstDefaultMusicPath)) { // First try to store music files on the SD card
                fullMusicPath = firstDefaultMusicPath;
            } else if (createFolder(secondDefaultMusicPath)) { // Second try: memory stick
                fullMusicPath = secondDefaultMusicPath;
            } else if (createFolder(thirdDefaultMusicPath)) {
                // Third try: CF card
                fullMusicPath = thirdDefaultMusicPath;
            } else {
                // Last resort: a folder path under a root reported by FileSystemRegistry; null
                // means no root was found.
                fullMusicPath = getFullMusicPath();
                if (fullMusicPath == null) {
                    // Error: there is no file system for storing files
                    alert.setString("Could not get any storages for storing music. You will not be able to save songs downloaded.\n---------\n" + alert.getString());
                    switchDisplayable(alert, getLstPlayList());
                } else if (!createFolder(fullMusicPath)) {
                    // Error: music folder could not be created
                    alert.setString("Couldn't create folder music. Songs can't be saved.\n---------\n" + alert.getString());
                    switchDisplayable(alert, getLstPlayList());
                }

            }
            // Runs whichever storage branch was taken, so a saved volume is loaded even when songs
            // cannot be stored.
            volumeLevel = getVolumeLevelFromRecordStore();
        }
    }

    /*===================================== END INSTANCE OF MAIN APPLICATION ====================================== */
    /*========================================= MUSIC CANVAS MUSIC CANVAS ==============================================*/
    public MusicCanvas getMusicCanvas() {
        // Created once with the playlist and this MIDlet; processPlay and process both reuse this
        // one instance.
        if (musicCanvas == null) {
            musicCanvas = new MusicCanvas(getLstPlayList(), this);
        }
        return musicCanvas;
    }
    /*========================================= END MUSIC CANVAS ==============================================*/

    public void resumeMIDlet() {
        // Restarts only a player that was actually playing when the app was paused; a song paused
        // by the user stays paused.
        if ((player != null) && (beforePauseAppState == Player.STARTED)) {
            try {
                player.start();
            } catch (Exception e) {
                alert.setString("Error Resuming the Player. Error message: " + e.getMessage());
                Displayable d = getDisplay().getCurrent();
                switchDisplayable(alert, d);
            }
        }
    }

    /*========================================== SWITCH DISPLAYABLE SWITCH DISPLAYABLE ================================*/
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        // With no alert the next screen is shown at once; otherwise the alert appears first and
        // nextDisplayable follows when it is dismissed. setCurrent(null) asks the device to put
        // the application in the background.
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }
    /*========================================= END SWITCH DISPLAYABLE ================================================*/

// COMMAND LISTENER
    public void commandAction(Command command, Displayable displayable) {
        // Commands are matched by identity against the instances made in constructorMainApp; any
        // other command is ignored.
        if (command == cmdExit) {
            exitMIDlet();
        } else if (command == cmdPlay) {
            // process does its work on a new thread, so this returns to the UI thread at once.
            process(lstPlayList.getSelectedIndex());
        } else if (command == cmdToLstPlayList) {
            switchDisplayable(null, lstPlayList);
        } else if (command == cmdAboutUs) {
            switchDisplayable(null, getFrmAbout());
        }
    }
/*=========================================== END COMMAND LISTENER =========================================== */
/*=========================================== PLAY LIST PLAY LIST ============================================= */

    public List getLstPlayList() {
        // Built once; each entry's icon reflects whether "<index>.mp3" existed under fullMusicPath
        // at the moment of this first call, so fullMusicPath should be set before then.
        if (lstPlayList == null) {
            lstPlayList = new List(" Playlist", Choice.IMPLICIT);
            lstPlayList.setFitPolicy(Choice.TEXT_WRAP_OFF);
            for (int i = 0; i < number_of_songs; i++) {
                // Songs are stored by index rather than title, for example entry 0 checks "0.mp3".
                if (isFileExisted(i + FILE_EXTENSION)) {
                    lstPlayList.append(titles[i], getImage("checkicon"));
                } else {
                    lstPlayList.append(titles[i], getImage("crossicon"));
                }
                // Clears the selection of every entry.
                lstPlayList.setSelectedIndex(i, false);
            }
            lstPlayList.addCommand(cmdExit);
            // Makes selecting an entry fire cmdPlay, which commandAction turns into a process call
            // for the selected index.
            lstPlayList.setSelectCommand(cmdPlay); // EXPLICITLY SET SELECT CMD
            lstPlayList.addCommand(cmdAboutUs);
            lstPlayList.setCommandListener(this);
        }
        return lstPlayList;
    }
    /*=========================================== END PLAY LIST PLAY LIST  =========================================*/

    public Image getImage(String filename) {
        // Loads "/<filename>.png" from the application's resources; any failure, including a
        // missing resource, leaves the result null.
        Image img = null;
        try {
            img = Image.createImage(getClass().getResourceAsStream("/" + filename + ".png"));
        } catch (Exception e) {
        }
        return img;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public void exitMIDlet() {
//  Store vol only if the app has already get the user vol
        if (volumeLevel != -1) {
            storeVolumeLevelInRecordStore(volumeLevel);
        }
        // Hides the application screen before the player is released.
        switchDisplayable(null, null);
        // Closes and clears the player through the same path the platform uses on destroy.
        destroyApp(true);
        // A fresh table with the end-of-app keys, replacing the one built in startApp.
        configHashTable = new Hashtable();
        configHashTable.put("appId_end", "YOUR_APP_ID");
        configHashTable.put("showAt", "both");
        configHashTable.put("viewMandatory_end", "false");

        new VservManager(this, configHashTable).showAtEnd();
    }

    public void startMainApp() {
        // A pause since the last start means the app is already set up and only playback needs
        // restoring.
        if (midletPaused) {
            resumeMIDlet();
        } else {
            startMIDlet();

        }

        // Cleared after either path so the next pause and resume cycle is detected again.
        midletPaused = false;
    }

    /*========================================= PAUSE MIDLET ===================================================== */
    public void pauseApp() {
        // Marks the pause so the next startApp, which reaches startMainApp, resumes instead of
        // setting everything up again.
        midletPaused = true;
        if (null != player) {
            // The state is recorded before stopping, because stop moves a STARTED player back to
            // PREFETCHED and the original state would be lost.
            beforePauseAppState = player.getState();
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
        }
    }
    /*========================================= END PAUSE MIDLET ================================================ */

    public void destroyApp(boolean unconditional) {
        // Releases the player's resources before closing it, then clears the static field so later
        // null checks skip it.
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }
    }

    public boolean isFileExisted(String filename) {
        // Any failure, including a SecurityException when file access is denied, is reported as
        // "does not exist".
        boolean isExisted = false;
        FileConnection filecon = null;
        try {
            String path = fullMusicPath + filename;
            filecon = (FileConnection) Connector.open(path, Connector.READ);
            isExisted = filecon.exists();
        } catch (SecurityException se) {
        } catch (Exception e) {
        } finally {
            // The connection is closed whether or not the check succeeded.
            try {
                if (filecon != null) {
                    filecon.close();
                }
            } catch (Exception e) {
            }
        }
        return isExisted;
    }

    /*============================================== CREATE FOLDER ================================================== */
    public boolean createFolder(String path) {
        // Returns true when the folder already exists or mkdir succeeds; on failure it puts a
        // message with the path in front of the alert's text and returns false, without showing
        // the alert.
        FileConnection filecon = null;
        try {
            filecon = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (!filecon.exists()) {
                try {
                    filecon.mkdir();
                } catch (Exception e) {
                    alert.setString("Error creating the music folder at " + path + "\nError message: " + e.getMessage() + "\n---------\n" + alert.getString());
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            alert.setString("Error opening the music folder at " + path + "\nError message: " + e.getMessage() + "\n---------\n" + alert.getString());
            return false;
        } finally {
            try {
                if (filecon != null) {
                    filecon.close();
                }
            } catch (IOException e) {
            }
        }
    }
    /*============================================== END CREATE FOLDER ================================================ */

    private String getFullMusicPath() {
        Enumeration drives = FileSystemRegistry.listRoots();
        String root = null;
        do {
            if (!drives.hasMoreElements()) {
                return root == null ? null : ("file:///" + root + musicFolder + "/");
            }
            root = (String) (drives.nextElement());
            if (root.equalsIgnoreCase("sdcard/")) {
                return ("file:///" + root + musicFolder + "/");
            }
        } while (true);
    }

    /**
     * The selection is handled on a new thread so that file checks and the download itself stay
     * off the UI event thread.
     */
    private void process(final int index) { // IF PLAYING THEN SHOW PLAYER; IF DOWNLOADED THEN PLAY;
// IF DOWNLOADING THEN SHOW PROGRESS; ELSE DOWNLOAD
        new Thread(new Runnable() {
            public void run() {
                // The song already loaded in the player only brings the canvas back.
                if (currentPlaying == index) {
                    switchDisplayable(null, getMusicCanvas());
                } else if (isFileExisted(index + FILE_EXTENSION)) {
                    processPlay(index);
                } else if (isDownloading[index]) {
                    switchDisplayable(null, downloadingForm[index]);
                } else {
                    Form frmDownload = new Form(" Download");
                    Gauge gauge = new Gauge(" Downloading...", false, 200, 0);
                    StringItem strInfo = new StringItem("", "");
                    frmDownload.addCommand(cmdToLstPlayList);
                    frmDownload.append(gauge);
                    frmDownload.append(strInfo);
                    frmDownload.setCommandListener(MP3Player.this);
                    // The array is used as a lock, and the flag is checked again inside it, so two
                    // quick selections of the same song cannot both start a download; the loser
                    // shows the winner's form instead.
                    synchronized (isDownloading) { // ANOTHER SELECTION MAY HAVE STARTED THIS DOWNLOAD MEANWHILE
                        if (isDownloading[index]) {
                            switchDisplayable(null, downloadingForm[index]);
                            return;
                        }
                        switchDisplayable(null, frmDownload);
                        // The form is stored before the flag is set so that any thread seeing the
                        // flag also finds a form to show.
                        downloadingForm[index] = frmDownload;
                        isDownloading[index] = true;
                    }
                    lstPlayList.set(index, lstPlayList.getString(index), getImage("downloadicon"));
                    // The download runs on this same worker thread, which stays busy until it
                    // finishes.
                    processDownload(index, gauge, strInfo);
                }
            }
        }).start();
    }

    /**
     * Synchronized on the MIDlet, so calls from worker threads and from playerUpdate run one at a
     * time while they swap the shared player.
     */
    public synchronized void processPlay(int index) {
        if (currentPlaying == index) {
            switchDisplayable(null, getMusicCanvas());
            return;
        }
        // The previous song's player is closed and its entry goes back to the downloaded icon
        // before a new player is made.
        if (currentPlaying != -1) {
            if (player != null) {
                player.close();
            }
            lstPlayList.set(currentPlaying, lstPlayList.getString(currentPlaying), getImage("checkicon"));
        }

        try {
            // Plays the stored file by index, for example fullMusicPath + "4.mp3".
            player = Manager.createPlayer(fullMusicPath + index + FILE_EXTENSION);
            player.addPlayerListener(this);
            // The player is realized and prefetched before its controls are requested and before
            // it starts.
            player.realize();

            player.prefetch();

            // May be null on devices without a volume control, in which case the volume is left as
            // it is.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                if (volumeLevel != -1) {
                    // The user has stored a volume level
                    // Change the volume level to the stored volume
                    volumeControl.setLevel(volumeLevel);
                } else {
                    // The user hasn't stored a volume level
                    // Start the player with the default media volume level (50%)
                    volumeLevel = 50;
                    // The default of 50 is also kept in volumeLevel, so exitMIDlet will save it.
                    volumeControl.setLevel(volumeLevel);
                }
            }

            // Start the player
            player.start();
            // Set only after start succeeds; a failure shows the alert and leaves currentPlaying
            // as it was.
            currentPlaying = index;
            lstPlayList.set(index, lstPlayList.getString(index), getImage("playicon"));
            // Both commands are removed before the pause command is added, so the canvas ends with
            // exactly one pause command and no resume command whatever state it was in.
            getMusicCanvas().removePauseCommand();
            getMusicCanvas().removeResumeCommand();
            getMusicCanvas().addPauseCommand();
            getMusicCanvas().setCurrentPlaying(lstPlayList.getString(index));
            switchDisplayable(null, getMusicCanvas());
        } catch (SecurityException se) {
            alert.setString("SecurityException: " + se.getMessage());
            Displayable d = getDisplay().getCurrent();
            switchDisplayable(alert, d);
        } catch (Exception e) {
            alert.setString("Error Playing Song" + e.getMessage());
            Displayable d = getDisplay().getCurrent();
            switchDisplayable(alert, d);
        }

    }
    /*============================================= DOWNLOAD ===================================================================== */

    private void processDownload(int index, Gauge gauge, StringItem str) {
        // urls and titles share the same index, which also names the stored file.
        String url = urls[index];
        FileConnection filecon = null;
        try {
            // first, write into a temp file
            filecon =
                    (FileConnection) Connector.open(fullMusicPath + index + "._a");
            // if the file is already existing then delete it and create again               
            if (filecon.exists()) {
                // A leftover temporary file from an earlier failed download is removed so the new
                // data starts from an empty file.
                filecon.delete();
            }
            filecon.create();
            try {
                if (loadHttpFile(url, gauge, str, filecon)) {
                    // Only a complete download gets the "<index>.mp3" name that isFileExisted
                    // looks for, so a partial file never counts as downloaded.
                    filecon.rename(index + FILE_EXTENSION);

                    // Adding Play to the progress form lets the user start the song from there;
                    // commandAction plays whatever entry is selected in the list.
                    downloadingForm[index].addCommand(cmdPlay);
                    lstPlayList.set(index, lstPlayList.getString(index), getImage("checkicon"));
                    str.setText(str.getText() + "Done!");
                    // On every outcome the flag and form entry are cleared, so selecting the song
                    // again either plays it or starts a fresh download.
                    isDownloading[index] = false;
                    downloadingForm[index] = null;
                } else {
                    // A failed download deletes the temporary file and shows the error above any
                    // earlier progress text.
                    filecon.delete();
                    str.setText("Error downloading this song!\n----------\n" + str.getText());
                    lstPlayList.set(index, lstPlayList.getString(index), getImage("crossicon"));
                    isDownloading[index] = false;
                    downloadingForm[index] = null;
                }
            } catch (Exception e) {
                filecon.delete();
                str.setText(str.getText() + "\n" + "Error: " + e.getMessage());
                lstPlayList.set(index, lstPlayList.getString(index), getImage("crossicon"));
                isDownloading[index] = false;
                downloadingForm[index] = null;
            }
        } catch (Exception e) {
            str.setText(str.getText() + "\n" + "Error: " + e.getMessage());
            lstPlayList.set(index, lstPlayList.getString(index), getImage("crossicon"));
            isDownloading[index] = false;
            downloadingForm[index] = null;
        } finally {
            if (filecon != null) {
                try {
                    filecon.close();
                } catch (Exception ioe) {
                }
            }
        }
    }

    private boolean loadHttpFile(String url, Gauge gauge, StringItem str, FileConnection filecon) {
        // Data is copied through a 512-byte buffer into the temporary file.
        final int BUFFER_SIZE = 512;
        HttpConnection hc = null;
        try {
            hc = (HttpConnection) Connector.open(url);
            hc.setRequestMethod(HttpConnection.GET);
            hc.setRequestProperty("User-Agent",
                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            // Any status other than 200 is treated as "song not found" and returns false.
            if (hc.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream is = null;
                try {
                    is = hc.openInputStream();
                    // getLength returns -1 when the server sends no length, which selects the
                    // unknown-size branch below.
                    long len = hc.getLength();
                    // check file size and available size
                    if (filecon.availableSize() < len) {
                        // Reached only when a known length exceeds the free space; a length of -1
                        // always passes this check.
                        str.setText(str.getText() + "\n" + "Disk is full!!! Song can't be saved.");
                        return false;
                    } else {
                        DataOutputStream out = null;
                        try {
                            out = filecon.openDataOutputStream();
                            if (len > 0) {
                                // The gauge counts in thousands of bytes; for example, a length of
                                // 3,500,000 gives a maximum of 3500 and the label "0 KB of
                                // 3500KB".
                                gauge.setMaxValue((int) (len / 1000));
                                gauge.setLabel("Downloading... 0 KB of " + (len / 1000) + "KB");
                                byte[] buffer = new byte[BUFFER_SIZE];
                                long byteDone = 0;
                                // Reads until the byte count reaches the advertised length.
                                while (byteDone < len) {
                                    // A write failure of any kind ends the download with false,
                                    // and the message is added to the info text.
                                    int byteCount = is.read(buffer);
                                    try {
                                        out.write(buffer, 0, byteCount);
                                    } catch (OutOfMemoryError e) {
                                        str.setText(str.getText() + "\n" + "Out Of Memory Error: " + e.getMessage());
                                        return false;
                                    } catch (Error e) {
                                        str.setText(str.getText() + "\n" + "Error: Disk is full or " + e.getMessage());
                                        return false;
                                    } catch (Exception e) {
                                        str.setText(str.getText() + "\n" + "Error writing to disk! " + e.getMessage());
                                        return false;
                                    }
                                    // The running total drives both the gauge value and the label,
                                    // truncated to whole thousands.
                                    byteDone += byteCount;
                                    gauge.setValue((int) (byteDone / 1000));
                                    gauge.setLabel("Downloading... " + byteDone / 1000 + " KB of " + len / 1000 + "KB");
                                }
                            } else {
                                // With no length the gauge value stays at 0, and only the label
                                // shows progress.
                                gauge.setLabel("Downloading... unknow filesize");
                                byte[] buffer = new byte[BUFFER_SIZE];
                                int count;
                                long byteDone = 0;
                                // read returns -1 at end of stream, which ends this loop.
                                while ((count = is.read(buffer)) >= 0) {
                                    out.write(buffer, 0, count);
                                    byteDone += count;
                                    gauge.setLabel("Downloading... " + byteDone / 1000 + "KB of unknow filesize");
                                }
                            }
                        } catch (Exception e) {
                            str.setText(str.getText() + "\n" + "Error: " + e.getMessage());
                            return false;
                        } finally {
                            if (out != null) {
                                // The output stream is closed before returning, so the data is
                                // complete on disk before processDownload renames the file.
                                out.close();
                            }
                        }
                        // Reached only after one of the copy loops finished without an error.
                        return true;
                    }
                } catch (Exception e) {
                    str.setText(str.getText() + "\n" + "Error Downloading Song: " + e.getMessage());
                    return false;
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            } else {
                // The HTTP connection is still closed by the outer finally.
                str.setText(str.getText() + "\n" + "Error: Could not find the song on server!");
                return false;
            }
        } catch (Exception e) {
            str.setText(str.getText() + "\n" + "Error: " + e.getMessage());
            return false;
        } finally {
            if (hc != null) {
                try {
                    hc.close();
                } catch (Exception e) {
                }
            }
        }
    }
    /*============================================ END DOWNLOAD ===================================================================== */

// PLAYER LISTENER

    public void playerUpdate(Player player, String event, Object eventData) {
        // "endOfMedia" is the string value of PlayerListener.END_OF_MEDIA; every other player
        // event is ignored.
        if ("endOfMedia".equals(event)) {
            lstPlayList.set(currentPlaying, lstPlayList.getString(currentPlaying), getImage("checkicon"));
            // Wraps past the last song; for example, with 8 songs and song 7 just ended, (7 + 1) %
            // 8 gives 0.
            int nextIndex = (currentPlaying + 1) % number_of_songs;
            // Continues only onto a song that is already downloaded; otherwise the chain stops and
            // currentPlaying becomes -1, so selecting the finished song again plays it from the
            // start.
            if (isFileExisted(nextIndex + FILE_EXTENSION)) {
                processPlay(nextIndex);
            } else {
                currentPlaying = -1;
            }
        }
    }
    /*============================================= END PLAYER LISTENER ====================================================== */

    /*==================================== CHECK PERMISSIONS ============================================================ */
    private boolean checkPermission() {
        // Opening an HTTP and a file connection makes the platform ask for those permissions; any
        // exception or error from the attempt is ignored, because only the checks below decide the
        // result.
        try {
            // get Connector permission in one action if not present yet
            HttpConnection con = (HttpConnection) Connector.open("http://www.google.com");
            FileConnection filecon = (FileConnection) Connector.open(getFullMusicPath(), Connector.READ_WRITE);
        } catch (Exception ex) {
        } catch (Error err) {
        }
        // check permissions again
        if (checkPermission("javax.microedition.io.Connector.file.read")
                + checkPermission("javax.microedition.io.Connector.file.write")
                + checkPermission("javax.microedition.io.Connector.http") < 3) {
            // Reached when the three MIDlet.checkPermission results (1 allowed, 0 denied, -1
            // unknown) add up to less than 3, meaning at least one permission is not plainly
            // allowed.
            Form form = new Form("Request permissions");
            form.append("This app needs read/write data and Internet connection permissions to work properly. Please exit and go to Home Screen > Menu > Applications > App.Manager > Select this app in the app list > Options > Application access > for each permission in the list, set it to 'Always Allowed'. Note some phones may have different ways for doing this.");
            form.addCommand(cmdExit);
            form.setCommandListener(this);
            switchDisplayable(null, form);
            return false; //Cannot get proper permissions
        }
        return true; //OK, everything is allowed
    }
    /*==================================== END CHECK PERMISSIONS ============================================================*/

    public void constructorMainApp() {
        // Must run before startMIDlet, getLstPlayList and getFrmAbout, which all use the alert,
        // the commands or the arrays created here.
        alert = new Alert("Error", "", null, AlertType.WARNING);
        midletPaused = false;
        volumeRecordStore = null;
        // Parallel to titles: entry i is downloaded from urls[i], shown as titles[i] and stored as
        // "i.mp3".
        urls = new String[]{
            "http://downloads.bluepeak.example/tm/HM_HB/Blessings%20From%20The%20Vedas.mp3",
            "http://downloads.bluepeak.example/tm/HM_HB/Gayatri%20For%20High%20Blood%20Pressure.mp3",
            "http://downloads.bluepeak.example/tm/HM_HB/Inner%20Voice%20Signature%20Shlok.mp3",
            "http://downloads.bluepeak.example/tm/HM_HB/Om%20Vam%20Vajrahastaayai%20Namah.mp3",
            "http://downloads.bluepeak.example/tm/HM_HB/Surya%20Kavach.mp3",
            "http://downloads.bluepeak.example/tm/HM_HB/Surya%20Stavaraj.mp3",
            "http://downloads.bluepeak.example/tm/HM_HB/Tulsidas%20Doha.mp3",
            "http://downloads.bluepeak.example/tm/HM_HB/Vedic%20Richa%20Raag%20Charukeshi.mp3"};
        titles = new String[]{
            "Blessings From The Vedas",
            "Gayatri For High Blood Pressure",
            "Inner Voice Signature Shlok",
            "Om Vam Vajrahastaayai Namah",
            "Surya Kavach",
            "Surya Stavaraj",
            "Tulsidas Doha",
            "Vedic Richa Raag Charukeshi"};
        // Sized from titles, so both per-song arrays keep the same indexes as the playlist.
        isDownloading = new boolean[titles.length];
        downloadingForm = new Form[titles.length];
        // Command priorities order the entries within each softkey menu, lower values first.
        cmdPlay = new Command("Play", Command.ITEM, 0);
        cmdToLstPlayList = new Command(" Playlist", Command.BACK, 1);
        cmdExit = new Command("Exit", Command.ITEM, 6);
        // Not STARTED, so resuming before anything has played does not try to start a player.
        beforePauseAppState = Player.UNREALIZED;
        // -1 means nothing has played yet, so the first processPlay skips closing a previous
        // player.
        currentPlaying = -1;
        cmdAboutUs = new Command("About Us", Command.ITEM, 1);
    }

    /**
     * The platform calls startApp both at launch and on each return from pause.
     */
    protected void startApp() {
        // If the instance is already running, let it run.
        if (isStartInstanceRunning) {
            // Every call after the first goes here, where startMainApp picks between resuming and
            // starting.
            startMainApp();
            return;
        }
        // Set before the settings are passed on, so a startApp call that arrives meanwhile takes
        // the early branch.
        isStartInstanceRunning = true;

        // Start-up settings table; exitMIDlet later replaces it with the end-of-app keys.
        configHashTable = new Hashtable();
        configHashTable.put("showAt", "both");

// for start
        configHashTable.put("appId_start", "YOUR_APP_ID");
        configHashTable.put("viewMandatory_start", "false");

        // On this first-launch path startApp itself does not call startMainApp.
        new VservManager(this, configHashTable).showAtStart();

    }
}
