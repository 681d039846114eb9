/*
 * Drives the MIDlet end to end through the emulator, one test per job. Each test gets a fresh
 * instance with an in-memory record store, which the After method destroys. The helpers reach play
 * through the same keys, list entries and commands a user would. They then put the running
 * CastleAssaultGame into a chosen situation by writing its sprites, lives and columns directly, so
 * each test waits only on the outcome it checks. play() waits for currentState 4 with game state
 * 2, and the title is currentState 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.util.AudioClip;
import com.samsung.util.LCDLight;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One test a job of JOBS.md, each through the MIDlet as MicroEmulator runs it. */
public class JobsTest {
  private startup m;

  @Before
  public void start() {
    m = Emulator.start("memory");
  }

  @After
  public void stop() throws Exception {
    m.destroyApp(true);
  }

  private CastleAssaultGame game() {
    return Emulator.get(m, "game");
  }

  private int menu() {
    return Emulator.<Integer>get(m, "currentMenu");
  }

  private String text(int item) {
    Object o = ((Form) m.currentScreen).get(item);
    // A form item is either a read-only StringItem or an editable TextField; any other item type
    // fails the cast.
    return o instanceof StringItem ? ((StringItem) o).getText() : ((TextField) o).getString();
  }

  private boolean listed(String entry) {
    List list = (List) m.currentScreen;
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(entry)) {
        return true;
      }
    }
    return false;
  }

  private boolean playing(int sample) {
    return ((AudioClip) m.samples[sample].clip).isPlaying();
  }

  /** From the title: a new game of the given difficulty, with no random plane or bomb. */
  private CastleAssaultGame play(String difficulty) {
    // From the title, key '5' opens the menu, and the two list entries then choose a new game and
    // its difficulty.
    Emulator.waitFor(() -> m.titleDrawn);
    Emulator.key(m, '5');
    Emulator.select(m, "New game");
    Emulator.select(m, difficulty);
    Emulator.waitFor(() -> m.currentState == 4 && game().state == 2);
    CastleAssaultGame g = game();
    synchronized (g) {
      // Cooldowns of 1 << 20 (1048576) ticks keep random planes and bombs out of the few seconds a
      // test plays.
      Emulator.set(g, "planeCooldown", 1 << 20);
      Emulator.set(g, "bombCooldown", 1 << 20);
    }
    return g;
  }

  /** A bomb dropped onto the player. */
  private void bombPlayer(CastleAssaultGame g) {
    synchronized (g) {
      g.bomb.visible = true;
      // Placed at the player's own x and y, so the two sprites' collision boxes overlap.
      g.bomb.setPosition(g.player.x, g.player.y);
      g.bomb.value = 0;
    }
  }

  /** A flying plane put where the player stands. */
  private void planeAtPlayer(CastleAssaultGame g) {
    synchronized (g) {
      g.plane.visible = true;
      g.plane.value = 0;
      // 28928 is 113 pixels with 8 fraction bits. x matches the player's, so the collision boxes
      // overlap.
      g.plane.setPosition(g.player.x, 28928);
    }
  }

  private void win(CastleAssaultGame g) {
    synchronized (g) {
      // Two full neighbouring columns make the winning condition that RulesTest checks, so the
      // game ends and the MIDlet reaches state 6.
      g.setColumnHeight(1, 4);
      g.setColumnHeight(2, 4);
    }
    Emulator.waitFor(() -> m.currentState == 6);
  }

  private void save(String name) {
    Emulator.key(m, '*');
    Emulator.select(m, "Game");
    Emulator.select(m, "Save game");
    // The first OK takes the slot selected in the list; the second confirms the name typed into
    // the form's text field.
    Emulator.command(m, "OK");
    ((TextField) ((Form) m.currentScreen).get(0)).setString(name);
    Emulator.command(m, "OK");
  }

  private void exitToTitle() {
    Emulator.key(m, '*');
    Emulator.select(m, "Exit");
    Emulator.command(m, "Yes");
    Emulator.waitFor(() -> m.currentState == 1 && m.titleDrawn);
  }

  @Test
  public void startLoadsEveryResourceAndShowsTheTitle() {
    Object[] images = Emulator.get(m, "images");
    assertEquals(21, images.length);
    for (Object image : images) {
      assertTrue(image instanceof Image);
    }
    assertEquals(128, ((Image) images[4]).getHeight());
    assertEquals(10, m.samples.length);
    for (Melody sample : m.samples) {
      assertTrue(sample.clip instanceof AudioClip);
    }
    assertEquals("High scores", Emulator.<String[]>get(m, "strings")[48]);
    Emulator.waitFor(() -> playing(5));
  }

  @Test
  public void demoPlaysItselfThenReturnsToTheTitleAndAKeyOpensTheMenu() {
    // Jumping the title timer tmr to 299 is expected to start the demo: MIDlet state 2, running a
    // game at difficulty 0.
    Emulator.set(m, "tmr", 299);
    Emulator.waitFor(() -> m.currentState == 2 && game().state == 2);
    assertEquals(0, game().getDifficulty());
    // The demo feeds its own keys: the game's inputState turns nonzero without any key from the
    // test.
    Emulator.waitFor(() -> game().inputState != null && game().inputState.keys != 0);
    Emulator.set(m, "tmr", 148);
    Emulator.waitFor(() -> m.currentState == 1);

    Emulator.set(m, "tmr", 299);
    Emulator.waitFor(() -> m.currentState == 2);
    // Any key during the demo, here '1', opens the same menu 160 that '5' opens from the title.
    Emulator.key(m, '1');
    assertEquals(160, menu());
    assertTrue(listed("New game"));
  }

  @Test
  public void gameMenuOffersNewGameFromTheTitleAndContinueFromPlay() {
    Emulator.key(m, '5');
    assertEquals(160, menu());
    assertTrue(listed("New game"));
    // Continue is offered only while a game is running, and New game only when no game is running.
    assertFalse(listed("Continue"));
    Emulator.command(m, "Back");
    assertEquals(1, m.currentState);

    play("Easy");
    Emulator.key(m, '#');
    assertTrue(listed("Continue"));
    assertFalse(listed("New game"));
    Emulator.command(m, "Back");
    assertEquals(4, m.currentState);
    Emulator.key(m, '*');
    Emulator.select(m, "Continue");
    assertEquals(4, m.currentState);
  }

  @Test
  public void eachDifficultySetsDelayCooldownsAndLives() {
    String[] names = {"Easy", "Normal", "Hard"};
    // Each row holds frameDelay, planeCooldown, bombCooldown and lives. Going down the rows, the
    // delay and the bomb cooldown fall, the plane cooldown rises and lives drop.
    int[][] expected = {{100, 50, 100, 4}, {90, 80, 50, 3}, {80, 110, 25, 2}};
    for (int i = 0; i < 3; i++) {
      Emulator.key(m, '5');
      Emulator.select(m, "New game");
      Emulator.select(m, names[i]);
      CastleAssaultGame g = game();
      assertEquals(expected[i][0], (int) Emulator.<Integer>get(m, "frameDelay"));
      assertEquals(expected[i][1], (int) Emulator.<Integer>get(g, "planeCooldown"));
      assertEquals(expected[i][2], (int) Emulator.<Integer>get(g, "bombCooldown"));
      assertEquals(expected[i][3], g.lives);
      exitToTitle();
    }
  }

  @Test
  public void keysWalkAimAndThrowAShotThatFillsTheWindow() {
    CastleAssaultGame g = play("Normal");
    Emulator.press(m, '6');
    // Holding '6' shows frame 2. Releasing it returns the player to frame 0 one column on: column
    // 2, at x 19456, which is 76 pixels.
    Emulator.waitFor(() -> g.player.frame == 2);
    Emulator.release(m, '6');
    Emulator.waitFor(() -> g.player.frame == 0);
    assertEquals(2, g.player.value);
    assertEquals(19456, g.player.x);

    planeAtPlayer(g);
    Emulator.waitFor(() -> g.player.frame == 3);
    assertFalse(g.plane.visible);
    // shotVelocity is waited below -1312 and then pinned at -2100, the speed that RulesTest shows
    // landing in row 0.
    Emulator.waitFor(() -> g.shotVelocity < -1280 - 32);
    synchronized (g) {
      g.shotVelocity = -2100;
    }
    Canvas canvas = Emulator.get(m, "canvas");
    // FIRE throws the shot. Cell (2, 0) turns 3, column 2's height rises to 1 and 20 points are
    // added.
    Emulator.press(m, canvas.getKeyCode(Canvas.FIRE));
    Emulator.waitFor(() -> g.getCell(2, 0) == 3);
    assertEquals(20, m.player.score);
    assertEquals(1, g.getColumnHeight(2));
  }

  @Test
  public void aHitCostsALifeAndTheNextRoundKeepsTheWindows() {
    CastleAssaultGame g = play("Easy");
    synchronized (g) {
      g.setColumnHeight(3, 2);
      // Column 3 is raised and the player is moved to 19456, so the reset after the hit is a
      // visible change: x 13824 (54 pixels), column 1, column 3 still at height 2.
      g.player.setPosition(19456, g.player.y);
    }
    bombPlayer(g);
    // State 3 follows the hit, and Easy's 4 lives drop to 3 before play resumes at state 2.
    Emulator.waitFor(() -> g.state == 3);
    assertEquals(3, g.lives);
    Emulator.waitFor(() -> g.state == 2);
    assertEquals(13824, g.player.x);
    assertEquals(1, g.player.value);
    assertEquals(2, g.getColumnHeight(3));

    synchronized (g) {
      g.lives = 1;
    }
    bombPlayer(g);
    Emulator.waitFor(() -> m.currentState == 6);
  }

  @Test
  public void lostAndWonGamesShowTheirPictureAndTuneThenTheAfterGameMenu() {
    CastleAssaultGame g = play("Easy");
    synchronized (g) {
      g.lives = 1;
    }
    bombPlayer(g);
    Emulator.waitFor(() -> m.currentState == 6);
    // gameResult is 1 for the lost game and sample 0 plays; the won game below gives 2 and sample
    // 8.
    assertEquals(1, (int) Emulator.<Integer>get(m, "gameResult"));
    Emulator.waitFor(() -> playing(0));
    // This early key leaves the picture up. Once tmr passes 11, the same key opens the after-game
    // menu in state 5, showing the score.
    Emulator.key(m, '5');
    assertEquals(6, m.currentState);
    Emulator.waitFor(() -> Emulator.<Integer>get(m, "tmr") > 11);
    Emulator.key(m, '5');
    assertEquals(5, m.currentState);
    assertEquals(82, menu());
    assertEquals("Score 0", text(0));
    Emulator.command(m, "Title");

    win(play("Hard"));
    assertEquals(2, (int) Emulator.<Integer>get(m, "gameResult"));
    Emulator.waitFor(() -> playing(8));
    Emulator.set(m, "tmr", 148);
    Emulator.waitFor(() -> m.currentState == 5);
  }

  @Test
  public void aScoreThatReachesTheTableIsEnteredInRankOrder() {
    Emulator.call(m, "addRecord", "Ann", 50);
    CastleAssaultGame g = play("Easy");
    m.player.score = 30;
    win(g);
    Emulator.set(m, "tmr", 148);
    Emulator.waitFor(() -> m.currentState == 5 && menu() == 82 && m.currentScreen != null);
    Emulator.command(m, "Save score");
    assertEquals(241, menu());
    assertEquals("Score 30", text(0));
    ((TextField) ((Form) m.currentScreen).get(1)).setString(" ");
    Emulator.command(m, "OK");
    assertEquals(221, menu());
    // Each entry reads as the rank, a dot and the name, then a newline, four spaces, the score and
    // a newline.
    assertEquals("1.Ann\n    50\n", text(0));
    assertEquals("2.Player\n    30\n", text(1));
    Emulator.command(m, "Title");
    assertEquals(1, m.currentState);
  }

  @Test
  public void highScoreTableListsEntriesAndClearsAfterConfirmation() {
    Emulator.key(m, '5');
    Emulator.select(m, "High scores");
    assertEquals("No entries", text(0));
    assertFalse(Emulator.hasCommand(m, "Clear"));
    Emulator.command(m, "Back");

    Emulator.call(m, "addRecord", "Bob", 20);
    Emulator.call(m, "addRecord", "Ann", 70);
    Emulator.select(m, "High scores");
    assertEquals("1.Ann\n    70\n", text(0));
    assertEquals("2.Bob\n    20\n", text(1));
    // Clear first asks for confirmation on menu 110; OK empties the table and returns to menu 221.
    Emulator.command(m, "Clear");
    assertEquals(110, menu());
    Emulator.command(m, "OK");
    assertEquals(221, menu());
    assertEquals("No entries", text(0));
  }

  @Test
  public void savingAsksANameForANewSlotAndConfirmsAnOverwrite() {
    CastleAssaultGame g = play("Easy");
    m.player.score = 10;
    // Saving with an empty name gives the slot the name Saved and returns to menu 160.
    save("");
    assertEquals(160, menu());
    assertEquals("Saved", Emulator.<String[]>get(m, "fileNames")[0]);

    m.player.score = 20;
    Emulator.select(m, "Game");
    Emulator.select(m, "Save game");
    ((List) m.currentScreen).setSelectedIndex(1, true);
    Emulator.command(m, "OK");
    assertEquals(110, menu());
    Emulator.command(m, "OK");
    assertEquals(160, menu());
    assertNull(Emulator.<String[]>get(m, "fileNames")[1]);

    Emulator.select(m, "Continue");
    assertEquals(4, m.currentState);
    assertTrue(g == game() && g.state == 2);
  }

  @Test
  public void loadingResumesTheSavedGame() {
    Emulator.key(m, '5');
    Emulator.select(m, "Game");
    Emulator.select(m, "Load game");
    assertEquals("No entries", text(0));
    Emulator.command(m, "Back");
    Emulator.command(m, "Back");
    Emulator.command(m, "Back");

    CastleAssaultGame g = play("Normal");
    // A bomb first costs a life (Normal's 3 drop to 2), so the load is also checked to restore
    // lives.
    bombPlayer(g);
    Emulator.waitFor(() -> g.state == 3);
    Emulator.waitFor(() -> g.state == 2);
    synchronized (g) {
      g.setColumnHeight(0, 3);
      m.player.score = 40;
    }
    save("first");
    exitToTitle();
    Emulator.key(m, '5');
    Emulator.select(m, "Game");
    Emulator.select(m, "Load game");
    // The assertions below read g, so the load must fill the existing game object, not a new one.
    Emulator.select(m, "first");
    assertEquals(4, m.currentState);
    assertEquals(2, g.state);
    assertEquals(40, m.player.score);
    assertEquals(2, g.lives);
    assertEquals(3, g.getColumnHeight(0));
    assertEquals(1, g.getDifficulty());
  }

  @Test
  public void optionsSwitchBacklightAndSoundAndStoreThem() throws Exception {
    Emulator.key(m, '5');
    Emulator.select(m, "Options");
    Emulator.select(m, "Backlight");
    assertEquals(0, ((List) m.currentScreen).getSelectedIndex());
    ((List) m.currentScreen).setSelectedIndex(1, true);
    Emulator.command(m, "Back");
    assertFalse(LCDLight.isOn());
    Emulator.select(m, "Sound");
    ((List) m.currentScreen).setSelectedIndex(1, true);
    Emulator.command(m, "Back");
    // With sound switched off, playSample must not start the clip.
    m.playSample(m.samples[1], false);
    assertFalse(playing(1));
    Emulator.select(m, "Sound");
    assertEquals(1, ((List) m.currentScreen).getSelectedIndex());

    m.destroyApp(true);
    // After destroyApp, record 1 of CASTLEASSAULT holds the options, and its first byte reads 1.
    RecordStore store = RecordStore.openRecordStore("CASTLEASSAULT", false);
    assertEquals(1, store.getRecord(1)[0]);
    store.closeRecordStore();
  }

  @Test
  public void choosingALanguageReloadsTheStringsAndRebuildsTheMenu() throws Exception {
    Emulator.key(m, '5');
    Emulator.select(m, "Options");
    Emulator.select(m, "Language");
    Emulator.select(m, "Deutsch");
    assertEquals("Sprache", m.currentScreen.getTitle());
    assertEquals("Bestenliste", Emulator.<String[]>get(m, "strings")[48]);
    RecordStore store = RecordStore.openRecordStore("CASTLEASSAULT", false);
    assertEquals(1, store.getRecord(1)[1]);
    store.closeRecordStore();
  }

  @Test
  public void aGameEventPlaysItsSampleInPlay() {
    CastleAssaultGame g = play("Easy");
    planeAtPlayer(g);
    Emulator.waitFor(() -> playing(9));
  }

  @Test
  public void exitLeavesPlayForTheTitleAndQuitsFromTheTitle() throws Exception {
    play("Easy");
    Emulator.key(m, '*');
    Emulator.select(m, "Exit");
    assertEquals("Leave this game?", text(0));
    Emulator.command(m, "Yes");
    assertEquals(1, m.currentState);
    assertEquals(1, game().state);

    Emulator.call(m, "addRecord", "Ann", 70);
    Emulator.waitFor(() -> m.titleDrawn);
    Emulator.key(m, '5');
    Emulator.select(m, "Exit");
    assertEquals("Quit?", text(0));
    Emulator.command(m, "Yes");
    assertFalse(Emulator.<Boolean>get(m, "inited"));
    RecordStore store = RecordStore.openRecordStore("CASTLEASSAULT", false);
    // The first name of the score table is read as a UTF string starting at byte 3 of record 1.
    assertEquals("Ann", new java.io.DataInputStream(
        new java.io.ByteArrayInputStream(store.getRecord(1), 3, 20)).readUTF());
    store.closeRecordStore();
  }

  @Test
  public void storedStateComesBackOnTheNextStart() throws Exception {
    m.destroyApp(true);
    // MicroEmulator's file-backed store lives under ~/.microemulator. Deleting children before
    // their folders gives this run an empty store.
    java.io.File store = new java.io.File(System.getProperty("user.home"), ".microemulator");
    for (java.io.File f : Emulator.files(store)) {
      f.delete();
    }
    // Unlike the memory store, the file store outlasts destroyApp, so the second start can read
    // back everything set here.
    m = Emulator.start("file");
    Emulator.key(m, '5');
    Emulator.select(m, "Options");
    Emulator.select(m, "Sound");
    ((List) m.currentScreen).setSelectedIndex(1, true);
    Emulator.command(m, "Back");
    Emulator.command(m, "Back");
    Emulator.command(m, "Back");
    Emulator.call(m, "addRecord", "Ann", 70);
    play("Easy");
    m.player.score = 60;
    save("kept");
    exitToTitle();
    Emulator.key(m, '5');
    Emulator.select(m, "Options");
    Emulator.select(m, "Language");
    Emulator.select(m, "Deutsch");
    // After the language change the labels are German, so Back is Zurück, Exit is Beenden and Yes
    // is Ja.
    Emulator.command(m, "Zurück");
    Emulator.command(m, "Zurück");
    Emulator.select(m, "Beenden");
    Emulator.command(m, "Ja");

    m = Emulator.start("file");
    assertFalse(Emulator.<Boolean>get(m, "sound"));
    assertEquals("Bestenliste", Emulator.<String[]>get(m, "strings")[48]);
    assertEquals("Ann", Emulator.<String[]>get(m, "recordNames")[0]);
    Emulator.key(m, '5');
    Emulator.select(m, "Spiel");
    Emulator.select(m, "Spiel laden");
    Emulator.select(m, "kept");
    assertEquals(4, m.currentState);
    assertEquals(60, m.player.score);
  }
}
