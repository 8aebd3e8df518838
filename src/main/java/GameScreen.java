/*
 * Runs a vertical shooter with one boss per stage on a fixed 176 by 208 full-screen canvas. A
 * thread in run() repeats a 60 ms frame: update() advances the state machine keyed by gameState,
 * handleKeys() acts on the key that the event callbacks stored, and paint() draws the same state.
 * Screen changes go through startTransition, which halts update() while a closing effect is
 * painted, swaps gameState in finishTransition, then paints an opening effect. During play, shots,
 * boss bullets and props live in fixed int tables with 8.8 fixed-point positions, are spawned into
 * free rows, and are moved and collided every tick. Scores and the sound choice persist as one
 * record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class is the main screen of the game
 */
public final class GameScreen extends FullCanvas implements Runnable {

  /*
   * constants
   */
  // damage of each player shot kind
  private final byte[] SHOT_DAMAGE = new byte[] { 1, 1, 1, 1, 1, 2 };

  // hit animation used by each player shot kind
  private final byte[] SHOT_HIT_KIND = new byte[] { 0, 1, 0, 0, 2, 3 };

  // flying angles of the rocket shot
  private final short[] ROCKET_ANGLES = new short[] { 180, 202, 225, 248, 270,
      292, 315, 338, 0 };

  // slope limits (tan * 256) used to choose the rocket angle
  private final short[] ROCKET_SLOPES = new short[] { 0, 58, 178, 394, 1338 };

  // score bonus for a beaten boss (multiplied by 10000)
  private final byte[] BOSS_BONUS = new byte[] { 5, 6, 7, 8, 10 };

  // score for a hit of each player shot kind
  private final byte[] SHOT_SCORE = new byte[] { 10, 5, 10, 15, 10, 20 };

  // damage a boss does to the player
  private final byte[] BOSS_DAMAGE = new byte[] { 8, 8, 12, 12, 16 };

  // length of the attack cycle of each boss
  private final int[] BOSS_CYCLE = new int[] { 130, 120, 200, 120, 110 };

  // horizontal moving speed of each boss
  private final byte[] BOSS_MOVE_SPEED = new byte[] { 1, 1, 0, 0, 0 };

  // score of each prop kind
  private final byte[] PROP_SCORE = new byte[] { 100, 100, 100, 50 };

  // width and height of each prop kind
  private final byte[] PROP_SIZE = new byte[] { 11, 18, 13, 14, 12, 16, 13, 20 };

  // collision box of the player
  private final byte[] PLAYER_BOX = new byte[] { -4, -8, 8, 16 };

  // collision box of each player shot kind
  private final byte[] SHOT_BOX = new byte[] { -4, -5, 8, 10, -5, -3, 10, 6,
      -3, -4, 6, 8, -3, -4, 6, 8, -3, -3, 6, 6, -2, -18, 4, 36 };

  // frames of the player shots (width, height, x and y in the image)
  private final short[][] SHOT_FRAMES = new short[][] {
      { 9, 16, 108, 89, 9, 16, 117, 89, 9, 16, 126, 89, 9, 16, 135, 89 },
      { 15, 8, 48, 89, 15, 8, 63, 89, 15, 8, 78, 89, 15, 8, 93, 89 },
      { 6, 14, 114, 105, 6, 14, 120, 105, 6, 14, 126, 105, 6, 14, 132, 105, 6,
          14, 138, 105 },
      { 6, 14, 126, 105, 6, 14, 126, 105 },
      { 16, 8, 16, 125, 16, 8, 32, 125, 17, 9, 66, 114, 17, 9, 66, 123, 14, 14,
          130, 119, 14, 14, 116, 119, 9, 17, 66, 97, 9, 17, 75, 97, 8, 16, 57,
          73, 8, 16, 48, 73, 9, 17, 57, 97, 9, 17, 48, 97, 14, 14, 88, 119, 14,
          14, 102, 119, 17, 9, 49, 119, 17, 9, 49, 123, 16, 8, 92, 105, 16, 8,
          92, 97 },
      { 16, 52, 0, 73, 16, 52, 16, 73, 16, 52, 32, 73 } };

  // frames of the player shot hit animations
  private final byte[][] SHOT_HIT_FRAMES = new byte[][] {
      { 19, 25, 0, 48, 19, 25, 19, 48, 19, 25, 38, 48 },
      { 29, 18, 57, 48, 29, 18, 86, 48, 29, 18, 115, 48 },
      { 24, 23, 66, 66, 24, 23, 90, 66, 24, 23, 114, 66 },
      { 48, 48, 0, 0, 48, 48, 48, 0, 48, 48, 96, 0 } };

  // hit points of each boss (multiplied by 100)
  private final byte[] BOSS_HP = new byte[] { 10, 10, 10, 10, 18 };

  // width and height of each boss
  private final short[] BOSS_SIZE = new short[] { 42, 45, 70, 92, 106, 108,
      159, 78, 104, 92 };

  // bullet speed of each boss pattern, full hp and low hp
  private final byte[] BOSS_SHOT_SPEED = new byte[] { 6, 8, 6, 8, 6, 8, 8, 10,
      10, 12, 6, 8, 6, 8, 4, 6, 6, 8, 4, 6, 6, 8, 6, 8, 8, 10, 8, 10, 8, 10, 4,
      4, 6, 6, 6, 6, 2, 2 };

  // collision box of each boss form
  private final byte[] BOSS_BOX = new byte[] { -8, -16, 16, 20, -10, -14, 20,
      16, -12, -20, 20, 16, -10, -24, 20, 20, -8, -12, 16, 16, -8, 0, 16, 20,
      -10, 0, 20, 20 };

  // collision box of each boss bullet kind
  private final byte[][] BOSS_SHOT_BOX = new byte[][] {
      { -3, -3, 6, 6, -6, -6, 12, 12 }, { -4, -4, 8, 8, -8, -8, 16, 16 },
      { -2, -2, 4, 4, -7, -7, 14, 14 },
      { -2, -2, 4, 4, -4, -4, 8, 8, -10, -15, 20, 30 },
      { -2, -2, 4, 4, -4, -4, 8, 8, -4, -4, 8, 8, -8, -8, 16, 16 } };

  // frames of the boss bullets
  private final byte[][][] BOSS_SHOT_FRAMES = new byte[][][] {
      { { 11, 11, 44, 0, 11, 11, 44, 11, 11, 11, 44, 22, 11, 11, 44, 33 },
          { 22, 22, 0, 0, 22, 22, 22, 0, 22, 22, 0, 22, 22, 22, 22, 22 } },
      { { 14, 14, 0, 26, 14, 14, 14, 26, 14, 14, 28, 26, 14, 14, 42, 26 },
          { 26, 26, 0, 0, 26, 26, 26, 0, 26, 26, 52, 0, 26, 26, 78, 0 } },
      { { 6, 6, 114, 0 },
          { 23, 23, 0, 0, 23, 23, 23, 0, 23, 23, 46, 0, 23, 23, 69, 0, 23, 23,
              92, 0 } },
      { { 8, 8, 0, 40, 8, 8, 8, 40, 8, 8, 16, 40, 8, 8, 24, 40 },
          { 16, 16, 0, 0, 16, 16, 16, 0, 16, 16, 0, 16, 16, 16, 16, 16 },
          { 29, 48, 32, 0, 29, 48, 61, 0, 29, 48, 90, 0, 29, 48, 119, 0 } },
      { { 5, 5, 60, 0, 5, 5, 65, 0 },
          { 15, 15, 0, 0, 15, 15, 15, 0, 15, 15, 30, 0, 15, 15, 45, 0 },
          { 15, 15, 0, 15, 15, 15, 15, 15, 15, 15, 30, 15, 15, 15, 45, 15 },
          { 25, 25, 0, 30, 25, 25, 25, 30, 25, 25, 50, 30 } } };

  // main menu entries
  private final String[] MAIN_MENU_TEXT = new String[] { "\u65b0\u6e38\u620f",
      "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u6392\u884c\u699c", "\u9000\u51fa" };

  // pause menu entries
  private final String[] PAUSE_MENU_TEXT = new String[] {
      "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9",
      "\u4e3b\u83dc\u5355" };

  // sound settings
  private final String[] SOUND_OPTIONS = new String[] {
      "\u58f0\u97f3  \u5f00\u542f", "\u58f0\u97f3  \u5173\u95ed" };

  // help titles
  private final String[] HELP_TITLES = new String[] {
      "\u6e38\u620f\u4ecb\u7ecd", "\u73a9\u6cd5\u4ecb\u7ecd", "\u5173\u4e8e" };

  // help pages
  private final String[][] HELP_TEXT = new String[][] {
      { "\u672a\u6765\uff0c\u4eba\u7c7b\u4e0d\u518d\u5f7c",
          "\u6b64\u6740\u622e\u3002\u56e0\u4e3a\u4ed6\u4eec\u6709\u4e86",
          "\u5171\u540c\u7684\u654c\u4eba--\u795e\u65cf\u548c\u866b",
          "\u65cf\u8054\u76df\u3002\u4e3a\u4e86\u83b7\u5f97\u751f\u5b58",
          "\u7684\u6743\u5229\uff0c\u4eba\u7c7b\u6218\u58eb\u4e0d\u5f97",
          "\u4e0d\u62ff\u8d77\u6b66\u5668\u6df1\u5165\u654c\u540e\uff0c",
          "\u9010\u4e00\u51fb\u7834\u795e\u866b\u8054\u519b\u7684\u5404",
          "\uff22\uff4f\uff53\uff53\u3002\u6700\u7ec8\u6311\u6218\u6050" },
      { "\u6016\u7684\u866b\u65cf\u5973\u7687\u3002\u4eba\u7c7b\u7684",
          "\u547d\u8fd0\u5c31\u5728\u4f60\u7684\u638c\u63e1\u4e2d\u3002" },
      { "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2:  \u5411\u4e0a",
          "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8:  \u5411\u4e0b",
          "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4:  \u5411\u5de6",
          "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6:  \u5411\u53f3",
          "\u4e2d\u952e/\u6570\u5b57\u952e5:  \u7eed\u529b\u653b\u51fb",
          "\u5de6\u8f6f\u952e:  \u83dc\u5355/\u786e\u5b9a",
          "\u53f3\u8f6f\u952e:  \u8fd4\u56de" } };

  // alignment of the help lines
  private final byte[][] HELP_ALIGN = new byte[][] { { 2, 0, 0, 0, 0, 0, 0, 0 },
      { 0, 3 }, { 1, 1, 1, 1, 1, 1, 1 } };

  // credit page
  private final String[][] CREDIT_TEXT = new String[][] { {
      "\u672c\u6e38\u620f\u7531\u793a\u4f8b\u516c\u53f8\u53d1\u884c",
      "\u516c\u53f8\u4e3b\u9875:", "www.publisher.example",
      "\u7535\u5b50\u90ae\u4ef6:", "service@publisher.example",
      "\u5ba2\u670d\u7535\u8bdd:", "00000000000" } };

  // alignment of the credit lines
  private final byte[][] CREDIT_ALIGN = new byte[][] { { 0, 1, 0, 1, 0, 1, 0 } };

  // story text
  private final String[] STORY = new String[] {
      "\u672a\u6765\uff0c\u4eba\u7c7b\u4e0d",
      "\u518d\u5f7c\u6b64\u6740\u622e\u3002\u56e0\u4e3a",
      "\u4ed6\u4eec\u6709\u4e86\u5171\u540c\u7684\u654c",
      "\u4eba\uff0d\u795e\u65cf\u548c\u866b\u65cf\u8054",
      "\u76df\u3002\u4e3a\u4e86\u83b7\u5f97\u751f\u5b58",
      "\u7684\u6743\u5229\uff0c\u4eba\u7c7b\u6218\u58eb",
      "\u4e0d\u5f97\u4e0d\u62ff\u8d77\u6b66\u5668\u6df1",
      "\u5165\u654c\u540e\uff0c\u9010\u4e00\u51fb\u7834",
      "\u795e\u866b\u8054\u519b\u7684\u5404\u79cd\u7684",
      "\uff22\uff4f\uff53\uff53\u3002\u6700\u7ec8\uff0c",
      "\u6311\u6218\u6050\u6016\u7684\u866b\u65cf\u5973",
      "\u7687\u3002\u4eba\u7c7b\u7684\u547d\u8fd0\u5c31",
      "\u5728\u4f60\u7684\u638c\u63e1\u4e2d\u3002" };

  // sine value for 0..90 degrees (multiplied by 256)
  private final short[] SIN = new short[] { 0, 4, 8, 13, 17, 22, 26, 31, 35,
      40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108,
      112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164,
      167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209,
      212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240,
      242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255,
      255, 255, 255, 255, 256 };

  /*
   * member variables
   */
  // record variables
  public RecordStore rs = null;
  /**
   * Name of the record store that holds a single record: a count byte, that many big-endian ints
   * for the high scores, then one sound-setting byte. saveSettings deletes and rewrites the whole
   * store under this name.
   */
  private String recordStoreName = "sky12";
  /**
   * Number of high score entries written by saveSettings and createDefaultRecords; loadRecords
   * replaces it with the count byte read back from the record.
   */
  private byte highScoreCount = 5;
  /**
   * Allocated by loadRecords with one slot more than highScoreCount; createDefaultRecords fills it
   * with 20000, 18000, 16000, 14000 and 12000 for the default count of five.
   */
  private int[] highScores;
  private String[] highScoreNames;

  /**
   * Shared generator behind randomInRange, which picks transition styles, prop kinds and
   * positions, and some boss bullet angles.
   */
  public Random random = new Random();
  /**
   * Owner of this canvas; update() calls its exit() once the main menu sets gameState to 11.
   */
  public skyMIDlet midlet;

  // sound and volume
  private Player player = null;
  /**
   * Taken from the music player in loadMusic and set to level 50 there.
   */
  private VolumeControl volumeControl;
  /**
   * Gates startMusic; loadRecords and the settings screen derive it as soundSetting == 0.
   */
  private boolean soundEnabled = true;
  /**
   * Index into SOUND_OPTIONS chosen on the settings screen, where 0 means music on. It is the last
   * byte of the stored record.
   */
  private byte soundSetting;

  /**
   * True while the fire key is held during play; firePlayerShots uses it to swap each base weapon
   * kind 0, 2, 4 for its alternate 1, 3, 5, and to swap back once it is cleared on release.
   */
  private boolean fireButtonPressed;
  /**
   * Set by keyReleased when fire was held for more than 10 handled frames; shot kind 5 fires one
   * shot while it is set and then clears it.
   */
  private boolean chargedShotReady;
  /**
   * Counts the frames in which handleGameKeys saw the fire key. Every key release resets it, so a
   * charge needs one continuous hold.
   */
  private int fireHoldTicks = 0;

  // transition effect
  private boolean transitionRunning;
  /**
   * run() calls update() only while this is true. A transition clears it and the end of the
   * opening half sets it again, so game logic and state counters stand still during both halves.
   */
  private boolean updateRunning = true;
  /**
   * Cleared when a transition starts and set when its opening half ends; keyPressed ignores
   * presses while it is false.
   */
  private boolean transitionFinished = true;
  private boolean screenShown = true;
  /**
   * Style passed to paintTransition: startTransition picks an even closing style from 0 to 8, and
   * finishTransition picks an odd opening style from 1 to 9.
   */
  private byte transitionStyle;
  /**
   * Step counter of the transition effect. It advances once per paint call, not per update, and
   * the closing half ends when the shapes cover the screen, e.g. after 9 steps for style 0.
   */
  private int animation = 0;
  /**
   * Target screen stored by the start methods and applied by finishTransition once the screen is
   * covered; nextSubState is applied only when the target is state 3.
   */
  private byte nextState;
  private byte nextSubState;

  // flash effect
  private byte flashMode;
  /**
   * Counts paint calls of the current flash. With flashMode 1 or 2 the screen is filled black or
   * white on odd counts up to 16, giving eight flashes before flashMode drops back to 0.
   */
  private byte flashTicks;

  /**
   * Current stage, 1 to 5. It selects the boss, background and boss bullet files and gives
   * bossKind = stage - 1; updateBoss advances it after a boss dies.
   */
  private byte stage = 1;
  /**
   * ticks modulo BOSS_CYCLE of the current boss, set by updateBoss and fireBossPattern;
   * updateBossShots also reads it to re-aim waiting bullets at position 85 of the cycle.
   */
  private int bossAnimationTicks;
  /**
   * Result flags of the current stage. Any of them makes paint blink a result line and makes
   * update leave the game 30 ticks later; releaseStage clears them.
   */
  private boolean winGame;
  private boolean loseGame;
  private boolean finishStage;
  /**
   * Set when the player finishes flying in. ticks advance only while it is true, so boss patterns
   * and prop spawning count from tick 0 at that moment.
   */
  private boolean bossStarted;
  /**
   * Direction flags of the boss sweep. They are always flipped together, so exactly one is true;
   * updateBoss flips them at the left and right limits.
   */
  private boolean bossMovingLeft = true;
  private boolean bossMovingRight = false;
  /**
   * Counts frames of the player's hit state 2; after 30 frames the player returns to state 1 and
   * can be hit again.
   */
  private byte hitFlashTicks;

  // background image and background scroll position
  private int backgroundAnimationCtr = 0;

  // images
  private Image backgroundImg;
  private Image playerBulletImg;
  private Image bossBulletImg;
  private Image propImg;
  private Image bombImg;
  private Image buttonImg;
  private Image redDotImg;
  private Image digitImg;
  /**
   * Three HUD images: [0] centred at the top, [1] at the left edge below it and [2] at the right
   * edge below it.
   */
  private Image[] infoImgs;
  private Image logoImg;
  private Image splashImg;
  private Image cachedImg;
  /**
   * Pause menu images in pairs, one pair per entry: the even index is drawn for the selected entry
   * and the odd index for the others.
   */
  private Image[] subMenuImg;
  /**
   * One image per main menu entry; only the selected one is drawn over the cover image.
   */
  private Image[] mainMenuImg;
  private Image mainMenuBackgroundImg;

  // font
  private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);

  // actors
  private Sprite[] actor;
  /**
   * Index of the player in actor, with bossActor the index of the boss. initActors gives each
   * Sprite its status and hitPoints arrays.
   */
  private byte playerActor = 0;
  private byte bossActor = 1;
  private byte actorCount = 2;
  /**
   * Index into every per-boss table, such as BOSS_HP, BOSS_CYCLE and BOSS_SHOT_FRAMES; initActors
   * sets it to stage - 1.
   */
  private byte bossKind = 0;

  // shot lists
  private int[][] playerShots;
  /**
   * Rows of playerShots and bossShots share one layout: [0] state (0 free, 1 flying, 3 playing a
   * player hit animation), [1] kind, [2] animation frame, [3] age in ticks, [4] and [5] centre x
   * and y in 8.8 fixed point, [6] and [7] per-tick steps in the same units. Boss bullets keep
   * their movement mode in [8].
   */
  private int[][] bossShots;

  // props
  private int[][] propList;
  /**
   * Kind of the prop collected in the current updateProps pass, or -1. Its effect is applied once
   * after the loop, so if two props are collected in one tick only the later one counts.
   */
  private int pickedItem = -1;

  // score and collected props
  private int score = 0;
  /**
   * Number of kind 3 props collected, shown by the HUD. At 99 it wraps to 0 and adds a 10000 score
   * bonus.
   */
  private byte itemCount;

  // current player weapon
  private byte shotType;

  // game time ticks
  private int ticks;
  /**
   * Ticks spent in the current screen; finishTransition and releaseStage reset it. It drives the
   * logo timeouts, the loading steps and bar, the story scroll, the settings arrows and the delay
   * before leaving a finished game.
   */
  private int stateTicks;
  /**
   * Game loop thread created by start().
   */
  private Thread thread;

  /**
   * Screen state read by update, paint and handleKeys: 0 logo, 20 second logo, 1 loading, 3 menus,
   * 14 story, 4 stage loading, 5 play, 6 pause, 11 exit, 12 hidden.
   */
  private byte gameState = 0;
  /**
   * Screen inside state 3: 0 main menu, 2 settings, 3 help, 4 credits.
   */
  private byte subState;
  /**
   * State saved by hideNotify and restored by showNotify; play (5) comes back as the pause menu.
   */
  private byte stateBeforeHide;

  // menu selections
  private byte mainMenuSelected;
  /**
   * Selected pause entry from 0 to 3, alongside mainMenuSelected from 0 to 4; both wrap around at
   * the ends.
   */
  private byte subMenuSelected;
  /**
   * Page shown by paintTextPages for help or credits; reset to 0 when the main menu opens either
   * screen.
   */
  private byte textPage;
  /**
   * Set when settings or help are opened from the pause menu, so that their back action returns to
   * state 6 instead of the main menu; cleared on that return.
   */
  private boolean menuFromPause;

  /**
   * Ends the loop in run(); set when state 11 is reached.
   */
  private boolean exitFlag;

  /**
   * When true, paintProps outlines the 10 by 14 pickup box that updateProps tests.
   */
  public static boolean debugMode = false;

  // key press
  private static boolean keyDown = false;
  /**
   * Latest key code, written by the event callbacks and read by the game thread. Number keys 2, 8,
   * 4, 6 and 5 are stored as -1 to -5, the codes the handlers test for up, down, left, right and
   * fire. -6 serves as the confirm and pause key and -7 as the back and skip key.
   */
  private static int keyValue;
  /**
   * Frames during which run() skips handleKeys. Menu handlers set it to 5 and it drops by one per
   * frame, so a held key acts at most once every five frames.
   */
  private byte keyDelay = 0;

  // frame timing
  public long frameStartTime;
  /**
   * Time used by the current frame in ms; run() sleeps for whatever remains of a 60 ms budget.
   */
  public long frameElapsed;

  /**
   * Only the two logo images are loaded here. Menu, stage and HUD resources are loaded later by
   * the loading states and released between stages.
   */
  public GameScreen(skyMIDlet midlet) {
    this.midlet = midlet;
    logoImg = loadImage("/mlogo.png");
    splashImg = loadImage("/splogo.png");
  }

  /**
   * start a transition
   * @param state screen to go next
   * @param sub sub screen to go next
   */
  private void startTransitionWithSub(byte state, byte sub) {
    // A request made while a transition runs is ignored, so the first target wins. Update halts at
    // once, and the target only takes effect when the closing effect covers the screen.
    if (!transitionRunning) {
      updateRunning = false;
      transitionFinished = false;
      transitionRunning = true;
      // randomly select one of the internal styles for the fade in
      transitionStyle = (byte) (randomInRange(0, 5) * 2);
      // randomInRange(0, 5) gives 0 to 4, so the style above is 0, 2, 4, 6 or 8, the closing half
      // of one of five effects.
      nextState = state;
      nextSubState = sub;
    }
  }

  /**
   * start a transition
   * @param state screen to go next
   */
  private void startTransition(byte state) {
    // Same as startTransitionWithSub but leaves nextSubState untouched, so a target of state 3
    // would reuse whatever sub screen was stored last.
    if (!transitionRunning) {
      updateRunning = false;
      transitionFinished = false;
      transitionRunning = true;
      // randomly select one of the internal styles for the fade in
      transitionStyle = (byte) (randomInRange(0, 5) * 2);
      nextState = state;
    }
  }

  /**
   * to erase the screen
   * @param g erase tool
   * @param color fill color
   */
  private void fillScreen(Graphics g, int color) {
    // The screen size of 176 by 208 is hard coded here and in every layout computation of this
    // class.
    g.setColor(color);
    g.fillRect(0, 0, 176, 208);
  }

  /**
   * compute the cos value of a angle
   * @param v angle
   * @return cos(v)*256
   */
  public final int cos(int v) {
    // Cosine as sin shifted by 90 degrees, scaled by 256: cos(0) = sin(90) = 256 and cos(180) =
    // sin(270) = -256.
    return sin(v + 90);
  }

  /**
   * setup a player shot
   */
  private void spawnPlayerShot(byte kind, int startX, int startY, int moveX,
      int moveY, int frame) {
    // Takes the highest free row; when all 50 rows are in use the shot is dropped without notice.
    for (int i = playerShots.length - 1; i >= 0; i--) {
      if (playerShots[i][0] != 0) {
        continue;
      }
      playerShots[i][0] = 1;
      playerShots[i][1] = kind;
      playerShots[i][2] = frame;
      // Shifting left by 8 turns pixels into 8.8 fixed point. The steps are already in those units
      // because sin and cos return values scaled by 256, so sin(270) * 10 = -2560 moves a shot 10
      // pixels up per tick.
      playerShots[i][4] = startX << 8;
      playerShots[i][5] = startY << 8;
      playerShots[i][6] = moveX;
      playerShots[i][7] = moveY;
      playerShots[i][3] = 0;
      break;
    }
  }

  /**
   * setup a boss bullet
   * @param kind kind of bullet
   * @param startX starting X cood
   * @param startY starting Y cood
   * @param moveX walking speed in x direction
   * @param moveY walking speed in y direction
   * @param mode moving behaviour of the bullet
   */
  private void spawnBossShot(byte kind, int startX, int startY, int moveX,
      int moveY, byte mode) {
    // Same slot search as spawnPlayerShot, over 80 rows; a bullet spawned while every row is busy
    // is lost. The frame starts at 0, and [8] holds the mode that updateBossShots switches on.
    for (int i = bossShots.length - 1; i >= 0; i--) {
      if (bossShots[i][0] != 0) {
        continue;
      }
      bossShots[i][0] = 1;
      bossShots[i][1] = kind;
      bossShots[i][2] = 0;
      bossShots[i][4] = startX << 8;
      bossShots[i][5] = startY << 8;
      bossShots[i][6] = moveX;
      bossShots[i][7] = moveY;
      bossShots[i][3] = 0;
      bossShots[i][8] = mode;
      break;
    }
  }

  /**
   * setup a prop
   */
  private void spawnProp() {
    // Fills at most one free row of the four; when all are busy nothing spawns.
    for (int i = propList.length - 1; i >= 0; i--) {
      if (propList[i][0] != 0) {
        continue;
      }
      propList[i][0] = 1;
      // A roll of 0 to 99 gives kind 3 for 0 to 49, kind 0 for 50 to 74, kind 1 for 75 to 89 and
      // kind 2 for 90 to 99, i.e. 50, 25, 15 and 10 percent.
      int kind = randomInRange(0, 100);
      if (kind < 50) {
        propList[i][1] = 3;
      } else if (kind < 75) {
        propList[i][1] = 0;
      } else if (kind < 90) {
        propList[i][1] = 1;
      } else {
        propList[i][1] = 2;
      }
      propList[i][2] = 0;
      // Starts at the top edge at an x of 40 to 135.
      propList[i][4] = randomInRange(40, 136) << 8;
      propList[i][5] = 0;
      // cos(45) and sin(45) are both 181, so both steps are 362, about 1.4 pixels per tick down
      // and to the right.
      propList[i][6] = cos(45) * 2;
      propList[i][7] = sin(45) * 2;
      propList[i][3] = 0;
      break;
    }
  }

  /**
   * to paint the player
   */
  private void paintPlayer(Graphics g, DirectGraphics dg) {
    // States 0 to 2 draw the sprite, whose visible flag updatePlayer toggles for blinking. State 3
    // draws the explosion around the player's offset using the counter in status[3].
    switch (actor[playerActor].status[0]) {
      case 0:
      case 1:
      case 2: {
        actor[playerActor].paint(g, dg);
        break;
      }
      case 3: {
        paintExplosion(g, actor[playerActor].offsetX,
            actor[playerActor].offsetY, actor[playerActor].status[3]);
        break;
      }
    }
  }

  /**
   * to paint player shots
   */
  private void paintPlayerShots(Graphics g) {
    for (int i = playerShots.length - 1; i >= 0; i--) {
      switch (playerShots[i][0]) {
        case 1: {
          // Frame tables hold four values per frame: width, height, and source x and y in the
          // sheet, so frame f starts at index f * 4. The image is clipped to a rectangle centred
          // on the shot, and the whole sheet is drawn shifted so that the chosen cell lands in it;
          // e.g. kind 0 frame 1 shows the 9 by 16 cell at (117, 89).
          int k = playerShots[i][2] << 2;
          short[] frames = SHOT_FRAMES[playerShots[i][1]];
          // Shifting right by 8 drops the fractional part of the fixed-point position.
          int startX = (playerShots[i][4] >> 8) - (frames[k + 0] >> 1);
          int startY = (playerShots[i][5] >> 8) - (frames[k + 1] >> 1);
          g.setClip(startX, startY, frames[k + 0], frames[k + 1]);
          g.drawImage(playerBulletImg, startX - frames[k + 2], startY
              - frames[k + 3], Graphics.LEFT | Graphics.TOP);
          break;
        }
        // Rows in state 3 are playing their hit animation and draw from the hit frame tables
        // instead.
        case 3: {
          paintShotHit(g, i);
          break;
        }
      }
    }
    g.setClip(0, 0, 176, 0);
  }

  /**
   * to paint the scrolling background
   */
  private void paintBackground(Graphics g) {
    int x = 0;
    // The image's bottom edge starts on the screen bottom and moves down one pixel per scroll
    // step, and the second copy sits one image height above it. E.g. with an image height of 300
    // and a counter of 0 the copies are placed at y -92 and -392.
    int y = 208 - backgroundImg.getHeight() + backgroundAnimationCtr;
    g.drawImage(backgroundImg, x, y, Graphics.LEFT | Graphics.TOP);
    g.drawImage(backgroundImg, x, y - backgroundImg.getHeight(), Graphics.LEFT
        | Graphics.TOP);
  }

  /**
   * painting one explosion frame
   */
  private void paintExplosionFrame(Graphics g, int anim, int x, int y, int row) {
    // Draws one 35 by 28 cell of the explosion sheet with its top-left corner at (x, y). The
    // column anim / 2 % 5 holds each cell for two steps and loops over five columns; row picks the
    // sheet row, and every caller passes 0.
    int width = 35;
    int height = 28;
    int column = anim / 2 % 5;
    g.setClip(x, y, width, height);
    g.drawImage(bombImg, x - column * width, y - row * height, Graphics.LEFT
        | Graphics.TOP);
    g.setClip(0, 0, 176, 0);
  }

  /**
   * painting a ring of explosions spreading from the center
   */
  private void paintExplosion(Graphics g, int centerX, int centerY, int anim) {
    // Eight copies move away from the centre as anim grows: the four axis copies move 3 pixels per
    // step and the diagonal ones 2 pixels on each axis. At anim 10 they sit 30 pixels out on the
    // axes and at (±20, ±20). Nothing is drawn from 40 on, the step at which updatePlayer and
    // updateBoss end the explosion.
    if (anim < 40) {
      paintExplosionFrame(g, anim, centerX, centerY - anim * 3, 0);
      paintExplosionFrame(g, anim, centerX, centerY + anim * 3, 0);
      paintExplosionFrame(g, anim, centerX - anim * 3, centerY, 0);
      paintExplosionFrame(g, anim, centerX + anim * 3, centerY, 0);
      paintExplosionFrame(g, anim, centerX - anim * 2, centerY - anim * 2, 0);
      paintExplosionFrame(g, anim, centerX - anim * 2, centerY + anim * 2, 0);
      paintExplosionFrame(g, anim, centerX + anim * 2, centerY - anim * 2, 0);
      paintExplosionFrame(g, anim, centerX + anim * 2, centerY + anim * 2, 0);
    }
  }

  /**
   * to paint boss
   */
  private void paintBoss(Graphics g, DirectGraphics dg) {
    // States 1 (attacking) and 4 (changing form) draw the sprite and state 3 draws the explosion;
    // any other state draws nothing.
    switch (actor[bossActor].status[0]) {
      case 1:
      case 4: {
        actor[bossActor].paint(g, dg);
        break;
      }
      case 3: {
        paintExplosion(g, actor[bossActor].offsetX, actor[bossActor].offsetY,
            actor[bossActor].status[3]);
        break;
      }
    }
  }

  /**
   * to paint boss bullets
   */
  private void paintBossShots(Graphics g) {
    for (int i = bossShots.length - 1; i >= 0; i--) {
      if (bossShots[i][0] == 1) {
        int k = bossShots[i][2] << 2;
        // Bullet frames depend on both the boss and the bullet kind, with four values per frame as
        // for player shots, cut from the stage's own boss bullet sheet. The table is of bytes, so
        // sheet coordinates here stay below 128.
        byte[] frames = BOSS_SHOT_FRAMES[bossKind][bossShots[i][1]];
        int startX = (bossShots[i][4] >> 8) - (frames[k + 0] >> 1);
        int startY = (bossShots[i][5] >> 8) - (frames[k + 1] >> 1);
        byte width = frames[k + 0];
        byte height = frames[k + 1];
        byte xOff = frames[k + 2];
        byte yOff = frames[k + 3];
        g.setClip(startX, startY, width, height);
        g.drawImage(bossBulletImg, startX - xOff, startY - yOff, Graphics.LEFT
            | Graphics.TOP);
        g.setClip(0, 0, 176, 0);
      }
    }
  }

  /**
   * to paint story!
   */
  private void paintStory(Graphics g) {
    // The text rises two pixels per tick of stateTicks, and update() ends the story once the last
    // line has passed.
    fillScreen(g, 0x000000);
    // paint skip word
    g.setColor(0xffffff);
    g.drawString("\u8df3\u8fc7", 176 - font.stringWidth("\u8df3\u8fc7") - 2,
        208 - font.getHeight() - 4, Graphics.LEFT | Graphics.TOP);
    // paint the scrolling story text
    for (int i = 0; i < STORY.length; i++) {
      // Lines are centred by default. The first is shifted right by the width of one glyph, and
      // the last starts where the line before it starts.
      int x = (176 - font.stringWidth(STORY[i])) >> 1;
      if (i == 0) {
        // first line is indented
        x = ((176 - font.stringWidth(STORY[i])) >> 1)
            + font.stringWidth("\u5b57");
      } else if (i == STORY.length - 1) {
        // last line starts like the line before
        x = (176 - font.stringWidth(STORY[i - 1])) >> 1;
      }
      int y = 208 - (stateTicks << 1) + i * (font.getHeight() + 4);
      // lines fade out towards the top and bottom
      int offset = Math.abs(104 - y) << 1;
      // offset is twice the distance from the screen middle at 104, capped at 255, so a line is
      // white at the middle and fades to black about 128 pixels away; e.g. y 44 gives an offset of
      // 120 and a grey level of 135.
      if (offset >= 255) {
        offset = 255;
      }
      if (offset <= 0) {
        offset = 0;
      }
      int level = 255 - offset;
      // The same grey level goes into all three colour channels.
      g.setColor(0x7f000000 + level * 65536 + level * 256 + level);
      // A line is drawn only while it is fully inside the screen, allowing 16 pixels for its
      // height.
      if (y > 0 && y + 16 < 208) {
        g.drawString(STORY[i], x, y, Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  /**
   * to paint the screen flash effect
   */
  private void paintFlash(Graphics g) {
    // Advances once per paint call. Play paints it right after the background, so the fill hides
    // the background while the sprites and bullets drawn later stay visible.
    switch (flashMode) {
      case 0: {
        flashTicks = 0;
        break;
      }
      case 1: {
        flashTicks++;
        if (flashTicks > 16) {
          flashMode = 0;
          break;
        }
        if (flashTicks % 2 == 1) {
          fillScreen(g, 0x000000);
        }
        break;
      }
      case 2: {
        flashTicks++;
        if (flashTicks > 16) {
          flashMode = 0;
          break;
        }
        if (flashTicks % 2 == 1) {
          fillScreen(g, 0xffffff);
        }
        break;
      }
    }
  }

  /**
   * to paint the loading screen
   */
  private void paintLoading(Graphics g) {
    // Progress is stateTicks * 4 percent. Both loading states start their transition at tick 25,
    // so the bar reads 100 percent and 160 pixels just as the screen changes; at tick 10 it reads
    // 40 percent and is 64 pixels wide.
    fillScreen(g, 0x000000);
    g.setColor(0xffffff);
    // paint the prompt words
    g.drawString("\u8f7d\u5165\u4e2d,\u8bf7\u7a0d\u5019...",
        (176 - font.stringWidth("\u8f7d\u5165\u4e2d,\u8bf7\u7a0d\u5019...")) >> 1,
        104 - (font.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
    // paint the loading progress rate in words
    g.drawString((stateTicks * 4) + " % ",
        (176 - font.stringWidth((stateTicks * 4) + " % ")) >> 1, 122,
        Graphics.LEFT | Graphics.TOP);
    // paint the loading progress bar
    int barX = 8;
    int barY = 108;
    int barWidth = 160;
    int barHeight = 8;
    g.setColor(0xffffff);
    g.drawRect(barX - 2, barY - 2, barWidth + 4, barHeight + 4);
    g.fillRect(barX, barY, barWidth * (stateTicks * 4) / 100, barHeight);
  }

  /**
   * to paint main menu scene
   */
  private void paintMainMenu(Graphics g) {
    // Draws the cover centred, then only the selected entry's image, at y 93 plus the entry index
    // times the image height. Entries that are not selected get no image of their own.
    int x = 6;
    int y = 93;
    int space = 0;
    // paint background
    g.drawImage(mainMenuBackgroundImg,
        (176 - mainMenuBackgroundImg.getWidth()) >> 1,
        (208 - mainMenuBackgroundImg.getHeight()) >> 1, Graphics.LEFT
            | Graphics.TOP);
    // paint the selected main menu item
    for (int i = mainMenuImg.length - 1; i >= 0; i--) {
      if (mainMenuSelected == i) {
        g.drawImage(mainMenuImg[i], x, y + i
            * (mainMenuImg[i].getHeight() + space), Graphics.LEFT
            | Graphics.TOP);
      }
    }
  }

  // paint a number with the digit image
  private void paintNumber(Graphics g, int n, int x, int y) {
    // Shows at most six digits, since the highest place taken is n / 100000 % 10, and skips
    // leading zeros but keeps the last digit, so 0 shows as one digit. E.g. 305 gives digits
    // 0,0,0,3,0,5, whose first non-zero index is 3, so it draws 3, 0 and 5 at x, x + 6 and x + 12,
    // each a 5 by 8 cell cut from the digit strip by clipping.
    int digit = 0;
    // get digit number
    int[] nDigit = new int[] { n / 100000 % 10, n / 10000 % 10, n / 1000 % 10,
        n / 100 % 10, n / 10 % 10, n % 10 };
    // get the position of first none zero digit
    for (int i = 0; i < nDigit.length; i++) {
      if (nDigit[i] != 0 || i == nDigit.length - 1) {
        digit = i;
        break;
      }
    }
    int digitWidth = 5;
    int digitHeight = 8;
    for (int i = 0; i < nDigit.length - digit; i++) {
      g.setClip(x + i * (digitWidth + 1), y, digitWidth, digitHeight);
      g.drawImage(digitImg, x + i * (digitWidth + 1) - nDigit[i + digit]
          * digitWidth, y, Graphics.LEFT | Graphics.TOP);
    }
    // Restores a full-screen clip for the drawing that follows.
    g.setClip(0, 0, 176, 208);
  }

  /**
   * to paint props
   */
  private void paintProps(Graphics g) {
    for (int i = propList.length - 1; i >= 0; i--) {
      if (propList[i][0] == 1) {
        // Two frames per prop kind, eight values per kind, in the same width, height, source x,
        // source y layout; the sizes match PROP_SIZE.
        byte[] frames = { 11, 18, 0, 0, 11, 18, 11, 0, 13, 14, 22, 0, 13, 14,
            35, 0, 12, 16, 48, 0, 12, 16, 60, 0, 13, 20, 72, 0, 13, 20, 85, 0 };
        // E.g. kind 2 with frame 1 gives k = 20, the 12 by 16 cell at (60, 0).
        int k = propList[i][1] * 8 + propList[i][2] * 4;
        int startX = (propList[i][4] >> 8) - (frames[k + 0] >> 1);
        int startY = (propList[i][5] >> 8) - (frames[k + 1] >> 1);
        g.setClip(startX, startY, frames[k + 0], frames[k + 1]);
        g.drawImage(propImg, startX - frames[k + 2], startY - frames[k + 3],
            Graphics.LEFT | Graphics.TOP);
        // Outlines the same 10 by 14 rectangle around the centre that updateProps tests for
        // pickup.
        if (debugMode) {
          int centerX = propList[i][4] >> 8;
          int centerY = propList[i][5] >> 8;
          g.setColor(0xffffff);
          g.drawRect(centerX - 5, centerY - 7, 10, 14);
        }
      }
      g.setClip(0, 0, 176, 0);
    }
  }

  /**
   * to paint setting scene
   */
  private void paintSettings(Graphics g) {
    // The option text uses drawShadowedText with masks 253456. 253456 >> 9 is 495, bits 0 to 3 and
    // 5 to 8, so the white copy goes on all eight neighbours. The low nine bits are 16, bit 4, so
    // the black copy sits on the centre.
    fillScreen(g, 0x000000);
    // paint the setting words
    g.setColor(0xffffff);
    g.drawString("\u8bbe  \u7f6e", (176 - font.stringWidth("\u8bbe  \u7f6e")) >> 1,
        24, Graphics.LEFT | Graphics.TOP);
    // paint setting choices
    int x = 40;
    int y = 60;
    drawShadowedText(g, SOUND_OPTIONS[soundSetting], x, y, 0xffffff, 0x000000,
        253456);
    // paint the arrows at both side of the choices
    int strWidth = font.stringWidth(SOUND_OPTIONS[soundSetting]);
    g.setColor(0xffffff);
    // sin(stateTicks * 10) / 32 swings between -8 and 8 over 36 ticks, moving both arrows in and
    // out in step, in mirrored directions.
    g.drawString("<", x - 16 + sin(stateTicks * 10) / 32, y, Graphics.LEFT
        | Graphics.TOP);
    g.drawString(">", x + strWidth + 16 - font.stringWidth(">")
        - sin(stateTicks * 10) / 32, y, Graphics.LEFT | Graphics.TOP);
    // paint the prompting words
    g.drawString("\u786e\u5b9a", 2, 208 - font.getHeight() - 4, Graphics.LEFT
        | Graphics.TOP);
  }

  /**
   * to paint the hit effect of a player shot
   */
  private void paintShotHit(Graphics g, int index) {
    // The shot kind picks one of four hit animations through SHOT_HIT_KIND, and [2] is the hit
    // frame that updatePlayerShots steps from 0 to 2. Clipping works as for flying shots, on the
    // same sheet.
    byte kind = SHOT_HIT_KIND[playerShots[index][1]];
    int k = playerShots[index][2] << 2;
    int startX = (playerShots[index][4] >> 8) - (SHOT_HIT_FRAMES[kind][k + 0] >> 1);
    int startY = (playerShots[index][5] >> 8) - (SHOT_HIT_FRAMES[kind][k + 1] >> 1);
    // set clipping area
    g.setClip(startX, startY, SHOT_HIT_FRAMES[kind][k + 0],
        SHOT_HIT_FRAMES[kind][k + 1]);
    // draw desired area
    g.drawImage(playerBulletImg, startX - SHOT_HIT_FRAMES[kind][k + 2], startY
        - SHOT_HIT_FRAMES[kind][k + 3], Graphics.LEFT | Graphics.TOP);
    // reset clipping area
    g.setClip(0, 0, 176, 0);
  }

  /**
   * to paint the text at the positions around (x, y) whose bits are set
   * @param mask one bit for each of the 3x3 positions, row by row
   */
  private void drawOutlinedText(Graphics g, String text, int x, int y,
      int color, int mask) {
    // Visits the 3 by 3 block around (x, y) row by row from the top left, doubling bit at each
    // step: bit 1 is (x - 1, y - 1), bit 16 is (x, y) and bit 256 is (x + 1, y + 1). It returns
    // after the ninth position.
    int drawX = x - 1;
    int drawY = y - 1;
    int bit = 1;
    g.setColor(color);
    while (true) {
      if ((bit & mask) != 0) {
        g.drawString(text, drawX, drawY, Graphics.LEFT | Graphics.TOP);
      }
      drawX++;
      if (drawX > x + 1) {
        drawY++;
        if (drawY > y + 1) {
          return;
        }
        drawX = x - 1;
      }
      bit <<= 1;
    }
  }

  /**
   * to paint text with outline
   * @param masks upper bits select the outline positions, lower 9 bits the
   *          text positions
   */
  private void drawShadowedText(Graphics g, String text, int x, int y,
      int outlineColor, int textColor, int masks) {
    // The outline copies are drawn first so that the text copies end up on top.
    drawOutlinedText(g, text, x, y, outlineColor, masks >> 9);
    drawOutlinedText(g, text, x, y, textColor, masks);
  }

  /**
   * to paint the pause menu
   */
  private void paintSubMenu(Graphics g) {
    int x = 0;
    // Images come in pairs, so there are length / 2 entries. The block of entries is centred
    // vertically using the first image's height, and each entry is centred horizontally by its own
    // width.
    int y = (208 - (subMenuImg.length >> 1) * subMenuImg[0].getHeight()) >> 1;
    fillScreen(g, 0x000000);
    // Index 2i is drawn for the selected entry and 2i + 1 for the others; index 4, the selected
    // image of entry 2, is loaded from a main menu image.
    for (int i = subMenuImg.length / 2 - 1; i >= 0; i--) {
      if (subMenuSelected == i) {
        g.drawImage(subMenuImg[i * 2], x
            + ((176 - subMenuImg[i * 2].getWidth()) >> 1), y + i
            * subMenuImg[i * 2].getHeight(), Graphics.LEFT | Graphics.TOP);
      } else {
        g.drawImage(subMenuImg[i * 2 + 1], x
            + ((176 - subMenuImg[i * 2 + 1].getWidth()) >> 1), y + i
            * subMenuImg[i * 2 + 1].getHeight(), Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  /**
   * to paint the help and credit screens
   * @param text pages of text
   * @param page current page
   * @param align alignment of each line
   */
  private void paintTextPages(Graphics g, String[][] text, byte page,
      byte[][] align) {
    // Each page is a column of lines placed according to align, so align[page] must be at least as
    // long as text[page]. The block is laid out as if it had eight lines, centred above the bottom
    // text row.
    fillScreen(g, 0x000000);
    g.setColor(0xffffff);

    int x = 0;
    // adjust the vertical space
    int lineHeight = font.getHeight() + 3;

    for (int i = 0; i < text[page].length; i++) {
      switch (align[page][i]) {
        case 0: {
          // centered
          x = (176 - font.stringWidth(text[page][i])) >> 1;
          break;
        }
        // Style 1 starts each such line at the left edge of a centred block ten glyphs wide, so
        // those lines line up on the left.
        case 1: {
          // block of ten characters
          x = (176 - font.stringWidth("\u5b57") * 10) >> 1;
          break;
        }
        case 2: {
          // indented
          x = ((176 - font.stringWidth(text[page][i])) >> 1)
              + font.stringWidth("\u5b57");
          break;
        }
        case 3: {
          // starts like the line before
          x = (176 - font.stringWidth(text[page][i - 1])) >> 1;
          break;
        }
      }
      // lineHeight is the font height plus 3; e.g. with a 12 pixel font the top is (208 - 12 - 8 -
      // 120) / 2 = 34 and lines follow every 15 pixels.
      int y = ((208 - font.getHeight() - 8 - 8 * lineHeight) >> 1) + i
          * lineHeight;
      g.drawString(text[page][i], x, y, Graphics.LEFT | Graphics.TOP);
    }

    // draw the page bar
    if (text.length > 1) {
      // With several pages, a bar at the right edge shows the position, each page getting 184 /
      // pages pixels, plus a page / total line at the bottom; e.g. the three help pages get 61
      // pixels each, and the marker for page index 1 starts at y 73.
      int height = 184 / text.length;
      g.setColor(0x0078ff);
      g.fillRect(168, 10, 7, text.length * height + 3);
      g.setColor(0xffffff);
      g.drawRect(168, 10, 7, text.length * height + 3);
      g.setColor(0x00d4ff);
      g.fillRect(170, 12 + page * height, 4, height);
      g.drawString((page + 1) + "/" + text.length,
          (176 - font.stringWidth((page + 1) + "/" + text.length)) >> 1,
          208 - font.getHeight() - 4, Graphics.LEFT | Graphics.TOP);
    }

    g.drawString("\u8fd4\u56de", 176 - font.stringWidth("\u8fd4\u56de") - 10,
        208 - font.getHeight() - 4, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * to paint the transition effect, even styles close and odd styles open
   * the screen
   * @param style internal style of transition effect
   */
  private void paintTransition(Graphics g, byte style) {
    // Closing styles (even) draw black shapes that grow until the screen is covered, then call
    // finishTransition. Opening styles (odd) draw the same shapes shrinking and, once they are
    // gone, restore updating and key handling. The counter advances after every call, so a half
    // that has just reset it leaves it at 1 and the next effect starts one step in.
    g.setClip(0, 0, 176, 208);
    g.setColor(0x000000);
    switch (style) {
      // A 12 by 14 grid of 16 pixel cells, each filled by a square of side 2 * animation growing
      // from its centre; the cells are full once the side passes 16, at step 9.
      case 0: {
        for (int i = 13; i >= 0; i--) {
          for (int j = 11; j >= 0; j--) {
            g.fillRect(j * 16 + 8 - animation, i * 16 + 8 - animation,
                animation << 1, animation << 1);
          }
        }
        if (animation << 1 > 16) {
          finishTransition();
        }
        break;
      }
      // Reverse of style 0: the squares shrink from 16 pixels by 2 per step toward each cell's
      // centre, and the opening is over at step 8.
      case 1: {
        for (int i = 13; i >= 0; i--) {
          for (int j = 11; j >= 0; j--) {
            g.fillRect(j * 16 + animation, i * 16 + animation,
                16 - (animation << 1), 16 - (animation << 1));
          }
        }
        if (animation << 1 >= 16) {
          transitionRunning = false;
          updateRunning = true;
          screenShown = true;
          transitionFinished = true;
          animation = 0;
        }
        break;
      }
      // Bars grow from the top and bottom edges by 8 pixels per step and meet once 8 * animation
      // passes 104, at step 14.
      case 2: {
        g.fillRect(0, 0, 176, animation << 3);
        g.fillRect(0, 208 - (animation << 3), 176, animation << 3);
        if (animation << 3 > 104) {
          finishTransition();
        }
        break;
      }
      case 3: {
        g.fillRect(0, 0, 176, 104 - (animation << 3));
        g.fillRect(0, 104 + (animation << 3), 176, 104 - (animation << 3));
        if (animation << 3 >= 104) {
          transitionRunning = false;
          updateRunning = true;
          screenShown = true;
          transitionFinished = true;
          animation = 0;
        }
        break;
      }
      // Bars grow from the left and right edges by 8 pixels per step and meet once past the middle
      // at 88, at step 12.
      case 4: {
        g.fillRect(0, 0, animation << 3, 208);
        g.fillRect(176 - (animation << 3), 0, animation << 3, 208);
        if (animation << 3 > 88) {
          finishTransition();
        }
        break;
      }
      case 5: {
        g.fillRect(0, 0, 88 - (animation << 3), 208);
        g.fillRect(88 + (animation << 3), 0, 88 - (animation << 3), 208);
        if (animation << 3 >= 88) {
          transitionRunning = false;
          updateRunning = true;
          screenShown = true;
          transitionFinished = true;
          animation = 0;
        }
        break;
      }
      case 6: {
        // 1408 / 256 = 5.5 and 1664 / 256 = 6.5 pixels per step, so at step 16 each corner block
        // is 88 by 104, a full quarter of the screen.
        int w = 1408 * animation >> 8;
        int h = 1664 * animation >> 8;
        g.fillRect(0, 0, w, h);
        g.fillRect(176 - w, 0, w, h);
        g.fillRect(0, 208 - h, w, h);
        g.fillRect(176 - w, 208 - h, w, h);
        if (animation >= 16) {
          finishTransition();
        }
        break;
      }
      case 7: {
        int w = 1408 * animation >> 8;
        int h = 1664 * animation >> 8;
        g.fillRect(0, 0, 88 - w, 104 - h);
        g.fillRect(88 + w, 0, 88 - w, 104 - h);
        g.fillRect(0, 104 + h, 88 - w, 104 - h);
        g.fillRect(88 + w, 104 + h, 88 - w, 104 - h);
        if (animation >= 16) {
          transitionRunning = false;
          updateRunning = true;
          screenShown = true;
          transitionFinished = true;
          animation = 0;
        }
        break;
      }
      // Four bands of 52 pixels, the even ones from the left and the odd ones from the right, each
      // growing 11 pixels per step; 16 steps give 176, the screen width.
      case 8: {
        for (int i = 3; i >= 0; i--) {
          if (i % 2 == 0) {
            g.fillRect(0, 52 * i, animation * 11, 52);
          } else {
            g.fillRect(176 - animation * 11, 52 * i, animation * 11, 52);
          }
        }
        if (animation >= 16) {
          finishTransition();
        }
        break;
      }
      case 9: {
        for (int i = 3; i >= 0; i--) {
          if (i % 2 == 0) {
            g.fillRect(0, 52 * i, 176 - animation * 11, 52);
          } else {
            g.fillRect(animation * 11, 52 * i, 176 - animation * 11, 52);
          }
        }
        if (animation >= 16) {
          transitionRunning = false;
          updateRunning = true;
          screenShown = true;
          transitionFinished = true;
          animation = 0;
        }
        break;
      }
    }
    animation++;
  }

  /**
   * to paint the life bars, the score and the prop count
   */
  private void paintHud(Graphics g) {
    // The clip is widened first because earlier painters leave a narrower one.
    g.setClip(0, 0, 176, 208);
    g.drawImage(infoImgs[0], (176 - infoImgs[0].getWidth()) >> 1, 0,
        Graphics.LEFT | Graphics.TOP);
    g.drawImage(infoImgs[1], 0, infoImgs[0].getHeight(), Graphics.LEFT
        | Graphics.TOP);
    g.drawImage(infoImgs[2], 176 - infoImgs[2].getWidth(),
        infoImgs[0].getHeight(), Graphics.LEFT | Graphics.TOP);
    g.drawImage(buttonImg, 2, 208 - buttonImg.getHeight() - 4, Graphics.LEFT
        | Graphics.TOP);

    // Both health bars use 32 dots 3 pixels apart, running down from y 23. The player's 320 points
    // give 10 points per dot, a stage 1 boss's 1000 give 31 and the last boss's 1800 give 56.
    int dots = 32;
    // paint player HP
    if (actor[playerActor].hitPoints[0] > 0) {
      int startX = 2;
      int startY = 23;
      int every = 320 / dots;
      // The dots drawn are indices hp / every - 1 down to 0, with at least one dot while any hit
      // points remain; e.g. 95 points draw indices 8 to 0, nine dots.
      int hp = actor[playerActor].hitPoints[0] / every - 1 >= 0
          ? actor[playerActor].hitPoints[0] / every - 1 : 0;
      for (int i = hp; i >= 0; i--) {
        g.drawImage(redDotImg, startX, startY + i * 3, Graphics.LEFT
            | Graphics.TOP);
      }
    }
    // paint boss HP
    int bossX = 168;
    if (actor[bossActor].hitPoints[0] > 0) {
      int startY = 23;
      int every = BOSS_HP[bossKind] * 100 / dots;
      int hp = actor[bossActor].hitPoints[0] / every - 1 >= 0
          ? actor[bossActor].hitPoints[0] / every - 1 : 0;
      for (int i = hp; i >= 0; i--) {
        g.drawImage(redDotImg, bossX, startY + i * 3, Graphics.LEFT
            | Graphics.TOP);
      }
    }
    // paint score number and prop number
    paintNumber(g, score, 54, 8);
    paintNumber(g, itemCount, 115, 8);
  }

  /**
   * to compute a aimed direction vector, the longer axis has the length 256
   */
  private int[] aimVector(int sX, int sY, int eX, int eY) {
    // The longer axis gets ±256 and the shorter one its proportional share, matching the 256 scale
    // of sin and cos so that callers can multiply by a speed. E.g. from (0, 0) to (30, 10) gives
    // (256, 85). Near-diagonal results are up to √2 longer than 256.
    final int length = 256;
    int distanceX = Math.abs(sX - eX);
    int distanceY = Math.abs(sY - eY);
    int xScale;
    int yScale;
    if (distanceX > distanceY) {
      xScale = sX > eX ? -length : length;
      yScale = sY > eY ? -(distanceY * length / distanceX)
          : distanceY * length / distanceX;
    } else if (distanceX < distanceY) {
      xScale = sX > eX ? -(distanceX * length / distanceY)
          : distanceX * length / distanceY;
      yScale = sY > eY ? -length : length;
    } else {
      // diagonal
      xScale = sX > eX ? -length : length;
      // Equal distances give ±256 on both axes; a start equal to the end gives (256, 256).
      yScale = sY > eY ? -length : length;
    }
    return new int[] { xScale, yScale };
  }

  /**
   * @return a random value from min (inclusive) to max (exclusive)
   */
  private int randomInRange(int min, int max) {
    // The unsigned shift clears the sign bit, so the remainder is never negative. max must exceed
    // min, since a zero range divides by zero; e.g. (0, 5) yields 0 to 4.
    return (random.nextInt() >>> 1) % (max - min) + min;
  }

  public void hideNotify() {
    // Called when the canvas is hidden. State 12 has no case in update, paint or handleKeys, so
    // everything freezes. The guard keeps a second hide from overwriting the saved state, and
    // clearing keyValue drops the last key.
    if (gameState != 12) {
      stateBeforeHide = gameState;
      gameState = 12;
      keyValue = 0;
    }
  }

  /**
   * spawn the bullets of a boss pattern
   */
  private void fireBossPattern(byte pattern) {
    // Spawns the bullets of one pattern for the current tick. updateBoss calls it on each attack
    // tick with a pattern chosen by stage, form and position in the cycle, and each case adds its
    // own tick window or animation frame test.
    int bossX = actor[bossActor].offsetX;
    int bossY = actor[bossActor].offsetY;
    // the bullets get faster when the boss lost much hp
    int speedIndex = actor[bossActor].hitPoints[0] >= BOSS_HP[bossKind] * 60
        ? pattern * 2 : pattern * 2 + 1;
    // The speed is the first entry of the pattern's pair while hit points are at least 60 percent
    // of the maximum BOSS_HP * 100, and the second below that; e.g. the stage 1 boss has 1000
    // points, so pattern 0 uses speed 6 down to 600 and 8 below.
    byte speed = BOSS_SHOT_SPEED[speedIndex];
    // Recomputed here so that the pattern tests agree with updateBoss for the same tick.
    bossAnimationTicks = ticks % BOSS_CYCLE[bossKind];
    switch (pattern) {
      // Five bullets at 60, 75, 90, 105 and 120 degrees, where 90 points straight down, on ticks
      // 20, 24, 28, 32 and 36 of the cycle.
      case 0: {
        // fan shot
        if (bossAnimationTicks >= 20 && bossAnimationTicks < 40
            && bossAnimationTicks % 4 == 0) {
          int angle = 60;
          int startX = bossX + 0;
          int startY = bossY + 10;
          for (int i = 4; i >= 0; i--) {
            spawnBossShot((byte) 0, startX, startY, cos(angle + i * 15) * speed,
                sin(angle + i * 15) * speed, (byte) 0);
          }
        }
        break;
      }
      // Fires on every attack tick in which sequence 1 reports frame 7, from 12 right of and 52
      // below the boss, aimed at the player.
      case 1: {
        // aimed shot
        if (actor[bossActor].getSequenceFrame(1) == 7) {
          int startX = bossX + 12;
          int startY = bossY + 52;
          int[] aim = aimVector(startX, startY, actor[playerActor].offsetX,
              actor[playerActor].offsetY);
          spawnBossShot((byte) 1, startX, startY, aim[0] * speed, aim[1]
              * speed, (byte) 0);
        }
        break;
      }
      // One bullet per tick on ticks 100 to 129, at angle 45 - 20 * step: 45, 25, 5, -15 and so on
      // as step grows.
      case 2: {
        // line shot
        if (bossAnimationTicks >= 100 && bossAnimationTicks < 130) {
          int step = bossAnimationTicks - 100;
          spawnBossShot((byte) 0, bossX + 0, bossY + 10, cos(45 - 20 * step)
              * speed, sin(45 - 20 * step) * speed, (byte) 0);
        }
        break;
      }
      // Volleys on ticks 16, 24 and 32 give steps 1, 2 and 3. With i from 3 down to 0, step 1
      // gives angles 35, 10, -15 and -40, step 2 gives 50 to 125 and step 3 gives 140 to 215, so
      // each volley is turned 90 degrees further.
      case 3: {
        // fan shot part2
        if (bossAnimationTicks >= 10 && bossAnimationTicks < 40) {
          actor[bossActor].setSequence(0);
          if (bossAnimationTicks % 8 == 0
              && actor[bossActor].getSequenceFrame(0) == 2) {
            int step = (bossAnimationTicks - 8) / 8;
            int startX = bossX + 0;
            int startY = bossY + 4;
            for (int i = 3; i >= 0; i--) {
              int angle = -90 + 90 * step + (-40 + 25 * i);
              spawnBossShot((byte) 0, startX, startY, cos(angle) * speed,
                  sin(angle) * speed, (byte) 0);
            }
          }
        }
        break;
      }
      // On ticks 42 to 57 that are multiples of 3, an aimed bullet comes from 12 right of the boss
      // when sequence 1 shows frame 5, and from 12 left when it shows frame 8.
      case 4: {
        // aimed shots from both arms
        if (bossAnimationTicks >= 40 && bossAnimationTicks < 60
            && bossAnimationTicks % 3 == 0
            && (actor[bossActor].getSequenceFrame(1) == 5
                || actor[bossActor].getSequenceFrame(1) == 8)) {
          int offsetX = actor[bossActor].getSequenceFrame(1) == 5 ? 12 : -12;
          int startX = bossX + offsetX;
          int startY = bossY + 24;
          int[] aim = aimVector(startX, startY, actor[playerActor].offsetX,
              actor[playerActor].offsetY);
          spawnBossShot((byte) 1, startX, startY, aim[0] * speed, aim[1]
              * speed, (byte) 0);
        }
        break;
      }
      // On even ticks 80 to 108 while sequence 2 shows frame 10, a bullet leaves 24 above the boss
      // moving down speed pixels per tick, with a sideways drift of cos((tick - 80) * 10) * speed
      // that changes with the tick.
      case 5: {
        // multi line shot
        if (bossAnimationTicks >= 80 && bossAnimationTicks < 110) {
          actor[bossActor].setSequence(1);
          if (bossAnimationTicks % 2 == 0
              && actor[bossActor].getSequenceFrame(2) == 10) {
            spawnBossShot((byte) 0, bossX + 0, bossY - 24,
                cos((bossAnimationTicks - 80) * 10) * speed, 256 * speed,
                (byte) 0);
          }
        }
        break;
      }
      // Only on ticks 20 to 39 when sequence 1 shows frame 10 or 16: an aimed bullet leaves 30
      // left of the boss for frame 10 and 30 right for frame 16.
      case 6: {
        // sword swing
        if (bossAnimationTicks >= 20 && bossAnimationTicks < 40) {
          actor[bossActor].setSequence(1);
          if (actor[bossActor].getSequenceFrame(1) != 10
              && actor[bossActor].getSequenceFrame(1) != 16) {
            break;
          }
          // advances the random sequence, the value is not used
          if (actor[bossActor].getSequenceFrame(1) == 10) {
            randomInRange(30, 50);
          } else {
            randomInRange(90, 110);
          }
          int offsetX = actor[bossActor].getSequenceFrame(1) == 10 ? -30 : 30;
          int startX = bossX + offsetX;
          int startY = bossY + 24;
          int[] aim = aimVector(startX, startY, actor[playerActor].offsetX,
              actor[playerActor].offsetY);
          spawnBossShot((byte) 1, startX, startY, aim[0] * speed, aim[1]
              * speed, (byte) 0);
        }
        break;
      }
      // Three streams 120 degrees apart leave the boss centre on ticks 60 to 79, all turning back
      // by 10 degrees per tick, 190 degrees over the window.
      case 7: {
        // three way rotating shot
        if (bossAnimationTicks >= 60 && bossAnimationTicks < 80) {
          actor[bossActor].setSequence(0);
          int step = bossAnimationTicks - 60;
          int startX = bossX + 0;
          int startY = bossY + 0;
          spawnBossShot((byte) 0, startX, startY, cos(0 - step * 10) * speed,
              sin(0 - step * 10) * speed, (byte) 0);
          spawnBossShot((byte) 0, startX, startY, cos(120 - step * 10) * speed,
              sin(120 - step * 10) * speed, (byte) 0);
          spawnBossShot((byte) 0, startX, startY, cos(240 - step * 10) * speed,
              sin(240 - step * 10) * speed, (byte) 0);
        }
        break;
      }
      // On ticks 110 to 199, in bursts of 20 ticks out of every 30 and only every third tick, two
      // bullets 32 pixels apart both use the aim vector from the point between them, so they fly
      // in parallel.
      case 8: {
        // 2 way aimed shot
        if (bossAnimationTicks >= 110 && bossAnimationTicks < 200
            && (bossAnimationTicks - 110) % 30 < 20
            && bossAnimationTicks % 3 == 0) {
          int startX = bossX + 0;
          int startY = bossY + 20;
          int[] aim = aimVector(startX, startY, actor[playerActor].offsetX,
              actor[playerActor].offsetY);
          spawnBossShot((byte) 0, startX - 16, startY, aim[0] * speed, aim[1]
              * speed, (byte) 0);
          spawnBossShot((byte) 0, startX + 16, startY, aim[0] * speed, aim[1]
              * speed, (byte) 0);
        }
        break;
      }
      // Once per cycle, at tick 80, six bullets at 40 to 140 degrees in steps of 20, all in mode 1
      // so each can bounce off a side edge once.
      case 9: {
        // bouncing balls
        if (bossAnimationTicks == 80) {
          int angle = 40;
          int startX = bossX + 0;
          int startY = bossY + 0;
          for (int i = 5; i >= 0; i--) {
            spawnBossShot((byte) 1, startX, startY, cos(angle + 20 * i) * speed,
                sin(angle + 20 * i) * speed, (byte) 1);
          }
        }
        break;
      }
      // Fires at ticks 11 and 36. Tick 11 is odd, giving a base angle of 120 from 28 left of the
      // boss, and tick 36 gives 150 from 28 right. Each time, six pairs go out 20 degrees apart,
      // with the two bullets of a pair 5 degrees apart.
      case 10: {
        // drop bullets
        if (bossAnimationTicks % 25 == 11 && bossAnimationTicks < 60) {
          int angle = bossAnimationTicks % 2 == 1 ? 120 : 150;
          int offsetX = bossAnimationTicks % 2 == 1 ? -28 : 28;
          int startX = bossX + offsetX;
          int startY = bossY + 7;
          for (int i = 5; i >= 0; i--) {
            spawnBossShot((byte) 0, startX, startY, cos(angle - 20 * i) * speed,
                sin(angle - 20 * i) * speed, (byte) 0);
            spawnBossShot((byte) 0, startX, startY, cos(angle - 5 - 20 * i)
                * speed, sin(angle - 5 - 20 * i) * speed, (byte) 0);
          }
        }
        break;
      }
      // Needs a tick above 80 with tick % 32 == 31; with the stage 4 cycle of 120 that is only
      // tick 95, one kind 2 bullet falling straight down from 24 below the boss.
      case 11: {
        // missile
        if (bossAnimationTicks > 80 && bossAnimationTicks % 32 == 31) {
          int angle = 90;
          spawnBossShot((byte) 2, bossX + 0, bossY + 24, cos(angle) * speed,
              sin(angle) * speed, (byte) 0);
        }
        break;
      }
      // Fires after tick 10 whenever sequence 1 shows frame 7.
      case 12: {
        // 3 way aimed shot
        if (actor[bossActor].getSequenceFrame(1) == 7 && bossAnimationTicks > 10) {
          int startX = bossX + 0;
          int startY = bossY + 0;
          int[] aim = aimVector(startX, startY, actor[playerActor].offsetX,
              actor[playerActor].offsetY);
          // The side bullets add and subtract the 30 degree vector, (221, 127) times speed, to and
          // from the aimed step rather than rotating it.
          spawnBossShot((byte) 0, startX, startY, aim[0] * speed - cos(30)
              * speed, aim[1] * speed - sin(30) * speed, (byte) 0);
          spawnBossShot((byte) 0, startX, startY, aim[0] * speed, aim[1]
              * speed, (byte) 0);
          spawnBossShot((byte) 0, startX, startY, aim[0] * speed + cos(30)
              * speed, aim[1] * speed + sin(30) * speed, (byte) 0);
        }
        break;
      }
      // At tick 50 a still bullet is placed 32 below the boss in mode 2, and updateBossShots aims
      // it at the player at tick 85. Ticks 60 to 79 add three rotating streams from that same
      // point, as in pattern 7.
      case 13: {
        // waiting bullet and three way rotating shot
        if (bossAnimationTicks == 50) {
          bossX += 0;
          bossY += 32;
          spawnBossShot((byte) 1, bossX, bossY, 0, 0, (byte) 2);
        }
        if (bossAnimationTicks >= 60 && bossAnimationTicks < 80) {
          int step = bossAnimationTicks - 60;
          int startX = bossX + 0;
          int startY = bossY + 32;
          spawnBossShot((byte) 0, startX, startY, cos(0 - step * 10) * speed,
              sin(0 - step * 10) * speed, (byte) 0);
          spawnBossShot((byte) 0, startX, startY, cos(120 - step * 10) * speed,
              sin(120 - step * 10) * speed, (byte) 0);
          spawnBossShot((byte) 0, startX, startY, cos(240 - step * 10) * speed,
              sin(240 - step * 10) * speed, (byte) 0);
        }
        break;
      }
      // When sequence 4 shows frame 13 after tick 10, an aimed bullet leaves 16 right of and 44
      // below the boss; frame 19 does the same from 16 left.
      case 14: {
        // aimed shots from both sides
        if (actor[bossActor].getSequenceFrame(4) == 13 && bossAnimationTicks > 10) {
          bossX += 16;
          bossY += 44;
          int[] aim = aimVector(bossX, bossY, actor[playerActor].offsetX,
              actor[playerActor].offsetY);
          spawnBossShot((byte) 1, bossX, bossY, aim[0] * speed, aim[1] * speed,
              (byte) 0);
        }
        if (actor[bossActor].getSequenceFrame(4) == 19 && bossAnimationTicks > 10) {
          int startX = bossX - 16;
          int startY = bossY + 44;
          int[] aim = aimVector(startX, startY, actor[playerActor].offsetX,
              actor[playerActor].offsetY);
          spawnBossShot((byte) 1, startX, startY, aim[0] * speed, aim[1]
              * speed, (byte) 0);
        }
        break;
      }
      // On ticks 62 and 72 two bullets share one aim: the kind 2 bullet flies straight on, while
      // the kind 1 bullet runs in mode 3 and is aimed again at tick 85 from wherever it has
      // reached.
      case 15: {
        // aimed pair, one of them aims again later
        if (bossAnimationTicks >= 60 && bossAnimationTicks < 80
            && bossAnimationTicks % 10 == 2) {
          int startX = bossX + 0;
          int startY = bossY + 0;
          int[] aim = aimVector(startX, startY, actor[playerActor].offsetX,
              actor[playerActor].offsetY);
          spawnBossShot((byte) 1, startX, startY, aim[0] * speed, aim[1]
              * speed, (byte) 3);
          spawnBossShot((byte) 2, startX, startY, aim[0] * speed, aim[1]
              * speed, (byte) 0);
        }
        break;
      }
      // On ticks 10 to 24, two bullets go in opposite directions from 20 below the boss, both
      // turned 20 degrees further each tick.
      case 16: {
        // ejected blades
        if (bossAnimationTicks >= 10 && bossAnimationTicks < 25) {
          int step = bossAnimationTicks - 10;
          int startX = bossX + 0;
          int startY = bossY + 20;
          spawnBossShot((byte) 1, startX, startY, cos(0 + step * 20) * speed,
              sin(0 + step * 20) * speed, (byte) 0);
          spawnBossShot((byte) 1, startX, startY, cos(180 + step * 20) * speed,
              sin(180 + step * 20) * speed, (byte) 0);
        }
        break;
      }
      // Whenever sequence 7 shows frame 28: a kind 2 bullet at a random angle of 60 to 119
      // degrees, with kind 1 bullets 30 degrees to either side.
      case 17: {
        // random 3 way shot
        if (actor[bossActor].getSequenceFrame(7) == 28) {
          int angle = randomInRange(60, 120);
          int startX = bossX + 0;
          int startY = bossY + 20;
          spawnBossShot((byte) 1, startX, startY, cos(angle - 30) * speed,
              sin(angle - 30) * speed, (byte) 0);
          spawnBossShot((byte) 2, startX, startY, cos(angle) * speed,
              sin(angle) * speed, (byte) 0);
          spawnBossShot((byte) 1, startX, startY, cos(angle + 30) * speed,
              sin(angle + 30) * speed, (byte) 0);
        }
        break;
      }
      // On even ticks while sequence 8 shows frame 31, a kind 3 bomb rises at 270 degrees in mode
      // 4 and bursts into eight bullets ten ticks later.
      case 18: {
        // bursting bombs
        if (actor[bossActor].getSequenceFrame(8) == 31 && bossAnimationTicks % 2 == 0) {
          spawnBossShot((byte) 3, bossX + 0, bossY + 20, cos(270) * speed,
              sin(270) * speed, (byte) 4);
        }
        break;
      }
    }
  }

  /**
   * to save the default high scores and settings
   */
  private void createDefaultRecords() {
    // Needs highScores allocated and rs open, which loadRecords arranges. It writes the default
    // scores with sound setting 0 (music on) as the store's first record, then closes the store,
    // which is why loadRecords opens it again.
    for (int i = 0; i < highScoreCount; i++) {
      highScores[i] = 20000 - i * 2000;
    }
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeByte(highScoreCount);
      for (int i = 0; i < highScoreCount; i++) {
        dos.writeInt(highScores[i]);
      }
      // write the sound setting
      dos.writeByte(0);
      byte[] byteData = baos.toByteArray();
      rs.addRecord(byteData, 0, byteData.length);
      // close input and output streams
      baos.close();
      dos.close();
      // close record store
      rs.closeRecordStore();
    } catch (Exception err) {
    }
  }

  /**
   * initializing shot and prop lists
   */
  private void initShotLists() {
    // Fixed capacities of 50 player shots, 80 boss bullets and 4 props. New rows are all zero, so
    // every slot starts free.
    playerShots = new int[50][9];
    bossShots = new int[80][9];
    propList = new int[4][8];
  }

  /**
   * initializing player and boss
   */
  private void initActors() {
    // Runs during stage loading after loadStageImages; the boss sprite file, sizes and tables all
    // follow stage.
    actor = new Sprite[actorCount];
    actor[playerActor] = new Sprite("/actor.png", "/actor.bin", (byte) 1);
    // status holds [0] state, [1] form, [2] first sequence and [3] explosion counter.
    // hitPoints[0] holds the hit points.
    actor[playerActor].status = new int[4];
    actor[playerActor].hitPoints = new int[1];
    actor[playerActor].status[0] = 0;
    actor[playerActor].status[2] = 1;
    // The player starts below the bottom edge at y 247 and flies in during state 0.
    actor[playerActor].setOffset(88, 247);
    actor[playerActor].setSequence(actor[playerActor].status[2]);
    // give player plane full hp
    actor[playerActor].hitPoints[0] = 320;
    actor[playerActor].setSize(20, 29);
    actor[playerActor].setBox((byte) 0, PLAYER_BOX[0], PLAYER_BOX[1],
        PLAYER_BOX[2], PLAYER_BOX[3]);

    // create boss actor
    actor[bossActor] = new Sprite("/boss" + stage + ".png", "/boss" + stage
        + ".bin", (byte) 1);
    actor[bossActor].status = new int[4];
    actor[bossActor].hitPoints = new int[1];
    bossKind = (byte) (stage - 1);
    actor[bossActor].status[0] = 1;
    actor[bossActor].status[1] = 0;
    actor[bossActor].status[2] = 0;
    // E.g. 1000 hit points for bosses 1 to 4 and 1800 for the last.
    actor[bossActor].hitPoints[0] = BOSS_HP[bossKind] * 100;
    // BOSS_SIZE holds width and height pairs, so boss k uses indices 2k and 2k + 1.
    actor[bossActor].setSize(BOSS_SIZE[bossKind << 1],
        BOSS_SIZE[(bossKind << 1) + 1]);
    // Centred horizontally, with the top edge 20 pixels from the top of the screen.
    actor[bossActor].setOffset(88, (actor[bossActor].height >> 1) + 20);
    actor[bossActor].setSequence(actor[bossActor].status[2]);
    // + binds tighter than <<, so this is (bossKind + form) * 4. Boxes 0 to 4 are each boss's
    // first form, and boxes 5 and 6 the last boss's later forms; e.g. bossKind 4 in form 2 uses
    // index 24.
    int box = bossKind + actor[bossActor].status[1] << 2;
    actor[bossActor].setBox((byte) 0, BOSS_BOX[box + 0], BOSS_BOX[box + 1],
        BOSS_BOX[box + 2], BOSS_BOX[box + 3]);
  }

  /**
   * to test whether a rectangle is on the screen, with a margin
   */
  private boolean isOnScreen(int x, int y, int w, int h, int margin) {
    // True when the w by h rectangle at (x, y) overlaps the screen widened by margin on every
    // side.
    if (x + w > 0 - margin && x < 176 + margin && y + h > 0 - margin
        && y < 208 + margin) {
      return true;
    }
    return false;
  }

  /**
   * to deal with the key control, number keys are mapped to the arrows
   */
  public final void keyPressed(int keyCode) {
    // Runs on the event thread, and run() reads the stored code on the game thread. Number keys
    // are folded into the arrow and fire codes so that each handler tests a single value.
    keyDown = true;
    keyValue = keyCode;
    if (keyCode == KEY_NUM2) {
      keyValue = -1;
    }
    if (keyCode == KEY_NUM8) {
      keyValue = -2;
    }
    if (keyCode == KEY_NUM4) {
      keyValue = -3;
    }
    if (keyCode == KEY_NUM6) {
      keyValue = -4;
    }
    if (keyCode == KEY_NUM5) {
      keyValue = -5;
    }
    // ignore key presses if a transition is active
    if (!transitionFinished) {
      // The code is still stored, but with keyDown false, run() won't pass it to handleKeys.
      keyDown = false;
    }
  }

  /**
   * to deal with the key event
   */
  public final void keyReleased(int keyCode) {
    // Any release stops key handling. During play it restores the player's middle sequence, ends
    // the alternate weapon and turns a long fire hold into a charged shot; the hold counter is
    // cleared after every release.
    keyDown = false;
    keyValue = keyCode;
    if (gameState == 5) {
      actor[playerActor].setSequence(1);
      fireButtonPressed = false;
      // fire was held long enough for a charged shot
      if (fireHoldTicks > 10) {
        chargedShotReady = true;
      }
    }
    fireHoldTicks = 0;
  }

  public static Image loadImage(String fileName) {
    // Returns null when the image can't be created.
    Image img = null;
    try {
      img = Image.createImage(fileName);
    } catch (Exception e) {
    }
    return img;
  }

  /**
   * to load images
   */
  private void loadMainMenuImages() {
    // The cover plus five entry images, mainMenu0 to mainMenu4, in menu order.
    mainMenuBackgroundImg = loadImage("/cover.png");
    mainMenuImg = new Image[5];
    for (int i = 0; i < mainMenuImg.length; i++) {
      mainMenuImg[i] = loadImage("/mainMenu" + i + ".png");
    }
  }

  /**
   * to load images
   */
  private void loadStageImages() {
    // Background and boss bullet sheets are per stage; the player shot, explosion and prop sheets
    // are shared.
    backgroundImg = loadImage("/bg" + stage + ".png");
    playerBulletImg = loadImage("/actorShot.png");
    bossBulletImg = loadImage("/bossShot" + stage + ".png");
    bombImg = loadImage("/bomb.png");
    propImg = loadImage("/prop.png");
  }

  /**
   * to load the music
   */
  private void loadMusic(String musicPath) {
    // Loads a looping MIDI player (loop count -1), realized and prefetched so that startMusic can
    // start it at once. Failures are swallowed, and startMusic checks for a null player.
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream(musicPath),
          "audio/midi");
      player.stop();
      player.realize();
      player.prefetch();
      player.setLoopCount(-1);
      volumeControl = (VolumeControl) player.getControl("VolumeControl");
      volumeControl.setLevel(50);
    } catch (Exception e) {
    }
  }

  /**
   * to load images
   */
  private void loadSubMenuImages() {
    // Eight images, two per pause entry.
    subMenuImg = new Image[8];
    for (int i = 0; i < subMenuImg.length; i++) {
      if (i == 4) {
        subMenuImg[i] = loadImage("/mainMenu2.png");
      } else {
        subMenuImg[i] = loadImage("/subMenu" + i + ".png");
      }
    }
  }

  /**
   * to load images
   */
  private void loadHudImages() {
    // The HUD frame pieces, the health dot, the digit strip and the button image.
    infoImgs = new Image[3];
    for (int i = 0; i < infoImgs.length; i++) {
      infoImgs[i] = loadImage("/info" + i + ".png");
    }
    redDotImg = loadImage("/red.png");
    digitImg = loadImage("/num.png");
    buttonImg = loadImage("/button.png");
  }

  /**
   * to move the player and keep him on the screen
   */
  private void movePlayer() {
    // Moves by the current speed, then clamps the centre so that the sprite stays inside the
    // screen below a 24 pixel top strip; with a 20 by 29 sprite, x stays within 10 to 166 and y
    // within 38 to 194.
    actor[playerActor].move(actor[playerActor].speedX,
        actor[playerActor].speedY);
    if (actor[playerActor].offsetX - (actor[playerActor].width >> 1) < 0) {
      actor[playerActor].offsetX = actor[playerActor].width >> 1;
    }
    if (actor[playerActor].offsetX + (actor[playerActor].width >> 1) > 176) {
      actor[playerActor].offsetX = 176 - (actor[playerActor].width >> 1);
    }
    if (actor[playerActor].offsetY - (actor[playerActor].height >> 1) < 24) {
      actor[playerActor].offsetY = (actor[playerActor].height >> 1) + 24;
    }
    if (actor[playerActor].offsetY + (actor[playerActor].height >> 1) > 208) {
      actor[playerActor].offsetY = 208 - (actor[playerActor].height >> 1);
    }
  }

  /**
   * to slow the player down step by step
   */
  private void decayPlayerVelocity() {
    // Each axis steps one unit toward zero per tick, from either side, and stops exactly at zero
    // since every step is 1.
    if (actor[playerActor].speedX != 0) {
      actor[playerActor].speedX += actor[playerActor].speedX > 0 ? -1 : 1;
    }
    if (actor[playerActor].speedY != 0) {
      actor[playerActor].speedY += actor[playerActor].speedY > 0 ? -1 : 1;
    }
  }

  public final void paint(Graphics g) {
    // DirectGraphics is passed to the sprites for their own drawing.
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    g.setFont(font);
    switch (gameState) {
      case 0: {
        // logo
        fillScreen(g, 0xffffff);
        g.drawImage(logoImg, (176 - logoImg.getWidth()) >> 1,
            (208 - logoImg.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
        break;
      }
      case 1: {
        // loading...
        paintLoading(g);
        break;
      }
      case 3: {
        // menus
        switch (subState) {
          case 0: {
            // Returning from a game to the main menu leaves the cover null, so releaseStage frees
            // the stage and the menu images are loaded again.
            if (mainMenuBackgroundImg == null) {
              releaseStage();
              loadMainMenuImages();
            }
            paintMainMenu(g);
            break;
          }
          case 2: {
            paintSettings(g);
            break;
          }
          case 3: {
            paintTextPages(g, HELP_TEXT, textPage, HELP_ALIGN);
            break;
          }
          case 4: {
            paintTextPages(g, CREDIT_TEXT, textPage, CREDIT_ALIGN);
            break;
          }
        }
        break;
      }
      case 4: {
        // loading the stage
        paintLoading(g);
        break;
      }
      case 5: {
        // game
        if (backgroundImg == null) {
          // Pausing frees the background and the explosion sheet. They are loaded again on the
          // first paint back in play, and the pause images are dropped at the same time.
          cachedImg = null;
          subMenuImg = null;
          bombImg = loadImage("/bomb.png");
          backgroundImg = loadImage("/bg" + stage + ".png");
        }
        // Drawn back to front: background, flash, boss, boss bullets, props, player shots, player,
        // HUD.
        paintBackground(g);
        paintFlash(g);
        paintBoss(g, dg);
        paintBossShots(g);
        paintProps(g);
        paintPlayerShots(g);
        paintPlayer(g, dg);
        paintHud(g);
        // blinking result text
        if ((loseGame || winGame || finishStage) && ticks % 8 < 4) {
          // Shown 4 ticks out of every 8. If more than one flag is set the later checks win, so
          // finishStage overrides winGame and loseGame.
          String t = "";
          if (loseGame) {
            t = "\u6e38\u620f\u5931\u8d25";
          }
          if (winGame) {
            t = "\u6e38\u620f\u901a\u5173";
          }
          if (finishStage) {
            t = "\u6e38\u620f\u8fc7\u5173";
          }
          g.setClip(0, 0, 176, 208);
          g.setColor(0xffffff);
          g.drawString(t, (176 - font.stringWidth(t)) >> 1,
              (208 - font.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
        }
        break;
      }
      case 6: {
        // pause menu
        if (subMenuImg == null) {
          // Entering pause frees the game's background and explosion sheet and loads the pause
          // images.
          backgroundImg = null;
          bombImg = null;
          loadSubMenuImages();
        }
        fillScreen(g, 0x000000);
        paintSubMenu(g);
        break;
      }
      case 14: {
        paintStory(g);
        break;
      }
      case 20: {
        // second logo
        fillScreen(g, 0xffffff);
        g.drawImage(splashImg, (176 - splashImg.getWidth()) >> 1,
            (208 - splashImg.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
        break;
      }
    }
    // The transition is painted last, over whatever the current state drew.
    if (transitionRunning) {
      paintTransition(g, transitionStyle);
    }
  }

  /**
   * to stop the music
   */
  private void stopMusic() {
    // Errors while stopping are ignored.
    try {
      if (player != null) {
        player.stop();
      }
    } catch (MediaException me) {
    }
  }

  /**
   * to start the music, if the sound is enabled
   */
  private void startMusic() {
    // Called on every play tick; does nothing when sound is off or no player is loaded.
    if (player != null && soundEnabled) {
      try {
        player.start();
      } catch (Exception e) {
      }
    }
  }

  /**
   * to update the player state
   */
  private void updatePlayer() {
    // State 0 flies in, 1 is normal, 2 is a blinking spell after a hit during which neither
    // bullets nor the boss body can hit, and 3 is the explosion.
    switch (actor[playerActor].status[0]) {
      case 0: {
        // flying in
        if (actor[playerActor].offsetY >= 166) {
          // Rises 2 pixels per tick from y 247 while blinking; it reaches 165 after 41 ticks, and
          // the next tick switches to state 1.
          actor[playerActor].offsetY -= 2;
          actor[playerActor].visible = !actor[playerActor].visible;
          break;
        }
        // From here ticks start counting, which starts the boss patterns.
        bossStarted = true;
        actor[playerActor].status[0] = 1;
        actor[playerActor].visible = true;
        break;
      }
      case 1: {
        // normal
        movePlayer();
        decayPlayerVelocity();
        firePlayerShots();
        // check for a collision with boss
        if (Sprite.collides(actor[playerActor], 0, actor[bossActor], 0)) {
          // Touching the boss costs BOSS_DAMAGE once and starts the blinking state.
          actor[playerActor].status[0] = 2;
          hitFlashTicks = 0;
          actor[playerActor].hitPoints[0] -= BOSS_DAMAGE[bossKind];
        }
        // Hit points are checked only in state 1, so a hit that empties them takes effect when the
        // 30-tick blink ends.
        if (actor[playerActor].hitPoints[0] <= 0) {
          actor[playerActor].status[0] = 3;
          actor[playerActor].status[3] = 0;
        }
        break;
      }
      case 2: {
        // hit, blinking for a while
        if (++hitFlashTicks > 30) {
          actor[playerActor].status[0] = 1;
          actor[playerActor].visible = true;
        } else {
          actor[playerActor].visible = !actor[playerActor].visible;
        }
        movePlayer();
        decayPlayerVelocity();
        firePlayerShots();
        break;
      }
      case 3: {
        // exploding
        actor[playerActor].visible = false;
        // After 40 steps, the length of the explosion ring, loseGame is set; the counter keeps
        // running after that.
        actor[playerActor].status[3]++;
        if (actor[playerActor].status[3] >= 40) {
          loseGame = true;
        }
        break;
      }
    }
  }

  /**
   * to spawn the player shots of the current weapon
   */
  private void firePlayerShots() {
    // Spawns shots of the current kind at that kind's own rate on every tick of states 1 and 2;
    // the fire key only changes the kind. Shots start at the top edge of the player sprite, except
    // rockets, which start 4 below its centre.
    switch (shotType) {
      case 0: {
        // single straight shot
        if (ticks % 2 == 1) {
          // Kind 0 fires one shot every other tick, moving 10 pixels per tick straight up (270
          // degrees).
          int angle = 270;
          int speed = 10;
          int startX = actor[playerActor].offsetX;
          int startY = actor[playerActor].offsetY
              - (actor[playerActor].height >> 1);
          spawnPlayerShot(shotType, startX, startY, cos(angle) * speed,
              sin(angle) * speed, 0);
        }
        break;
      }
      case 1: {
        // four shots in a line
        if (ticks % 2 == 0) {
          int angle = 270;
          // The speed is twice the 8 pixel frame height, i.e. 16 pixels per tick, and the four
          // shots are stacked one frame height apart with frames 0 to 3.
          byte speed = (byte) (SHOT_FRAMES[shotType][1] * 2);
          int startX = actor[playerActor].offsetX;
          int startY = actor[playerActor].offsetY
              - (actor[playerActor].height >> 1);
          for (int i = 3; i >= 0; i--) {
            spawnPlayerShot(shotType, startX, startY + i
                * SHOT_FRAMES[shotType][1], cos(angle) * speed, sin(angle)
                * speed, i);
          }
        }
        break;
      }
      case 2: {
        // five way
        if (ticks % 3 == 0) {
          int spread = 20;
          int speed = 10;
          int startX = actor[playerActor].offsetX;
          int startY = actor[playerActor].offsetY
              - (actor[playerActor].height >> 1);
          for (int i = 4; i >= 0; i--) {
            // Angles of 230, 250, 270, 290 and 310 degrees; i also becomes the frame, which
            // updatePlayerShots leaves unchanged for this kind.
            spawnPlayerShot(shotType, startX, startY, cos(270 + (-spread * 2 + i
                * spread))
                * speed, sin(270 + (-spread * 2 + i * spread)) * speed, i);
          }
        }
        break;
      }
      case 3: {
        // two waving shots
        if (ticks % 3 == 0) {
          int speed = 8;
          int startX = actor[playerActor].offsetX;
          int startY = actor[playerActor].offsetY
              - (actor[playerActor].height >> 1);
          // Kind 3 alternates sides, with frame 0 on ticks with remainder 0 and frame 1 on
          // remainder 2; updatePlayerShots uses the frame to mirror the wave. The sideways step
          // 256 * 5 / 3 = 426 is about 1.7 pixels.
          spawnPlayerShot(shotType, startX, startY, cos(0) * 5 / 3, sin(270)
              * speed, 0);
        }
        if (ticks % 3 == 2) {
          int speed = 8;
          int startX = actor[playerActor].offsetX;
          int startY = actor[playerActor].offsetY
              - (actor[playerActor].height >> 1);
          spawnPlayerShot(shotType, startX, startY, -cos(0) * 5 / 3, sin(270)
              * speed, 1);
        }
        break;
      }
      case 4: {
        // rockets to both sides
        if (ticks % 8 == 0) {
          // Every 8 ticks, two rockets leave sideways at 1 pixel per tick with frame 8;
          // updatePlayerShots turns them toward the boss at age 10.
          int speed = 1;
          int startX = actor[playerActor].offsetX;
          int startY = actor[playerActor].offsetY + 4;
          spawnPlayerShot(shotType, startX, startY, cos(0) * speed, sin(0)
              * speed, 8);
          spawnPlayerShot(shotType, startX, startY, cos(180) * speed, sin(180)
              * speed, 8);
        }
        break;
      }
      case 5: {
        // charged shot
        if (chargedShotReady) {
          int angle = 270;
          int speed = 8;
          int startX = actor[playerActor].offsetX;
          int startY = actor[playerActor].offsetY
              - (actor[playerActor].height >> 1);
          spawnPlayerShot(shotType, startX, startY, cos(angle) * speed,
              sin(angle) * speed, 0);
          chargedShotReady = false;
        }
        break;
      }
    }
    // variation between two bullet style of a single weapon
    if (fireButtonPressed) {
      // Holding fire maps the base kinds 0, 2, 4 to 1, 3, 5, and releasing maps them back. Pickups
      // in updateProps only ever set base kinds.
      if (shotType == 0) {
        shotType = 1;
      }
      if (shotType == 2) {
        shotType = 3;
      }
      if (shotType == 4) {
        shotType = 5;
      }
    } else {
      if (shotType == 1) {
        shotType = 0;
      }
      if (shotType == 3) {
        shotType = 2;
      }
      if (shotType == 5) {
        shotType = 4;
      }
    }
  }

  /**
   * update player shots
   */
  private void updatePlayerShots() {
    // Moves each live shot, animates it by kind, tests it against the boss and frees it once it is
    // off screen; rows in state 3 play out their hit animation.
    for (int i = playerShots.length - 1; i >= 0; i--) {
      switch (playerShots[i][0]) {
        case 1: {
          // update position
          playerShots[i][4] += playerShots[i][6];
          playerShots[i][5] += playerShots[i][7];
          playerShots[i][3]++;
          // update animation
          switch (playerShots[i][1]) {
            case 0:
            case 1:
            case 5: {
              playerShots[i][2]++;
              // The frame count is the frame table length / 4, e.g. 4 for kind 0 and 3 for kind 5.
              playerShots[i][2] %= SHOT_FRAMES[playerShots[i][1]].length / 4;
              break;
            }
            case 3: {
              // waving shot
              int speed = 8;
              // Kind 3 recomputes its sideways step from its age as cos(age * 20), completing one
              // wave every 18 ticks while rising 8 pixels per tick; frame 1 mirrors the wave.
              int period = 20;
              if (playerShots[i][2] == 0) {
                playerShots[i][6] = cos(playerShots[i][3] * period) * 5 / 3;
                playerShots[i][7] = sin(270) * speed;
              } else {
                playerShots[i][6] = -cos(playerShots[i][3] * period) * 5 / 3;
                playerShots[i][7] = sin(270) * speed;
              }
              break;
            }
            case 4: {
              // rocket
              playerShots[i][2] += playerShots[i][2] % 2 == 0 ? 1 : -1;
              // Frames come in pairs 2n and 2n + 1 for each of the nine angles, and the line above
              // toggles within the pair. At age 10 the rocket picks an angle toward the boss and
              // keeps it.
              if (playerShots[i][3] == 10) {
                // turn towards the boss
                int xDelta = (playerShots[i][4] >> 8) - actor[bossActor].offsetX;
                int yDelta = (playerShots[i][5] >> 8) - actor[bossActor].offsetY;
                if (xDelta != 0) {
                  // slope is 256 * dy / dx, with both deltas taken from the boss to the shot.
                  // Positive slopes map through the ROCKET_SLOPES bands to frames 0 to 6, or to 8
                  // (straight up) beyond 1338; negative slopes map to 16 down to 10, or to 8. E.g.
                  // a shot at (40, 150) with the boss at (88, 60) gives -480, band 3, frame 10 and
                  // angle 292, for steps of about 3.7 pixels right and 9.3 up per tick.
                  int slope = 256 * yDelta / xDelta;
                  if (slope > 0) {
                    for (int n = 0; n < 5; n++) {
                      if (n == 4) {
                        if (slope > ROCKET_SLOPES[n]) {
                          playerShots[i][2] = 8;
                          break;
                        }
                      } else if (slope >= ROCKET_SLOPES[n]
                          && slope < ROCKET_SLOPES[n + 1]) {
                        playerShots[i][2] = n * 2;
                      }
                    }
                  } else if (slope < 0) {
                    for (int n = 0; n < 5; n++) {
                      if (n == 4) {
                        if (slope < -ROCKET_SLOPES[n]) {
                          playerShots[i][2] = 8;
                          break;
                        }
                      } else if (slope > -ROCKET_SLOPES[n + 1]
                          && slope <= -ROCKET_SLOPES[n]) {
                        playerShots[i][2] = (8 - n) * 2;
                      }
                    }
                  }
                } else {
                  // A shot directly above or below the boss flies straight up; a slope of exactly
                  // 0 keeps the angle of the current frame pair.
                  playerShots[i][2] = 8;
                }
                // The speed is 10 pixels per tick along ROCKET_ANGLES[frame / 2].
                playerShots[i][6] = cos(ROCKET_ANGLES[playerShots[i][2] / 2]) * 10;
                playerShots[i][7] = sin(ROCKET_ANGLES[playerShots[i][2] / 2]) * 10;
              }
              break;
            }
          }
          // SHOT_BOX holds four values per kind: the offsets from the centre, then width and
          // height.
          int n = playerShots[i][1] << 2;
          // test for a collision with the boss
          if (actor[bossActor].status[0] == 1) {
            // Only a boss in attack state 1 can be hit, so a boss that is changing form or
            // exploding takes no damage. A hit scores, subtracts SHOT_DAMAGE and turns the row
            // into a hit animation starting at frame 0.
            if (Sprite.collidesWithRect(actor[bossActor], 0,
                (playerShots[i][4] >> 8) + SHOT_BOX[n + 0],
                (playerShots[i][5] >> 8) + SHOT_BOX[n + 1], SHOT_BOX[n + 2],
                SHOT_BOX[n + 3])) {
              actor[bossActor].hitPoints[0] -= SHOT_DAMAGE[playerShots[i][1]];
              score += SHOT_SCORE[playerShots[i][1]];
              playerShots[i][0] = 3;
              playerShots[i][3] = 0;
              playerShots[i][2] = 0;
            }
          }
          // remove old shots
          if (!isOnScreen(playerShots[i][4] >> 8, playerShots[i][5] >> 8,
              SHOT_FRAMES[playerShots[i][1]][0],
              SHOT_FRAMES[playerShots[i][1]][1], 10)) {
            // The test uses the size of the first frame with a 10 pixel margin, and it also runs
            // for a shot that has just hit.
            playerShots[i][0] = 0;
          }
          break;
        }
        case 3: {
          // hit animation
          if (playerShots[i][3] < 2) {
            // A hit shows frames 0, 1 and 2 over three paints, and the row is freed on the next
            // update.
            playerShots[i][2]++;
            playerShots[i][3]++;
            break;
          }
          playerShots[i][0] = 0;
          break;
        }
      }
    }
  }

  /**
   * to scroll the background
   */
  private void scrollBackground() {
    // The counter runs from 0 to height - 1 and wraps. At the wrap the image steps back a full
    // height, which looks seamless because both copies are identical.
    if (backgroundAnimationCtr == backgroundImg.getHeight() - 1) {
      backgroundAnimationCtr = 0;
    } else {
      backgroundAnimationCtr++;
    }
  }

  /**
   * identify the boss state and to spawn his bullets
   */
  private void updateBoss() {
    // State 1 attacks and moves, 3 explodes and 4 plays a form change of the last boss; other
    // states do nothing here.
    switch (actor[bossActor].status[0]) {
      case 1: {
        // attack
        bossAnimationTicks = ticks % BOSS_CYCLE[bossKind];
        // Each stage splits its cycle into windows that pick the animation sequence and the
        // pattern; the patterns then apply their own tick tests inside the window.
        switch (stage) {
          case 1: {
            // Stage 1, cycle 130: ticks 0 to 49 run pattern 0, 50 to 79 pattern 1, and the rest
            // pattern 2, which fires only on 100 to 129.
            if (bossAnimationTicks >= 0 && bossAnimationTicks < 50) {
              actor[bossActor].setSequence(0);
              fireBossPattern((byte) 0);
              break;
            }
            if (bossAnimationTicks >= 50 && bossAnimationTicks < 80) {
              actor[bossActor].setSequence(1);
              fireBossPattern((byte) 1);
              break;
            }
            actor[bossActor].setSequence(0);
            fireBossPattern((byte) 2);
            break;
          }
          // Stage 2, cycle 120: ticks 0 to 39 run pattern 3, 40 to 59 pattern 4, and 60 to 119
          // pattern 5.
          case 2: {
            if (bossAnimationTicks >= 0 && bossAnimationTicks < 40) {
              actor[bossActor].setSequence(0);
              fireBossPattern((byte) 3);
              break;
            }
            if (bossAnimationTicks < 60) {
              actor[bossActor].setSequence(1);
              fireBossPattern((byte) 4);
              break;
            }
            actor[bossActor].setSequence(2);
            fireBossPattern((byte) 5);
            break;
          }
          // Stage 3, cycle 200: ticks 20 to 39 run pattern 6, 60 to 79 pattern 7, and all other
          // ticks pattern 8, which fires only on 110 to 199.
          case 3: {
            if (bossAnimationTicks >= 20 && bossAnimationTicks < 40) {
              actor[bossActor].setSequence(1);
              fireBossPattern((byte) 6);
              break;
            }
            if (bossAnimationTicks >= 60 && bossAnimationTicks < 80) {
              actor[bossActor].setSequence(0);
              fireBossPattern((byte) 7);
              break;
            }
            actor[bossActor].setSequence(0);
            fireBossPattern((byte) 8);
            break;
          }
          // Stage 4 calls three patterns on every tick; their own tick tests keep them apart.
          case 4: {
            fireBossPattern((byte) 9);
            fireBossPattern((byte) 10);
            fireBossPattern((byte) 11);
            break;
          }
          case 5: {
            // the last boss changes its form when it loses hp
            switch (actor[bossActor].status[1]) {
              // Form 0 lasts until hit points fall below 60 percent (1080 of 1800), and form 1
              // until they fall below 40 percent (720); each change goes through state 4 with its
              // own sequence.
              case 0: {
                if (bossAnimationTicks < 80) {
                  actor[bossActor].setSequence(1);
                } else {
                  actor[bossActor].setSequence(0);
                }
                fireBossPattern((byte) 12);
                fireBossPattern((byte) 13);
                if (actor[bossActor].hitPoints[0] < BOSS_HP[bossKind] * 60) {
                  actor[bossActor].status[0] = 4;
                  actor[bossActor].status[1] = 1;
                  actor[bossActor].setSequence(2);
                }
                break;
              }
              case 1: {
                if (bossAnimationTicks < 80) {
                  actor[bossActor].setSequence(4);
                } else {
                  actor[bossActor].setSequence(3);
                }
                fireBossPattern((byte) 14);
                fireBossPattern((byte) 15);
                if (actor[bossActor].hitPoints[0] < BOSS_HP[bossKind] * 40) {
                  actor[bossActor].status[0] = 4;
                  actor[bossActor].status[1] = 2;
                  actor[bossActor].setSequence(5);
                }
                break;
              }
              case 2: {
                if (bossAnimationTicks < 50) {
                  actor[bossActor].setSequence(6);
                  fireBossPattern((byte) 16);
                  break;
                }
                if (bossAnimationTicks < 90) {
                  actor[bossActor].setSequence(7);
                  fireBossPattern((byte) 17);
                  break;
                }
                actor[bossActor].setSequence(8);
                fireBossPattern((byte) 18);
                break;
              }
            }
            break;
          }
        }
        // move the boss from side to side
        actor[bossActor].move(actor[bossActor].speedX,
            actor[bossActor].speedY);
        // The boss sweeps between x limits of 20 and 156, measured at its edges, at
        // BOSS_MOVE_SPEED pixels per tick; bosses 3 to 5 have speed 0 and stay in place.
        if (bossMovingLeft
            && actor[bossActor].offsetX - (actor[bossActor].width >> 1) < 20) {
          bossMovingLeft = false;
          bossMovingRight = true;
        }
        if (bossMovingRight
            && actor[bossActor].offsetX + (actor[bossActor].width >> 1) > 156) {
          bossMovingLeft = true;
          bossMovingRight = false;
        }
        if (bossMovingLeft) {
          actor[bossActor].speedX = -BOSS_MOVE_SPEED[bossKind];
        }
        if (bossMovingRight) {
          actor[bossActor].speedX = BOSS_MOVE_SPEED[bossKind];
        }
        actor[bossActor].nextFrame();
        // Death starts the explosion and a white screen flash.
        if (actor[bossActor].hitPoints[0] <= 0) {
          actor[bossActor].status[0] = 3;
          actor[bossActor].status[3] = 0;
          flashMode = 2;
        }
        break;
      }
      case 3: {
        // boss bomb action
        actor[bossActor].visible = false;
        actor[bossActor].status[3]++;
        // Every remaining boss bullet is cleared on each explosion tick.
        for (int i = bossShots.length - 1; i >= 0; i--) {
          bossShots[i][0] = 0;
        }
        // Runs once, at step 40; e.g. the stage 1 boss adds 5 * 10000 = 50000. After the fifth
        // stage winGame is set, otherwise finishStage, and update leaves the game 30 ticks later.
        if (actor[bossActor].status[3] == 40) {
          score += BOSS_BONUS[bossKind] * 10000;
          stage++;
          if (stage > 5) {
            // game cleared!
            winGame = true;
            break;
          }
          // stage cleared!
          finishStage = true;
        }
        break;
      }
      case 4: {
        // change boss form
        if (actor[bossActor].advanceFrame()) {
          // Waits until advanceFrame reports true, then resumes attacking with the collision box
          // of the new form.
          actor[bossActor].status[0] = 1;
          int box = bossKind + actor[bossActor].status[1] << 2;
          actor[bossActor].setBox((byte) 0, BOSS_BOX[box + 0], BOSS_BOX[box + 1],
              BOSS_BOX[box + 2], BOSS_BOX[box + 3]);
        }
        break;
      }
    }
  }

  /**
   * to update boss bullets
   */
  private void updateBossShots() {
    // Moves each bullet according to its mode, advances its age and frame, tests it against the
    // player and frees it once it is off screen.
    for (int i = bossShots.length - 1; i >= 0; i--) {
      if (bossShots[i][0] == 1) {
        switch (bossShots[i][8]) {
          case 0: {
            // straight
            bossShots[i][4] += bossShots[i][6];
            bossShots[i][5] += bossShots[i][7];
            break;
          }
          case 1: {
            // bounce once at the screen side
            if (bossShots[i][4] >> 8 < 0 || bossShots[i][4] >> 8 > 176) {
              // Mode 1 flips its sideways step the first time its centre is outside 0 to 176, then
              // continues as mode 0.
              bossShots[i][6] = -bossShots[i][6];
              bossShots[i][8] = 0;
            }
            bossShots[i][4] += bossShots[i][6];
            bossShots[i][5] += bossShots[i][7];
            break;
          }
          case 2: {
            // waiting, then aimed at the player
            if (bossAnimationTicks == 116) {
              bossShots[i][8] = 0;
            }
            if (bossAnimationTicks == 550) {
              bossShots[i][8] = 0;
            }
            // Mode 2 stands still until cycle position 85 (pattern 13 places it at 50), then is
            // aimed at 6 pixels per tick on the longer axis and continues as mode 0.
            if (bossAnimationTicks == 85) {
              int speed = 6;
              int[] aim = aimVector(bossShots[i][4] >> 8, bossShots[i][5] >> 8,
                  actor[playerActor].offsetX, actor[playerActor].offsetY);
              bossShots[i][6] = aim[0] * speed;
              bossShots[i][7] = aim[1] * speed;
              bossShots[i][8] = 0;
            }
            break;
          }
          case 3: {
            // aimed at the player again later
            if (bossAnimationTicks == 85) {
              // Mode 3 keeps flying and is aimed again at position 85; (aim * 4) << 1 gives 8
              // pixels per tick on the longer axis.
              int speed = 4;
              int[] aim = aimVector(bossShots[i][4] >> 8, bossShots[i][5] >> 8,
                  actor[playerActor].offsetX, actor[playerActor].offsetY);
              bossShots[i][6] = aim[0] * speed << 1;
              bossShots[i][7] = aim[1] * speed << 1;
              bossShots[i][8] = 0;
            }
            bossShots[i][4] += bossShots[i][6];
            bossShots[i][5] += bossShots[i][7];
            break;
          }
          case 4: {
            // bursts into eight bullets
            bossShots[i][4] += bossShots[i][6];
            bossShots[i][5] += bossShots[i][7];
            // At age 10 the bomb is replaced by eight kind 2 bullets 45 degrees apart at speed 8,
            // with the whole ring turned by a random 0 to 44 degrees.
            if (bossShots[i][3] == 10) {
              int centerX = bossShots[i][4] >> 8;
              int centerY = bossShots[i][5] >> 8;
              int angle = randomInRange(0, 45);
              int speed = 8;
              for (int k = 7; k >= 0; k--) {
                spawnBossShot((byte) 2, centerX, centerY, cos(angle + 45 * k)
                    * speed, sin(angle + 45 * k) * speed, (byte) 0);
              }
              bossShots[i][0] = 0;
            }
            break;
          }
          case 5: {
            // short living
            if (bossShots[i][3] >= 20) {
              // Mode 5 stays still and is freed at age 20.
              bossShots[i][0] = 0;
            }
            break;
          }
        }
        // Age and frame advance in every mode, and frames wrap at table length / 4.
        bossShots[i][3]++;
        bossShots[i][2]++;
        bossShots[i][2] %= BOSS_SHOT_FRAMES[bossKind][bossShots[i][1]].length / 4;
        // Bullets hit only a player in state 1. A hit costs BOSS_DAMAGE, starts the blinking state
        // and frees the bullet.
        if (actor[playerActor].status[0] == 1) {
          // The boss's BOSS_SHOT_BOX row holds four values per bullet kind: the offsets from the
          // centre, then the size.
          int box = bossShots[i][1] << 2;
          if (Sprite.collidesWithRect(actor[playerActor], 0,
              (bossShots[i][4] >> 8) + BOSS_SHOT_BOX[bossKind][box + 0],
              (bossShots[i][5] >> 8) + BOSS_SHOT_BOX[bossKind][box + 1],
              BOSS_SHOT_BOX[bossKind][box + 2], BOSS_SHOT_BOX[bossKind][box + 3])) {
            actor[playerActor].status[0] = 2;
            hitFlashTicks = 0;
            actor[playerActor].hitPoints[0] -= BOSS_DAMAGE[bossKind];
            bossShots[i][0] = 0;
          }
        }
        // Uses the size of the kind's first frame with a 10 pixel margin.
        if (!isOnScreen(bossShots[i][4] >> 8, bossShots[i][5] >> 8,
            BOSS_SHOT_FRAMES[bossKind][bossShots[i][1]][0],
            BOSS_SHOT_FRAMES[bossKind][bossShots[i][1]][1], 10)) {
          bossShots[i][0] = 0;
        }
      }
    }
  }

  /**
   * to deal with the keys of the current screen
   */
  private void handleKeys() {
    // Menus, pause and story set keyDelay after each handled frame, even when the key did nothing.
    // Play keys are handled on every frame so that movement and fire stay continuous.
    switch (gameState) {
      case 3:
        handleMenuKeys();
        keyDelay = 5;
        break;
      case 5:
        handleGameKeys();
        break;
      case 6:
        handlePauseMenuKeys();
        keyDelay = 5;
        break;
      case 14:
        handleStoryKeys();
        keyDelay = 5;
        break;
    }
  }

  /**
   * to manage the skip action
   */
  private void handleStoryKeys() {
    // Skipping goes straight to stage loading, the same target the story reaches when it ends.
    if (keyValue == -7) {
      startTransition((byte) 4);
    }
  }

  /**
   * main menu action
   */
  private void handleMenuKeys() {
    // Up and down wrap over the five entries, and -6 or -5 confirms.
    switch (subState) {
      case 0:
        if (keyValue == -1) {
          mainMenuSelected = (byte) (mainMenuSelected == 0 ? 4
              : mainMenuSelected - 1);
        }
        if (keyValue == -2) {
          mainMenuSelected = (byte) (mainMenuSelected == 4 ? 0
              : mainMenuSelected + 1);
        }
        if (keyValue != -6 && keyValue != -5) {
          break;
        }
        switch (mainMenuSelected) {
          case 0:
            // to entry story
            startTransition((byte) 14);
            break;
          case 1:
            // entry settings
            startTransitionWithSub((byte) 3, (byte) 2);
            break;
          case 2:
            // run into help
            startTransitionWithSub((byte) 3, (byte) 3);
            textPage = 0;
            break;
          case 3:
            // run into credits
            startTransitionWithSub((byte) 3, (byte) 4);
            textPage = 0;
            break;
          // Quit sets the exit state directly, without a transition; update then calls
          // midlet.exit().
          case 4:
            // quit
            gameState = 11;
            break;
        }
        break;
      case 2:
        // settings
        if (keyValue == -3) {
          // Left and right cycle through the sound options.
          soundSetting = (byte) (soundSetting == 0 ? SOUND_OPTIONS.length - 1
              : soundSetting - 1);
        }
        if (keyValue == -4) {
          soundSetting = (byte) (soundSetting == SOUND_OPTIONS.length - 1 ? 0
              : soundSetting + 1);
        }
        // Confirming saves the record and applies the choice; the setting is written only on
        // confirm.
        if (keyValue == -6) {
          saveSettings();
          soundEnabled = soundSetting == 0;
          if (menuFromPause) {
            // return to the pause menu
            startTransition((byte) 6);
            menuFromPause = false;
            break;
          }
          startTransitionWithSub((byte) 3, (byte) 0);
        }
        break;
      case 3:
        // help
        if (keyValue == -1) {
          // Up and down wrap over the three help pages.
          textPage = (byte) (textPage == 0 ? HELP_TEXT.length - 1
              : textPage - 1);
        }
        if (keyValue == -2) {
          textPage = (byte) (textPage == HELP_TEXT.length - 1 ? 0
              : textPage + 1);
        }
        if (keyValue == -7) {
          if (menuFromPause) {
            // return to the pause menu
            startTransition((byte) 6);
            menuFromPause = false;
            break;
          }
          startTransitionWithSub((byte) 3, (byte) 0);
        }
        break;
      // Credits have one page, so paging keeps it at 0, and back always returns to the main menu.
      case 4:
        // credits
        if (keyValue == -1) {
          textPage = (byte) (textPage == 0 ? CREDIT_TEXT.length - 1
              : textPage - 1);
        }
        if (keyValue == -2) {
          textPage = (byte) (textPage == CREDIT_TEXT.length - 1 ? 0
              : textPage + 1);
        }
        if (keyValue == -7) {
          startTransitionWithSub((byte) 3, (byte) 0);
        }
        break;
    }
  }

  /**
   * to control the player in the game
   */
  private void handleGameKeys() {
    // keyValue holds a single code, so only the most recent key acts, and each arrow sets the
    // speed on both axes.
    switch (keyValue) {
      // Pausing stops the music and sets keyDelay so that the held key is not handled again for
      // five frames.
      case -6:
        // pause
        startTransition((byte) 6);
        keyDelay = 5;
        stopMusic();
        break;
      // Shots spawn on every tick regardless; holding this key selects the alternate weapon kind
      // and counts frames toward a charged shot.
      case -5:
        // player fire
        fireButtonPressed = true;
        fireHoldTicks++;
        break;
      case -4:
        // speedX is set by left and right, speedY by up and down, and both are passed to move as
        // the step. Holding a key keeps the step at 5. After release, decayPlayerVelocity brings
        // it to 0 over 5 ticks.
        actor[playerActor].speedX = 5;
        actor[playerActor].speedY = 0;
        // Sequence 2 is used for right, 0 for left and 1 for up and down.
        actor[playerActor].setSequence(2);
        break;
      case -3:
        actor[playerActor].speedX = -5;
        actor[playerActor].speedY = 0;
        actor[playerActor].setSequence(0);
        break;
      case -2:
        actor[playerActor].speedX = 0;
        actor[playerActor].speedY = 5;
        actor[playerActor].setSequence(1);
        break;
      case -1:
        actor[playerActor].speedX = 0;
        actor[playerActor].speedY = -5;
        actor[playerActor].setSequence(1);
        break;
    }
  }

  /**
   * to manage the pause menu
   */
  private void handlePauseMenuKeys() {
    // Up and down wrap over the four entries; -6 or -5 confirms and -7 resumes play.
    if (keyValue == -1) {
      subMenuSelected = (byte) (subMenuSelected == 0 ? 3 : subMenuSelected - 1);
    }
    if (keyValue == -2) {
      subMenuSelected = (byte) (subMenuSelected == 3 ? 0 : subMenuSelected + 1);
    }
    if (keyValue == -6 || keyValue == -5) {
      switch (subMenuSelected) {
        case 0:
          // continue
          startTransition((byte) 5);
          break;
        case 1:
          // settings
          startTransitionWithSub((byte) 3, (byte) 2);
          menuFromPause = true;
          break;
        case 2:
          // help
          startTransitionWithSub((byte) 3, (byte) 3);
          menuFromPause = true;
          break;
        // Back to the main menu: progress is reset and the actors are dropped. The main menu's
        // first paint then calls releaseStage because its images are gone.
        case 3:
          // main menu
          startTransitionWithSub((byte) 3, (byte) 0);
          mainMenuSelected = 0;
          resetProgress();
          actor = null;
          break;
      }
    }
    // Resuming with -7 reloads the game images here; resuming through entry 0 leaves that to
    // paint.
    if (keyValue == -7) {
      startTransition((byte) 5);
      // restore the game images
      bombImg = loadImage("/bomb.png");
      backgroundImg = loadImage("/bg" + stage + ".png");
    }
  }

  /**
   * to run the state machine
   */
  private void update() {
    // Each case is one screen. The loading screens spread their work over fixed ticks so that the
    // progress bar keeps moving.
    switch (gameState) {
      // 34 ticks, about two seconds at the 60 ms frame budget, or any key.
      case 0: {
        // logo, left after a while or on a key
        if (++stateTicks >= 34 || keyDown) {
          gameState = 20;
          stateTicks = 0;
        }
        break;
      }
      case 1: {
        stateTicks++;
        // Tick 1 frees the logos, 2 loads the menu images, 9 reads the record store and 25 starts
        // the move to the main menu.
        switch (stateTicks) {
          case 1: {
            splashImg = null;
            logoImg = null;
            break;
          }
          case 2: {
            loadMainMenuImages();
            break;
          }
          case 9: {
            // loading high scores and settings
            loadRecords();
            break;
          }
          case 25: {
            // entry main menu
            startTransitionWithSub((byte) 3, (byte) 0);
            break;
          }
        }
        break;
      }
      case 4: {
        // loading the stage
        stateTicks++;
        // Stage loading: tick 8 frees the menu images, 9 and 10 load the stage and HUD images, 14
        // builds the actors, 16 the tables, 18 the music, and 25 starts the game.
        switch (stateTicks) {
          case 8: {
            mainMenuBackgroundImg = null;
            mainMenuImg = null;
            break;
          }
          case 9: {
            loadStageImages();
            break;
          }
          case 10: {
            loadHudImages();
            break;
          }
          case 14: {
            initActors();
            break;
          }
          case 16: {
            initShotLists();
            break;
          }
          case 18: {
            loadMusic("/bgm.mid");
            break;
          }
          case 25: {
            startTransition((byte) 5);
            break;
          }
        }
        break;
      }
      case 5: {
        // Called on every tick while playing.
        startMusic();
        if (bossStarted) {
          ticks++;
        }
        // Player, shots and bullets are updated before updateBoss spawns new bullets, so a new
        // bullet is painted where it spawned and first moves on the next tick.
        scrollBackground();
        updatePlayer();
        updatePlayerShots();
        updateBossShots();
        updateBoss();
        updateProps();
        // leave the game a while after it ended
        if ((winGame || finishStage || loseGame) && ++stateTicks > 30) {
          // 30 ticks after a result flag is set, a win or a loss returns to the main menu with
          // progress reset. A finished stage goes straight to stage loading without a transition,
          // and releaseStage resets stateTicks so that loading starts at tick 0.
          if (loseGame || winGame) {
            startTransitionWithSub((byte) 3, (byte) 0);
            resetProgress();
          } else if (finishStage) {
            // load the next stage
            gameState = 4;
            releaseStage();
          }
        }
        break;
      }
      case 11: {
        // Ends the loop after this frame and calls midlet.exit().
        exitFlag = true;
        midlet.exit();
        break;
      }
      case 14: {
        // story scrolls until its end
        stateTicks++;
        // Ends once 2 * stateTicks passes 16 per line plus the screen height, 416 for 13 lines,
        // i.e. at tick 209.
        if (stateTicks << 1 > 16 * STORY.length + 208) {
          startTransition((byte) 4);
        }
        break;
      }
      case 20: {
        // second logo, left after a while or on a key
        if (++stateTicks >= 34 || keyDown) {
          // Second logo, with the same timing, followed by loading.
          gameState = 1;
          stateTicks = 0;
        }
        break;
      }
    }
  }

  /**
   * to spawn, move and collect props
   */
  private void updateProps() {
    // Spawns a prop every 100 ticks, at ticks 50, 150 and so on.
    if (ticks % 100 == 50) {
      spawnProp();
    }
    for (int i = propList.length - 1; i >= 0; i--) {
      if (propList[i][0] == 1) {
        // Age counts ticks, and the frame flips between the kind's two frames every 4 ticks.
        propList[i][3]++;
        if (propList[i][3] % 4 == 0) {
          propList[i][2]++;
        }
        propList[i][2] %= 2;
        // bounce at the screen borders for a while
        if (propList[i][3] > 10 && propList[i][3] < 300) {
          // Between ages 11 and 299 a prop bounces off all four edges by flipping the step of the
          // axis that left the screen; after that it flies out and is freed with a 20 pixel
          // margin.
          if ((propList[i][4] >> 8) - (PROP_SIZE[propList[i][1] << 1] >> 1) < 0
              || (propList[i][4] >> 8) + (PROP_SIZE[propList[i][1] << 1] >> 1) > 176) {
            propList[i][6] = -propList[i][6];
          }
          if ((propList[i][5] >> 8) - (PROP_SIZE[(propList[i][1] << 1) + 1] >> 1) < 0
              || (propList[i][5] >> 8)
                  + (PROP_SIZE[(propList[i][1] << 1) + 1] >> 1) > 208) {
            propList[i][7] = -propList[i][7];
          }
        }
        propList[i][4] += propList[i][6];
        propList[i][5] += propList[i][7];
        // collected by the player
        if (actor[playerActor].status[0] != 3) {
          // Picked up unless the player is exploding, using a 10 by 14 box around the prop's
          // centre.
          if (Sprite.collidesWithRect(actor[playerActor], 0,
              (propList[i][4] >> 8) - 5, (propList[i][5] >> 8) - 7, 10, 14)) {
            pickedItem = propList[i][1];
            propList[i][0] = 0;
          }
        }
        if (!isOnScreen(propList[i][4] >> 8, propList[i][5] >> 8,
            PROP_SIZE[propList[i][1] << 1], PROP_SIZE[(propList[i][1] << 1) + 1],
            20)) {
          propList[i][0] = 0;
        }
      }
    }
    // Every pickup scores PROP_SCORE. Kinds 0, 1 and 2 switch to base weapons 0, 2 and 4, and kind
    // 3 counts toward the item bonus.
    if (pickedItem != -1) {
      score += PROP_SCORE[pickedItem];
      switch (pickedItem) {
        case 0:
          shotType = 0;
          break;
        case 1:
          shotType = 2;
          break;
        case 2:
          shotType = 4;
          break;
        case 3:
          itemCount++;
          // E.g. the 99th collected item resets the count to 0 and adds 10000.
          if (itemCount >= 99) {
            itemCount = 0;
            score += 10000;
          }
          break;
      }
      pickedItem = -1;
    }
  }

  /**
   * to load high scores and settings
   */
  private void loadRecords() {
    // Opens or creates the store, writes the defaults when it is empty, then reads record 1 back.
    // Any failure is swallowed, leaving the fields as far as they were filled.
    try {
      highScoreNames = new String[highScoreCount];
      // One slot more than the count.
      highScores = new int[highScoreCount + 1];
      rs = RecordStore.openRecordStore(recordStoreName, true);
      if (rs.getNumRecords() == 0) {
        createDefaultRecords();
        rs = RecordStore.openRecordStore(recordStoreName, true);
      }
      byte[] byteData = rs.getRecord(1);
      ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
      DataInputStream dis = new DataInputStream(bais);
      // The stored count replaces the field.
      highScoreCount = dis.readByte();
      for (int i = 0; i < highScoreCount; i++) {
        highScores[i] = dis.readInt();
      }
      // The sound byte follows the scores, and 0 turns music on.
      soundSetting = dis.readByte();
      soundEnabled = soundSetting == 0;
      // close input streams
      bais.close();
      dis.close();
      // close record store
      rs.closeRecordStore();
    } catch (Exception err) {
    }
  }

  /**
   * to reset the stage and release its resources
   */
  private void releaseStage() {
    // turn off the flags
    finishStage = false;
    // Called when a stage ends and when the main menu is entered from a game. Resets per-stage
    // flags and counters, drops every stage image and both actors, closes the music player and
    // requests garbage collection.
    winGame = false;
    loseGame = false;
    bossStarted = false;
    stateTicks = 0;
    ticks = 0;
    flashTicks = 0;
    bossMovingLeft = true;
    bossMovingRight = false;
    // set all images to null
    infoImgs = null;
    cachedImg = null;
    buttonImg = null;
    digitImg = null;
    redDotImg = null;
    propImg = null;
    bombImg = null;
    bossBulletImg = null;
    playerBulletImg = null;
    backgroundImg = null;
    subMenuImg = null;
    // delete boss and player actor
    actor = null;
    // release the player
    if (player != null) {
      // The closed player is dropped; stage loading creates a new one.
      player.close();
      player = null;
    }
    System.gc();
  }

  /**
   * to start again from the first stage
   */
  private void resetProgress() {
    // Back to stage 1 with no score, no items and the base weapon.
    stage = 1;
    score = 0;
    itemCount = 0;
    shotType = 0;
  }

  /**
   * running in main thread
   */
  public final void run() {
    // One frame per pass: update, unless a transition holds it; key handling; a repaint that
    // serviceRepaints waits for, so paint and update don't overlap; then sleep for whatever
    // remains of 60 ms. Any exception ends the loop silently.
    try {
      while (!exitFlag) {
        frameStartTime = System.currentTimeMillis();
        if (updateRunning) {
          update();
        }
        // check keyboards action
        if (keyDown && keyDelay == 0) {
          handleKeys();
        }
        if (keyDelay > 0) {
          keyDelay--;
        }
        repaint();
        serviceRepaints();
        // wait for the rest of the frame
        frameElapsed = System.currentTimeMillis() - frameStartTime;
        // A frame that took 60 ms or more starts the next one at once.
        if (frameElapsed < 60L) {
          Thread.sleep(60L - frameElapsed);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * save high scores and settings
   */
  private void saveSettings() {
    // delete
    try {
      // The whole store is deleted and rebuilt with one record; a failed delete, such as for a
      // missing store, is ignored.
      RecordStore.deleteRecordStore(recordStoreName);
    } catch (RecordStoreException rre) {
    }
    // recreate
    try {
      rs = RecordStore.openRecordStore(recordStoreName, true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeByte(highScoreCount);
      for (int i = 0; i < highScoreCount; i++) {
        dos.writeInt(highScores[i]);
      }
      // Same layout as in createDefaultRecords, but with the current sound choice.
      dos.writeByte(soundSetting);
      byte[] byteData = baos.toByteArray();
      rs.addRecord(byteData, 0, byteData.length);
      // close output streams
      baos.close();
      dos.close();
      // close record store
      rs.closeRecordStore();
    } catch (Exception err) {
    }
  }

  /**
   * change to the next screen when the screen is covered
   */
  private void finishTransition() {
    // randomly select one of the internal styles for the fade out
    transitionStyle = (byte) (randomInRange(0, 5) * 2 + 1);
    // Called from paintTransition once a closing style covers the screen. It picks an odd opening
    // style, resets the counters and switches state, while update stays halted until the opening
    // ends.
    animation = 0;
    stateTicks = 0;
    gameState = nextState;
    // Only menus use the stored sub screen.
    switch (nextState) {
      case 3: {
        subState = nextSubState;
        break;
      }
    }
  }

  /**
   * returning from a hidden state, a game goes to the pause menu
   */
  public void showNotify() {
    // Called when the canvas is shown again. A game that was hidden comes back as the pause menu,
    // with the game images freed, the pause images loaded and the music stopped; other states
    // resume as they were.
    if (gameState == 12) {
      if (stateBeforeHide == 5) {
        backgroundImg = null;
        bombImg = null;
        loadSubMenuImages();
        stopMusic();
      }
      gameState = stateBeforeHide == 5 ? 6 : stateBeforeHide;
    }
  }

  /**
   * compute the sin value of a angle
   * @param v angle
   * @return sin(v)*256
   */
  public final int sin(int v) {
    // Sine is odd, so the sign of v is kept in sign and the table is read with the absolute
    // remainder. Java's % keeps the sign of v. Examples: sin(-30) gives sign -1 and angle 30, so
    // -127. sin(200) gives -SIN[20] = -87. sin(-450) gives angle 90 and sign -1, so -256.
    int sign = v < 0 ? -1 : 1;
    int angle = Math.abs(v % 360);
    if (angle <= 90) {
      return SIN[angle] * sign;
    }
    // The second quadrant mirrors around 90 and the third and fourth negate the first, e.g.
    // sin(135) = SIN[45] = 181 and sin(300) = -SIN[60] = -221.
    if (angle <= 180) {
      return SIN[180 - angle] * sign;
    }
    if (angle <= 270) {
      return -SIN[angle - 180] * sign;
    }
    return -SIN[360 - angle] * sign;
  }

  /**
   * start the game thread
   */
  public final void start() {
    // Each call creates and starts a new thread running run().
    thread = new Thread(this);
    thread.start();
  }

  /**
   * release the game thread
   */
  public final void stop() {
    // Only clears the reference and requests garbage collection; the loop in run() ends through
    // exitFlag or an exception.
    thread = null;
    System.gc();
  }
}
