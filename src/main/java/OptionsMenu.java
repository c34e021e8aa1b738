/*
 * Draws a menu of labelled checkboxes and tracks which row is selected and which boxes are ticked.
 * The caller moves the selection with wrap-around, flips the selected box, and reads the flags
 * back through getChecked, which returns the live array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionsMenu {
    private String[] labels;
    private boolean[] checked;
    private Image tickImage;
    private int selected;

    public OptionsMenu(boolean initialChecked) {
        try {
            this.labels = Game.getMenuLabels(3);
            // Only the first box can start ticked. The labels and flags are set before the image
            // load, so a failed load leaves just the tick image missing.
            this.checked = new boolean[]{initialChecked, false};
            this.selected = 0;
            this.tickImage = Image.createImage("/game/tick.png");
        } catch (Exception exception) {
        }
    }

    public void draw(Graphics g) {
        g.setFont(Game.plainFont);
        for(int i = 0; i < this.labels.length; ++i) {
            if (i == this.selected) {
                g.setColor(0);
                g.fillRect(46, 23 + i * 25, 95, 16);
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }

            g.drawString(this.labels[i], 49, 25 + i * 25, 20);
            if (this.checked[i]) {
                g.setClip(127, 26 + i * 25, 10, 10);
                // The clip holds the tick to a 10-pixel box at x 127. Drawing the image at 117 on
                // the selected row shows its columns 10–19 instead of 0–9.
                g.drawImage(this.tickImage, i == this.selected ? 117 : 127, 26 + i * 25, 20);
                g.setClip(0, 0, 176, 208);
            }

            g.drawRect(126, 25 + i * 25, 11, 11);
        }

        g.setFont(Game.boldFont);
        g.setColor(0);
        // The left soft-key text (34 or 33) follows the selected row's checked state. Anchors 36
        // and 40 pin the two texts to the bottom-left and bottom-right.
        g.drawString(Game.getText(this.checked[this.selected] ? 34 : 33), 2, 206, 36);
        g.drawString(Game.getText(29), 174, 206, 40);
    }

    public void moveUp() {
        --this.selected;
        if (this.selected < 0) {
            this.selected = this.labels.length - 1;
        }

    }

    public void moveDown() {
        ++this.selected;
        if (this.selected == this.labels.length) {
            this.selected = 0;
        }

    }

    public void toggle() {
        this.checked[this.selected] = !this.checked[this.selected];
    }

    public boolean[] getChecked() {
        return this.checked;
    }
}
