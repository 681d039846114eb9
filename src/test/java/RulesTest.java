/*
 * Checks the rules the jobs rest on by calling the game and the MIDlet directly, not through
 * screens. One MIDlet is shared by the whole class. Each test builds its own CastleAssaultGame,
 * steps it with update and reads it through public fields or reflection. Because every test sees
 * the same MIDlet, some tests clear its tables or event fields when they finish.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {
  private static startup m;

  @BeforeClass
  public static void start() {
    m = Emulator.start("memory");
  }

  @AfterClass
  public static void stop() throws Exception {
    m.destroyApp(true);
  }

  /** A game of its own, playing, with the MIDlet receiving its events. */
  private static CastleAssaultGame game(int difficulty) {
    CastleAssaultGame g = new CastleAssaultGame();
    // ready comes before start. start takes a 128 by 128 field, the difficulty, one Player as the
    // only piece and m as the receiver of events, and it must accept them.
    g.ready();
    assertTrue(g.start(128, 128, difficulty, new GamePiece[] {new Player(0)}, m, null));
    Emulator.set(g, "planeCooldown", 1 << 20);
    Emulator.set(g, "bombCooldown", 1 << 20);
    return g;
  }

  private static int ticksToComplete(Sprite s) {
    // Returns the tick on which animate first reports completion, or -1 if 100 ticks pass without
    // it, which is how a looping animation shows.
    for (int t = 1; t <= 100; t++) {
      if (s.animate()) {
        return t;
      }
    }
    return -1;
  }

  @Test
  public void animationsCompleteAfterTheirTicksAndLoopingOnesGoOn() {
    CastleAssaultGame g = game(0);
    // Pairs of frame row and ticks to completion. animate completes when ticks reaches frameCount
    // times ticksPerFrame, so frame 8 takes 12 ticks from its starting tick.
    int[][] once = {{4, 1}, {5, 3}, {6, 4}, {8, 12}};
    for (int[] frame : once) {
      Emulator.call(g, "setFrame", g.player, frame[0]);
      assertEquals("frame " + frame[0], frame[1], ticksToComplete(g.player));
    }
    for (int frame : new int[] {0, 1, 7}) {
      Emulator.call(g, "setFrame", g.player, frame);
      assertEquals(-1, ticksToComplete(g.player));
    }
    Emulator.call(g, "setFrame", g.player, 2);
    int[] seen = new int[4];
    for (int t = 0; t < 4; t++) {
      g.player.animate();
      seen[t] = g.player.animationFrame;
    }
    // A looping animation wraps through the modulo in animate: after its last frame the index
    // returns to the first.
    assertArrayEquals(new int[] {1, 2, 0, 1}, seen);
  }

  @Test
  public void spritesCollideOnlyWhenTheirBoxesOverlap() {
    CastleAssaultGame g = game(0);
    g.plane.setPosition(g.player.x, 28928);
    assertTrue(g.player.collides(g.plane));
    // the player's box is 4096 wide from x + 512; the plane's from x + 1024
    g.plane.setPosition(g.player.x + 3584, 28928);
    assertFalse(g.player.collides(g.plane));
    g.plane.setPosition(g.player.x + 3583, 28928);
    // collides is symmetric, so the check from the plane's side gives the same answer.
    assertTrue(g.plane.collides(g.player));
  }

  @Test
  public void theKeysHeldReachTheGameThroughThePlayersUpdate() {
    CastleAssaultGame g = game(0);
    ((Player) g.pieces[0]).inputMask = 2;
    // update runs the Player's update first, which copies inputMask 2 (right) into inputState; the
    // game then reacts by showing frame 2.
    g.update();
    assertEquals(2, g.inputState.keys);
    assertEquals(2, g.player.frame);
    ((Player) g.pieces[0]).inputMask = 0;
    g.update();
    assertEquals(0, g.inputState.keys);
  }

  @Test
  public void aSavedGameLoadsBackWithScoreLivesWindowsAndSprites() throws Exception {
    CastleAssaultGame g = game(2);
    ((Player) g.pieces[0]).score = 90;
    g.lives = 1;
    g.setColumnHeight(2, 3);
    g.bomb.visible = true;
    g.bomb.setPosition(19456, 12000);
    g.bomb.value = -512;
    for (int i = 0; i < 3; i++) {
      // A few ticks move the bomb and its animation off their first values, so the load must
      // restore them rather than leave defaults.
      g.update();
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    g.save(new DataOutputStream(bytes));
    assertEquals(g.getSaveSize(), bytes.size());

    CastleAssaultGame h = new CastleAssaultGame();
    h.ready();
    Player player = new Player(0);
    h.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
        new GamePiece[] {player}, m);
    assertEquals(2, h.state);
    assertEquals(90, player.score);
    assertEquals(1, h.lives);
    assertEquals(2, h.getDifficulty());
    assertEquals(3, h.getColumnHeight(2));
    assertEquals(g.bomb.y, h.bomb.y);
    assertEquals(g.bomb.value, h.bomb.value);
    assertEquals(g.bomb.animationFrame, h.bomb.animationFrame);
    assertEquals(g.player.x, h.player.x);
    assertTrue(h.bomb.visible);
  }

  @Test
  public void aLoadFailsOnAnUnknownRequiredPieceAndSkipsAnUnknownOptionalOne() throws Exception {
    // Flags 1 is ACTIVE only; 3 adds REQUIRED. The saved piece's type 7 matches no piece passed to
    // load, so only the required piece makes load throw.
    for (int flags : new int[] {1, 3}) {
      CastleAssaultGame g = game(0);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      g.pieces[0] = new Player(7) {
        public int getFlags() {
          return flags;
        }
      };
      g.save(new DataOutputStream(bytes));
      CastleAssaultGame h = new CastleAssaultGame();
      h.ready();
      try {
        h.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
            new GamePiece[] {new Player(0)}, m);
        assertEquals(1, flags);
      } catch (java.io.IOException e) {
        assertEquals(3, flags);
      }
    }
  }

  /** A shot thrown from column 1 at the row picked by speed. */
  private static void shoot(CastleAssaultGame g, int speed) {
    g.shotVelocity = speed;
    Emulator.call(g, "setFrame", g.player, 4);
    // Runs at most 60 ticks. The i == 0 term runs the first update even while projectile is not
    // yet visible, and the loop stops once the shot is gone.
    for (int i = 0; i < 60 && (i == 0 || g.projectile.visible); i++) {
      g.update();
    }
  }

  @Test
  public void onlyTheRowEqualToTheColumnHeightScoresAndFillsTheWindow() {
    CastleAssaultGame g = game(2);
    Player p = (Player) g.pieces[0];
    shoot(g, -1800);   // row 2, above the column's height 0
    assertEquals(0, p.score);
    assertEquals(1, g.getCell(1, 2));
    shoot(g, -2100);   // row 0
    assertEquals(30, p.score);
    assertEquals(3, g.getCell(1, 0));
    assertEquals(1, g.getColumnHeight(1));
    shoot(g, -1900);   // row 1: filled, and the row above cleared
    assertEquals(60, p.score);
    assertEquals(3, g.getCell(1, 1));
    assertEquals(0, g.getCell(1, 0));
    shoot(g, -2100);   // row 0 again, now below the height
    assertEquals(60, p.score);
    assertEquals(2, g.getColumnHeight(1));
  }

  @Test
  public void twoNeighbouringFullColumnsWinAndTheLastLifeLoses() {
    CastleAssaultGame g = game(0);
    g.setColumnHeight(0, 4);
    g.setColumnHeight(2, 4);
    // Columns 0 and 2 are full but not neighbours, so update still returns 2; filling column 1
    // joins them and update returns 4.
    assertEquals(2, g.update());
    g.setColumnHeight(1, 4);
    assertEquals(4, g.update());
    assertSame(g.pieces, g.getSavedPieces());
    // A restart after the game ended attaches the pieces again, which clears the score.
    ((Player) g.pieces[0]).score = 50;
    assertTrue(g.restart(0));
    assertEquals(0, ((Player) g.pieces[0]).score);

    for (int lives : new int[] {2, 1}) {
      g = game(0);
      g.lives = lives;
      // Frame 6 completes after 4 ticks (see the first test), so four updates finish it and cost a
      // life: state 3 with a life left, 4 on the last, and no saved pieces either way.
      Emulator.call(g, "setFrame", g.player, 6);
      int state = 2;
      for (int i = 0; i < 4; i++) {
        state = g.update();
      }
      assertEquals(lives == 1 ? 4 : 3, state);
      assertEquals(lives - 1, g.lives);
      assertNull(g.getSavedPieces());
    }
  }

  @Test
  public void aSampleIsScheduledOnlyWhenItOutranksOrOutlastsTheOneHeld() {
    m.lastFrame = 1000;
    m.nextEventTime = 0;
    // A held priority of -1 means every sample outranks it, and a nextEventTime of 0 has already
    // passed.
    m.nextEventPriority = -1;
    m.onGameEvent(3);            // sample 9, priority 1, 699 ms
    assertEquals(9, m.nextEventSample);
    // nextEventTime is lastFrame plus the sample's duration: 1000 + 699.
    assertEquals(1699, m.nextEventTime);
    m.onGameEvent(2);            // sample 1, priority 2: wins
    assertEquals(1, m.nextEventSample);
    m.lastFrame = 1100;
    m.onGameEvent(5);            // sample 2, priority 0: dropped
    assertEquals(1, m.nextEventSample);
    assertEquals(-1, m.newEventSample);
    m.lastFrame = 1300;
    m.onGameEvent(5);            // sample 1 has run out
    assertEquals(2, m.nextEventSample);
    // At 1300 the time held for sample 1 has passed, so the lower-priority sample 2 is taken: 1300
    // + 196 ms.
    assertEquals(1496, m.nextEventTime);
    // m is shared by the class, so the pending sample is cleared for the tests after this one.
    m.newEventSample = -1;
  }

  @Test
  public void scoresAreKeptInDescendingOrderWithTiesAbove() {
    Emulator.call(m, "deleteAll");
    for (int i = 0; i < 10; i++) {
      Emulator.call(m, "addRecord", "p" + i, 10 * i);
    }
    // The new 50 goes above p5's equal score and pushes p0 out, leaving 10 as the lowest kept
    // score and the entry limit.
    Emulator.call(m, "addRecord", "tie", 50);
    String[] names = Emulator.get(m, "recordNames");
    int[] scores = Emulator.get(m, "recordScores");
    assertEquals("p9", names[0]);
    assertEquals("tie", names[4]);
    assertEquals("p5", names[5]);
    assertEquals(10, scores[9]);
    assertEquals(10, (int) (Integer) Emulator.call(m, "getLowerLimit"));
    Emulator.call(m, "addRecord", "low", 5);
    // names was read before this call, so the check relies on addRecord updating that same array;
    // the score 5 is below the limit and changes nothing.
    assertEquals("p1", names[9]);
    Emulator.call(m, "deleteAll");
  }

  @Test
  public void theOptionsBlockRoundTripsThroughTheRecordStore() throws Exception {
    Emulator.call(m, "deleteAll");
    Emulator.call(m, "addRecord", "Ann", 70);
    Emulator.<String[]>get(m, "fileNames")[2] = "slot";
    // Flag 2 is cleared, option 6 set and slot 2 named before saveOptions; deleteAll then empties
    // memory, so recordOpen must read all of them back.
    Emulator.call(m, "optionsSetFlag", 2, false);
    Emulator.call(m, "setOpt", 6, 1);
    byte[] block = (byte[]) Emulator.call(m, "writeOptionToBuffer");
    assertEquals(331, block.length);
    Emulator.call(m, "saveOptions");
    Emulator.call(m, "deleteAll");
    Emulator.call(m, "recordOpen", "CASTLEASSAULT", 292, 8, 6, 10);
    assertEquals("Ann", Emulator.<String[]>get(m, "recordNames")[0]);
    // Only one score was stored, so slot 1 reads -1, and fileNames[0], never set, stays null.
    assertEquals(-1, Emulator.<int[]>get(m, "recordScores")[1]);
    assertEquals("slot", Emulator.<String[]>get(m, "fileNames")[2]);
    assertNull(Emulator.<String[]>get(m, "fileNames")[0]);
    assertFalse((Boolean) Emulator.call(m, "optionsGetFlag", 2));
    // Flag 1 was left untouched and still reads true.
    assertTrue((Boolean) Emulator.call(m, "optionsGetFlag", 1));
    assertEquals(1, Emulator.call(m, "getOpt", 6));
  }

  /**
   * Builds a PNG chunk: a 4-byte length, a 4-byte type, the data, then the CRC-32 of type and
   * data, as PNG defines.
   */
  private static byte[] chunk(String type, byte[] data) throws Exception {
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

  @Test
  public void packedChunksRebuildThePngByteForByte() throws Exception {
    byte[] palette = {1, 2, 3, 4, 5, 6};
    byte[] pixels = new byte[200];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = (byte) (i * 7);
    }
    byte[] alpha = {(byte) 0x80};
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
    // The IHDR data describes a 12 by 200 image with 4-bit depth, colour type 3 (palette), and
    // interlace method 1.
    png.write(chunk("IHDR", new byte[] {0, 0, 0, 12, 0, 0, 0, (byte) 200, 4, 3, 0, 0, 1}));
    png.write(chunk("PLTE", palette));
    png.write(chunk("tRNS", alpha));
    png.write(chunk("IDAT", pixels));
    png.write(chunk("IEND", new byte[0]));

    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(packed);
    // The packed form starts with the whole PNG's size as a short and a 4-byte header for width,
    // height, bit depth and colour type. Each chunk then follows as a type byte, its length and
    // its data.
    d.writeShort(png.size());
    d.write(new byte[] {0, 12, (byte) 200, 4 << 4 | 3 | 8});
    d.write(new byte[] {1, 6});
    d.write(palette);
    d.write(new byte[] {3, 1});
    d.write(alpha);
    d.write(new byte[] {2, (byte) 0x80, (byte) 200});
    d.write(pixels);
    Object rebuilt = m.readSimpleImage(new DataInputStream(new ByteArrayInputStream(packed.toByteArray())), true);
    // The rebuilt PNG must match byte for byte, including the length and CRC of every chunk.
    assertArrayEquals(png.toByteArray(), (byte[]) rebuilt);

    // Without a palette chunk of its own, the shared one is spliced in before the first data chunk.
    Emulator.set(m, "forwardBuffer", chunk("PLTE", palette));
    byte[] noPalette = packed.toByteArray();
    ByteArrayOutputStream shared = new ByteArrayOutputStream();
    // Without its PLTE chunk the PNG is 18 bytes shorter: 4 length, 4 type, 6 palette and 4 CRC.
    new DataOutputStream(shared).writeShort(png.size() - 18);
    // Keeps the 4 header bytes after the size, skips bytes 6 to 13 (the palette's type, length and
    // 6 data bytes) and keeps everything after them.
    shared.write(noPalette, 2, 4);
    shared.write(noPalette, 14, noPalette.length - 14);
    rebuilt = m.readSimpleImage(new DataInputStream(new ByteArrayInputStream(shared.toByteArray())), true);
    // Cleared again because m is shared with the other tests in the class.
    Emulator.set(m, "forwardBuffer", null);
    assertArrayEquals(png.toByteArray(), (byte[]) rebuilt);
  }
}
