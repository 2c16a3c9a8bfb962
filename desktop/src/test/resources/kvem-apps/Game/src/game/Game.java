/*
 * A minimal MIDlet for the build test: it shows a form and calls DeviceControl, so its build needs
 * the device API.
 */
package game;

import com.nokia.mid.ui.DeviceControl;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new Form("Game"));
        DeviceControl.setLights(0, 100);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
