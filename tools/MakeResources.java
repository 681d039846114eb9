import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resources that startup loads from /res: langs.bin and its string tables, menu.bin,
 * images.bin (flat single-colour placeholders), sound.bin (one-note MIDI files), logo.png and
 * menu_icon.png. Run by hand from the project root:
 *   java tools/MakeResources.java src/main/resources/res
 */
public class MakeResources {
  // ---- strings: index, English, German (indexes not listed stay empty) ----
  static final Object[][] STRINGS = {
    {0, "New game", "Neues Spiel"},       {1, "Off", "Aus"},
    {2, "Continue", "Weiter"},            {3, "No entries", "Keine Einträge"},
    {4, "Game", "Spiel"},                 {5, "Options", "Optionen"},
    {6, "Exit", "Beenden"},               {7, "Menu", "Menü"},
    {8, "Difficulty", "Schwierigkeit"},   {9, "Easy", "Leicht"},
    {10, "Name", "Name"},                 {11, "Normal", "Normal"},
    {12, "Hard", "Schwer"},               {13, "Back", "Zurück"},
    {14, "OK", "OK"},                     {15, "Game over", "Spielende"},
    {16, "Save score", "Eintragen"},      {17, "Clear", "Löschen"},
    {18, "Title", "Titel"},               {19, "Confirm", "Bestätigen"},
    {20, "Are you sure?", "Sind Sie sicher?"}, {21, "On", "An"},
    {22, "Save game", "Spiel speichern"}, {23, "Leave this game?", "Dieses Spiel verlassen?"},
    {24, "Yes", "Ja"},                    {25, "Score", "Punkte"},
    {26, "New high score", "Neuer Rekord"}, {27, "Save as", "Speichern als"},
    {29, "Your name", "Dein Name"},       {32, "Backlight", "Beleuchtung"},
    {33, "Player", "Spieler"},            {34, "Language", "Sprache"},
    {37, "Saved", "Stand"},               {41, "Load game", "Spiel laden"},
    {43, "New slot", "Neuer Platz"},      {48, "High scores", "Bestenliste"},
    {51, "Sound", "Ton"},                 {56, "Quit?", "Beenden?"},
  };
  static final String[][] LANGUAGES = {
    {"English", "en", "/res/lang_en.bin"},
    {"Deutsch", "de", "/res/lang_de.bin"},
  };

  // ---- menu.bin: every record stands at the offset the code names ----
  static final int LIST = 1, FORM = 0;           // second word of a menu record
  static final int TEXT = 1, STRING = 2, CUSTOM = 8; // item types; CUSTOM comes from getMenuItem
  static final int OPTIONS = 259;
  static final int BACK = 308, OK = 305;
  // offset, flags, title string, LIST or FORM,
  //   items {id, type, flags, string, image, action (a submenu offset, or -1 for a final choice)},
  //   commands {flags (1: ask isCommandValid), command record offset}
  static final Object[][] MENUS = {
    {41, 0, 8, LIST, new int[][] {{9, TEXT, 0, 9, -1, -1}, {10, TEXT, 0, 11, -1, -1},
                                  {11, TEXT, 0, 12, -1, -1}},
        new int[][] {{0, BACK}}},
    {64, 0, 4, LIST, new int[][] {{12, TEXT, 1, 22, -1, 148}, {13, TEXT, 0, 41, -1, 213}},
        new int[][] {{0, BACK}}},
    {82, 0, 15, FORM, new int[][] {{27, CUSTOM, 0, -1, -1, -1}},
        new int[][] {{1, 304}, {0, 311}}},
    {110, 0, 19, FORM, new int[][] {{31, STRING, 0, 20, -1, -1}},
        new int[][] {{0, OK}, {0, BACK}}},
    {125, 0, 6, FORM, new int[][] {{30, CUSTOM, 0, -1, -1, -1}},
        new int[][] {{0, 310}, {0, BACK}}},
    {140, 3, 5, LIST, new int[][] {}, new int[][] {{0, BACK}}},
    {148, 2, 22, LIST, new int[][] {}, new int[][] {{0, OK}, {0, BACK}}},
    {160, 0, 7, LIST, new int[][] {{0, TEXT, 1, 0, -1, 41}, {1, TEXT, 1, 2, -1, -1},
                                   {3, TEXT, 0, 4, -1, 64}, {4, TEXT, 0, 48, -1, 221},
                                   {5, TEXT, 0, 5, -1, OPTIONS}, {6, TEXT, 0, 6, -1, 125}},
        new int[][] {{0, BACK}}},
    {213, 2, 41, LIST, new int[][] {}, new int[][] {{0, BACK}}},
    {221, 2, 48, FORM, new int[][] {}, new int[][] {{1, 306}, {1, 308}, {1, 311}}},
    {233, 2, 34, LIST, new int[][] {}, new int[][] {{0, BACK}}},
    {241, 0, 26, FORM, new int[][] {{25, CUSTOM, 0, -1, -1, -1}, {26, CUSTOM, 0, -1, -1, -1}},
        new int[][] {{0, OK}}},
    {OPTIONS, 0, 5, LIST, new int[][] {{16, TEXT, 0, 32, -1, 140}, {17, TEXT, 0, 51, -1, 140},
                                       {19, TEXT, 0, 34, -1, 233}},
        new int[][] {{0, BACK}}},
    {289, 0, 27, FORM, new int[][] {{28, CUSTOM, 0, -1, -1, -1}},
        new int[][] {{0, OK}, {0, BACK}}},
  };
  // command records: offset, type (0 BACK, 1 ITEM), label string
  static final int[][] COMMANDS = {
    {304, 1, 16}, {OK, 1, 14}, {306, 1, 17}, {BACK, 0, 13}, {310, 1, 24}, {311, 1, 18},
  };

  // ---- images.bin: index, width, height; each gets palette colour number index ----
  static final int[][] IMAGES = {
    {0, 128, 128},  // title
    {1, 128, 128},  // lost
    {2, 128, 128},  // won
    {3, 64, 16},    // demo sign
    {4, 128, 128},  // background
    {5, 8, 8},      // not drawn
    {6, 60, 25},    // player sheet, 3 frames of 20 by 25 side by side
    {7, 20, 25},    // player killed
    {8, 60, 25},    // walking left sheet
    {9, 60, 25},    // walking right sheet
    {10, 18, 8},    // lamp sheet, 3 frames of 6 by 8
    {11, 8, 8},     // life icon
    {12, 24, 12},   // downed plane
    {13, 72, 12},   // plane flying left, 3 frames of 24 by 12
    {14, 72, 12},   // plane flying right
    {15, 24, 8},    // shot and bomb sheet, 3 frames of 8 by 8
    {16, 22, 13},   // window cell: hit
    {17, 22, 13},   // window cell: closed
    {18, 22, 13},   // window cell: bottom row
    {19, 6, 80},    // digits, 10 frames of 6 by 8 stacked
    {20, 6, 5},     // aim marker
  };
  static final int[] PALETTE = {
    0x3050a0, 0x802020, 0x208040, 0xe0e040, 0x70a0d0, 0x808080, 0x2040c0, 0xc02020,
    0x4060e0, 0x6080ff, 0xffd000, 0xe04080, 0x604020, 0x303030, 0x505050, 0xff8000,
    0xffff80, 0x806040, 0xa08060, 0xffffff, 0x00ff00, 0xf0a020, 0x000000,
  };

  // ---- sound.bin: ten one-note MIDI files, type code 2 ----
  static final int[] NOTES = {48, 60, 62, 64, 65, 67, 69, 71, 72, 74};

  public static void main(String[] args) throws IOException {
    String dir = args.length > 0 ? args[0] : "src/main/resources/res";
    ByteArrayOutputStream langs = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(langs);
    d.writeByte(LANGUAGES.length);
    for (int l = 0; l < LANGUAGES.length; l++) {
      d.writeUTF(LANGUAGES[l][0]);
      d.writeUTF(LANGUAGES[l][1]);
      d.writeUTF(LANGUAGES[l][2]);
      write(dir + LANGUAGES[l][2].substring(4), strings(l + 1));
    }
    write(dir + "/langs.bin", langs.toByteArray());
    write(dir + "/menu.bin", menu());
    write(dir + "/images.bin", images());
    write(dir + "/sound.bin", sounds());
    write(dir + "/logo.png", png(100, 20, 21));
    write(dir + "/menu_icon.png", png(8, 6, 22));
  }

  static byte[] strings(int column) throws IOException {
    String[] table = new String[57];
    for (Object[] s : STRINGS) {
      table[(Integer) s[0]] = (String) s[column];
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeByte(table.length);
    for (String s : table) {
      d.writeUTF(s == null ? "" : s);
    }
    return b.toByteArray();
  }

  static byte[] menu() throws IOException {
    short[] data = new short[312];
    boolean[] used = new boolean[data.length];
    for (Object[] m : MENUS) {
      int at = (Integer) m[0];
      int[][] items = (int[][]) m[4];
      int[][] commands = (int[][]) m[5];
      int n = at;
      n = put(data, used, n, (Integer) m[1] << 8 | (Integer) m[2]);
      n = put(data, used, n, (Integer) m[3]);
      n = put(data, used, n, (Integer) m[2]);
      n = put(data, used, n, -1);
      n = put(data, used, n, items.length);
      for (int[] it : items) {
        n = put(data, used, n, it[0] << 8);
        n = put(data, used, n, it[1] << 8 | it[2]);
        n = put(data, used, n, it[3]);
        n = put(data, used, n, it[4]);
        n = put(data, used, n, it[5]);
      }
      n = put(data, used, n, commands.length);
      for (int[] c : commands) {
        n = put(data, used, n, c[0]);
        n = put(data, used, n, c[1]);
      }
    }
    for (int[] c : COMMANDS) {
      put(data, used, c[0], c[1] << 8 | c[2]);
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(data.length);
    for (short s : data) {
      d.writeShort(s);
    }
    return b.toByteArray();
  }

  static int put(short[] data, boolean[] used, int at, int value) {
    if (used[at]) {
      throw new IllegalStateException("menu records overlap at " + at);
    }
    used[at] = true;
    data[at] = (short) value;
    return at + 1;
  }

  /** The shared palette chunk first (entry type 3), then each image packed (entry type 0). */
  static byte[] images() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeByte(IMAGES.length);
    byte[] plte = chunk("PLTE", palette());
    d.writeByte(3);
    d.writeShort(plte.length);
    d.write(plte);
    for (int[] im : IMAGES) {
      d.writeByte(0);
      d.writeByte(im[0]);
      d.write(packed(im[1], im[2], im[0]));
    }
    return b.toByteArray();
  }

  /**
   * The packed form of a flat 8-bit indexed PNG: the PNG's size without the shared palette, tag
   * 0 with width, height and (bit depth << 4 | colour type), then tag 2 with the IDAT data.
   */
  static byte[] packed(int w, int h, int colour) throws IOException {
    byte[] idat = pixels(w, h, colour);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(8 + 25 + 12 + idat.length + 12);
    d.writeByte(0);
    d.writeByte(w);
    d.writeByte(h);
    d.writeByte(8 << 4 | 3);
    d.writeByte(2);
    if (idat.length < 128) {
      d.writeByte(idat.length);
    } else {
      d.writeShort(0x8000 | idat.length);
    }
    d.write(idat);
    return b.toByteArray();
  }

  static byte[] png(int w, int h, int colour) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeLong(0x89504E470D0A1A0AL);
    ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
    DataOutputStream i = new DataOutputStream(ihdr);
    i.writeInt(w);
    i.writeInt(h);
    i.write(new byte[] {8, 3, 0, 0, 0});
    d.write(chunk("IHDR", ihdr.toByteArray()));
    d.write(chunk("PLTE", palette()));
    d.write(chunk("IDAT", pixels(w, h, colour)));
    d.write(chunk("IEND", new byte[0]));
    return b.toByteArray();
  }

  static byte[] palette() {
    byte[] p = new byte[PALETTE.length * 3];
    for (int i = 0; i < PALETTE.length; i++) {
      p[3 * i] = (byte) (PALETTE[i] >> 16);
      p[3 * i + 1] = (byte) (PALETTE[i] >> 8);
      p[3 * i + 2] = (byte) PALETTE[i];
    }
    return p;
  }

  /** Zlib-compressed scanlines, each a filter byte 0 and w pixels of one palette index. */
  static byte[] pixels(int w, int h, int colour) {
    byte[] raw = new byte[(w + 1) * h];
    for (int y = 0; y < h; y++) {
      for (int x = 1; x <= w; x++) {
        raw[y * (w + 1) + x] = (byte) colour;
      }
    }
    Deflater z = new Deflater(9);
    z.setInput(raw);
    z.finish();
    byte[] out = new byte[raw.length + 64];
    int n = z.deflate(out);
    byte[] r = new byte[n];
    System.arraycopy(out, 0, r, 0, n);
    return r;
  }

  static byte[] chunk(String type, byte[] data) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeInt(data.length);
    d.writeBytes(type);
    d.write(data);
    CRC32 crc = new CRC32();
    crc.update(type.getBytes("US-ASCII"));
    crc.update(data);
    d.writeInt((int) crc.getValue());
    return b.toByteArray();
  }

  static byte[] sounds() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeByte(NOTES.length);
    for (int note : NOTES) {
      byte[] midi = midi(note);
      d.writeByte(2);
      d.writeShort(midi.length);
      d.write(midi);
    }
    return b.toByteArray();
  }

  /** A type 0 standard MIDI file: one note of a quarter at 96 ticks a quarter. */
  static byte[] midi(int note) throws IOException {
    byte[] track = {0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 64,
                    0, (byte) 0xFF, 0x2F, 0};
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeBytes("MThd");
    d.writeInt(6);
    d.writeShort(0);
    d.writeShort(1);
    d.writeShort(96);
    d.writeBytes("MTrk");
    d.writeInt(track.length);
    d.write(track);
    return b.toByteArray();
  }

  static void write(String path, byte[] data) throws IOException {
    try (FileOutputStream out = new FileOutputStream(path)) {
      out.write(data);
    }
    System.out.println(path + ": " + data.length + " bytes");
  }
}
