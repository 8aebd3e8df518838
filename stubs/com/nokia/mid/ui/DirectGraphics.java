// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls, written from its callers.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
   /**
    * Draws the whole image flipped: 8192 mirrors it left to right, 16384 top to bottom, and 180
    * turns it half round. Any other value draws it as it is.
    */
   void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
