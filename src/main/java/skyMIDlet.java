/*
 * Stores itself in a static field, then on the first startApp creates, shows and starts the
 * GameScreen; exit stops that screen, clears the display and ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class skyMIDlet extends MIDlet {
   public Display display = null;
   private GameScreen gameScreen;
   public static skyMIDlet instance;

   public skyMIDlet() {
      instance = this;
   }

   public void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   public void exit() {
      this.gameScreen.stop();
      Display.getDisplay(this).setCurrent(null);
      this.destroyApp(true);
   }

   public void pauseApp() {
   }

   public void startApp() {
      // Only the first call builds the screen, so a later startApp does not create a second one.
      if (this.display == null) {
         this.display = Display.getDisplay(this);
         this.gameScreen = new GameScreen(this);
         this.display.setCurrent(this.gameScreen);
         this.gameScreen.start();
      }

   }
}
