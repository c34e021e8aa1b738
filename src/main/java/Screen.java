import javax.microedition.lcdui.Graphics;

/**
 * Calls every screen answers: key input, painting, being shown and hidden, and the canvas size.
 */
public interface Screen {

    public abstract void onInput(int keyCode, int gameAction);
    
    public abstract void onInputRelease(int keyCode, int gameAction);

    public abstract void paint(Graphics g);

    public abstract void showNotify();

    public abstract void hideNotify();

    public abstract void repaint();

    public abstract int getWidth();
    
    public abstract int getHeight();
}
