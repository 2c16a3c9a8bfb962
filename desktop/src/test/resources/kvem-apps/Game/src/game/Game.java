package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new Form("Game"));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
