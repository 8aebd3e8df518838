// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls, written from its callers.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
   int FLIP_HORIZONTAL = 8192;
   int FLIP_VERTICAL = 16384;
   /**
    * Nokia's interface also defines ROTATE_90 and ROTATE_270, missing here.
    */
   int ROTATE_180 = 180;

   /**
    * Draws the whole image flipped: FLIP_HORIZONTAL mirrors it left to right, FLIP_VERTICAL top to
    * bottom, and ROTATE_180 turns it half round. Any other value draws it as it is.
    */
   void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
