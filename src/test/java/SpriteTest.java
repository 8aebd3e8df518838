/*
 * Each test reaches the game's Sprite only through Phone. make builds an instance, set and get
 * write and read its fields, and call runs its methods, so the tests fix the field layouts that
 * painting, frame stepping and collision all read. Phone.idle runs once before any test. A
 * sprite's table ties flat four-short source rectangles to per-frame byte rows, whose first two
 * entries are a rectangle index and a flip value, and to sequences that list frame numbers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the game's frame-table sprites: reading a table, drawing its flipped pieces, stepping
 * through sequences and colliding.
 */
public class SpriteTest {
   @BeforeClass
   public static void idle() {
      Phone.idle();
   }

   /**
    * Pairs an image with the table of the same name at the resource root; for example, actor gives
    * /actor.png and /actor.bin.
    */
   static Object sprite(String name) {
      return Phone.make("Sprite", "/" + name + ".png", "/" + name + ".bin", (byte) 1);
   }

   @Test
   public void theTableIsReadAsRectanglesFramesAndSequences() {
      Object actor = sprite("actor");
      assertArrayEquals(new short[] { 0, 0, 20, 29 }, (short[]) Phone.get(actor, "sourceRects"));
      byte[][] frames = (byte[][]) Phone.get(actor, "frames");
      assertEquals(3, frames.length);
      // The last two entries, -10 and -14, are minus half of the 20 by 29 rectangle, rounded
      // toward zero.
      assertArrayEquals(new byte[] { 0, 0, -10, -14 }, frames[2]);
      assertArrayEquals(new byte[][] { { 0 }, { 1 }, { 2 } }, (byte[][]) Phone.get(actor, "sequences"));
      assertEquals(20, ((Image) Phone.get(actor, "image")).getWidth());
   }

   @Test
   public void eachFlipDrawsThePieceMirroredFromItsMirroredSource() {
      // a 4 x 2 image of eight colours; the piece is its middle two columns
      int[] colours = { 0x110000, 0x220000, 0x330000, 0x440000, 0x005500, 0x006600, 0x007700, 0x008800 };
      Image image = Image.createRGBImage(colours, 4, 2, false);
      // flip: the colours then at (8, 10), (9, 10), (10, 10), (11, 10) and (10, 11)
      int[][] cases = {
            { 0, -1, -1, 0x220000, 0x330000, 0x006600 },
            { 1, 0x330000, 0x220000, -1, -1, -1 },
            { 2, -1, -1, 0x006600, 0x007700, 0x220000 },
            { 3, -1, -1, 0x007700, 0x006600, 0x330000 },
            { 7, -1, -1, 0x220000, 0x330000, 0x006600 } };
      // Flip 0 puts the 2 by 2 piece at x 10 to 11 and y 10 to 11. Flip 1 mirrors it into x 8 to
      // 9, left of the offset. Flip 2 swaps its rows, flip 3 turns it half round, and 7 draws it
      // as flip 0 does.
      for (int[] c : cases) {
         Object piece = Phone.make("Sprite");
         Phone.set(piece, "image", image);
         Phone.set(piece, "sourceRects", new short[] { 1, 0, 2, 2 });
         Phone.set(piece, "frames", new byte[][] { { 0, (byte) c[0], 0, 0 } });
         Phone.set(piece, "sequences", new byte[][] { { 0 } });
         Phone.set(piece, "offsetX", 10);
         Phone.set(piece, "offsetY", 10);
         // A new mutable image starts all white, so any probed pixel that the piece misses reads
         // 0xffffff, which is what -1 in a case stands for.
         Image screen = Image.createImage(20, 20);
         Graphics g = screen.getGraphics();
         // paint takes both the plain Graphics and a DirectGraphics that draws through it.
         Phone.call(piece, "paint", g, Phone.call(Phone.gameClass("com.nokia.mid.ui.DirectUtils"), "getDirectGraphics", g));
         int[] seen = new int[5];
         int[][] at = { { 8, 10 }, { 9, 10 }, { 10, 10 }, { 11, 10 }, { 10, 11 } };
         for (int i = 0; i < at.length; i++) {
            screen.getRGB(seen, i, 1, at[i][0], at[i][1], 1, 1);
            // getRGB returns ARGB, so the alpha byte is dropped before comparing.
            seen[i] &= 0xffffff;
            int expected = c[i + 1] == -1 ? 0xffffff : c[i + 1];
            assertEquals("flip " + c[0] + " at " + at[i][0] + ", " + at[i][1], expected, seen[i]);
         }
      }
   }

   @Test
   public void framesStepWrapIntoANewSequenceAndStopOnTheLast() {
      Object boss = sprite("boss5");
      Phone.call(boss, "setSequence", 1);
      for (int i = 0; i < 5; i++) {
         Phone.call(boss, "nextFrame");
      }
      // The five steps under sequence 1 leave index 5, which setSequence keeps; sequence 3 has
      // three frames, so lookup wraps it to index 2, frame 18.
      Phone.call(boss, "setSequence", 3);
      assertEquals("index 5 in a sequence of 3 is 2", 18, Phone.call(boss, "getSequenceFrame", 3));
      // One more step wraps past the last index back to the first frame, 16.
      Phone.call(boss, "nextFrame");
      assertEquals(16, Phone.call(boss, "getSequenceFrame", 3));
      Phone.call(boss, "setSequence", 2);
      // advanceFrame reports false on each of the first three steps and true on the fourth, after
      // which the lookup gives the last frame, 15, instead of wrapping.
      for (int i = 0; i < 3; i++) {
         assertEquals(false, Phone.call(boss, "advanceFrame"));
      }
      assertEquals(true, Phone.call(boss, "advanceFrame"));
      assertEquals(15, Phone.call(boss, "getSequenceFrame", 2));
   }

   @Test
   public void collisionsCountTouchingEdgesAndOnlyActiveSprites() {
      Class<?> type = Phone.gameClass("Sprite");
      // Edges count as touching: a 10 by 10 box at the origin meets one starting at (10, 10), but
      // not one starting at x 11.
      assertEquals(true, Phone.call(type, "intersects", 0, 0, 10, 10, 10, 10, 5, 5));
      assertEquals(false, Phone.call(type, "intersects", 0, 0, 10, 10, 11, 0, 5, 5));
      Object first = Phone.make("Sprite");
      Object second = Phone.make("Sprite");
      Phone.set(first, "boxes", new int[][] { { -4, -4, 8, 8 } });
      Phone.set(second, "boxes", new int[][] { { 0, 0, 8, 8 } });
      // Boxes are shifted by the sprite's offset: on x the first spans -4 to 4 and the second 4 to
      // 12, so they share the edge x = 4.
      Phone.set(second, "offsetX", 4);
      assertEquals(true, Phone.call(type, "collides", first, 0, second, 0));
      // The 1 by 1 rect at (4, 4) touches the first box's corner.
      assertEquals(true, Phone.call(type, "collidesWithRect", first, 0, 4, 4, 1, 1));
      // Clearing active on either sprite turns collisions off, even for a rect at (0, 0) inside
      // the first box.
      Phone.set(second, "active", false);
      assertEquals(false, Phone.call(type, "collides", first, 0, second, 0));
      Phone.set(first, "active", false);
      assertEquals(false, Phone.call(type, "collidesWithRect", first, 0, 0, 0, 1, 1));
   }
}
