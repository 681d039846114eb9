import com.samsung.util.AudioClip;
import com.samsung.util.LCDLight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class startup
extends MIDlet
implements Runnable, CommandListener {
    public int screenWidth;
    public int screenHeight;
    /**
     * Number of high-score entries shown and stored; the name and score arrays get one spare
     * element past it, which addRecord uses as the slot a pushed-out entry falls into.
     */
    private int numOfEntries;
    /**
     * Number of save slots; on a new store it can shrink to what the free space holds, and that
     * count is written into record 1 and read back on later runs.
     */
    private int numOfRecords;
    private int nameLength;
    /**
     * Option bits 0 to 5 as kept by optionsSetFlag; bit 1 is read as the backlight setting and bit
     * 2 as the sound setting, and a new store starts with bits 0, 1 and 2 set.
     */
    private int options;
    /**
     * Stored language index, written as a signed byte; -1 makes loadLanguageDescriptor pick a
     * language from the device locale.
     */
    private int language;
    private String[] recordNames;
    private int[] recordScores;
    private String[] fileNames;
    /**
     * Dirty flag for record 1; set by any change to options, language or the score table, cleared
     * only by a successful saveOptions, and checked by saveOnExit.
     */
    private boolean optionsChanged;
    private String recordName;
    private int recordSize;
    /**
     * Cleared when recordOpen fails; after that readRecord and writeRecord throw and saveOptions
     * returns without writing.
     */
    public boolean rmsOk = true;
    private String[] allLanguages;
    private String[] allLocales;
    private String[] allLanguageFiles;
    /**
     * Starts at -1 so the first setLanguage call with a valid index always loads its strings.
     */
    private int currentLanguage = -1;
    private String currentLocale;
    private String[] strings;
    /**
     * Bytes from a kind-3 entry of the image pack; readSimpleImage inserts them before the first
     * kind 2 or 3 chunk of an image that has no kind-1 chunk, and loadImages drops them when it
     * ends.
     */
    private byte[] forwardBuffer = null;
    /**
     * Each entry is a decoded Image, a byte array that getImage decodes on every call, null when
     * its entry failed to load, or, only while loadImages runs, a Short naming the entry it
     * aliases.
     */
    private Object[] images;
    /**
     * Flat table read from menu.bin; a menu, an item row and a command are all addressed by their
     * offset into it, and those offsets are the ids that processCommand and processMenuResult
     * switch on.
     */
    private short[] menuData;
    /**
     * Ten entries of menu offsets; showMenu pushes the menu it has just built, so the top entry is
     * the menu on screen.
     */
    private short[] menuStack;
    private int stackPointer;
    /**
     * Item id of each row actually shown on the current screen, indexed by row, so it stays
     * aligned with List indexes even when rows are skipped.
     */
    private short[] menuItems;
    /**
     * Target menu offset of each shown row, parallel to menuItems; a negative value means the row
     * reports its item id to processMenuResult instead of opening a menu.
     */
    private short[] screenItemActions;
    /**
     * Command id for each command on the current screen, indexed by the command's priority, which
     * showMenu sets to its position.
     */
    private short[] menuCommands;
    public Displayable currentScreen;
    /**
     * Flags of the current menu: bit 1 means the screen came from createMenuScreen and a list
     * selection reports its raw index, bit 0 means storeMenuChoice runs when the screen is hidden.
     */
    private int menuFlags;
    private int currentMenu;
    private int menuTitle;
    private int menuStrings;
    private int currentItem;
    /**
     * The canvas given to loadMenu; returnToBaseScreen shows it again when the menu stack empties.
     */
    private Displayable originalScreen;
    private boolean menuLoaded;
    public Melody[] samples;
    /**
     * Every melody that loadSample has set up, not only the ones sounding; stopSample walks all of
     * them.
     */
    private Vector playingSamples = new Vector();
    /**
     * Milliseconds per play frame, taken from game.getSpeedBase in startGame and shortened in run
     * by the time the frame took.
     */
    private int frameDelay;
    private int score;
    /**
     * 1 when the game ended with getSavedPieces() null, else 2; it chooses the result picture and
     * the result tune.
     */
    private int gameResult;
    private CastleAssaultGame game;
    public GamePiece[] pieces;
    public Player player;
    private String enteredName;
    private int enteredRecord;
    private boolean paused;
    private boolean sound;
    private boolean light;
    private boolean splash = true;
    private GameCanvas canvas;
    private Display display;
    private boolean inited;
    /**
     * Pass counter of the run loop, reset to 0 by setState; states use it for timeouts, blinking
     * and the lamp animation, and the title and result states lower it by a tune's duration.
     */
    private int tmr;
    /**
     * -1 until startApp first runs, so a later startApp after a pause returns without building
     * everything again.
     */
    public int currentState = -1;
    private int lastState;
    private int progress;
    /**
     * Progress value at which the loader bar is full; run adds 10, 10 and 5 around the load steps
     * and loadImages adds 1 per image entry.
     */
    private int progressTotal = 51;
    private boolean needRepaint;
    /**
     * When set, the next paint first fills the whole screen, which may be larger than the 128 by
     * 128 game area, and paint then clears it.
     */
    public boolean needOriginalRepaint;
    public boolean titleDrawn;
    private int level;
    private boolean gameLoaded;
    private Image logo;
    private Image icon;
    public String message = "";
    public long lastFrame;
    /**
     * Counts run loop passes while the game is between rounds; 15 passes end the pause.
     */
    public int roundPauseTicks;
    /**
     * Bomb value that, once reached after event 9, raises event 11 in drawGame.
     */
    public int bombEventSpeed = 1664;
    public boolean bombEventArmed = false;
    public SpriteSheet numberCharset;
    public SpriteSheet playerSheet;
    public SpriteSheet walkLeftSheet;
    public SpriteSheet walkRightSheet;
    public SpriteSheet planeLeftSheet;
    public SpriteSheet planeRightSheet;
    public SpriteSheet projectileSheet;
    public SpriteSheet lampSheet;
    public Image topBuffer;
    public Graphics topGfx;
    public Image windowBuffer;
    public Graphics windowGfx;
    /**
     * Last cell value drawn into windowBuffer for each of the 4 by 4 window cells, so drawGame
     * redraws only cells whose value changed.
     */
    public int[][] windowMap = new int[4][4];
    public int numberX;
    public int numberY;
    public int iconsY;
    public int iconStartX = 5;
    public int windowX;
    public int windowY;
    /**
     * Lamp frame sequence indexed by tmr & 3, giving the frames 0, 1, 2, 1 in a loop.
     */
    public int[] LAMPS = new int[]{0, 1, 2, 1};
    /**
     * Time in milliseconds at which the scheduled event sound ends; with nextEventPriority and
     * nextEventSample it describes that sound, and -1 in both means none is scheduled.
     */
    public long nextEventTime = 0L;
    public int nextEventPriority = -1;
    public int nextEventSample = -1;
    /**
     * Sample requested by the latest game event; the next play frame plays it and sets it back to
     * -1.
     */
    public int newEventSample = -1;

    /**
     * Full-screen canvas that hands key presses and releases to the MIDlet and paints every state
     * into a 128 by 128 area at the top-left corner.
     */
    private class GameCanvas
    extends Canvas {
        public boolean painting;
        public int offx;
        public int offy;

        GameCanvas() {
            startup.this.screenWidth = this.getWidth();
            startup.this.screenHeight = this.getHeight();
            this.offx = startup.this.screenWidth - 128 >> 1;
            this.offy = startup.this.screenHeight - 128 >> 1;
            // Both offsets end up 0, so the game area is drawn from the top-left corner of the
            // screen.
            this.offx = 0;
            this.offy = 0;
            this.painting = false;
            // Makes the first paint clear the whole screen, not only the game area.
            startup.this.needOriginalRepaint = true;
        }

        public void keyPressed(int n) {
            startup.this.handleKeyPress(n);
        }

        public void keyReleased(int n) {
            startup.this.handleKeyRelease(n);
        }

        /**
         * Repeats are ignored; a held key stays in inputMask from its press until its release.
         */
        public void keyRepeated(int n) {
        }

        public void paint(Graphics graphics) {
            // Only the first paint after a state change or a return to the canvas clears the full
            // screen; other paints redraw only the game area.
            if (startup.this.needOriginalRepaint) {
                graphics.setColor(128);
                graphics.fillRect(0, 0, startup.this.screenWidth, startup.this.screenHeight);
            }
            // Undoes any translation left on the Graphics so drawing starts at the screen origin,
            // then limits drawing to the 128 by 128 area.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, 128, 128);
            // While painting is set, fullRepaint leaves needRepaint as it is.
            this.painting = true;
            startup.this.fullRepaint(graphics);
            this.painting = false;
            startup.this.needOriginalRepaint = false;
        }

        /**
         * Called when the canvas comes back after a menu or alert; the full screen is cleared and
         * inputMask emptied, since releases of keys held while hidden never reached
         * handleKeyRelease.
         */
        public void showNotify() {
            startup.this.needOriginalRepaint = true;
            if (startup.this.player != null) {
                startup.this.player.inputMask = 0;
            }
        }
    }

    /**
     * Any exception from the light calls is swallowed, so a device without the light API only
     * keeps its current light; run calls this every 32 passes while the light option is on.
     */
    private void setBacklight(boolean bl) {
        try {
            if (LCDLight.isSupported()) {
                if (bl) {
                    LCDLight.on(1048575);
                } else {
                    LCDLight.off();
                }
            }
        }
        catch (Exception exception) {}
    }

    /**
     * Takes the store name, the save record size, the name length, the slot count and the number
     * of score entries. A new store gets its defaults, record 1 with the options and one empty
     * record per slot; an existing store has record 1 read back into the options, score table and
     * slot names. Any failure clears rmsOk instead of throwing.
     */
    private void recordOpen(String string, int n, int n2, int n3, int n4) throws Exception {
        this.nameLength = n2;
        this.numOfRecords = n3;
        this.numOfEntries = n4;
        this.recordName = string;
        this.fileNames = new String[this.numOfRecords];
        // One spare element past numOfEntries lets addRecord shift the last entry out without
        // checking bounds.
        this.recordNames = new String[this.numOfEntries + 1];
        this.recordScores = new int[this.numOfEntries + 1];
        this.optionsChanged = false;
        this.recordSize = n;
        try {
            int n5;
            byte[] byArray;
            int n6;
            RecordStore recordStore = RecordStore.openRecordStore(this.recordName, true);
            // No records means a new store, so defaults are set and the records are created before
            // any slot is used.
            if (recordStore.getNumRecords() == 0) {
                this.optionsSetFlag(1, true);
                this.optionsSetFlag(0, true);
                this.optionsSetFlag(2, true);
                // Language -1 defers the choice to the device locale in loadLanguageDescriptor.
                this.setOpt(6, -1);
                n6 = this.calculateRecordSize();
                // Slots that fit after record 1, allowing 16 extra bytes per record. With
                // 8-character names, 6 slots and 10 entries record 1 is 331 bytes; with 2000 bytes
                // free and a save size of 500 this gives (2000 - 331 - 16) / 516 = 3, so only 3
                // slots are made.
                int n7 = (recordStore.getSizeAvailable() - n6 - 16) / (this.recordSize + 16);
                if (n7 < this.numOfRecords) {
                    this.numOfRecords = n7;
                }
                // Written after any shrinking, so the stored slot count matches the records
                // actually created.
                byArray = this.writeOptionToBuffer();
                recordStore.addRecord(byArray, 0, byArray.length);
                byArray = null;
                Runtime.getRuntime().gc();
                // Every slot record is created at full size filled with zeros, so readRecord and
                // writeRecord later find a record for each slot id.
                byArray = new byte[this.recordSize + 16];
                for (n5 = 0; n5 < this.numOfRecords; ++n5) {
                    recordStore.addRecord(byArray, 0, byArray.length);
                    Runtime.getRuntime().gc();
                }
                recordStore.closeRecordStore();
                byArray = null;
                Runtime.getRuntime().gc();
            } else {
                String string2;
                // Layout of record 1: options byte, signed language byte, slot count byte, then
                // per score entry a UTF name and an int score, then one UTF name per slot.
                byArray = recordStore.getRecord(1);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byArray));
                this.options = dataInputStream.readUnsignedByte();
                // Read as a signed byte so a stored -1 comes back as -1.
                this.language = dataInputStream.readByte();
                this.numOfRecords = dataInputStream.readUnsignedByte();
                // The entry count comes from the caller while the slot count comes from the
                // record, so both must match what writeOptionToBuffer wrote.
                for (n6 = 0; n6 < this.numOfEntries; ++n6) {
                    string2 = dataInputStream.readUTF();
                    n5 = dataInputStream.readInt();
                    // An empty name marks an unused entry; it becomes a null name with score -1,
                    // the value that keeps it below every real score.
                    if (string2.length() == 0) {
                        string2 = null;
                        n5 = -1;
                    }
                    this.recordNames[n6] = string2;
                    this.recordScores[n6] = n5;
                }
                for (n6 = 0; n6 < this.numOfRecords; ++n6) {
                    string2 = dataInputStream.readUTF();
                    if (string2.length() == 0) {
                        string2 = null;
                    }
                    this.fileNames[n6] = string2;
                }
                dataInputStream.close();
                string2 = null;
                recordStore.closeRecordStore();
                byArray = null;
                Runtime.getRuntime().gc();
            }
        }
        catch (Exception exception) {
            this.rmsOk = false;
        }
    }

    /**
     * Fixed size of record 1: 3 header bytes, each slot name taking 2 bytes per character plus a
     * 2-byte UTF length, and each score entry adding a 4-byte int. For names of 8, 6 slots and 10
     * entries: 3 + 6 × 18 + 10 × 22 = 331.
     */
    private int calculateRecordSize() {
        return 3 + this.numOfRecords * (2 * this.nameLength + 2) + this.numOfEntries * (2 * this.nameLength + 6);
    }

    /**
     * Writes the same layout recordOpen reads, with null names as empty strings, then pads with
     * zero bytes so record 1 keeps one fixed size.
     */
    private byte[] writeOptionToBuffer() throws Exception {
        int n = this.calculateRecordSize();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(n);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeByte(this.options);
        dataOutputStream.writeByte(this.language);
        dataOutputStream.writeByte(this.numOfRecords);
        for (int i = 0; i < this.numOfEntries; ++i) {
            if (this.recordNames[i] == null) {
                dataOutputStream.writeUTF("");
            } else {
                dataOutputStream.writeUTF(this.recordNames[i]);
            }
            dataOutputStream.writeInt(this.recordScores[i]);
        }
        for (int i = 0; i < this.numOfRecords; ++i) {
            if (this.fileNames[i] == null) {
                dataOutputStream.writeUTF("");
                continue;
            }
            dataOutputStream.writeUTF(this.fileNames[i]);
        }
        dataOutputStream.flush();
        dataOutputStream = null;
        Runtime.getRuntime().gc();
        // Names whose UTF encoding exceeds 2 bytes per character can make the data longer than the
        // fixed size, and then nothing is written.
        if (byteArrayOutputStream.size() > n) {
            throw new Exception("Option data are too long");
        }
        // Padding bytes after the last name are never read, since recordOpen stops after the last
        // slot name.
        int n2 = n - byteArrayOutputStream.size();
        for (int i = 0; i < n2; ++i) {
            byteArrayOutputStream.write(0);
        }
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();
        byte[] byArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream = null;
        return byArray;
    }

    /**
     * Save slot s lives in record s + 2, because ids start at 1 and record 1 holds the options.
     * RMS errors come back as a plain Exception with the message, which callers show in an alert.
     */
    private DataInputStream readRecord(int slot) throws Exception {
        byte[] byArray = null;
        if (!this.rmsOk) {
            throw new Exception("Not enough free RMS");
        }
        try {
            int recordId = slot + 2;
            RecordStore recordStore = RecordStore.openRecordStore(this.recordName, false);
            byArray = new byte[]{};
            byArray = recordStore.getRecord(recordId);
            recordStore.closeRecordStore();
            Runtime.getRuntime().gc();
            return new DataInputStream(new ByteArrayInputStream(byArray));
        }
        catch (RecordStoreException recordStoreException) {
            throw new Exception(recordStoreException.getMessage());
        }
    }

    /**
     * Counts used high-score entries, not save slots; createMenuScreen and isCommandValid use it
     * to tell whether the table is empty.
     */
    private int getNumberOfUsedRecords() {
        int n = 0;
        for (int i = 0; i < this.numOfEntries; ++i) {
            if (this.recordNames[i] == null) continue;
            ++n;
        }
        return n;
    }

    /**
     * Empties the score table in memory; the dirty flag is set only if some entry held a name, and
     * the change reaches the store through a later saveOptions.
     */
    private void deleteAll() {
        for (int i = 0; i < this.numOfEntries; ++i) {
            if (this.recordNames[i] != null) {
                this.optionsChanged = true;
            }
            this.recordNames[i] = null;
            this.recordScores[i] = -1;
        }
    }

    /**
     * A slot already holding the same name is overwritten, otherwise the first unnamed slot is
     * used; with neither the call throws before writing anything.
     */
    private void writeRecord(String string, byte[] byArray) throws Exception {
        int n;
        int n2 = this.findRecord(string);
        if (n2 < 0) {
            n = this.findEmpty();
        } else {
            n = n2;
        }
        if (n < 0) {
            throw new Exception("Disk full");
        }
        this.writeRecord(n, byArray);
        this.fileNames[n] = string;
        // Record 1 is rewritten so the new slot name survives a restart.
        this.saveOptions();
    }

    /**
     * Slot s goes to record s + 2, after the options record. Data shorter than recordSize is
     * padded with zeros; longer data is written as it is.
     */
    private void writeRecord(int slot, byte[] byArray) throws Exception {
        if (!this.rmsOk) {
            throw new Exception("Not enough free RMS");
        }
        byte[] byArray2 = byArray;
        if (byArray.length < this.recordSize) {
            byArray2 = new byte[this.recordSize];
            for (int i = 0; i < byArray.length; ++i) {
                byArray2[i] = byArray[i];
            }
        }
        int recordId = slot + 2;
        RecordStore recordStore = RecordStore.openRecordStore(this.recordName, false);
        try {
            recordStore.setRecord(recordId, byArray2, 0, byArray2.length);
        }
        finally {
            // Closing in finally keeps the store from staying open when setRecord throws; the
            // error still reaches the caller.
            recordStore.closeRecordStore();
        }
        byArray2 = null;
        byArray = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Counts named slots; createMenuScreen lists that many names starting from slot 0.
     */
    private int getNumberOfRecords() {
        int n = 0;
        for (int i = 0; i < this.numOfRecords; ++i) {
            if (this.fileNames[i] == null) continue;
            ++n;
        }
        return n;
    }

    /**
     * Returns the lowest unnamed slot, or -1 when every slot has a name, which writeRecord turns
     * into a full-store error.
     */
    private int findEmpty() {
        for (int i = 0; i < this.numOfRecords; ++i) {
            if (this.fileNames[i] != null) continue;
            return i;
        }
        return -1;
    }

    /**
     * Exact, case-sensitive match of a slot name, or -1.
     */
    private int findRecord(String string) {
        for (int i = 0; i < this.numOfRecords; ++i) {
            if (this.fileNames[i] == null || !this.fileNames[i].equals(string)) continue;
            return i;
        }
        return -1;
    }

    private String getRecordName(int n) {
        return this.fileNames[n];
    }

    /**
     * Returns silently when the store could not be opened; record store errors come back as a
     * plain Exception carrying the message.
     */
    private void saveOptions() throws Exception {
        if (!this.rmsOk) {
            return;
        }
        byte[] byArray = this.writeOptionToBuffer();
        try {
            RecordStore recordStore = RecordStore.openRecordStore(this.recordName, false);
            try {
                // Record 1 is replaced whole, since writeOptionToBuffer always yields the same
                // length.
                recordStore.setRecord(1, byArray, 0, byArray.length);
            }
            finally {
                recordStore.closeRecordStore();
            }
        }
        catch (RecordStoreException recordStoreException) {
            throw new Exception(recordStoreException.getMessage());
        }
        byArray = null;
        // Cleared only after a successful write, so a failed save leaves saveOnExit to try again.
        this.optionsChanged = false;
        Runtime.getRuntime().gc();
    }

    /**
     * Sets or clears bit n for n from 0 to 5, ignoring other values; the dirty flag is raised only
     * when the value changes. With options 3, setting bit 2 gives 7; setting it again changes
     * nothing.
     */
    private void optionsSetFlag(int n, boolean bl) {
        int n2 = this.options;
        if (n <= 5 && n >= 0) {
            // Both branches assign the same result to options twice, once inside and once outside
            // the expression.
            this.options = bl ? (this.options |= 1 << n) : (this.options &= 1 << n ^ -1);
        }
        if (n2 != this.options) {
            this.optionsChanged = true;
        }
    }

    /**
     * Returns false for bit numbers outside 0 to 5.
     */
    private boolean optionsGetFlag(int n) {
        if (n <= 5 && n >= 0) {
            return (this.options & 1 << n) != 0;
        }
        return false;
    }

    /**
     * Inserts a score into the table kept in descending order, walking up from the last entry and
     * shifting each entry not above the new score down one place. With scores 50, 30, 20 and seven
     * empty -1 entries, adding 25 shifts indexes 9 down to 2 and stops at 30, so 25 lands at index
     * 2 and the old last entry goes to the spare element. An equal score is placed ahead of the
     * older one.
     */
    private void addRecord(String string, int n) {
        int n2 = this.numOfEntries - 1;
        while (n2 >= 0 && n >= this.recordScores[n2]) {
            this.recordScores[n2 + 1] = this.recordScores[n2];
            this.recordNames[n2 + 1] = this.recordNames[n2];
            --n2;
        }
        // A score lower than every entry stays at the spare index numOfEntries, which is neither
        // shown nor saved.
        this.recordScores[n2 + 1] = n;
        this.recordNames[n2 + 1] = string;
        // n2 is at most numOfEntries - 1 here, so every call marks the options dirty.
        if (n2 < this.numOfEntries) {
            this.optionsChanged = true;
        }
    }

    /**
     * Score of the last shown entry; it is -1 while that entry is unused, so any score of 0 or
     * more qualifies then.
     */
    private int getLowerLimit() {
        return this.recordScores[this.numOfEntries - 1];
    }

    /**
     * Only option 6, the language, is stored; other numbers raise the dirty flag when they differ
     * from getOpt's -1 and are otherwise ignored.
     */
    private void setOpt(int n, int n2) {
        if (this.getOpt(n) != n2) {
            this.optionsChanged = true;
        }
        switch (n) {
            case 6: {
                this.language = n2;
            }
        }
    }

    /**
     * Only option 6 is known; any other number gives -1.
     */
    private int getOpt(int n) {
        switch (n) {
            case 6: {
                return this.language;
            }
        }
        return -1;
    }

    private String getScoreName(int n) {
        return this.recordNames[n];
    }

    private int getScore(int n) {
        return this.recordScores[n];
    }

    /**
     * Resource layout: a count byte, then that many UTF strings. Empty strings become null and '~'
     * becomes a newline. The strings array is replaced only after every string is read, so a read
     * error leaves the previous language in place.
     */
    private void loadStrings(String string) throws IOException {
        Runtime.getRuntime().gc();
        InputStream inputStream = this.getClass().getResourceAsStream(string);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        int n = dataInputStream.readUnsignedByte();
        String[] stringArray = new String[n];
        for (int i = 0; i < n; ++i) {
            stringArray[i] = dataInputStream.readUTF();
            if (stringArray[i].length() == 0) {
                stringArray[i] = null;
            } else {
                stringArray[i] = stringArray[i].replace('~', '\n');
            }
            Runtime.getRuntime().gc();
        }
        this.strings = null;
        this.strings = stringArray;
        dataInputStream.close();
        stringArray = null;
        inputStream = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Same index or out-of-range indexes are ignored; currentLanguage changes only after
     * loadStrings succeeds, so a failed load can be retried.
     */
    private void setLanguage(int n) throws IOException {
        if (this.currentLanguage == n || n >= this.allLanguages.length || n < 0) {
            return;
        }
        this.loadStrings(this.allLanguageFiles[n]);
        this.currentLanguage = n;
    }

    /**
     * Compares the trimmed, lowercased code with each table locale in order and returns the first
     * match, or -1.
     */
    private int findLocale(String string) {
        string = string.trim().toLowerCase();
        for (int i = 0; i < this.allLocales.length; ++i) {
            if (!string.equals(this.allLocales[i])) continue;
            return i;
        }
        return -1;
    }

    /**
     * A negative storedLanguage selects by device locale, falling back to entry 0 when no locale
     * matches. Any failure, including a locale property shorter than two
     * characters, surfaces as a bare IOException.
     */
    private void loadLanguageDescriptor(String path, int storedLanguage) throws IOException {
        try {
            this.currentLocale = System.getProperty("microedition.locale");
            if (this.currentLocale == null) {
                this.currentLocale = "en";
            } else {
                // Only the first two letters are kept, so a locale such as "en-US" becomes "en".
                this.currentLocale = this.currentLocale.trim().toLowerCase().substring(0, 2);
            }
            Runtime.getRuntime().gc();
            InputStream inputStream = this.getClass().getResourceAsStream(path);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // Descriptor layout: a count byte, then per language three UTF strings: the name shown
            // in the language menu, the locale code matched by findLocale and the path of its
            // string resource.
            int n2 = dataInputStream.readUnsignedByte();
            this.allLanguages = new String[n2];
            this.allLocales = new String[n2];
            this.allLanguageFiles = new String[n2];
            for (int i = 0; i < n2; ++i) {
                this.allLanguages[i] = dataInputStream.readUTF();
                this.allLocales[i] = dataInputStream.readUTF();
                this.allLanguageFiles[i] = dataInputStream.readUTF();
                Runtime.getRuntime().gc();
            }
            dataInputStream.close();
            dataInputStream = null;
            inputStream = null;
            // The stored language is tried first; a device locale is looked up only when none was
            // stored.
            if (storedLanguage < 0) {
                storedLanguage = this.findLocale(this.currentLocale);
            }
            if (storedLanguage >= 0) {
                this.setLanguage(storedLanguage);
            } else {
                this.setLanguage(0);
            }
            Runtime.getRuntime().gc();
            return;
        }
        catch (Exception exception) {
            throw new IOException();
        }
    }

    // Feeds one byte into a running CRC-32.
    private int updateCrc(int n, byte by) {
        // Folds the byte into the low 8 bits of the register and shifts them through the reversed
        // polynomial bit by bit, which gives the table entry a table-driven version would look up.
        int n2 = (n ^ by) & 0xFF;
        for (int i = 0; i < 8; ++i) {
            if ((n2 & 1) == 0) {
                n2 >>>= 1;
            } else {
                n2 = n2 >>> 1 ^ 0xEDB88320;
            }
        }
        // Combining the computed entry with the register shifted right by 8 completes one byte
        // step.
        return n2 ^ n >>> 8;
    }

    // Feeds the four bytes of an int, high byte first, into a running CRC-32.
    private int updateCrc(int n, int n2) {
        return this.updateCrc(this.updateCrc(this.updateCrc(this.updateCrc(n, (byte)(n2 >>> 24)), (byte)(n2 >>> 16)), (byte)(n2 >>> 8)), (byte)n2);
    }

    // Rebuilds a PNG file from the packed chunk format, recomputing every chunk CRC.
    public Object readSimpleImage(DataInputStream dataInputStream, boolean bl) throws Exception {
        // Records whether this image has had a kind-1 chunk or the forward buffer, so
        // forwardBuffer is inserted at most once and only ahead of the first kind 2 or 3 chunk.
        boolean bl2 = false;
        // Total length of the rebuilt file; the loop stops 12 bytes short of it because the
        // closing chunk written after the loop is exactly 12 bytes.
        int n = dataInputStream.readUnsignedShort();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(n);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // The file starts with a fixed 8-byte header.
        dataOutputStream.writeLong(-8552249625308161526L);
        int n2 = n;
        // Each pass reads one tag byte and emits one chunk. When forwardBuffer is inserted, the
        // limit grows by its length, since those bytes were not counted in the stored total.
        while (byteArrayOutputStream.size() < n2 - 12) {
            int n3 = 0;
            int n4 = dataInputStream.readUnsignedByte();
            switch (n4) {
                // Tag 0 carries a width byte, a height byte and a packed byte whose high four bits
                // and low three bits become two output bytes and whose bit 3 chooses the final
                // byte, 0 or 1. The length and type go out together as one long, and width and
                // height widen to 4-byte ints.
                case 0: {
                    int n5 = dataInputStream.readUnsignedByte();
                    int n6 = dataInputStream.readUnsignedByte();
                    int n7 = dataInputStream.readUnsignedByte();
                    int n8 = n7 >> 4;
                    int n9 = n7 & 7;
                    // The CRC starts from a fixed register value, then takes width and height as
                    // four bytes each, high byte first, then the two small bytes, in the order
                    // they are written.
                    int n10 = this.updateCrc(this.updateCrc(this.updateCrc(this.updateCrc(1465799157, n5), n6), (byte)n8), (byte)n9);
                    dataOutputStream.writeLong(57064047698L);
                    dataOutputStream.writeInt(n5);
                    dataOutputStream.writeInt(n6);
                    dataOutputStream.writeByte(n8);
                    dataOutputStream.writeByte(n9);
                    dataOutputStream.writeShort(0);
                    // The two zero bytes written by writeShort are fed too, so the CRC covers
                    // every data byte of the chunk.
                    n10 = this.updateCrc(this.updateCrc(n10, (byte)0), (byte)0);
                    if ((n7 & 8) == 0) {
                        dataOutputStream.writeByte(0);
                        n3 = this.updateCrc(n10, (byte)0);
                        break;
                    }
                    dataOutputStream.writeByte(1);
                    n3 = this.updateCrc(n10, (byte)1);
                    break;
                }
                case 1: {
                    // Length coding shared with tags 2 and 3: one byte below 128 is the length
                    // itself; otherwise its low 7 bits are the high byte of a 15-bit length. Bytes
                    // 0x81 0x2C give (1 << 8) | 44 = 300.
                    int n11 = dataInputStream.readUnsignedByte();
                    if (n11 >= 128) {
                        n11 = (n11 & 0x7F) << 8 | dataInputStream.readUnsignedByte();
                    }
                    dataOutputStream.writeInt(n11);
                    dataOutputStream.writeInt(1347179589);
                    n3 = -1269336406;
                    // Data bytes are copied as they are, each also fed to the CRC, which starts
                    // from its own fixed register value.
                    for (int i = 0; i < n11; ++i) {
                        byte by = (byte)dataInputStream.read();
                        dataOutputStream.writeByte(by);
                        n3 = this.updateCrc(n3, by);
                    }
                    bl2 = true;
                    break;
                }
                // Tags 2 and 3 share the length coding and copy loop; the tag chooses both the
                // written type word and the starting CRC value.
                case 2: 
                case 3: {
                    if (!bl2 && this.forwardBuffer != null) {
                        dataOutputStream.write(this.forwardBuffer);
                        n2 += this.forwardBuffer.length;
                        bl2 = true;
                    }
                    int n12 = dataInputStream.readUnsignedByte();
                    if (n12 >= 128) {
                        n12 = (n12 & 0x7F) << 8 | dataInputStream.readUnsignedByte();
                    }
                    dataOutputStream.writeInt(n12);
                    dataOutputStream.writeInt(n4 == 2 ? 1229209940 : 1951551059);
                    n3 = n4 == 2 ? -900662815 : -918122701;
                    for (int i = 0; i < n12; ++i) {
                        byte by = (byte)dataInputStream.read();
                        dataOutputStream.writeByte(by);
                        n3 = this.updateCrc(n3, by);
                    }
                    break;
                }
            }
            // Every chunk ends with the complement of its CRC register; an unrecognised tag writes
            // only this word, all ones, since its register stays 0.
            dataOutputStream.writeInt(~n3);
        }
        // Fixed closing chunk of 12 bytes, the amount reserved by the loop bound.
        dataOutputStream.writeLong(1229278788L);
        dataOutputStream.writeInt(-1371381630);
        dataOutputStream.flush();
        dataOutputStream = null;
        byte[] byArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        byteArrayOutputStream = null;
        // The raw bytes are returned when asked for, and getImage decodes them only when drawing.
        if (bl) {
            return byArray;
        }
        Image image = Image.createImage(byArray, 0, byArray.length);
        byArray = null;
        return image;
    }

    /**
     * Pack layout: an entry count byte, then per entry a kind byte. Kind 3 fills forwardBuffer and
     * does not count as an entry, kind 1 makes an alias, and other kinds carry an index byte and
     * image data, with a failed entry left null. Progress grows by one per entry and the loader is
     * repainted at most every 250 ms.
     */
    private void loadImages(String string) throws Exception {
        Runtime.getRuntime().gc();
        InputStream inputStream = this.getClass().getResourceAsStream(string);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        int n = dataInputStream.readUnsignedByte();
        long l = System.currentTimeMillis();
        this.images = new Object[n];
        try {
            for (int i = 0; i < n; ++i) {
                int n2 = dataInputStream.readUnsignedByte();
                // The loop counter is stepped back so the forward buffer does not use up one of
                // the n entries.
                if (n2 == 3) {
                    this.forwardBuffer = new byte[dataInputStream.readUnsignedShort()];
                    dataInputStream.readFully(this.forwardBuffer);
                    --i;
                    continue;
                }
                // Index of the images slot this entry fills; entries may arrive in any order.
                int n3 = dataInputStream.readUnsignedByte();
                if (n2 == 1) {
                    // an alias of another entry, resolved after loading
                    this.images[n3] = new Short((short)dataInputStream.readUnsignedByte());
                    continue;
                }
                this.images[n3] = null;
                try {
                    // Bit value 4 means a 2-byte field precedes the data; it is read and
                    // discarded.
                    if ((n2 & 4) != 0) {
                        dataInputStream.readUnsignedShort();
                    }
                    // Bit 0x20 means plain image bytes follow, except when bits 0x20, 2 and 1 are
                    // all set, in which case the image is a separate resource named after its
                    // index.
                    if ((n2 & 0x20) != 0) {
                        if ((n2 & 0x23) == 0x23) {
                            // The name starts at the last '/' of the pack path, so for
                            // "/res/images.bin" and index 5 the image is loaded from
                            // "/images.bin/5.png".
                            String string2 = string.substring(string.lastIndexOf('/'));
                            this.images[n3] = Image.createImage(new StringBuffer().append(string2).append("/").append(n3).append(".png").toString());
                        } else {
                            byte[] byArray2 = new byte[dataInputStream.readUnsignedShort()];
                            dataInputStream.readFully(byArray2);
                            // Bit 2 keeps the bytes undecoded in the array; getImage then decodes
                            // them on each use.
                            if ((n2 & 2) != 0) {
                                this.images[n3] = byArray2;
                            } else {
                                this.images[n3] = Image.createImage(byArray2, 0, byArray2.length);
                            }
                            byArray2 = null;
                        }
                    } else if ((n2 & 2) != 0) {
                        // Without bit 0x20 the data is the chunk format that readSimpleImage
                        // rebuilds.
                        this.images[n3] = this.readSimpleImage(dataInputStream, true);
                    } else {
                        this.images[n3] = this.readSimpleImage(dataInputStream, false);
                    }
                }
                catch (Exception exception) {}
                // Reached also after a failed entry, which stays null and still counts toward
                // progress.
                Runtime.getRuntime().gc();
                ++this.progress;
                // Repaints at most every 250 ms so the loader bar moves without a repaint per
                // image.
                if (System.currentTimeMillis() - l <= 250L) continue;
                l = System.currentTimeMillis();
                this.repaintCanvas();
            }
            // Aliases resolve only after every entry is read, so an alias may name an entry that
            // comes later in the pack; an alias of a failed entry becomes null.
            for (int i = 0; i < n; ++i) {
                if (!(this.images[i] instanceof Short)) continue;
                short s = ((Short)this.images[i]).shortValue();
                this.images[i] = this.images[s];
            }
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException iOException) {}
                inputStream = null;
            }
            dataInputStream = null;
            // The forward buffer is dropped so a later pack does not inherit it.
            this.forwardBuffer = null;
            Runtime.getRuntime().gc();
        }
    }

    /**
     * An Image entry is returned as it is; a byte array entry is decoded anew on every call and
     * never cached. A null entry throws, which drawMenu catches.
     */
    private Image getImage(int n) {
        if (this.images[n] instanceof Image) {
            return (Image)this.images[n];
        }
        return Image.createImage((byte[])this.images[n], 0, ((byte[])this.images[n]).length);
    }

    /**
     * Synchronized, so one command is handled at a time. The command's priority indexes
     * menuCommands to give the command id.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        int n = command.getCommandType();
        int n2 = command.getPriority();
        n2 = this.menuCommands[n2];
        switch (n) {
            case Command.ITEM: {
                int n3 = -1;
                if (this.currentScreen instanceof List) {
                    n3 = ((List)this.currentScreen).getSelectedIndex();
                }
                this.processCommand(this.currentScreen, this.currentMenu, n2, n3);
                break;
            }
            // Selecting a row of an implicit List sends List.SELECT_COMMAND, whose type is SCREEN,
            // so row picks arrive here.
            case Command.SCREEN: {
                int n4;
                int n5;
                // Generated screens report the raw row index, for example a save slot or language
                // number.
                if ((this.menuFlags & 2) != 0) {
                    n5 = ((List)this.currentScreen).getSelectedIndex();
                    this.processMenuResult(this.currentMenu, n5);
                    break;
                }
                n5 = ((List)this.currentScreen).getSelectedIndex();
                // Table rows map through the row arrays built by showMenu, since hidden rows make
                // List indexes differ from item positions.
                int n6 = this.screenItemActions[n5];
                n4 = this.menuItems[n5];
                if (n6 < 0) {
                    this.processMenuResult(this.currentMenu, n4);
                    break;
                }
                // The item is kept so a generated submenu such as menu 140 knows which option it
                // edits.
                this.currentItem = n4;
                this.showMenu(n6);
                break;
            }
            case Command.BACK: {
                // popMenu returns true once the stack has emptied, and the state before the
                // current one comes back; opening menu 160 from play records 4 as lastState, so
                // Back there resumes play.
                if (!this.popMenu()) break;
                this.setState(this.lastState);
                break;
            }
        }
    }

    /**
     * Reads a count of shorts and the shorts themselves into menuData, then resets the stack and
     * row arrays; it has to run before any showMenu.
     */
    private void loadMenu(String string, Displayable displayable) throws Exception {
        this.menuLoaded = true;
        this.originalScreen = displayable;
        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(string));
        int n = dataInputStream.readUnsignedShort();
        this.menuData = new short[n];
        for (int i = 0; i < n; ++i) {
            this.menuData[i] = dataInputStream.readShort();
        }
        dataInputStream.close();
        dataInputStream = null;
        // Room for ten nested menus, 32 rows and 16 commands per screen.
        this.menuStack = new short[10];
        this.stackPointer = -1;
        this.menuItems = new short[32];
        this.screenItemActions = new short[32];
        this.menuCommands = new short[16];
        this.currentMenu = -1;
        this.menuTitle = -1;
        this.menuStrings = -1;
        this.menuFlags = 0;
        this.currentMenu = -1;
    }

    /**
     * Without rebuild and with a screen still set, that screen is shown again. Otherwise the current
     * menu is rebuilt in place, for example to pick up a newly chosen language.
     */
    private void goBack(boolean rebuild) {
        if (this.stackPointer < 0) {
            return;
        }
        if (this.currentMenu >= 0) {
            if (this.currentScreen != null && !rebuild) {
                this.display.setCurrent(this.currentScreen);
            } else {
                --this.stackPointer;
                this.showMenu(this.currentMenu);
            }
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Builds the screen for the menu at offset n of menuData, shows it and pushes it on the stack.
     * Header words: flags in the high byte and title string in the low byte, style flags whose bit
     * 0 picks List over Form, two stored words and the row count; five words follow per row, then
     * the command list.
     */
    private void showMenu(int n) {
        int n2 = n;
        boolean bl = false;
        this.hideCurrentScreen();
        // The parameter doubles as the read cursor; n2 keeps the menu offset, which is the id
        // passed to every helper.
        int n3 = this.menuData[n++];
        int n4 = n3 >>> 8;
        int n5 = n3 & 0xFF;
        int n6 = this.menuData[n++];
        String string = this.strings[n5];
        int n8 = this.menuData[n++];
        int n9 = this.menuData[n++];
        int n10 = this.menuData[n++];
        // Flag bit 1 hands the whole screen to createMenuScreen, and the row table is not read;
        // the command list follows the five header words.
        if ((n4 & 2) != 0) {
            this.currentScreen = this.createMenuScreen(n2);
            if (this.currentScreen instanceof Form) {
                bl = true;
            }
        } else {
            if ((n6 & 1) != 0) {
                this.currentScreen = new List(string, List.IMPLICIT);
            } else {
                this.currentScreen = new Form(string);
                bl = true;
            }
            // Counts rows actually shown, so the row arrays stay aligned with the screen's
            // indexes.
            int n12 = 0;
            for (int i = 0; i < n10; ++i) {
                // First row word: the item id in its high byte.
                n3 = this.menuData[n++];
                int n15 = n3 >>> 8;
                // Second row word: the row kind in the high byte and flags in the low byte, where
                // bit 0 makes the row depend on isItemValid.
                n3 = this.menuData[n++];
                int n17 = n3 >>> 8;
                int n18 = n3 & 0xFF;
                // Then a string index, an image index (negative for none) and the action target
                // stored in screenItemActions.
                int n13 = this.menuData[n++];
                int n14 = this.menuData[n++];
                int n19 = this.menuData[n++];
                if ((n18 & 1) != 0 && !this.isItemValid(n2, n15)) continue;
                // Kind 1 is a list entry with text and an optional image, kind 8 a dynamic item
                // from getMenuItem, and kind 2 a text item on a Form.
                switch (n17) {
                    case 1: {
                        String string2 = this.strings[n13];
                        Image image = null;
                        if (n14 >= 0) {
                            image = (Image)this.images[n14];
                        }
                        ((List)this.currentScreen).append(string2, image);
                        break;
                    }
                    case 8: {
                        if (bl) {
                            Object object = this.getMenuItem(n2, n15, false);
                            if (object instanceof String) {
                                ((Form)this.currentScreen).append((String)object);
                                break;
                            }
                            ((Form)this.currentScreen).append((Item)object);
                            break;
                        }
                        String string3 = (String)this.getMenuItem(n2, n15, false);
                        Image image = (Image)this.getMenuItem(n2, n15, true);
                        ((List)this.currentScreen).append(string3, image);
                        break;
                    }
                    case 2: {
                        String string4 = null;
                        if (n13 >= 0) {
                            string4 = this.strings[n13];
                        }
                        StringItem stringItem = new StringItem(null, string4);
                        ((Form)this.currentScreen).append(stringItem);
                    }
                }
                // Recorded after the kind switch, so kind 2 rows take a position just as list rows
                // do.
                this.screenItemActions[n12] = (short)n19;
                this.menuItems[n12++] = (short)n15;
            }
        }
        // After the rows: a command count, then two words per command, a flag word whose bit 0
        // makes it depend on isCommandValid and the offset of the command record.
        int n11 = this.menuData[n++];
        int n20 = 0;
        for (int i = 0; i < n11; ++i) {
            int n21 = this.menuData[n++];
            int n22 = this.menuData[n++];
            int n23 = n22;
            // The command record's first word holds the kind in its high byte and the label string
            // in its low byte; its offset is the command id that processCommand receives, such as
            // 304 or 310.
            int n26 = this.menuData[n22];
            int n24 = n26 >>> 8;
            int n25 = n26 & 0xFF;
            if ((n21 & 1) != 0 && !this.isCommandValid(n2, n23)) continue;
            String string5 = this.strings[n25];
            Command command = null;
            // Kind 0 becomes a Back command, handled by popping the menu stack; kind 1 becomes an
            // Item command, handled by processCommand.
            if (n24 == 0) {
                command = new Command(string5, Command.BACK, n20);
            }
            if (n24 == 1) {
                command = new Command(string5, Command.ITEM, n20);
            }
            // The priority is the command's position, which commandAction uses to find the id
            // again.
            this.menuCommands[n20++] = (short)n23;
            this.currentScreen.addCommand(command);
        }
        // Pushed only after the screen is built, so the stack top always names the menu on screen.
        this.currentMenu = n2;
        this.menuStack[++this.stackPointer] = (short)this.currentMenu;
        this.menuTitle = n8;
        this.menuStrings = n9;
        this.menuFlags = n4;
        this.display.setCurrent(this.currentScreen);
        // The listener is set after the screen is current and removed again by hideCurrentScreen.
        this.currentScreen.setCommandListener(this);
        Runtime.getRuntime().gc();
    }

    /**
     * A menu with flag bit 0 has its selection saved before the screen goes; the listener is
     * removed so the dropped screen sends no more commands.
     */
    private void hideCurrentScreen() {
        if (this.currentScreen != null) {
            if ((this.menuFlags & 1) != 0) {
                this.storeMenuChoice(this.currentScreen, this.currentMenu);
            }
            this.currentScreen.setCommandListener(null);
            this.currentScreen = null;
        }
    }

    /**
     * Leaves the menu system: the stack empties and the canvas returns, set again only when it is
     * not already current.
     */
    private void returnToBaseScreen() {
        this.hideCurrentScreen();
        this.stackPointer = -1;
        Displayable displayable = this.display.getCurrent();
        if (displayable == null || !displayable.equals(this.originalScreen)) {
            this.display.setCurrent(this.originalScreen);
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Menu one level below the top, or -1 at the bottom; processCommand uses it to learn which
     * menu opened confirmation menu 110.
     */
    private int peekMenuStack() {
        int n = this.stackPointer - 1;
        if (n < 0) {
            return -1;
        }
        return this.menuStack[n];
    }

    /**
     * Returns true when the menu system was left, with no menu or one menu on the stack, and false
     * when the parent menu is shown instead.
     */
    private boolean popMenu() {
        if (this.stackPointer < 0) {
            return true;
        }
        if (this.stackPointer == 0) {
            this.returnToBaseScreen();
            return true;
        }
        this.hideCurrentScreen();
        this.showMenu(this.menuStack[--this.stackPointer]);
        // showMenu pushed the parent again one slot higher; this decrement puts the top back on
        // the parent's old slot.
        --this.stackPointer;
        return false;
    }

    /**
     * Drops the given number of levels. With stackPointer 3 and levels 3, menuStack[0] is shown
     * and stackPointer ends at 0. With fewer levels on the stack the base screen returns.
     */
    private boolean popMenus(int levels) {
        int n2 = this.stackPointer - levels;
        if (n2 < 0) {
            this.returnToBaseScreen();
            return true;
        }
        this.hideCurrentScreen();
        short s = this.menuStack[n2];
        this.stackPointer = n2;
        this.showMenu(s);
        // showMenu pushed the target again; this returns the top to the target's own slot.
        --this.stackPointer;
        return false;
    }

    /**
     * Empty hook called once all sounds are loaded.
     */
    public void onLoadComplete() {
    }

    /**
     * Does nothing with sound off; stopping first makes a sample that is already sounding start
     * again from its beginning.
     */
    public void playSample(Melody melody, boolean bl) {
        if (!this.sound) {
            return;
        }
        AudioClip audioClip = (AudioClip)melody.clip;
        audioClip.stop();
        audioClip.play(1, 5);
    }

    /**
     * Locks the list while stopping each loaded clip.
     */
    public void stopSample() {
        synchronized (this.playingSamples) {
            for (int i = 0; i < this.playingSamples.size(); ++i) {
                ((AudioClip)((Melody)this.playingSamples.elementAt(i)).clip).stop();
            }
        }
    }

    public void stopSample(Melody melody) {
        ((AudioClip)melody.clip).stop();
    }

    /**
     * Maps melody type codes 4, 3 and 2 to AudioClip types 1, 2 and 3; any other code throws,
     * which ends loading with the error alert in run.
     */
    public void loadSample(Melody melody) throws Exception {
        byte[] byArray = melody.data();
        int n = 0;
        switch (melody.typeCode) {
            case 4: {
                n = 1;
                break;
            }
            case 3: {
                n = 2;
                break;
            }
            case 2: {
                n = 3;
                break;
            }
            default: {
                throw new IOException(new StringBuffer().append("Unknown melody type #").append(melody.typeCode).toString());
            }
        }
        melody.clip = new AudioClip(n, byArray, 0, byArray.length);
        melody.start();
        // Added to the list that stopSample walks.
        this.playingSamples.addElement(melody);
    }

    public void loadGameSamples(String string) throws Exception {
        Runtime.getRuntime().gc();
        InputStream inputStream = this.getClass().getResourceAsStream(string);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        int n = dataInputStream.readUnsignedByte();
        this.samples = new Melody[n];
        // All melodies are read from the stream before any is set up, since each constructor reads
        // its part in order.
        for (int i = 0; i < n; ++i) {
            this.samples[i] = new Melody(i, dataInputStream);
            Runtime.getRuntime().gc();
        }
        for (int i = 0; i < n; ++i) {
            this.loadSample(this.samples[i]);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException iOException) {}
            inputStream = null;
        }
        dataInputStream = null;
        Runtime.getRuntime().gc();
        // Called only when every sample loaded; an exception leaves the stream to the loading
        // error path.
        this.onLoadComplete();
    }

    public void startApp() throws MIDletStateChangeException {
        // A resume after pauseApp reaches here too, and an existing state means everything is
        // already built.
        if (this.currentState >= 0) {
            return;
        }
        this.inited = true;
        this.tmr = 0;
        this.progress = 0;
        this.display = Display.getDisplay(this);
        this.canvas = new GameCanvas();
        this.display.setCurrent(this.canvas);
        // The logo and menu icon are optional; without the logo the loader shows a white screen,
        // without the icon none is drawn in play.
        try {
            this.logo = Image.createImage("/res/logo.png");
        }
        catch (Exception exception) {
            this.logo = null;
        }
        try {
            this.icon = Image.createImage("/res/menu_icon.png");
        }
        catch (Exception exception) {
            this.icon = null;
        }
        // State 0 is set before the worker starts so its first pass runs the loading steps.
        this.setState(0);
        // The player and game exist before the worker starts, because loading calls game.ready and
        // key releases read player.inputMask.
        this.player = new Player(0);
        this.pieces = new GamePiece[]{this.player};
        this.game = new CastleAssaultGame();
        new Thread(this).start();
    }

    /**
     * Every state change saves the old state in lastState, resets tmr, forgets scheduled event
     * sounds and stops sounds unless the new state is 0, then paints at once.
     */
    private void setState(int state) {
        this.needRepaint = true;
        this.needOriginalRepaint = true;
        if (state != 0) {
            this.stopSample();
        }
        this.newEventSample = -1;
        this.nextEventPriority = -1;
        this.nextEventSample = -1;
        this.lastState = this.currentState;
        this.currentState = state;
        this.tmr = 0;
        switch (this.currentState) {
            // State 6 shows the result picture on the canvas; splash makes run play the result
            // tune on the first pass.
            case 6: {
                this.splash = true;
                this.returnToBaseScreen();
                this.titleDrawn = false;
                break;
            }
            // State 7 opens game menu 160 over the canvas; play stays frozen because run does not
            // update the game in this state.
            case 7: {
                this.showMenu(160);
                break;
            }
            // Level -1 makes startGame run the demo at level 0 and stay in state 2.
            case 2: {
                this.level = -1;
                this.gameLoaded = false;
                this.startGame();
                break;
            }
            // State 4 only returns to the canvas; the game must already be started or loaded.
            case 4: {
                this.returnToBaseScreen();
                break;
            }
            // State 5 shows after-game menu 82; splash is cleared so a later return to state 6
            // from here would not replay the tune without setState setting it.
            case 5: {
                this.splash = false;
                this.returnToBaseScreen();
                this.showMenu(82);
                break;
            }
            // The title picture is drawn again, and keys are ignored until titleDrawn is set by
            // that drawing.
            case 1: {
                this.returnToBaseScreen();
                this.titleDrawn = false;
                break;
            }
            default: {
                this.display.setCurrent(this.canvas);
            }
        }
        // Runs the paint before returning, so the new state is on screen when the caller goes on.
        this.repaintCanvas();
    }

    /**
     * Saves changed options, stops the run loop and closes the game before telling the platform
     * the MIDlet is gone.
     */
    public void destroyApp(boolean bl) throws MIDletStateChangeException {
        this.saveOnExit();
        this.notifyDestroyed();
    }

    /**
     * Only reports the pause; the worker thread keeps running.
     */
    public void pauseApp() {
        this.notifyPaused();
    }

    /**
     * Each pass stamps lastFrame and picks a sleep time in the switch. Leaving the labeled block
     * with break frame skips the game step; states 2 and 4 break out of the switch instead and
     * reach the game step below; continue skips the sleep and the tmr increment.
     */
    public void run() {
        while (this.inited) {
            this.lastFrame = System.currentTimeMillis();
            int n3;
            frame: {
                switch (this.currentState) {
                    case 0: {
                        this.message = "";
                        try {
                            // message names the current load step so the error alert can tell
                            // where loading stopped.
                            this.message = "initing world";
                            this.game.ready();
                            this.message = "starting RMS";
                            // Arguments give 8-character names, 6 save slots and 10 score entries.
                            // Options must be read before the language, since they hold the stored
                            // choice. Images must load before initDrawControls, and samples
                            // before initEventTable.
                            this.recordOpen(this.game.getName(), this.game.getSaveSize(), 8, 6, 10);
                            this.message = "processing options";
                            int n = this.getOpt(6);
                            this.sound = this.optionsGetFlag(2);
                            this.light = this.optionsGetFlag(1);
                            this.message = "loading language set";
                            this.loadLanguageDescriptor("/res/langs.bin", n);
                            // drawLoader caps progress at progressTotal, so going past it only
                            // leaves the bar full.
                            this.progress = 10;
                            this.repaintCanvas();
                            this.message = "building menu";
                            this.loadMenu("/res/menu.bin", this.canvas);
                            this.progress += 10;
                            this.repaintCanvas();
                            this.message = "extract graphics";
                            this.loadImages("/res/images.bin");
                            this.initDrawControls();
                            this.message = "loading sounds";
                            this.loadGameSamples("/res/sound.bin");
                            this.initEventTable();
                            this.progress += 5;
                            this.repaintCanvas();
                            this.message = "";
                            this.setState(1);
                            // Only the loader draws the logo, so it is dropped once loading ends.
                            this.logo = null;
                            Runtime.getRuntime().gc();
                            continue;
                        }
                        catch (Exception exception) {
                            // The alert shows the step, the exception and memory figures, and
                            // stays up until dismissed.
                            this.showAlert("Loading error", new StringBuffer().append("on stage:").append(this.message).append("\n").append(exception.getClass().getName()).append(": ").append(exception.getMessage()).append("\nTotal memory: ").append(Runtime.getRuntime().totalMemory()).append("\nFree memory:").append(Runtime.getRuntime().freeMemory()).toString(), AlertType.ERROR, Alert.FOREVER);
                            try {
                                // The 15 second wait lets the alert be read before the MIDlet
                                // ends; an interrupt ends the thread without ending the MIDlet.
                                Thread.sleep(15000L);
                            }
                            catch (InterruptedException interruptedException) {
                                return;
                            }
                            this.notifyDestroyed();
                            return;
                        }
                    }
                    // Title state: on its first pass sample 5 plays and tmr drops by its duration
                    // / 200, delaying the demo by about the tune's length.
                    case 1: {
                        if (this.splash && this.samples != null) {
                            Thread.yield();
                            Melody melody = this.samples[5];
                            if (melody != null) {
                                // initEventTable gives sample 5 duration 0, so with those values
                                // nothing is subtracted and the demo starts after 300 passes, at
                                // least 60 seconds at 200 ms each.
                                this.tmr -= melody.duration / 200;
                                this.playSample(melody, false);
                            }
                        }
                        this.splash = false;
                        // tmr grows by one per pass, so the exact test is met even when tmr began
                        // negative.
                        if (this.tmr == 300) {
                            this.setState(2);
                            continue;
                        }
                        n3 = 200;
                        break frame;
                    }
                    // The demo lasts 150 passes while the game is in state 2; once either fails,
                    // the demo game stops and the title returns.
                    case 2: {
                        if (this.tmr < 150 && this.game.state == 2) {
                            // demo mode: feed random key presses to the player
                            int[] nArray = new int[]{Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE};
                            if ((this.tmr & 1) == 0) {
                                // Turning the random game action into the device's key code sends
                                // it through the same mapping as real key presses.
                                int n7 = this.canvas.getKeyCode(nArray[this.game.nextIndex(nArray.length - 1)]);
                                int n8 = this.player.inputMask;
                                switch (n7) {
                                    case Canvas.KEY_NUM1: {
                                        n8 = ((n8 | 4) & ~8 | 1) & ~2;
                                        break;
                                    }
                                    case Canvas.KEY_NUM2: {
                                        n8 = (n8 | 4) & ~8;
                                        break;
                                    }
                                    case Canvas.KEY_NUM3: {
                                        n8 = ((n8 | 4) & ~8 | 2) & ~1;
                                        break;
                                    }
                                    case Canvas.KEY_NUM4: {
                                        n8 = (n8 | 1) & ~2;
                                        break;
                                    }
                                    case Canvas.KEY_NUM5: {
                                        n8 |= 0x10;
                                        break;
                                    }
                                    case Canvas.KEY_NUM6: {
                                        n8 = (n8 | 2) & ~1;
                                        break;
                                    }
                                    case Canvas.KEY_NUM7: {
                                        n8 = ((n8 | 8) & ~4 | 1) & ~2;
                                        break;
                                    }
                                    case Canvas.KEY_NUM8: {
                                        n8 = (n8 | 8) & ~4;
                                        break;
                                    }
                                    case Canvas.KEY_NUM9: {
                                        n8 = ((n8 | 8) & ~4 | 2) & ~1;
                                        break;
                                    }
                                    default: {
                                        switch (this.canvas.getGameAction(n7)) {
                                            case Canvas.UP: {
                                                n8 = (n8 | 4) & ~8;
                                                break;
                                            }
                                            case Canvas.LEFT: {
                                                n8 = (n8 | 1) & ~2;
                                                break;
                                            }
                                            case Canvas.RIGHT: {
                                                n8 = (n8 | 2) & ~1;
                                                break;
                                            }
                                            case Canvas.DOWN: {
                                                n8 = (n8 | 8) & ~4;
                                                break;
                                            }
                                            case Canvas.FIRE: {
                                                // Fire replaces the whole mask with 16, dropping any
                                                // held direction.
                                                n8 = 16;
                                                break;
                                            }
                                        }
                                    }
                                }
                                this.player.inputMask = n8;
                            }
                            // Leaves the switch, not the labeled block, so the demo runs the same
                            // game step as play.
                            break;
                        }
                        this.stopGame();
                        this.setState(1);
                        continue;
                    }
                    // Play runs the game step below with the frame delay.
                    case 4: {
                        break;
                    }
                    // Menu 82 is on screen; the loop only idles.
                    case 5: {
                        n3 = 200;
                        break frame;
                    }
                    // Result state: the first pass plays sample 0 after a result of 1, else sample
                    // 8, and after 150 passes menu 82 opens.
                    case 6: {
                        if (this.splash && this.samples != null) {
                            Melody melody = null;
                            if (this.gameResult == 1) {
                                melody = this.samples[0];
                            } else {
                                melody = this.samples[8];
                            }
                            if (melody != null) {
                                this.tmr -= melody.duration / 200;
                                this.playSample(melody, false);
                            }
                        }
                        this.splash = false;
                        if (this.tmr == 150) {
                            this.setState(5);
                            continue;
                        }
                        n3 = 200;
                        break frame;
                    }
                    // Other states, among them 7 with the game menu up, idle 100 ms and leave the
                    // game un-updated.
                    default: {
                        n3 = 100;
                        break frame;
                    }
                }
                // Reached by states 2 and 4 only; the game step holds the game lock so drawGame
                // never sees half an update.
                n3 = this.frameDelay;
                if (this.game.getState() == 2) {
                    synchronized (this.game) {
                        this.game.update();
                    }
                    this.repaintCanvas();
                    // Sleeps what is left of the frame; with frameDelay 60 and a 25 ms frame this
                    // gives 35, and a 70 ms frame gives -10, raised to 1.
                    n3 = Math.min(n3, n3 - (int)(System.currentTimeMillis() - this.lastFrame));
                    if (n3 < 1) {
                        n3 = 1;
                    }
                    // Event sounds play only in real play with the canvas shown, so the demo and
                    // open menus stay silent.
                    if (this.canvas.isShown() && this.currentState == 4 && this.newEventSample >= 0) {
                        this.playSample(this.samples[this.newEventSample], false);
                        this.newEventSample = -1;
                    }
                } else {
                    // Between rounds a scheduled sound is stopped once its end time passes,
                    // freeing the slot for any priority.
                    if (this.nextEventSample >= 0 && this.nextEventTime <= this.lastFrame) {
                        this.stopSample(this.samples[this.nextEventSample]);
                        this.nextEventPriority = -1;
                        this.nextEventSample = -1;
                    }
                    // The pause lasts 15 passes, repainting on each; on the fifteenth the
                    // game-over check runs first.
                    if (++this.roundPauseTicks < 15) {
                        this.repaintCanvas();
                    } else {
                        // Game state 4 means the game is over; the score is taken from the player
                        // before the game stops.
                        if (this.game.getState() == 4) {
                            this.score = this.player.score;
                            // gameResult is 1 when getSavedPieces() is null, otherwise 2; it selects
                            // the result picture and tune. A finished demo returns to the title
                            // instead.
                            this.gameResult = this.game.getSavedPieces() == null ? 1 : 2;
                            this.roundPauseTicks = 0;
                            this.stopGame();
                            Runtime.getRuntime().gc();
                            // A finished demo goes back to the title; a real game shows its
                            // result.
                            if (this.currentState == 2) {
                                this.setState(1);
                                continue;
                            }
                            this.setState(6);
                            continue;
                        }
                        // On the fifteenth pass this makes the count 16, so the round resumes on
                        // that same pass.
                        if (++this.roundPauseTicks < 15) {
                            this.repaintCanvas();
                        } else {
                            this.roundPauseTicks = 0;
                            // Keys held through the pause are dropped so the new round starts
                            // without movement.
                            this.player.inputMask = 0;
                            this.game.resume();
                        }
                    }
                }
            }
            try {
                // An interrupt ends the thread.
                Thread.sleep(n3);
            }
            catch (InterruptedException interruptedException) {
                return;
            }
            // The backlight is switched on again every 32 passes while the light option is on.
            if (this.light && (this.tmr & 0x1F) == 0) {
                this.setBacklight(this.light);
            }
            ++this.tmr;
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so the worker only continues after the frame is
     * on screen.
     */
    public void repaintCanvas() {
        this.canvas.repaint();
        this.canvas.serviceRepaints();
    }

    /**
     * Chooses what to paint by state; states 5 and 7 paint nothing, since a menu covers the
     * canvas.
     */
    public void fullRepaint(Graphics graphics) {
        switch (this.currentState) {
            case 0: {
                this.drawLoader(graphics);
                break;
            }
            case 2: {
                this.drawGame(graphics);
                break;
            }
            case 4: {
                this.drawGame(graphics);
                break;
            }
            case 6: {
                this.drawMenu(graphics, false);
                break;
            }
            case 1: {
                this.drawMenu(graphics, true);
                break;
            }
        }
        if (!this.canvas.painting) {
            this.needRepaint = false;
        }
    }

    /**
     * Paints a white 128 by 128 area with the logo centred and a progress bar under it; without a
     * logo only the white area shows.
     */
    private void drawLoader(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        int n = 64;
        int n2 = 64;
        graphics.setColor(0);
        int n3 = 10;
        int n4 = 5;
        if (this.logo != null) {
            int n5 = this.logo.getWidth();
            int n6 = this.logo.getHeight();
            int n7 = n - (n5 >> 1);
            // Filled width rounds up; a 100-pixel logo at progress 20 of 51 gives (2000 + 50) / 51
            // = 40.
            int n8 = (n5 * Math.min(this.progress, this.progressTotal) + this.progressTotal - 1) / this.progressTotal;
            // The logo and bar, 10 pixels high with a 5-pixel gap, are centred as one block around
            // y 64.
            int n9 = n2 - (n6 + n3 + n4 >> 1);
            int n10 = n9 + n6 + n4;
            // The bar ends up 9 pixels high and one pixel higher than the gap would place it.
            --n3;
            --n10;
            // progress bar with a bevelled border below the logo
            if (n8 > 0) {
                int n11 = 15694617;
                int n12 = 11820307;
                int n13 = 16235916;
                graphics.fillRect(n7, n10, n8, n3);
                // Bevel depth is at most 3 pixels and at most half the bar height or filled width,
                // so a narrow bar gets little or no bevel.
                int n14 = Math.min(3, n3 - 1 >> 1);
                int n15 = Math.min(3, n8 - 1 >> 1);
                if (n15 > 0) {
                    graphics.setColor(n13);
                    graphics.fillRect(n7, n10, n15, n3);
                    graphics.setColor(n12);
                    graphics.fillRect(n7 + n8 - n15, n10, n15, n3);
                } else {
                    n15 = 0;
                }
                if (n14 > 0) {
                    // Each step draws a shorter line of the first colour along the top and of the
                    // second along the bottom, giving sloped bevel corners.
                    for (int i = 0; i <= n14; ++i) {
                        graphics.setColor(n13);
                        graphics.drawLine(n7, n10 + i, n7 + n8 - 1 - i, n10 + i);
                        graphics.setColor(n12);
                        graphics.drawLine(n7 + 1 + i, n10 + n3 - 1 - i, n7 + n8 - 1 - i, n10 + n3 - 1 - i);
                    }
                } else {
                    n14 = 0;
                }
                graphics.setColor(n11);
                graphics.fillRect(n7 + n15, n10 + n14, n8 - n15 * 2, n3 - n14 * 2);
            }
            // The unfilled rest of the bar, up to the logo width, gets its own colour.
            if (n5 - n8 > 0) {
                graphics.setColor(11323624);
                graphics.fillRect(n7 + n8, n10, n5 - n8, n3);
            }
            graphics.drawImage(this.logo, n7, n9, 0);
        }
    }

    /**
     * With title set the title picture, entry 0, is drawn; otherwise the picture for gameResult 1
     * or 2. Any failure, such as an entry that failed to load, fills the area red.
     */
    private void drawMenu(Graphics graphics, boolean title) {
        Image image = null;
        try {
            if (title) {
                image = this.getImage(0);
            } else if (this.gameResult == 1) {
                image = this.getImage(1);
            } else {
                image = this.getImage(2);
            }
            graphics.drawImage(image, 128 - image.getWidth() >> 1, 128 - image.getHeight() >> 1, 0);
        }
        catch (Exception exception) {
            graphics.setColor(0xFF0000);
            graphics.fillRect(0, 0, 128, 128);
        }
        finally {
            image = null;
            Runtime.getRuntime().gc();
        }
        // Set even when drawing failed, so title and result keys still work.
        this.titleDrawn = true;
    }

    /**
     * Runs under the game lock, so update cannot move sprites mid-frame. Sprite coordinates
     * carry 8 fraction bits. World rows 84 and below go into topBuffer, which is blitted at y 83;
     * the rest is drawn directly with graphics shifted up one pixel, so both parts place world y
     * one row higher.
     */
    private void drawGame(Graphics graphics) {
        synchronized (this.game) {
            // After stopGame sets paused, nothing is drawn and the canvas keeps its last frame.
            if (this.paused) {
                return;
            }
            boolean bl = false;
            int markerY = 0;
            // The background is drawn offset by 83 rows, so buffer row 0 shows background row 83
            // and the lower part is refreshed each frame.
            this.topGfx.drawImage(this.getImage(4), 0, -83, 0);
            this.topGfx.translate(0, -84);
            Sprite sprite = this.game.plane;
            // Plane frame 8 draws image 12 here, under the other lower sprites; other plane frames
            // are drawn later from their sheets.
            if (sprite.visible && sprite.frame == 8) {
                int n = sprite.x >> 8;
                int n2 = sprite.y >> 8;
                this.topGfx.drawImage(this.getImage(12), n + 2, n2 + 5, 0);
            }
            Sprite sprite2 = this.game.projectile;
            int n = sprite2.y >> 8;
            // Below row 84 the projectile shows only after its second animation frame. Its picture
            // follows value: positive gives 2, above -128 times the animation frame gives 1, else
            // 0; with animation frame 3, value -200 gives 1 and -500 gives 0.
            if (sprite2.visible && n >= 84 && sprite2.animationFrame > 1) {
                int n3 = sprite2.x >> 8;
                int n5;
                if (sprite2.value > 0) {
                    n5 = 2;
                } else if (sprite2.value > -128 * sprite2.animationFrame) {
                    n5 = 1;
                } else {
                    n5 = 0;
                }
                this.projectileSheet.draw(this.topGfx, n3, n, n5);
            }
            Sprite sprite3 = this.game.player;
            int n6 = sprite3.x >> 8;
            // The player is anchored at bottom centre: x minus half the frame width and the
            // adjusted y minus the frame height.
            int n7 = sprite3.y + sprite3.heightOffset >> 8;
            switch (sprite3.frame) {
                case 0: {
                    int n8 = n6 - (this.playerSheet.width >> 1);
                    int n9 = n7 - this.playerSheet.height;
                    this.playerSheet.draw(this.topGfx, n8, n9, 0);
                    break;
                }
                case 1: {
                    int n10 = n6 - (this.walkLeftSheet.width >> 1);
                    int n11 = n7 - this.walkLeftSheet.height;
                    this.walkLeftSheet.draw(this.topGfx, n10, n11, sprite3.animationFrame);
                    break;
                }
                case 2: {
                    int n12 = n6 - (this.walkRightSheet.width >> 1);
                    int n13 = n7 - this.walkRightSheet.height;
                    this.walkRightSheet.draw(this.topGfx, n12, n13, sprite3.animationFrame);
                    break;
                }
                case 3: {
                    int n14 = n6 - (this.playerSheet.width >> 1);
                    int n15 = n7 - this.playerSheet.height;
                    this.playerSheet.draw(this.topGfx, n14, n15, 1);
                    // Example: position -2000 gives 95 - 720 / 17 = 95 - 42 = 53. That is not over
                    // 84, so the marker is drawn later on the upper part. Values over 84 are drawn
                    // into the buffer now, and markerY is cleared.
                    markerY = 95 - (-1280 - this.game.shotVelocity) / 17;
                    if (markerY > 84) {
                        Image image = this.getImage(20);
                        this.topGfx.drawImage(image, 5, markerY - (image.getHeight() >> 1), 0);
                        markerY = 0;
                    }
                    break;
                }
                case 4: {
                    int n16 = n6 - (this.playerSheet.width >> 1);
                    int n17 = n7 - this.playerSheet.height;
                    this.playerSheet.draw(this.topGfx, n16, n17, 2);
                    break;
                }
                case 5: {
                    int n18 = n6 - (this.playerSheet.width >> 1);
                    int n19 = n7 - this.playerSheet.height;
                    this.playerSheet.draw(this.topGfx, n18, n19, 2);
                    break;
                }
                case 6: {
                    Image image = this.getImage(7);
                    int n20 = n6 - (image.getWidth() >> 1);
                    // Image 7 is placed so its bottom two rows fall below the anchor point.
                    int n21 = n7 - (image.getHeight() - 2);
                    this.topGfx.drawImage(image, n20, n21, 0);
                }
            }
            Sprite sprite4 = this.game.plane;
            if (sprite4.visible && sprite4.frame != 8) {
                int n22 = sprite4.x >> 8;
                int n23 = sprite4.y >> 8;
                if (sprite4.value > 0) {
                    this.planeRightSheet.draw(this.topGfx, n22, n23, sprite4.animationFrame);
                } else {
                    this.planeLeftSheet.draw(this.topGfx, n22, n23, sprite4.animationFrame);
                }
            }
            Sprite sprite5 = this.game.bomb;
            int n24 = sprite5.y >> 8;
            if (sprite5.visible && n24 >= 84) {
                int n25 = sprite5.x >> 8;
                int n26;
                // Bomb picture: value above 1728 gives frame 0, 1 to 1728 gives 1, and 0 or less
                // gives 2.
                if (sprite5.value > 1728) {
                    n26 = 0;
                } else if (sprite5.value > 0) {
                    n26 = 1;
                } else {
                    n26 = 2;
                }
                this.projectileSheet.draw(this.topGfx, n25, n24, n26);
            }
            // The score is drawn as 4 digits at the place initDrawControls worked out.
            this.numberCharset.drawNumber(this.topGfx, this.numberX, this.numberY, 4, this.player.score, 10);
            Image image = this.getImage(11);
            // One icon per remaining life beyond the current one; with 3 lives 2 icons show, and
            // during the blinking pause they switch between 3 and none every two passes.
            int n40 = this.game.lives - 1;
            if (this.game.getState() != 2 && this.game.getSavedPieces() == null) {
                // the current life icon blinks between rounds
                n40 = (this.tmr & 2) == 0 ? n40 + 1 : 0;
            }
            int n41 = this.iconStartX;
            while (n40 > 0) {
                this.topGfx.drawImage(image, n41, this.iconsY, 0);
                n41 += image.getWidth() + 3;
                --n40;
            }
            // Undoes the translation so the next frame starts the buffer untranslated.
            this.topGfx.translate(0, 84);
            Image image2 = this.getImage(4);
            graphics.drawImage(this.topBuffer, 0, 83, 0);
            // The clip keeps the upper background from covering the lower buffer just blitted from
            // row 83.
            graphics.setClip(0, 0, 128, 83);
            graphics.drawImage(image2, 0, 0, 0);
            graphics.setClip(0, 0, 128, 128);
            Sprite sprite6 = this.game.bomb;
            if (sprite6.visible) {
                // Event 9 arms bombEventArmed. Event 11 then fires once, when the bomb's speed
                // first reaches bombEventSpeed.
                if (this.bombEventArmed && sprite6.value >= this.bombEventSpeed) {
                    this.onGameEvent(11);
                    this.bombEventArmed = false;
                }
                if (sprite6.value < 0) {
                    int n42 = 3;
                    // These x values are x 32, 54 and 76 in pixels, 22 apart like the window
                    // cells, and give columns 0 to 2; any other value gives column 3. With that
                    // column's top cell non-zero, the bomb is drawn before the windows, which
                    // then cover it. Otherwise it is drawn after them.
                    switch (sprite6.x) {
                        case 8192: {
                            n42 = 0;
                            break;
                        }
                        case 13824: {
                            n42 = 1;
                            break;
                        }
                        case 19456: {
                            n42 = 2;
                            break;
                        }
                    }
                    if (this.windowMap[n42][0] != 0) {
                        int n27 = sprite6.x >> 8;
                        int n28 = (sprite6.y >> 8) - 1;
                        this.projectileSheet.draw(graphics, n27, n28, 2);
                    } else {
                        bl = true;
                    }
                } else {
                    bl = true;
                }
            }
            // Window cells are 22 by 13 pixels in a 4 by 4 grid inside windowBuffer; cell (2, 1)
            // sits at x 44, y 13. Only changed cells are repainted, with background and then image
            // 16, 17 or 18 for values 3, 1 and 2; value 0 leaves plain background.
            int n29 = 0;
            for (int i = 0; i < 4; ++i) {
                int n30 = 0;
                for (int j = 0; j < 4; ++j) {
                    int n31 = this.game.getCell(i, j);
                    if (n31 != this.windowMap[i][j]) {
                        Image image3;
                        this.windowMap[i][j] = n31;
                        this.windowGfx.setClip(n29, n30, 22, 13);
                        // Offsetting by the buffer's screen position makes the background patch
                        // match what lies under that cell on screen.
                        this.windowGfx.drawImage(image2, -this.windowX, -this.windowY, 0);
                        switch (n31) {
                            case 3: {
                                image3 = this.getImage(16);
                                this.windowGfx.drawImage(image3, n29, n30, 0);
                                break;
                            }
                            case 1: {
                                image3 = this.getImage(17);
                                this.windowGfx.drawImage(image3, n29, n30, 0);
                                break;
                            }
                            case 2: {
                                image3 = this.getImage(18);
                                this.windowGfx.drawImage(image3, n29, n30, 0);
                            }
                        }
                    }
                    n30 += 13;
                }
                n29 += 22;
            }
            graphics.drawImage(this.windowBuffer, this.windowX, this.windowY, 0);
            // Everything from here to the matching translate is drawn one row higher.
            graphics.translate(0, -1);
            // The two lamps use neighbouring steps of the sequence; at tmr 5 the left shows
            // LAMPS[1] = 1 and the right LAMPS[2] = 2.
            this.lampSheet.draw(graphics, 10, 1, this.LAMPS[this.tmr & 3]);
            this.lampSheet.draw(graphics, 115, 1, this.LAMPS[this.tmr + 1 & 3]);
            Sprite sprite7 = this.game.bomb;
            int n32 = sprite7.y >> 8;
            // Only a bomb allowed in front of the windows and above row 84 is drawn here.
            if (bl && n32 < 84) {
                int n33 = sprite7.x >> 8;
                int n34;
                if (sprite7.value > 1728) {
                    n34 = 0;
                } else if (sprite7.value > 0) {
                    n34 = 1;
                } else {
                    n34 = 2;
                }
                this.projectileSheet.draw(graphics, n33, n32, n34);
            }
            Sprite sprite8 = this.game.projectile;
            int n35 = sprite8.y >> 8;
            if (sprite8.visible && n35 < 84) {
                int n38;
                if (sprite8.value > 0) {
                    n38 = 2;
                } else if (sprite8.value > -128 * sprite8.animationFrame) {
                    n38 = 1;
                } else {
                    n38 = 0;
                }
                int n39 = sprite8.x >> 8;
                this.projectileSheet.draw(graphics, n39, n35, n38);
            }
            if (markerY != 0) {
                Image image4 = this.getImage(20);
                graphics.drawImage(image4, 5, markerY - (image4.getHeight() >> 1), 0);
            }
            graphics.translate(0, 1);
            // The icon sits at the bottom left, two pixels past the bottom edge.
            if (this.icon != null) {
                graphics.drawImage(this.icon, 5, 128 - this.icon.getHeight() + 2, 0);
            }
            // In the demo, image 3 blinks every two passes, centred across; with a height of 20
            // its top is at 128 - 42 = 86.
            if ((this.tmr & 2) == 0 && this.currentState == 2) {
                Image image4 = this.getImage(3);
                graphics.drawImage(image4, 128 - image4.getWidth() >> 1, 128 - (64 + image4.getHeight() >> 1), 0);
            }
        }
    }

    /**
     * Handles rows that report a result instead of opening a menu; menu and item are menuData
     * offsets and item ids, or raw indexes for generated screens.
     */
    private void processMenuResult(int menu, int item) {
        switch (menu) {
            // Level choice: item 9 gives level 0, item 10 level 1 and any other item level 2;
            // startGame then starts a new game and switches to play.
            case 41: {
                int n3;
                switch (item) {
                    case 9: {
                        n3 = 0;
                        break;
                    }
                    case 10: {
                        n3 = 1;
                        break;
                    }
                    default: {
                        n3 = 2;
                    }
                }
                this.level = n3;
                this.gameLoaded = false;
                this.startGame();
                return;
            }
            // Only item 1 of menu 160 acts here, closing the menus and resuming play.
            case 160: {
                switch (item) {
                    case 1: {
                        this.returnToBaseScreen();
                        this.setState(4);
                        return;
                    }
                }
                return;
            }
            // The list index is the slot number; startGame with the stream loads it and enters
            // play, then startGame with gameLoaded skips starting afresh but resets input, frame
            // delay and the paused flag that stopGame set.
            case 213: {
                try {
                    this.startGame(this.readRecord(item));
                    this.gameLoaded = true;
                    this.startGame();
                }
                catch (Exception exception) {
                    this.showAlert("RMSError", exception.getMessage(), AlertType.ERROR, Alert.FOREVER);
                }
                return;
            }
            // The language loads first, so a failed load leaves the stored choice unchanged;
            // goBack then rebuilds the menu in the new language.
            case 233: {
                try {
                    this.setLanguage(item);
                    this.setOpt(6, item);
                    this.saveOptions();
                    this.goBack(true);
                }
                catch (Exception exception) {
                    this.showAlert("RMSError", exception.getMessage(), AlertType.ERROR, Alert.FOREVER);
                }
            }
        }
    }

    /**
     * Shows the alert over the current screen; with Alert.FOREVER it waits for the user to dismiss
     * it.
     */
    private void showAlert(String title, String text, AlertType type, int timeout) {
        Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(timeout);
        this.display.setCurrent(alert);
    }

    /**
     * command is the command id (a menuData offset), and selection the list selection or -1.
     */
    private void processCommand(Displayable displayable, int menu, int command, int selection) {
        switch (menu) {
            // High-score screen: 306 asks for confirmation through menu 110, 311 returns to the
            // title.
            case 221: {
                switch (command) {
                    case 306: {
                        this.showMenu(110);
                        break;
                    }
                    case 311: {
                        this.setState(1);
                        break;
                    }
                }
                break;
            }
            // The confirmation acts by the menu beneath it: from the score table it clears all
            // scores, from the save list it overwrites the chosen slot and leaves three menu
            // levels.
            case 110: {
                switch (this.peekMenuStack()) {
                    case 221: {
                        this.deleteAll();
                        this.popMenu();
                        break;
                    }
                    case 148: {
                        try {
                            byte[] byArray = this.writeGame();
                            // Overwriting by slot number keeps the slot's existing name;
                            // saveOptions then stores record 1.
                            this.writeRecord(this.enteredRecord, byArray);
                            this.saveOptions();
                            byArray = null;
                            this.popMenus(3);
                            Runtime.getRuntime().gc();
                        }
                        catch (Exception exception) {
                            this.showAlert("RMSError", exception.getMessage(), AlertType.ERROR, Alert.FOREVER);
                        }
                        break;
                    }
                }
                break;
            }
            // Command 310 ends the current game and returns to the title when the menu was opened
            // from play, otherwise it ends the MIDlet.
            case 125: {
                if (command == 310) {
                    if (this.lastState == 4) {
                        this.stopGame();
                        this.setState(1);
                        return;
                    }
                    try {
                        this.destroyApp(false);
                    }
                    catch (MIDletStateChangeException mIDletStateChangeException) {}
                    return;
                }
                return;
            }
            default: {
                switch (menu) {
                    // Save list: when a slot is free, row 0 is the new-save row and every other
                    // row is one higher than its slot. With a free slot and named slots A and B,
                    // row 2 means slot 1.
                    case 148: {
                        boolean bl = false;
                        if (this.findEmpty() >= 0) {
                            bl = true;
                        }
                        if (selection == 0 && bl) {
                            this.showMenu(289);
                            return;
                        }
                        this.enteredRecord = selection - (bl ? 1 : 0);
                        this.showMenu(110);
                        return;
                    }
                    // The name form's first item is the TextField; an empty name falls back to
                    // string 37, and writeRecord reuses a slot with the same name.
                    case 289: {
                        TextField textField = (TextField)((Form)displayable).get(0);
                        this.enteredName = textField.getString().trim();
                        if (this.enteredName.length() == 0) {
                            this.enteredName = this.strings[37];
                        }
                        try {
                            byte[] byArray = this.writeGame();
                            this.writeRecord(this.enteredName, byArray);
                            byArray = null;
                            this.popMenus(3);
                            Runtime.getRuntime().gc();
                        }
                        catch (Exception exception) {
                            this.showAlert("RMSError", exception.getMessage(), AlertType.ERROR, Alert.FOREVER);
                        }
                        return;
                    }
                    // Item 1 is the TextField because the score text sits at item 0; the entry
                    // goes into the table, which is shown next.
                    case 241: {
                        TextField textField = (TextField)((Form)displayable).get(1);
                        String string = textField.getString().trim();
                        if (string.length() == 0) {
                            string = this.strings[33];
                        }
                        this.addRecord(string, this.score);
                        this.showMenu(221);
                        return;
                    }
                    // Command 304 opens the name entry for a new high score; any other command
                    // returns to the title.
                    case 82: {
                        if (command == 304) {
                            this.showMenu(241);
                            return;
                        }
                        this.setState(1);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Decides whether a command flagged as conditional is shown for this menu; unknown menus hide
     * it.
     */
    private boolean isCommandValid(int menu, int command) {
        switch (menu) {
            case 82: {
                // The name entry is offered only when the score reaches the lowest shown entry.
                if (command == 304) {
                    return this.score >= this.getLowerLimit();
                }
                break;
            }
            // On the save list every conditional command is hidden.
            case 148: {
                return false;
            }
            case 160: {
                return true;
            }
            case 221: {
                boolean bl = this.getNumberOfUsedRecords() != 0;
                // After a game, state 5, the table offers clearing when it holds entries and a
                // return to the title; elsewhere it offers clearing and command 308.
                if (this.currentState == 5) {
                    switch (command) {
                        case 306: {
                            return bl;
                        }
                        case 311: {
                            return true;
                        }
                    }
                    return false;
                }
                switch (command) {
                    case 306: {
                        return bl;
                    }
                    case 308: {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Builds the screen for menus whose flag bit 1 is set; menus it does not know give null.
     */
    private Displayable createMenuScreen(int n) {
        List list = null;
        int n2 = 0;
        switch (n) {
            // Saved games: a Form with an empty notice when no slot is named, else a List of slot
            // names from slot 0 upward.
            case 213: {
                n2 = this.getNumberOfRecords();
                if (n2 == 0) {
                    Form form = new Form(this.strings[41]);
                    form.append(this.strings[3]);
                    return form;
                }
                list = new List(this.strings[41], List.IMPLICIT);
                for (int i = 0; i < n2; ++i) {
                    String string = this.getRecordName(i);
                    list.append(string, null);
                }
                return list;
            }
            // Save list whose first row, added only while a slot is free, starts a new save;
            // processCommand relies on this row order.
            case 148: {
                String string;
                list = new List(this.strings[22], List.IMPLICIT);
                n2 = this.getNumberOfRecords();
                boolean bl = false;
                if (this.findEmpty() >= 0) {
                    bl = true;
                }
                if (bl) {
                    string = this.strings[43];
                    list.append(string, null);
                }
                for (int i = 0; i < n2; ++i) {
                    string = this.getRecordName(i);
                    list.append(string, null);
                }
                return list;
            }
            // Score table: each used entry shows its rank, name and score; an unused entry adds an
            // empty string so ranks keep their place.
            case 221: {
                String string;
                n2 = this.getNumberOfUsedRecords();
                Form form = new Form(this.strings[48]);
                if (n2 == 0) {
                    form.append(this.strings[3]);
                    return form;
                }
                for (int i = 0; i < this.numOfEntries; ++i) {
                    string = this.getScoreName(i);
                    int n3 = this.getScore(i);
                    StringBuffer stringBuffer = new StringBuffer();
                    if (string != null) {
                        stringBuffer.append(i + 1);
                        stringBuffer.append('.');
                        stringBuffer.append(string);
                        stringBuffer.append("\n    ");
                        stringBuffer.append(n3);
                        stringBuffer.append('\n');
                    }
                    string = stringBuffer.toString();
                    form.append(string);
                }
                return form;
            }
            // On/off list for the option being edited, item 16 for the light and 17 for the sound;
            // row 0 is on.
            case 140: {
                String string = null;
                int n4 = 1;
                switch (this.currentItem) {
                    case 16: {
                        string = this.strings[32];
                        if (this.optionsGetFlag(1)) {
                            n4 = 0;
                        }
                        break;
                    }
                    case 17: {
                        string = this.strings[51];
                        if (this.optionsGetFlag(2)) {
                            n4 = 0;
                        }
                        break;
                    }
                }
                list = new List(string, List.EXCLUSIVE);
                list.append(this.strings[21], null);
                list.append(this.strings[1], null);
                // Row 0 is preselected when the option bit is set, row 1 otherwise;
                // storeMenuChoice reads row 0 back.
                list.setSelectedIndex(n4, true);
                return list;
            }
            // Languages in descriptor order, so a row index is the language number setLanguage
            // takes.
            case 233: {
                list = new List(this.strings[34], List.IMPLICIT);
                for (int i = 0; i < this.allLanguages.length; ++i) {
                    list.append(this.allLanguages[i], null);
                }
                return list;
            }
        }
        return null;
    }

    /**
     * Supplies kind-8 rows: a String, a TextField or null, by menu and item id.
     */
    private Object getMenuItem(int menu, int item, boolean image) {
        switch (menu) {
            case 82: {
                break;
            }
            // Label of the exit row depends on whether the menu was opened from play.
            case 125: {
                if (this.lastState != 4) return this.strings[56];
                return this.strings[23];
            }
            case 241: {
                switch (item) {
                    case 25: {
                        return new StringBuffer().append(this.strings[25]).append(" ").append(Integer.toString(this.score)).toString();
                    }
                    case 26: {
                        // Names are limited to 8 characters, the name length given to recordOpen.
                        return new TextField(this.strings[29], this.strings[33], 8, TextField.ANY);
                    }
                }
                break;
            }
            case 289: {
                return new TextField(this.strings[10], this.strings[37], 8, TextField.ANY);
            }
            default: {
                return null;
            }
        }
        // Menu 82 shows the score text for item 27 and nothing for its other items.
        if (item == 27) {
            return new StringBuffer().append(this.strings[25]).append(" ").append(Integer.toString(this.score)).toString();
        }
        return null;
    }

    /**
     * Decides whether a conditional row is shown; unknown menus jump past the checks for items 0
     * to 2.
     */
    private boolean isItemValid(int menu, int item) {
        labelId: {
            switch (menu) {
                // Item 12 of menu 64 is shown only when the menu was opened from play while the
                // game runs.
                case 64: {
                    switch (item) {
                        case 12: {
                            return this.lastState == 4 && this.game.getState() == 2;
                        }
                    }
                    break;
                }
                case 160: {
                    break;
                }
                default: {
                    break labelId;
                }
            }
            // For menus 64 and 160: item 0 only outside play, item 1 only from play, item 2 never;
            // other items fall through.
            switch (item) {
                case 0: {
                    return this.lastState != 4;
                }
                case 1: {
                    return this.lastState == 4;
                }
                case 2: {
                    return false;
                }
            }
        }
        // General rule: item 18 is hidden and every other item is shown.
        switch (item) {
            case 16: {
                return true;
            }
            case 17: {
                return true;
            }
            case 18: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Runs when an option screen is hidden, so the choice is kept even when the user leaves with
     * Back.
     */
    private void storeMenuChoice(Displayable displayable, int n) {
        switch (n) {
            case 140: {
                List list = (List)displayable;
                boolean[] blArray = new boolean[2];
                list.getSelectedFlags(blArray);
                switch (this.currentItem) {
                    case 16: {
                        // Row 0 selected means on; the light changes at once.
                        this.light = blArray[0];
                        this.optionsSetFlag(1, this.light);
                        this.setBacklight(this.light);
                        break;
                    }
                    case 17: {
                        // The sound flag is checked by playSample, so the choice applies to the
                        // next sound.
                        this.sound = blArray[0];
                        this.optionsSetFlag(2, this.sound);
                    }
                }
            }
        }
    }

    /**
     * Starts a new game unless one was just loaded, enters play unless running the demo, and
     * clears input; clearing paused lets drawGame draw again.
     */
    private void startGame() {
        this.needOriginalRepaint = true;
        // A negative level is the demo, which starts at level 0.
        if (!this.gameLoaded) {
            this.game.start(128, 128, this.level < 0 ? 0 : this.level, this.pieces, this, null);
        }
        if (this.level >= 0) {
            this.setState(4);
        }
        this.player.inputMask = 0;
        this.frameDelay = this.game.getSpeedBase();
        this.paused = false;
    }

    /**
     * Serializes the game through game.save into a buffer sized by the save size; writeRecord pads
     * shorter data.
     */
    private byte[] writeGame() throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(this.game.getSaveSize());
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        this.game.save(dataOutputStream);
        dataOutputStream.close();
        byte[] byArray = byteArrayOutputStream.toByteArray();
        dataOutputStream = null;
        byteArrayOutputStream = null;
        Runtime.getRuntime().gc();
        return byArray;
    }

    /**
     * The running game stops before the load so update and drawing do not touch it mid-load.
     */
    private void startGame(DataInputStream dataInputStream) throws Exception {
        this.stopGame();
        this.game.load(dataInputStream, this.pieces, this);
        this.setState(4);
    }

    /**
     * Holding the game lock keeps the abort from landing inside an update or a drawn frame; paused
     * then makes drawGame skip drawing.
     */
    private void stopGame() {
        synchronized (this.game) {
            this.game.abort();
            this.paused = true;
        }
        Runtime.getRuntime().gc();
    }

    /**
     * In state 2, any key ends the demo and opens the game menu. currentState becomes 1 first, so
     * lastState records the title and the menu acts as if no game were running. It changes before
     * stopGame, so the worker thread's demo case cannot also end the demo after menu 160 is shown.
     */
    public void handleKeyPress(int keyCode) {
        switch (this.currentState) {
            case 1: {
                // Keys count only after the title picture is on screen.
                if (this.titleDrawn) {
                    this.setState(7);
                }
                break;
            }
            case 2: {
                this.currentState = 1;
                this.stopGame();
                this.setState(7);
                break;
            }
            case 4: {
                synchronized (this.game) {
                    // Star or pound opens the game menu; the key still goes through the mapping
                    // below and changes no bits unless it maps to a game action.
                    if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
                        this.setState(7);
                    }
                    // bits: 1 left, 2 right, 4 up, 8 down, 16 fire
                    int n2 = this.player.inputMask;
                    switch (keyCode) {
                        case Canvas.KEY_NUM1: {
                            n2 = ((n2 | 4) & ~8 | 1) & ~2;
                            break;
                        }
                        case Canvas.KEY_NUM2: {
                            n2 = (n2 | 4) & ~8;
                            break;
                        }
                        case Canvas.KEY_NUM3: {
                            n2 = ((n2 | 4) & ~8 | 2) & ~1;
                            break;
                        }
                        case Canvas.KEY_NUM4: {
                            n2 = (n2 | 1) & ~2;
                            break;
                        }
                        case Canvas.KEY_NUM5: {
                            n2 |= 0x10;
                            break;
                        }
                        case Canvas.KEY_NUM6: {
                            n2 = (n2 | 2) & ~1;
                            break;
                        }
                        case Canvas.KEY_NUM7: {
                            n2 = ((n2 | 8) & ~4 | 1) & ~2;
                            break;
                        }
                        case Canvas.KEY_NUM8: {
                            n2 = (n2 | 8) & ~4;
                            break;
                        }
                        case Canvas.KEY_NUM9: {
                            n2 = ((n2 | 8) & ~4 | 2) & ~1;
                            break;
                        }
                        default: {
                            switch (this.canvas.getGameAction(keyCode)) {
                                case Canvas.UP: {
                                    n2 = (n2 | 4) & ~8;
                                    break;
                                }
                                case Canvas.LEFT: {
                                    n2 = (n2 | 1) & ~2;
                                    break;
                                }
                                case Canvas.RIGHT: {
                                    n2 = (n2 | 2) & ~1;
                                    break;
                                }
                                case Canvas.DOWN: {
                                    n2 = (n2 | 8) & ~4;
                                    break;
                                }
                                case Canvas.FIRE: {
                                    // Fire replaces the whole mask, dropping any held direction.
                                    n2 = 16;
                                    break;
                                }
                            }
                        }
                    }
                    this.player.inputMask = n2;
                    break;
                }
            }
            // The result picture must be on screen for more than 10 passes before a key moves on
            // to menu 82.
            case 6: {
                if (this.titleDrawn && this.tmr > 10) {
                    this.setState(5);
                }
                break;
            }
        }
    }

    /**
     * Clears the bits of the released key, both bits for a corner key, and clears all bits for a
     * key with no mapping; it runs in every state and does not take the game lock.
     */
    public void handleKeyRelease(int keyCode) {
        int n2 = this.player.inputMask;
        int n3;
        switch (keyCode) {
            case Canvas.KEY_NUM1: {
                n3 = n2 & ~4 & ~1;
                break;
            }
            case Canvas.KEY_NUM2: {
                n3 = n2 & ~4;
                break;
            }
            case Canvas.KEY_NUM3: {
                n3 = n2 & ~4 & ~2;
                break;
            }
            case Canvas.KEY_NUM4: {
                n3 = n2 & ~1;
                break;
            }
            case Canvas.KEY_NUM5: {
                n3 = n2 & ~0x10;
                break;
            }
            case Canvas.KEY_NUM6: {
                n3 = n2 & ~2;
                break;
            }
            case Canvas.KEY_NUM7: {
                n3 = n2 & ~8 & ~1;
                break;
            }
            case Canvas.KEY_NUM8: {
                n3 = n2 & ~8;
                break;
            }
            case Canvas.KEY_NUM9: {
                n3 = n2 & ~8 & ~2;
                break;
            }
            default: {
                switch (this.canvas.getGameAction(keyCode)) {
                    case Canvas.UP: {
                        n3 = n2 & ~4;
                        break;
                    }
                    case Canvas.LEFT: {
                        n3 = n2 & ~1;
                        break;
                    }
                    case Canvas.RIGHT: {
                        n3 = n2 & ~2;
                        break;
                    }
                    case Canvas.DOWN: {
                        n3 = n2 & ~8;
                        break;
                    }
                    case Canvas.FIRE: {
                        n3 = n2 & ~0x10;
                        break;
                    }
                    // A key that maps to no game action empties the whole mask.
                    default: {
                        n3 = 0;
                    }
                }
            }
        }
        this.player.inputMask = n3;
    }

    /**
     * Saves the options only when something changed; a failure is shown, and shutdown continues.
     */
    private void saveOnExit() {
        if (this.optionsChanged) {
            try {
                this.saveOptions();
            }
            catch (Exception exception) {
                this.showAlert("RMSError", exception.getMessage(), AlertType.ERROR, Alert.FOREVER);
            }
        }
        // Clearing inited ends the run loop after its current pass.
        this.inited = false;
        if (this.game != null) {
            this.game.close();
        }
    }

    /**
     * Maps game event codes to requested samples, arms the bomb event on 9, and lets
     * scheduleSample decide whether the request stands; codes without a case leave the previous
     * request in place.
     */
    public int onGameEvent(int event) {
        switch (event) {
            case 0: {
                this.newEventSample = 3;
                break;
            }
            case 2: {
                this.newEventSample = 1;
                break;
            }
            case 3: {
                this.newEventSample = 9;
                break;
            }
            case 5: {
                this.newEventSample = 2;
                break;
            }
            case 6: {
                this.newEventSample = 7;
                break;
            }
            case 8: {
                this.newEventSample = 6;
                break;
            }
            case 9: {
                this.bombEventArmed = true;
                break;
            }
            case 11: {
                this.newEventSample = 4;
            }
        }
        // Requests that lose to the scheduled sound are cleared here, so play never sounds them.
        this.scheduleSample();
        return 0;
    }

    /**
     * Builds the sprite sheets and the fixed layout from loaded images, so it must run after
     * loadImages and before any game frame is drawn.
     */
    private void initDrawControls() {
        this.numberCharset = new SpriteSheet(this.getImage(19), 10);
        this.playerSheet = new SpriteSheet(this.getImage(6), 3, false);
        this.walkLeftSheet = new SpriteSheet(this.getImage(8), 3, false);
        this.walkRightSheet = new SpriteSheet(this.getImage(9), 3, false);
        this.planeLeftSheet = new SpriteSheet(this.getImage(13), 3, false);
        this.planeRightSheet = new SpriteSheet(this.getImage(14), 3, false);
        this.projectileSheet = new SpriteSheet(this.getImage(15), 3, false);
        this.lampSheet = new SpriteSheet(this.getImage(10), 3, false);
        Image image = this.getImage(11);
        // Centre line of the bottom row; a digit height of 8 and an icon height of 10 give 124 - 5
        // + 1 = 120, so digits start at y 116 and icons at y 115.
        int n = 124 - Math.max(this.numberCharset.height, image.getHeight()) / 2 + 1;
        // Four digits end at x 123; 6-pixel digits start at x 99.
        this.numberX = 123 - this.numberCharset.width * 4;
        this.numberY = n - (this.numberCharset.height >> 1);
        this.iconsY = n - (image.getHeight() >> 1);
        this.windowX = 22;
        this.windowY = 32;
        // The buffer covers 45 rows, world rows 84 to 128.
        this.topBuffer = Image.createImage(128, 45);
        this.topGfx = this.topBuffer.getGraphics();
        // 88 by 52 is four cells of 22 by 13 each way.
        this.windowBuffer = Image.createImage(88, 52);
        this.windowGfx = this.windowBuffer.getGraphics();
        // The window buffer starts as plain background, matching the all-zero windowMap, which
        // draws no cell image.
        this.windowGfx.drawImage(this.getImage(4), -this.windowX, -this.windowY, 0);
    }

    /**
     * Accepts the newest request when its sample exists and it outranks the scheduled one, the
     * scheduled one has ended, or the same sample was scheduled in this very frame.
     */
    public void scheduleSample() {
        // With sample 7 scheduled at priority 6 until 1671 ms after its start, a request for
        // sample 1, priority 2, 500 ms later fails all three tests and is dropped.
        if (this.newEventSample >= 0 && this.newEventSample < this.samples.length && (this.samples[this.newEventSample].priority > this.nextEventPriority || this.nextEventTime <= this.lastFrame || this.nextEventSample == this.newEventSample && this.nextEventTime == this.lastFrame + this.samples[this.newEventSample].duration)) {
            this.nextEventPriority = this.samples[this.newEventSample].priority;
            this.nextEventTime = this.lastFrame + this.samples[this.newEventSample].duration;
            this.nextEventSample = this.newEventSample;
            return;
        }
        // A rejected request is cleared, so the next frame does not play it.
        this.newEventSample = -1;
    }

    /**
     * Must run after loadGameSamples; it overwrites each sample's priority and duration.
     */
    public void initEventTable() {
        // pairs of sample index and duration; position gives the priority
        int[] timeTable = new int[]{2, 196, 9, 699, 1, 196, 4, 1131, 6, 708, 3, 1668, 7, 1671, 0, 0, 8, 0, 5, 0};
        for (int i = 0; i < timeTable.length; i += 2) {
            if (this.samples[timeTable[i]] == null) continue;
            // A pair's position gives the priority, so sample 2 gets 0 and sample 5, listed last,
            // gets 9.
            this.samples[timeTable[i]].priority = i >> 1;
            this.samples[timeTable[i]].duration = timeTable[i + 1];
        }
    }
}
