/*
 * Runs the game inside MicroEmulator's Headless host and gives the tests a small API over it. The
 * API starts or restarts the MIDlet, sends keys through the host's display, and reads pixels from
 * the host's display image. It also reads, writes and calls the game's fields and methods by
 * reflection. startAgain fills the static screen field with the current GameScreen object, and
 * get, set, num and call without a target all use it, so they work only after a start. waitFor
 * polls a condition every 20 ms for up to 20 s and fails with the given description; every wait in
 * the tests rests on it.
 */
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The phone for the tests: MicroEmulator's Headless host with its own MIDlet class loader and an
 * in-memory record store. The game's classes come from that loader, so their fields are read and
 * set by reflection, and keys reach the screen through the host's display, as a phone's do.
 */
final class Phone {
   /**
    * Negative key codes for the arrows, the centre and the two soft keys. Digit keys are sent by
    * the tests as their character codes, such as 52, 53 and 54.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   /**
    * Headless.main runs once per JVM; every later start reuses that host.
    */
   private static boolean hostStarted;
   static Object screen;

   /** Starts the game on a phone whose record store holds nothing yet. */
   static void start() {
      // The first start has no store to delete, and a missing store throws, which is ignored.
      if (hostStarted) {
         try {
            RecordStore.deleteRecordStore("sky12");
         } catch (RecordStoreException none) {
         }
      }
      startAgain();
   }

   /** Starts the game as the host does, anew each time: its classes start from their first state. */
   static void startAgain() {
      if (hostStarted) {
         ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      } else {
         Headless.main(new String[] {"skyMIDlet"});
         hostStarted = true;
      }
      // The game's screen appears some time after the start. It is matched by class name because
      // the class comes from the MIDlet loader, not the test's.
      waitFor("the game's screen", () -> {
         screen = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
         return screen != null && screen.getClass().getName().equals("GameScreen");
      });
   }

   /** Starts the game and goes the player's way to the main menu. */
   static void toMainMenu() {
      start();
      skipToMainMenu();
   }

   static void skipToMainMenu() {
      // State 0 is the logo, and the centre key skips it.
      waitFor("the logo", () -> state() == 0);
      press(CENTRE);
      waitFor("the main menu", () -> menu(0));
   }

   /** From the main menu through the story to the fighter's first move in stage 1. */
   static void toPlay() {
      toMainMenu();
      press(CENTRE);
      waitFor("the story", () -> settled(14));
      press(RIGHT_SOFT);
      waitFor("the fighter flown in", () -> settled(5) && (Boolean) get("bossStarted"));
   }

   /** Starts the game and ends its thread at the logo: a test then calls the game's code itself. */
   static void idle() {
      start();
      Thread thread = (Thread) get("thread");
      set("exitFlag", true);
      try {
         thread.join(5000);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static int state() {
      return num("gameState");
   }

   /** The menu screen shows: 0 main menu, 2 settings, 3 help, 4 credits. */
   static boolean menu(int subState) {
      return settled(3) && num("subState") == subState;
   }

   /** The screen shows state and takes keys again. */
   static boolean settled(int state) {
      return state() == state && (Boolean) get("transitionFinished");
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** Holds a key for three frames, then waits out the menus' key delay. */
   static void press(int key) {
      // Three frames in 180 ms means a frame of about 60 ms.
      hold(key, 180);
      sleep(360);
   }

   static void hold(int key, long ms) {
      display().keyPressed(key);
      sleep(ms);
      display().keyReleased(key);
   }

   /** The colour that the host shows at x, y. */
   static int pixel(int x, int y) {
      // The host's display image holds what was last shown. The alpha byte is masked off so
      // results compare with 0xRRGGBB values.
      J2SEMutableImage shown = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
            .getDisplayImage();
      return ((BufferedImage) shown.getImage()).getRGB(x, y) & 0xffffff;
   }

   /** The fighter (0) or the boss (1). */
   static Object actor(int which) {
      return ((Object[]) get("actor"))[which];
   }

   /** The fighter's or the boss's state (status 0) or hit points (hitPoints 0). */
   static int[] aux(int which, String name) {
      return (int[]) get(actor(which), name);
   }

   static void waitFor(String what, BooleanSupplier done) {
      long end = System.currentTimeMillis() + 20000;
      while (!done.getAsBoolean()) {
         // Fails the test with the description once 20 s pass without the condition holding.
         assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
         sleep(20);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static Object get(String name) {
      return get(screen, name);
   }

   static void set(String name, Object value) {
      set(screen, name, value);
   }

   static int num(String name) {
      return num(screen, name);
   }

   static int num(Object target, String name) {
      // Number covers byte, short and int fields alike, so a byte field such as stage reads as an
      // int.
      return ((Number) get(target, name)).intValue();
   }

   static Object get(Object target, String name) {
      try {
         // getDeclaredField searches only the object's own class, not its superclasses.
         return field(target.getClass(), name).get(target);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   static void set(Object target, String name, Object value) {
      try {
         field(target.getClass(), name).set(target, value);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   static Object call(String name, Object... args) {
      return call(screen, name, args);
   }

   /** Calls one of the game's own methods, found by its name and its number of arguments. */
   static Object call(Object target, String name, Object... args) {
      try {
         // A Class target is for static methods, whose receiver invoke ignores.
         Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
         for (Method m : type.getDeclaredMethods()) {
            // The first declared method with that name and argument count wins. Boxed arguments
            // such as Integer are unwrapped by invoke to match int parameters.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
               m.setAccessible(true);
               return m.invoke(target, args);
            }
         }
         throw new NoSuchMethodException(name);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   /** One of the game's classes, as the host's MIDlet class loader has it. */
   static Class<?> gameClass(String name) {
      try {
         // Loads through the screen's loader so the class is the one the running game uses.
         return Class.forName(name, true, screen.getClass().getClassLoader());
      } catch (ClassNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   /** A new object of one of the game's classes, through its constructor of that many arguments. */
   static Object make(String className, Object... args) {
      try {
         for (Constructor<?> c : gameClass(className).getDeclaredConstructors()) {
            // The first constructor with that many parameters wins.
            if (c.getParameterCount() == args.length) {
               c.setAccessible(true);
               return c.newInstance(args);
            }
         }
         throw new NoSuchMethodException(className);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   private static Field field(Class<?> type, String name) throws NoSuchFieldException {
      Field f = type.getDeclaredField(name);
      // Opens private fields to reading and writing.
      f.setAccessible(true);
      return f;
   }
}
