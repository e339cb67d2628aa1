import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract base class for all game pages/screens
 * Manages page lifecycle, rendering, and resources
 */
public abstract class Page {

    public int index;
    public boolean visible = true;
    public boolean active = true;
    public long startTime;
    public long lastUpdate;
    public long updateInterval;
    public Context canvas;
    public SoundPlayer soundPlayer;
    public int width;
    public int height;
    public int screenWidth;
    public int screenHeight;
    public int drawX = 0;
    public int drawY = 0;

    /**
     * Get the game loop interval in milliseconds
     * @return Interval in milliseconds (default 50ms)
     */
    public long getInterval() {
        // Subclasses override this to change the pause between frames.
        return 50L;
    }

    /**
     * Update game logic
     */
    public abstract void update();

    /**
     * Paint/render the page
     * @param g Graphics context
     */
    public abstract void paint(Graphics g);

    /**
     * Handle key release event
     * @param keyCode Key code
     */
    public abstract void keyReleased(int keyCode);

    /**
     * Handle key press event
     * @param keyCode Key code
     */
    public abstract void keyPressed(int keyCode);

    /**
     * Load images from a packed resource file
     * @param obj Object whose class is used to locate the resource
     * @param path Resource path, relative to the root
     * @param filename Name of the single image to load, or "" to load all
     * @return Table of images keyed by name; empty if the file cannot be read
     */
    public static Hashtable loadImages(Object obj, String path, String filename) {
        Hashtable listImages = new Hashtable();
        String imgCode = "";
        byte[] tmpFileNameBuffer = new byte[20];

        DataInputStream stream = null;
        int imgCnt = 0;
        try {
            // A missing resource throws here rather than later, so a bad path returns an empty
            // table.
            stream = new DataInputStream(obj.getClass().getResourceAsStream("/" + path));
            imgCnt = stream.readInt();
        } catch (Exception e) {
            // A missing resource leaves nothing to close, and its close throws too.
            try {
                stream.close();
            } catch (Exception ce) {
            }
            return listImages;
        }

        try {
            // Each entry is a 20-byte name, a 4-byte length, then that many image bytes.
            for (int i = 0; i < imgCnt; i++) {
                int totalRead = 0;

                // 20-byte name field
                while (totalRead != 20) {
                    // read may return fewer bytes than asked, so it loops until the whole field is
                    // filled.
                    totalRead += stream.read(tmpFileNameBuffer, totalRead, 20 - totalRead);
                }
                // trim drops the padding around names shorter than 20 bytes.
                imgCode = (new String(tmpFileNameBuffer)).trim();

                // 4-byte data length
                int totalLength = stream.readInt();

                // An empty filename loads every entry; otherwise only the matching one is decoded.
                if (filename.equals("") || imgCode.equals(filename)) {
                    byte[] buff = new byte[totalLength];
                    totalRead = 0;
                    while (totalRead != totalLength) {
                        totalRead += stream.read(buff, totalRead, totalLength - totalRead);
                    }

                    Image img = Image.createImage(buff, 0, totalLength);
                    listImages.put(imgCode, img);
                    // A named lookup stops at the first match, so later entries with the same name
                    // are never read.
                    if (!filename.equals("")) {
                        break;
                    }
                } else {
                    // Non-matching entries are skipped by length to reach the next header.
                    stream.skipBytes(totalLength);
                }
            }
            // Any read or decode error lands in the catch below, and the images gathered so far
            // are still returned.
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception ce) {
            }
        }
        return listImages;
    }

    public void enter(Context context) {
        this.canvas = context;

        // Size is copied once, so a later change in the context's size is not picked up.
        width = this.canvas.getWidth();
        height = this.canvas.getHeight();
    }
}
