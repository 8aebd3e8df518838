// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what
// the game calls, written from its callers.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen, so the soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {
   /**
    * Unlike Nokia's, addCommand here isn't rejected.
    */
   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
