import javax.microedition.lcdui.Graphics;

/**
 * Calls every screen answers: key input, painting, per-tick update and lifecycle.
 */
public interface Screen {

    public abstract void onInput(int keyX, int keyY);
    
    public abstract void onInputRelease(int keyX, int keyY);

    public abstract void paint(Graphics g);

    public abstract void update();

    public abstract void reset();

    public abstract void finish();

    public abstract int getScore();
    
    public abstract int getState();
}
