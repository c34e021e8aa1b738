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
     * The outgoing screen is reset before the swap, and the incoming one is updated before the
     * repaint.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.reset();
        }

        this.screen = screen;
        if (this.screen != null) {
            this.screen.update();
        }

        this.repaint();
    }

    /**
     * Screens receive both the raw code and the game action, testing soft keys by code and arrows
     * by action.
     */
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

    public void hideNotify() {
        if (screen != null) {
            screen.reset();
            midlet.pauseApp();
        }

    }

    public void showNotify() {
        if (screen != null) {
            screen.update();
        }

    }
}
