/*
 * Drives the game end to end, as a player would, through Phone. Each test starts the game in the
 * emulated host and presses or holds keys through the host's display. It then polls the game's
 * fields, read by reflection, and the host's shown pixels until the expected state appears.
 * Phone.start empties the record store first, so every test begins at the logo with default
 * settings. Tests also write fields such as hit points, stage or score directly to reach a case
 * quickly. Fixed sleeps appear only where a test checks how long something lasts or that something
 * has not happened.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

/**
 * One test for each job of the game, started and keyed as its players do, then the branches that
 * the menus rest on.
 */
public class JobsTest {
   /**
    * Colours as Phone.pixel returns them, with alpha masked off, so they compare with plain
    * 0xRRGGBB literals.
    */
   static final int WHITE = 0xffffff, RED = 0xff0000;

   @Test
   public void startShowsBothLogosTheLoadingBarAndTheMainMenu() {
      Phone.start();
      Phone.waitFor("the logo on white", () -> Phone.pixel(88, 104) == 0x1e3ca0 && Phone.pixel(4, 4) == WHITE);
      Phone.waitFor("the second logo", () -> Phone.pixel(88, 104) == 0x1e8c3c);
      // The centre key during the logo moves the game at once to state 1, the loading bar, so the
      // assertion can follow the press directly.
      Phone.press(Phone.CENTRE);
      assertEquals("a key skips the logo", 1, Phone.state());
      // The bar shows stateTicks times 4 per cent, so it is full after 25 ticks of state 1.
      Phone.waitFor("the bar at 100 %", () -> Phone.state() == 1 && Phone.num("stateTicks") * 4 == 100);
      // State 3 is the menu state (see Phone.menu), and settled also waits for the transition into
      // it to finish.
      Phone.waitFor("the main menu", () -> Phone.settled(3) && Phone.pixel(150, 30) == 0x3c285a);
      assertEquals("the first entry is lit", 0xdc5050, Phone.pixel(10, 100));
   }

   @Test
   public void mainMenuWrapsOverItsFiveEntries() {
      Phone.toMainMenu();
      // UP from entry 0 wraps to entry 4, the last of five. The two DOWNs then go 4, 0, 1.
      Phone.press(Phone.UP);
      assertEquals(4, Phone.num("mainMenuSelected"));
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      assertEquals(1, Phone.num("mainMenuSelected"));
      assertEquals("the second entry is lit", 0xdca03c, Phone.pixel(10, 120));
      // The left soft key opens the lit entry just as the centre key does in the settings test.
      // Entry 1 leads to subState 2.
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the settings", () -> Phone.menu(2));
   }

   @Test
   public void newGameScrollsTheStoryLoadsTheStageAndTheBossAttacks() {
      Phone.toMainMenu();
      // Centre on entry 0 starts a new game, which first shows the story in state 14.
      Phone.press(Phone.CENTRE);
      Phone.waitFor("the story", () -> Phone.settled(14));
      // stateTicks keeps rising while the story shows. Three frames take 180 ms in Phone.press, so
      // 300 ms is about five frames.
      int scrolled = Phone.num("stateTicks");
      Phone.sleep(300);
      assertTrue(Phone.num("stateTicks") > scrolled);
      // The right soft key skips the rest of the story to the stage loading (state 4), then play
      // (state 5).
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor("the stage loading", () -> Phone.state() == 4);
      Phone.waitFor("play", () -> Phone.settled(5));
      // Any offsetY above 166 puts the fighter below its resting row 165, so it has to fly in
      // before bossStarted turns true.
      assertTrue("the fighter starts below the screen", Phone.num(Phone.actor(0), "offsetY") > 166);
      assertEquals("flying level", 1, Phone.num(Phone.actor(0), "sequenceIndex"));
      Phone.waitFor("the fighter flown in", () -> (Boolean) Phone.get("bossStarted"));
      assertEquals(165, Phone.num(Phone.actor(0), "offsetY"));
      // Kind -1 makes activeSlot accept any used slot, so this waits for the boss's first bullet
      // of whatever kind.
      Phone.waitFor("a boss bullet", () -> activeSlot((int[][]) Phone.get("bossShots"), -1) >= 0);
   }

   @Test
   public void steeringKeepsTheFighterOnScreenAndItsShotsHitTheBoss() {
      Phone.toPlay();
      // Far more than the fighter's 320 starting hit points, so boss bullets cannot end play while
      // the test runs.
      Phone.aux(0, "hitPoints")[0] = 100000;
      // No key is held before this wait, so the hits that raise the score and lower the boss's
      // 1000 hit points come without the fire key.
      Phone.waitFor("a hit on the boss", () -> Phone.num("score") > 0 && Phone.aux(1, "hitPoints")[0] < 1000);
      // 54 and 52 are the character codes of the 6 and 4 keys, which steer right and left like the
      // arrows.
      Phone.hold(54, 300);
      // The fighter starts centred at x 88 on the 176-pixel-wide screen.
      assertTrue("6 steers right", Phone.num(Phone.actor(0), "offsetX") > 88);
      Phone.hold(Phone.RIGHT, 1500);
      // After 1.5 s to the right, the fighter stops 10 pixels short of the screen's width of 176.
      assertEquals(176 - 10, Phone.num(Phone.actor(0), "offsetX"));
      Phone.hold(Phone.UP, 2000);
      // Holding up stops the fighter at 38: the 24 rows the HUD takes plus 14.
      assertEquals("below the HUD", 24 + 14, Phone.num(Phone.actor(0), "offsetY"));
      Phone.hold(52, 300);
      assertTrue("4 steers left", Phone.num(Phone.actor(0), "offsetX") < 166);
   }

   @Test
   public void holdingFireSwitchesTheWeaponAndTheRocketChargesAShot() {
      Phone.toPlay();
      Phone.aux(0, "hitPoints")[0] = 100000;
      // Holding fire swaps weapon 0 for 1 only while held; releasing restores 0.
      Phone.display().keyPressed(Phone.CENTRE);
      Phone.sleep(200);
      assertEquals(1, Phone.num("shotType"));
      Phone.display().keyReleased(Phone.CENTRE);
      Phone.sleep(200);
      assertEquals(0, Phone.num("shotType"));
      // The same holds for the 5 key (code 53) with weapon 4: it reads 5 while held and 4 again
      // after release.
      Phone.set("shotType", (byte) 4);
      Phone.display().keyPressed(53);
      Phone.sleep(300);
      assertEquals(5, Phone.num("shotType"));
      Phone.display().keyReleased(53);
      Phone.sleep(300);
      // Kind 5 in playerShots is the charged shot. A 300 ms hold is too short to charge one.
      assertEquals("a short hold charges nothing", -1, activeSlot((int[][]) Phone.get("playerShots"), 5));
      assertEquals(4, Phone.num("shotType"));
      // After a one-second hold, a charged shot appears. The weapon is back to 4 afterwards and
      // chargedShotReady has been cleared.
      Phone.hold(Phone.CENTRE, 1000);
      Phone.waitFor("the charged shot", () -> activeSlot((int[][]) Phone.get("playerShots"), 5) >= 0);
      Phone.sleep(200);
      assertEquals(4, Phone.num("shotType"));
      assertFalse((Boolean) Phone.get("chargedShotReady"));
   }

   @Test
   public void propsSwitchTheWeaponOrCountItemsAndScore() {
      Phone.toPlay();
      Phone.aux(0, "hitPoints")[0] = 100000;
      // the boss stops attacking, so only the props score
      Phone.aux(1, "status")[0] = 0;
      // Prop kinds 1, 2 and 0 switch the weapon to 2, 4 and 0 respectively, and each pickup adds
      // 100 points.
      int[] kinds = { 1, 2, 0 };
      int[] weapons = { 2, 4, 0 };
      for (int i = 0; i < kinds.length; i++) {
         int score = Phone.num("score");
         dropPropOnTheFighter(kinds[i]);
         int weapon = weapons[i];
         // Copied into a local that does not change, so the lambda can read it.
         Phone.waitFor("the weapon of prop " + kinds[i], () -> Phone.num("shotType") == weapon);
         assertEquals(score + 100, Phone.num("score"));
      }
      // With 98 items, one kind-3 prop reaches 99, which wraps itemCount to 0. The score gains 50
      // for the item plus a 10000 bonus.
      Phone.set("itemCount", (byte) 98);
      int score = Phone.num("score");
      dropPropOnTheFighter(3);
      Phone.waitFor("the item counted", () -> Phone.num("score") > score);
      assertEquals("99 wraps to 0", 0, Phone.num("itemCount"));
      assertEquals(score + 50 + 10000, Phone.num("score"));
   }

   @Test
   public void bossHitsCostHitPointsAndLosingReturnsToTheMainMenu() {
      Phone.toPlay();
      // Status 2 is the blinking after a hit. The first bullet costs 8 of the fighter's 320 hit
      // points.
      Phone.waitFor("a hit on the fighter", () -> Phone.aux(0, "status")[0] == 2);
      assertEquals(320 - 8, Phone.aux(0, "hitPoints")[0]);
      Phone.waitFor("the blinking over", () -> Phone.aux(0, "status")[0] == 1);
      // Nonzero items and a nonzero weapon, so the assertions after the loss show that losing
      // resets both to 0.
      Phone.set("itemCount", (byte) 5);
      Phone.set("shotType", (byte) 2);
      // one more touch of the boss is the last
      Phone.aux(0, "hitPoints")[0] = 1;
      // Copying the boss's offsets onto the fighter puts the two at the same spot.
      Phone.set(Phone.actor(0), "offsetY", Phone.get(Phone.actor(1), "offsetY"));
      Phone.set(Phone.actor(0), "offsetX", Phone.get(Phone.actor(1), "offsetX"));
      // Status 3 is the explosion. The loss follows it, then the game returns to the main menu
      // with stage, score, items and weapon reset.
      Phone.waitFor("the explosion", () -> Phone.aux(0, "status")[0] == 3);
      Phone.waitFor("the loss", () -> (Boolean) Phone.get("loseGame"));
      Phone.waitFor("the main menu", () -> Phone.menu(0));
      assertEquals(1, Phone.num("stage"));
      assertEquals(0, Phone.num("score"));
      assertEquals(0, Phone.num("itemCount"));
      assertEquals(0, Phone.num("shotType"));
   }

   @Test
   public void beatingABossLoadsTheNextStageAndTheLastBossWins() {
      Phone.toPlay();
      Phone.aux(0, "hitPoints")[0] = 100000;
      // At 1 hit point the next shot destroys the boss, which explodes (status 3) during flashMode
      // 2.
      Phone.aux(1, "hitPoints")[0] = 1;
      Phone.waitFor("the boss exploding in a white flash",
            () -> Phone.aux(1, "status")[0] == 3 && Phone.num("flashMode") == 2);
      // Read during the explosion, before the stage bonus is added.
      int score = Phone.num("score");
      // the next stage is the last
      Phone.set("stage", (byte) 4);
      Phone.waitFor("the stage beaten", () -> (Boolean) Phone.get("finishStage"));
      assertEquals("the first boss's bonus", score + 50000, Phone.num("score"));
      Phone.waitFor("the stage loading", () -> Phone.state() == 4);
      Phone.waitFor("the last stage", () -> Phone.settled(5) && (Boolean) Phone.get("bossStarted"));
      assertEquals(5, Phone.num("stage"));
      // The boss width and bullet image width show that stage 5's boss and bullet image are
      // loaded.
      assertEquals(104, Phone.num(Phone.actor(1), "width"));
      assertEquals(75, ((javax.microedition.lcdui.Image) Phone.get("bossBulletImg")).getWidth());
      Phone.aux(0, "hitPoints")[0] = 100000;
      // Each row: the boss's hit points to set, the form that should follow, and the first hit box
      // (x, y, width, height) of that form.
      int[][] forms = { { 1079, 1, -8, 0, 16, 20 }, { 719, 2, -10, 0, 20, 20 } };
      for (int[] form : forms) {
         Phone.aux(1, "hitPoints")[0] = form[0];
         // Status 1 is the form, and status 0 is back to 1 once the change, status 4, is over.
         Phone.waitFor("form " + form[1], () -> Phone.aux(1, "status")[1] == form[1]
               && Phone.aux(1, "status")[0] == 1);
         int[] box = ((int[][]) Phone.get(Phone.actor(1), "boxes"))[0];
         assertArrayEquals(new int[] { form[2], form[3], form[4], form[5] }, box);
      }
      // Beating the last boss sets winGame and returns to the main menu with stage and score
      // reset.
      Phone.aux(1, "hitPoints")[0] = 1;
      Phone.waitFor("the win", () -> (Boolean) Phone.get("winGame"));
      Phone.waitFor("the main menu", () -> Phone.menu(0));
      assertEquals(1, Phone.num("stage"));
      assertEquals(0, Phone.num("score"));
   }

   @Test
   public void hudShowsHitPointsAsDotsAndTheScoreAndItemsAsDigits() {
      Phone.toPlay();
      // updates stop, painting goes on
      Phone.set("updateRunning", false);
      // HUD dots are 3 pixels apart from row 23, so dot n, counting from 0, is at row 23 + 3n.
      // Nine dots fill rows up to 23 + 8*3 and leave 23 + 9*3 empty. The fighter's column is x 3
      // and the boss's is x 169.
      Phone.aux(0, "hitPoints")[0] = 95;
      Phone.aux(1, "hitPoints")[0] = 310;
      Phone.set("score", 1234);
      Phone.set("itemCount", (byte) 7);
      Phone.sleep(200);
      assertEquals("9 dots for 95 hp", RED, Phone.pixel(3, 23 + 8 * 3));
      assertNotEquals(RED, Phone.pixel(3, 23 + 9 * 3));
      assertEquals("10 dots for 310 of 1000 hp", RED, Phone.pixel(169, 23 + 9 * 3));
      assertNotEquals(RED, Phone.pixel(169, 23 + 10 * 3));
      // Score digits are 6 pixels apart from x 56, so 1234's fourth digit lies at 56 + 3*6 and a
      // fifth would lie at 56 + 4*6. The item count's single digit is at x 117.
      assertEquals("4 digits", WHITE, Phone.pixel(56 + 3 * 6, 10));
      assertNotEquals(WHITE, Phone.pixel(56 + 4 * 6, 10));
      assertEquals("1 digit", WHITE, Phone.pixel(117, 10));
      assertNotEquals(WHITE, Phone.pixel(117 + 6, 10));
   }

   @Test
   public void pauseMenuStopsTheMusicAndResumesOrStartsAgain() {
      Phone.toPlay();
      Player music = (Player) Phone.get("player");
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the pause menu", () -> Phone.settled(6));
      // Opening the pause menu stops the music player.
      assertNotEquals(Player.STARTED, music.getState());
      assertEquals("continue is lit", 0xe66e6e, Phone.pixel(88, 74));
      // UP from continue (entry 0) wraps to entry 3, the last of four. DOWN returns to 0, and
      // centre there resumes play and restarts the music.
      Phone.press(Phone.UP);
      assertEquals(3, Phone.num("subMenuSelected"));
      Phone.press(Phone.DOWN);
      Phone.press(Phone.CENTRE);
      Phone.waitFor("play again", () -> Phone.settled(5) && music.getState() == Player.STARTED);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the pause menu", () -> Phone.settled(6));
      // The right soft key also resumes from the pause menu.
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor("play again", () -> Phone.settled(5));
      // A nonzero score, so quitting to the main menu can be seen to reset it.
      Phone.set("score", 500);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the pause menu", () -> Phone.settled(6));
      // Entry 3 opened with the left soft key quits to the main menu.
      Phone.press(Phone.UP);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the main menu", () -> Phone.menu(0));
      assertEquals(0, Phone.num("score"));
   }

   @Test
   public void settingsSaveTheSoundSettingThenApplyIt() throws Exception {
      Phone.toMainMenu();
      Phone.press(Phone.DOWN);
      Phone.press(Phone.CENTRE);
      Phone.waitFor("the settings", () -> Phone.menu(2));
      // soundSetting changes at each key, but soundEnabled only follows it when the left soft key
      // saves. Setting 1 turns sound off.
      Phone.press(Phone.LEFT);
      assertEquals("left wraps", 1, Phone.num("soundSetting"));
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.RIGHT);
      assertTrue((Boolean) Phone.get("soundEnabled"));
      Phone.press(Phone.LEFT_SOFT);
      assertFalse((Boolean) Phone.get("soundEnabled"));
      // Index 6 of savedRecord's array is the sound byte.
      assertEquals("sound off saved", 1, savedRecord()[6]);
      Phone.waitFor("the main menu", () -> Phone.menu(0));
   }

   @Test
   public void helpTurnsItsThreePagesAndGoesBack() {
      Phone.toMainMenu();
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.CENTRE);
      Phone.waitFor("the help", () -> Phone.menu(3));
      // The help has three pages: UP from page 0 wraps to 2, and two DOWNs go 2, 0, 1.
      Phone.press(Phone.UP);
      assertEquals("up wraps to the last page", 2, Phone.num("textPage"));
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      assertEquals(1, Phone.num("textPage"));
      assertEquals("the page bar at page 2", 0x00d4ff, Phone.pixel(171, 12 + 61 + 30));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor("the main menu", () -> Phone.menu(0));
   }

   @Test
   public void creditsGoBackToTheMainMenu() {
      Phone.toMainMenu();
      // Two UPs from entry 0 go 4, then 3, which opens the credits.
      Phone.press(Phone.UP);
      Phone.press(Phone.UP);
      Phone.press(Phone.CENTRE);
      Phone.waitFor("the credits", () -> Phone.menu(4));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor("the main menu", () -> Phone.menu(0));
   }

   @Test
   public void exitStopsTheGameThreadAndDestroysTheMidlet() throws Exception {
      Phone.toMainMenu();
      Object midlet = Phone.get("midlet");
      Thread thread = (Thread) Phone.get("thread");
      // UP from entry 0 selects entry 4, which exits.
      Phone.press(Phone.UP);
      Phone.press(Phone.CENTRE);
      assertTrue((Boolean) Phone.get("exitFlag"));
      // The host's display drops the paint that the last frame waits for; its thread terminator
      // interrupts that wait after a grace of 5 s, and the loop ends.
      thread.join(8000);
      assertFalse(thread.isAlive());
      // The host's MIDlet class records destruction in a private field, read here by reflection.
      java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
      destroyed.setAccessible(true);
      assertTrue(destroyed.getBoolean(midlet));
   }

   @Test
   public void theFirstStartWritesTheDefaultRecordALaterOneReadsTheSetting() throws Exception {
      Phone.toMainMenu();
      // The record a first start writes: count 5, five default high scores falling by 2000 from
      // 20000, and sound byte 0.
      assertArrayEquals(new int[] { 5, 20000, 18000, 16000, 14000, 12000, 0 }, savedRecord());
      Phone.press(Phone.DOWN);
      Phone.press(Phone.CENTRE);
      Phone.waitFor("the settings", () -> Phone.menu(2));
      // RIGHT from setting 0 gives 1 (sound off), which the left soft key saves.
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.LEFT_SOFT);
      // Unlike Phone.start, startAgain keeps the record store, so the new run reads setting 1 from
      // it.
      Phone.startAgain();
      Phone.skipToMainMenu();
      assertEquals(1, Phone.num("soundSetting"));
      assertFalse((Boolean) Phone.get("soundEnabled"));
      assertEquals("sound off, in the one record", 1, savedRecord()[6]);
   }

   @Test
   public void musicLoopsInPlayAndIsClosedBetweenStages() throws Exception {
      Phone.toPlay();
      Player music = (Player) Phone.get("player");
      assertEquals(Player.STARTED, music.getState());
      // The host player's loop count. A value of -1 is the MMAPI setting for looping without end.
      java.lang.reflect.Field loops = music.getClass().getDeclaredField("iLoopCount");
      loops.setAccessible(true);
      assertEquals(-1, loops.getInt(music));
      // With sound off, the next stage's player is created but not started.
      Phone.set("soundEnabled", false);
      Phone.aux(0, "hitPoints")[0] = 100000;
      Phone.aux(1, "hitPoints")[0] = 1;
      Phone.waitFor("the stage loading", () -> Phone.state() == 4);
      Phone.waitFor("the next stage", () -> Phone.settled(5));
      // The old player is closed before the next stage and a new one takes its place.
      assertEquals(Player.CLOSED, music.getState());
      Player next = (Player) Phone.get("player");
      assertNotSame(music, next);
      Phone.sleep(300);
      assertNotEquals("with sound off it does not start", Player.STARTED, next.getState());
   }

   @Test
   public void hiddenTheGameStandsStillAndComesBackPaused() {
      Phone.toPlay();
      // Hiding sets state 12 and stops ticks. Showing again opens the pause menu (state 6) with
      // the music stopped.
      Phone.call("hideNotify");
      assertEquals(12, Phone.state());
      int ticks = Phone.num("ticks");
      Phone.sleep(300);
      assertEquals(ticks, Phone.num("ticks"));
      Phone.call("showNotify");
      assertEquals(6, Phone.state());
      assertNotEquals(Player.STARTED, ((Player) Phone.get("player")).getState());
      Phone.waitFor("the pause menu shown", () -> Phone.pixel(88, 74) == 0xe66e6e);
   }

   @Test
   public void menusOpenedFromThePauseMenuGoBackToIt() {
      Phone.toPlay();
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the pause menu", () -> Phone.settled(6));
      // DOWN from continue opens the settings. Leaving them returns to the pause menu with the
      // selection kept, so each DOWN after that opens the next entry: help, then the main menu.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.CENTRE);
      Phone.waitFor("the settings", () -> Phone.menu(2));
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the pause menu", () -> Phone.settled(6));
      Phone.press(Phone.DOWN);
      Phone.press(Phone.CENTRE);
      Phone.waitFor("the help", () -> Phone.menu(3));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor("the pause menu", () -> Phone.settled(6));
      Phone.press(Phone.DOWN);
      Phone.press(Phone.CENTRE);
      Phone.waitFor("the main menu", () -> Phone.menu(0));
      // Once the main menu has been reached this way, leaving the settings returns there, not to
      // the pause menu.
      Phone.press(Phone.DOWN);
      Phone.press(Phone.CENTRE);
      Phone.waitFor("the settings", () -> Phone.menu(2));
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the main menu, no longer the pause menu",
            () -> Phone.menu(0));
   }

   /** The first slot in use, of the given kind (or any kind with -1), or -1. */
   static int activeSlot(int[][] slots, int kind) {
      // Field 0 of a slot is nonzero while it is in use, and field 1 is its kind.
      for (int i = 0; i < slots.length; i++) {
         if (slots[i][0] != 0 && (kind < 0 || slots[i][1] == kind)) {
            return i;
         }
      }
      return -1;
   }

   static void dropPropOnTheFighter(int kind) {
      // Reuses slot 0 of propList. Positions are stored shifted left by 8, so x 88 becomes 22528.
      // Fields 6 and 7, which hold velocity in shot slots, are zeroed. Field 0 is written last, so
      // the prop turns live only after its other fields are set.
      int[] prop = ((int[][]) Phone.get("propList"))[0];
      prop[1] = kind;
      prop[3] = 0;
      prop[4] = Phone.num(Phone.actor(0), "offsetX") << 8;
      prop[5] = Phone.num(Phone.actor(0), "offsetY") << 8;
      prop[6] = prop[7] = 0;
      prop[0] = 1;
   }

   /** The game's record as it lies in the store: the count, the high scores, the sound byte. */
   static int[] savedRecord() throws RecordStoreException, IOException {
      // Opened with false so it is never created here: it throws if the game has not written its
      // store. The store must hold exactly one record.
      RecordStore store = RecordStore.openRecordStore("sky12", false);
      assertEquals(1, store.getNumRecords());
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      store.closeRecordStore();
      // The record starts with a byte count n, then n ints, then one sound byte. With n 5 the
      // array has 7 entries: n, the five scores, and the sound byte at index 6.
      int[] record = new int[in.readByte() + 2];
      record[0] = record.length - 2;
      for (int i = 1; i < record.length - 1; i++) {
         record[i] = in.readInt();
      }
      record[record.length - 1] = in.readByte();
      return record;
   }
}
