/*
 * Draws and animates a sprite built from rectangles cut out of one image, and tests its hit boxes
 * for overlap. The constructor reads source rectangles, frames that place those rectangles, and
 * sequences that list frame indices. paint finds the current frame through sequenceIndex and
 * frameIndex, and setSequence, nextFrame and advanceFrame move those two indices. offsetX and
 * offsetY position both the drawing and the boxes that setBox fills and collides compares.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   public boolean active;
   private byte[][] sequences;
   /**
    * One row per box, holding x and y relative to the offset, then width and height; only the
    * data-file constructor allocates these rows.
    */
   public int[][] boxes;
   public byte boxCount;
   private byte sequenceIndex;
   private byte frameIndex;
   public int[] status;
   public int[] hitPoints;

   private byte[][] frames;
   public int offsetX = 0;
   public int speedX;
   public short height;
   public int offsetY = 0;
   public int speedY;
   public boolean visible;
   public short width;
   private short[] sourceRects;
   private Image image;

   public Sprite(String imagePath, String dataPath, byte boxCount) {
      this.speedX = 0;
      this.speedY = 0;
      this.visible = true;
      this.active = true;
      this.image = GameScreen.loadImage(imagePath);

      try {
         InputStream input = "a".getClass().getResourceAsStream(dataPath);
         DataInputStream stream = new DataInputStream(input);
         // The data starts with a short count of source rectangles, each stored as four shorts.
         this.sourceRects = new short[stream.readShort() * 4];

         int i;
         for(i = 0; i < this.sourceRects.length / 4; ++i) {
            // x, y, width, height of each source rectangle
            this.sourceRects[i * 4 + 0] = stream.readShort();
            this.sourceRects[i * 4 + 1] = stream.readShort();
            this.sourceRects[i * 4 + 2] = stream.readShort();
            this.sourceRects[i * 4 + 3] = stream.readShort();
         }

         i = stream.readShort();
         this.frames = new byte[i][];

         int j;
         int k;
         for(j = 0; j < i; ++j) {
            // Each frame is a byte count of parts followed by four bytes per part: rectangle
            // index, flip code, x offset and y offset.
            k = stream.readByte();
            this.frames[j] = new byte[k * 4];
            stream.readFully(this.frames[j], 0, this.frames[j].length);
         }

         j = stream.readShort();
         this.sequences = new byte[j][];

         for(k = 0; k < j; ++k) {
            // Each sequence is a byte length followed by that many frame indices.
            byte length = stream.readByte();
            this.sequences[k] = new byte[length];
            stream.readFully(this.sequences[k], 0, length);
         }

         input.close();
         stream.close();
      } catch (Exception e) {
      }

      // This runs even when reading failed, so boxes exist after this constructor while any arrays
      // that were not read stay null.
      this.boxCount = boxCount;
      this.boxes = new int[this.boxCount][4];
   }

   public Sprite() {
      this.speedX = 0;
      this.speedY = 0;
      this.visible = true;
      this.active = true;
   }

   public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Edges are inclusive, so boxes that only touch count as intersecting; for example x1 0 with
      // w1 10 and x2 10 overlap.
      return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
   }

   public final int getSequenceFrame(int sequence) {
      return this.sequences[sequence][this.frameIndex];
   }

   public final void move(int dx, int dy) {
      this.offsetX += dx;
      this.offsetY += dy;
   }

   public final void nextFrame() {
      ++this.frameIndex;
      // Wraps to the first frame after the last one, so the sequence loops.
      if (this.frameIndex >= this.sequences[this.sequenceIndex].length) {
         this.frameIndex = 0;
      }
   }

   public final boolean advanceFrame() {
      // Unlike nextFrame, this stops on the last frame and returns true there without advancing,
      // so callers can tell when an animation has finished.
      if (this.frameIndex < this.sequences[this.sequenceIndex].length - 1) {
         ++this.frameIndex;
         return false;
      } else {
         return true;
      }
   }

   public final void paint(Graphics g, DirectGraphics dg) {
      if (this.visible) {
         int imageWidth = this.image.getWidth();
         int imageHeight = this.image.getHeight();
         byte[] frame = this.frames[this.sequences[this.sequenceIndex][this.frameIndex]];

         for(int i = 0; i < frame.length; i += 4) {
            byte rectIndex = frame[i + 0];
            byte flip = frame[i + 1];
            int transform = 0;
            int srcX = this.sourceRects[rectIndex * 4 + 0];
            int srcY = this.sourceRects[rectIndex * 4 + 1];
            short srcWidth = this.sourceRects[rectIndex * 4 + 2];
            short srcHeight = this.sourceRects[rectIndex * 4 + 3];
            int drawX = this.offsetX + frame[i + 2];
            int drawY = this.offsetY + frame[i + 3];
            // For a horizontal flip the frame's x offset marks the right edge of the part, so the
            // left edge moves back by the part's width.
            if (flip == 1) {
               drawX -= srcWidth;
            }

            switch(flip) {
            case 1:
               transform = DirectGraphics.FLIP_HORIZONTAL;
               // The transform applies to the whole image, so the source rectangle is mirrored
               // inside it; with image width 100, srcX 10 and width 20, the flipped rectangle
               // starts at 70.
               srcX = imageWidth - srcX - srcWidth;
               break;
            case 2:
               transform = DirectGraphics.FLIP_VERTICAL;
               srcY = imageHeight - srcY - srcHeight;
               break;
            case 3:
               transform = DirectGraphics.ROTATE_180;
               srcX = imageWidth - srcX - srcWidth;
               srcY = imageHeight - srcY - srcHeight;
               break;
            default:
               // Any other code draws the part unflipped.
               flip = 0;
            }

            // The whole image is drawn shifted so the source rectangle lands at drawX, drawY, and
            // the clip hides everything else.
            g.setClip(drawX, drawY, srcWidth, srcHeight);
            if (flip == 0) {
               g.drawImage(this.image, drawX - srcX, drawY - srcY, Graphics.LEFT | Graphics.TOP);
            } else {
               dg.drawImage(this.image, drawX - srcX, drawY - srcY, Graphics.LEFT | Graphics.TOP, transform);
            }

            // Resets the clip to a fixed 176 by 208 rectangle at the origin before the next part.
            g.setClip(0, 0, 176, 208);
         }

         if (GameScreen.debugMode) {
            this.drawBoxes(g);
         }

      }
   }

   public final void drawBoxes(Graphics g) {
      for(int i = this.boxCount - 1; i >= 0; --i) {
         // Colour per box index: 0 gives 0xFFFFFF, 1 gives 0x00FFFF, 2 gives 0x0000FF, and 3 or
         // more give black.
         g.setColor(0xFFFFFF >>> 8 * i);
         g.drawRect(this.offsetX + this.boxes[i][0], this.offsetY + this.boxes[i][1], this.boxes[i][2], this.boxes[i][3]);
      }

   }

   public final void setBox(byte index, int x, int y, int w, int h) {
      this.boxes[index][0] = x;
      this.boxes[index][1] = y;
      this.boxes[index][2] = w;
      this.boxes[index][3] = h;
   }

   public final void setSequence(int sequence) {
      this.sequenceIndex = (byte)sequence;
      // Keeps the current frame position modulo the new sequence's length; frame 5 with a new
      // length of 3 becomes frame 2.
      this.frameIndex = (byte)(this.frameIndex % this.sequences[this.sequenceIndex].length);
   }

   public final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public final void setSize(int width, int height) {
      this.width = (short)width;
      this.height = (short)height;
   }

   public static final boolean collides(Sprite first, int firstBox, Sprite second, int secondBox) {
      // Both sprites must be active, and each box is shifted by its sprite's offset before the
      // inclusive overlap test.
      return first.active && second.active ? intersects(first.offsetX + first.boxes[firstBox][0], first.offsetY + first.boxes[firstBox][1], first.boxes[firstBox][2], first.boxes[firstBox][3], second.offsetX + second.boxes[secondBox][0], second.offsetY + second.boxes[secondBox][1], second.boxes[secondBox][2], second.boxes[secondBox][3]) : false;
   }

   public static final boolean collidesWithRect(Sprite sprite, int box, int x, int y, int w, int h) {
      return sprite.active ? intersects(sprite.offsetX + sprite.boxes[box][0], sprite.offsetY + sprite.boxes[box][1], sprite.boxes[box][2], sprite.boxes[box][3], x, y, w, h) : false;
   }
}
