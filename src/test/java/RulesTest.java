/*
 * Tests the game's rules one method at a time. Phone.idle in the class setup stops the game's own
 * thread, so nothing changes between calls. Each test writes fields by reflection, calls a game
 * method such as updatePlayerShots or updateBoss, and checks the arrays and fields it changed. All
 * tests share the one idle game, so a test that needs a fresh stage first calls loadStage, which
 * resets the shot lists and the actors. In a shot slot, as the tests fill it, field 0 is the
 * in-use state, 1 the kind, 2 the frame, 4 and 5 the position shifted left by 8, and 6 and 7 the
 * velocity.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, called on a game whose own thread has ended: angles and aiming,
 * rockets, hits and scores, the boss bullets and attack patterns, records and screen transitions.
 */
public class RulesTest {
   @BeforeClass
   public static void idle() {
      // Runs once for the class, so all tests act on the same idle game.
      Phone.idle();
   }

   /** The game as the stage's loading leaves it. */
   static void loadStage(int stage) {
      // stage is a byte field, so the int has to be cast.
      Phone.set("stage", (byte) stage);
      Phone.call("initShotLists");
      Phone.call("initActors");
   }

   static int[] slot(String list, int i) {
      return ((int[][]) Phone.get(list))[i];
   }

   @Test
   public void sinAndCosCoverEveryQuadrantAndNegativeAngles() {
      // Angles are in degrees and results are scaled so 256 stands for 1: sin 30 is 127 and sin 90
      // is 256. Angles beyond 360 or below 0 fold back, so 390 gives sin 30 and -30 gives -sin 30.
      // cos 45 is 181, about 256 times 0.707.
      int[][] sines = { { 0, 0 }, { 30, 127 }, { 90, 256 }, { 150, 127 }, { 200, -87 }, { 270, -256 },
            { 330, -127 }, { 390, 127 }, { -30, -127 }, { -200, 87 }, { -450, -256 } };
      for (int[] s : sines) {
         assertEquals("sin " + s[0], s[1], Phone.call("sin", s[0]));
      }
      assertEquals(181, Phone.call("cos", 45));
      assertEquals(-256, Phone.call("cos", 180));
      assertEquals(-240, Phone.call("cos", -200));
   }

   @Test
   public void aimingGivesTheLongerAxis256() {
      // The longer of dx and dy is scaled to 256 and the other follows in proportion. For dx 30,
      // dy -60 that gives x 30*256/60 = 128 and y -256. Equal axes, as in the third case, give 256
      // on both.
      assertArrayEquals(new int[] { 128, -256 }, (int[]) Phone.call("aimVector", 0, 0, 30, -60));
      assertArrayEquals(new int[] { -256, 128 }, (int[]) Phone.call("aimVector", 0, 0, -60, 30));
      assertArrayEquals(new int[] { -256, -256 }, (int[]) Phone.call("aimVector", 10, 10, 0, 0));
   }

   @Test
   public void rocketsTurnTowardsTheBossAtAge10() {
      loadStage(1);
      // from x, y (the boss at 88, 42): the frame and the velocity after the turn
      int[][] cases = { { 150, 47, 0, -2560, 0 }, { 26, 47, 16, 2560, 0 }, { 88, 150, 8, 0, -2560 },
            { 138, 92, 4, -1810, -1810 }, { 80, 150, 8, 0, -2560 } };
      for (int[] c : cases) {
         int[] rocket = slot("playerShots", 0);
         // A rocket of kind 4 and frame 8, written with field 0 cleared and set live afterwards.
         // Field 3 starts at 9 so this single update reaches the turn. From 150, 47 the boss lies
         // mostly left, so the velocity becomes -2560 in x. From 138, 92 it lies diagonally
         // up-left, giving -1810 in both, about 2560 times 0.707.
         int[] fresh = { 0, 4, 8, 9, c[0] << 8, c[1] << 8, 0, 0, 0 };
         System.arraycopy(fresh, 0, rocket, 0, fresh.length);
         rocket[0] = 1;
         Phone.call("updatePlayerShots");
         assertArrayEquals("from " + c[0] + ", " + c[1], new int[] { c[2], c[3], c[4] },
               new int[] { rocket[2], rocket[6], rocket[7] });
      }
   }

   @Test
   public void shotsHitTheBossOnlyWhileItAttacks() {
      loadStage(1);
      Phone.set("score", 0);
      int[] charged = slot("playerShots", 0);
      // A charged shot (kind 5) placed on the boss's centre at 88, 42. It costs the boss 2 hit
      // points and scores 20. Its slot then shows the hit (field 0 at 3) for frames 1 and 2 and is
      // freed on the next update.
      int[] fresh = { 1, 5, 0, 0, 88 << 8, 42 << 8, 0, 0, 0 };
      System.arraycopy(fresh, 0, charged, 0, fresh.length);
      Phone.call("updatePlayerShots");
      assertEquals("the charged shot's damage", 1000 - 2, Phone.aux(1, "hitPoints")[0]);
      assertEquals("and its score", 20, Phone.num("score"));
      assertEquals("its hit shows", 3, charged[0]);
      for (int frame = 1; frame <= 2; frame++) {
         Phone.call("updatePlayerShots");
         assertEquals(frame, charged[2]);
      }
      Phone.call("updatePlayerShots");
      assertEquals("then its slot is free", 0, charged[0]);
      System.arraycopy(fresh, 0, charged, 0, fresh.length);
      // Status 4 is the boss changing its form.
      Phone.aux(1, "status")[0] = 4;
      Phone.call("updatePlayerShots");
      assertEquals("a boss changing its form takes no hit", 1000 - 2, Phone.aux(1, "hitPoints")[0]);
   }

   @Test
   public void bossBulletsHitTheFighterOnlyInItsNormalState() {
      loadStage(1);
      // Status 1 is the fighter's normal state, and the bullet is placed on the fighter at 88,
      // 165.
      Phone.aux(0, "status")[0] = 1;
      Phone.set(Phone.actor(0), "offsetY", 165);
      int[] bullet = { 1, 0, 0, 0, 88 << 8, 165 << 8, 0, 0, 0 };
      System.arraycopy(bullet, 0, slot("bossShots", 0), 0, bullet.length);
      Phone.call("updateBossShots");
      assertEquals(320 - 8, Phone.aux(0, "hitPoints")[0]);
      assertEquals("the fighter blinks", 2, Phone.aux(0, "status")[0]);
      assertEquals("the bullet is gone", 0, slot("bossShots", 0)[0]);
      System.arraycopy(bullet, 0, slot("bossShots", 0), 0, bullet.length);
      Phone.call("updateBossShots");
      assertEquals("no hit while blinking", 320 - 8, Phone.aux(0, "hitPoints")[0]);
   }

   @Test
   public void bossBulletsBounceWaitToBeAimedAndBurst() {
      loadStage(5);
      Phone.set(Phone.actor(0), "offsetY", 165);
      int[] bouncing = slot("bossShots", 0);
      // A bullet at x 177, past the 176-pixel screen, moving +256 in x with mode 1. One update
      // reverses it to -256 and sets mode 0, so it turns only once.
      System.arraycopy(new int[] { 1, 0, 0, 0, 177 << 8, 100 << 8, 256, 256, 1 }, 0, bouncing, 0, 9);
      int[] waiting = slot("bossShots", 1);
      // A kind-1 bullet in mode 2 holds its place while bossAnimationTicks is 84. At 85 it is
      // aimed at the fighter straight below: velocity 0, 6*256, mode 0.
      System.arraycopy(new int[] { 1, 1, 0, 0, 88 << 8, 65 << 8, 0, 0, 2 }, 0, waiting, 0, 9);
      int[] bomb = slot("bossShots", 2);
      // A kind-3 bullet in mode 4 bursts on this update into eight kind-2 bullets.
      System.arraycopy(new int[] { 1, 3, 0, 10, 88 << 8, 100 << 8, 0, 0, 4 }, 0, bomb, 0, 9);
      Phone.set("bossAnimationTicks", 84);
      Phone.call("updateBossShots");
      assertArrayEquals("the bouncing bullet turns once", new int[] { -256, 0 }, new int[] { bouncing[6], bouncing[8] });
      assertEquals("the waiting bullet stays", 65 << 8, waiting[5]);
      assertEquals("the bomb bursts", 0, bomb[0]);
      int bullets = 0;
      for (int[] s : (int[][]) Phone.get("bossShots")) {
         bullets += s[0] == 1 && s[1] == 2 ? 1 : 0;
      }
      assertEquals("into eight", 8, bullets);
      Phone.set("bossAnimationTicks", 85);
      Phone.call("updateBossShots");
      assertArrayEquals("aimed at the fighter below", new int[] { 0, 256 * 6, 0 },
            new int[] { waiting[6], waiting[7], waiting[8] });
   }

   @Test
   public void everyBossPatternFiresInItsPartOfTheCycle() {
      // stage, form, the part of the cycle, and the bullet kind and mode that only this pattern
      // fires there (-1: any)
      int[][] patterns = { { 1, 0, 20, 40, -1, -1 }, { 1, 0, 50, 80, -1, -1 }, { 1, 0, 100, 130, -1, -1 },
            { 2, 0, 10, 40, -1, -1 }, { 2, 0, 40, 60, -1, -1 }, { 2, 0, 80, 110, -1, -1 },
            { 3, 0, 20, 40, -1, -1 }, { 3, 0, 60, 80, -1, -1 }, { 3, 0, 110, 200, -1, -1 },
            { 4, 0, 80, 81, 1, 1 }, { 4, 0, 11, 37, 0, 0 }, { 4, 0, 95, 96, 2, 0 },
            { 5, 0, 11, 50, -1, -1 }, { 5, 0, 50, 51, 1, 2 }, { 5, 1, 11, 60, 1, 0 }, { 5, 1, 60, 80, 1, 3 },
            { 5, 2, 10, 25, -1, -1 }, { 5, 2, 50, 90, -1, -1 }, { 5, 2, 90, 110, 3, 4 } };
      // Cycle length in ticks for stages 1 to 5. ticks % cycle is the part of the cycle that the
      // patterns table refers to.
      int[] cycles = { 130, 120, 200, 120, 110 };
      // each bullet fired: stage, form, the part of the cycle, kind and mode
      List<int[]> fired = new ArrayList<>();
      for (int stage = 1; stage <= 5; stage++) {
         loadStage(stage);
         for (int form = 0; form < (stage == 5 ? 3 : 1); form++) {
            if (form > 0) {
               // below 60 % and 40 % of its hit points the last boss changes its form
               Phone.aux(1, "hitPoints")[0] = form == 1 ? 1079 : 719;
               // updateBoss runs until status leaves 4, the form change. The shot lists are then
               // reset so the new form starts with empty lists.
               Phone.call("updateBoss");
               while (Phone.aux(1, "status")[0] == 4) {
                  Phone.call("updateBoss");
               }
               assertEquals(form, Phone.aux(1, "status")[1]);
               Phone.call("initShotLists");
            }
            // Two full cycles of ticks, so every part of the cycle is reached.
            for (int ticks = 1; ticks <= 2 * cycles[stage - 1]; ticks++) {
               Phone.set("ticks", ticks);
               Phone.call("updateBoss");
               for (int[] s : (int[][]) Phone.get("bossShots")) {
                  if (s[0] == 1) {
                     fired.add(new int[] { stage, form, ticks % cycles[stage - 1], s[1], s[8] });
                     // Freed once recorded, so each bullet is counted once and the list never runs
                     // out of slots.
                     s[0] = 0;
                  }
               }
            }
         }
      }
      for (int p = 0; p < patterns.length; p++) {
         int[] w = patterns[p];
         // For example, {4, 0, 80, 81, 1, 1} needs a kind-1, mode-1 bullet at exactly part 80 of
         // stage 4's 120-tick cycle.
         assertTrue("pattern " + p, fired.stream().anyMatch(f -> f[0] == w[0] && f[1] == w[1] && f[2] >= w[2]
               && f[2] < w[3] && (w[4] < 0 || f[3] == w[4]) && (w[5] < 0 || f[4] == w[5])));
      }
   }

   @Test
   public void settingsAreSavedInTheRecordThatLoadingReads() {
      // Saving, then clearing both fields and loading, shows that the one record brings back the
      // scores and the sound byte. Setting 1 also turns soundEnabled off.
      Phone.call("loadRecords");
      Phone.set("highScores", new int[] { 5, 4, 3, 2, 1, 0 });
      Phone.set("soundSetting", (byte) 1);
      Phone.call("saveSettings");
      Phone.set("highScores", new int[6]);
      Phone.set("soundSetting", (byte) 0);
      Phone.call("loadRecords");
      assertArrayEquals(new int[] { 5, 4, 3, 2, 1, 0 }, (int[]) Phone.get("highScores"));
      assertEquals(1, Phone.num("soundSetting"));
      assertEquals(false, Phone.get("soundEnabled"));
   }

   @Test
   public void transitionsCoverTheScreenBeforeTheStateChangesThenUncoverIt() {
      // An off-screen image of the screen's size, 176 by 208, so pixels can be checked after
      // painting.
      Image screen = Image.createImage(176, 208);
      Graphics g = screen.getGraphics();
      int[] pixels = new int[176 * 208];
      for (int style = 0; style < 10; style++) {
         g.setColor(0xffffff);
         g.fillRect(0, 0, 176, 208);
         Phone.set("gameState", (byte) 0);
         Phone.set("nextState", (byte) 20);
         // Even styles run with animation 0 and cover the screen: they switch gameState to
         // nextState (20) and leave every pixel black. Odd styles run with animation 1 and end the
         // transition, turning updateRunning back on.
         Phone.set("animation", style % 2);
         Phone.set("transitionRunning", true);
         Phone.set("updateRunning", false);
         // At most 20 steps, ending early once the state changes or the transition stops.
         for (int step = 0; step < 20 && Phone.state() == 0 && (Boolean) Phone.get("transitionRunning"); step++) {
            Phone.call("paintTransition", g, (byte) style);
         }
         if (style % 2 == 0) {
            assertEquals("style " + style + " changes the state", 20, Phone.state());
            screen.getRGB(pixels, 0, 176, 0, 0, 176, 208);
            for (int pixel : pixels) {
               assertEquals("style " + style + " covers the screen", 0, pixel & 0xffffff);
            }
         } else {
            assertEquals("style " + style + " ends", false, Phone.get("transitionRunning"));
            assertEquals(true, Phone.get("updateRunning"));
         }
      }
   }
}
