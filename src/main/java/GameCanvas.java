/*
 * A full-screen Nokia canvas that hands painting, key presses and releases (each with its game
 * action) and visibility changes to whichever Screen is current. When no screen is set, all of
 * these do nothing. setScreen keeps the hide/show calls paired across a swap.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
    private Screen screen;
    private Game midlet;

    public GameCanvas(Game midlet) {
        this.midlet = midlet;
    }

    protected void paint(Graphics g) {
        if (screen != null) {
            screen.paint(g);
        }

    }

    /**
     * The outgoing screen is hidden before the swap, and the incoming one is shown before the
     * repaint.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.hideNotify();
        }

        this.screen = screen;
        if (this.screen != null) {
            this.screen.showNotify();
        }

        this.repaint();
    }

    public void keyPressed(int keyCode) {
        if (screen != null) {
            screen.onInput(keyCode, this.getGameAction(keyCode));
        }

    }

    public void keyReleased(int keyCode) {
        if (screen != null) {
            screen.onInputRelease(keyCode, this.getGameAction(keyCode));
        }

    }

    public Screen getScreen() {
        return screen;
    }

    /**
     * The midlet is paused only while a screen is installed, so hiding an empty canvas pauses
     * nothing.
     */
    public void hideNotify() {
        if (screen != null) {
            screen.hideNotify();
            midlet.pauseApp();
        }

    }

    public void showNotify() {
        if (screen != null) {
            screen.showNotify();
        }

    }
}
