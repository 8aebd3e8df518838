// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls, written from its callers.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
   /**
    * The flips are MIDP 2.0's region transforms of the whole image, drawn through g.
    */
   public static DirectGraphics getDirectGraphics(final Graphics g) {
      return new DirectGraphics() {
         public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            int transform;
            switch(manipulation) {
            case DirectGraphics.FLIP_HORIZONTAL:
               transform = Sprite.TRANS_MIRROR;
               break;
            case DirectGraphics.FLIP_VERTICAL:
               transform = Sprite.TRANS_MIRROR_ROT180;
               break;
            case DirectGraphics.ROTATE_180:
               transform = Sprite.TRANS_ROT180;
               break;
            // Nokia's API combines OR-ed manipulations; this stub draws those unflipped.
            default:
               transform = Sprite.TRANS_NONE;
            }

            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
         }
      };
   }
}
