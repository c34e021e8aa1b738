/*
 * Runs a logo and title splash, then a 2x2 character picker, both painted through the owning
 * canvas. A 400 ms timer calls tick, which advances step, flips blink and repaints; paint and
 * onInput branch on state and step. In state 1, FIRE once step reaches 6 returns control through
 * resumeGame. start switches to state 2, where confirming a cell leads, three ticks later, to
 * startGame.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements Screen {
    private Image logoImage;
    private Image splashImage;
    private Image charactersImage;
    private Image backgroundImage;
    private boolean blink;
    private boolean confirmed;
    private Timer timer;
    private Game midlet;
    private int step;
    private int state;
    private int selectedMode;
    private int cellX;
    private int cellY;
    private GameCanvas canvas;

    public SplashScreen(Game midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.blink = true;
        // With step at 1, the logo stays up until the fourth tick lifts step to 5, about 1.6 s.
        this.state = 1;
        this.step = 1;
        this.loadImages();
    }

    private void loadImages() {
        try {
            this.logoImage = Image.createImage("/game/nokia.png");
            this.splashImage = Image.createImage("/game/splash.png");
            this.charactersImage = Image.createImage("/game/characters.png");
            this.backgroundImage = Image.createImage("/game/bg.png");
            // The timer starts only if all four images load.
            this.startTimer();
        } catch (Exception exception) {
        }

    }

    public void start(int mode) {
        this.selectedMode = mode;
        this.state = 2;
        this.step = 0;
        this.cellY = 0;
        this.cellX = 0;
        this.confirmed = false;
        this.startTimer();
    }

    private void startTimer() {
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, 400L, 400L);
    }

    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }

        this.timer = null;
    }

    final void tick() {
        // Step stops at 6. Reaching it drops the logo and sets blink false, which the toggle below
        // turns back to true, so the prompt shows on that frame.
        if (this.state == 1 && this.step < 6) {
            ++this.step;
            if (this.step == 6) {
                this.logoImage = null;
                this.blink = false;
                this.midlet.playSound(Game.encodedText1, false);
            }
        } else if (this.state == 2 && this.step < 3 && this.confirmed) {
            ++this.step;
            if (this.step == 3) {
                this.midlet.startGame(this.selectedMode, (this.cellY << 1) + this.cellX);
                this.stopTimer();
            }
        }

        this.blink = !this.blink;
        this.repaint();
    }

    public void paint(Graphics g) {
        try {
            if (this.state == 1 && this.step < 5) {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                // Anchor 33 is HCENTER|BOTTOM, so the logo's bottom edge sits on the vertical
                // midpoint.
                g.drawImage(this.logoImage, this.getWidth() >> 1, this.getHeight() >> 1, 33);
            } else {
                g.drawImage(this.backgroundImage, 0, 0, 20);
                if (this.state == 1) {
                    g.drawImage(this.splashImage, this.getWidth() >> 1, 46, 17);
                } else {
                    g.drawImage(this.charactersImage, this.getWidth() >> 1, this.getHeight() >> 1, 3);
                }

                // Once confirmed, the overlay is drawn on every frame rather than only on blink
                // frames.
                if (this.blink || this.confirmed) {
                    int cells;
                    int column;
                    int row;
                    if (this.state == 1) {
                        g.setFont(Game.boldFont);
                        // The prompt is centred on x 88. For a string 60 pixels wide, column is 58
                        // and the box starts at 56 with width getWidth() − 112, which is symmetric
                        // on a 176-pixel canvas.
                        column = 88 - (g.getFont().stringWidth(Game.getText(2)) >> 1);
                        g.setColor(16777215);
                        g.fillRect(column - 2, 150, this.getWidth() - (column - 2 << 1), 20);
                        g.setColor(0);
                        g.drawRect(column - 2, 150, this.getWidth() - (column - 2 << 1), 20);
                        g.drawString(Game.getText(2), column, 154, 20);
                    } else if (this.state != 2 || this.confirmed) {
                        // Cover every character cell except the chosen one
                        for(cells = 0; cells < 2; ++cells) {
                            for(row = 0; row < 2; ++row) {
                                if (cells != this.cellX || row != this.cellY) {
                                    column = cells * (this.getWidth() >> 1);
                                    int cellRow = row * (this.getHeight() >> 1);
                                    // Each cell is a quarter of the canvas. The extra pixel lets
                                    // the floored halves still reach the far edge.
                                    g.setClip(column, cellRow, (this.getWidth() >> 1) + 1, (this.getHeight() >> 1) + 1);
                                    g.drawImage(this.backgroundImage, 0, 0, 20);
                                }
                            }
                        }
                    } else {
                        // Before confirmation, blink frames paint background over the chosen 64x64
                        // square so that character flashes. Column 1, row 0 puts the square at
                        // (90, 40).
                        cells = 24 + this.cellX * 66;
                        row = 40 + this.cellY * 66;
                        g.setClip(cells, row, 64, 64);
                        g.drawImage(this.backgroundImage, 0, 0, 20);
                    }
                }
            }
        } catch (Exception exception) {
        }

    }

    public void onInput(int keyCode, int action) {
        switch(this.state) {
        case 1:
            if (action == 8 && this.step == 6) {
                this.stopTimer();
                this.midlet.stopSound();
                this.midlet.resumeGame();
            }
            break;
        case 2:
            if (this.confirmed) {
                return;
            }

            // Key code -6 confirms like FIRE, while -7 leaves through resumeGame without starting
            // a game.
            if (keyCode != -6 && action != 8) {
                if (keyCode == -7) {
                    this.splashImage = null;
                    this.midlet.resumeGame();
                    this.stopTimer();
                    return;
                }

                // With only two rows and two columns, any vertical action flips the row and any
                // horizontal one flips the column.
                if (action != 1 && action != 6) {
                    if (action != 2 && action != 5) {
                        return;
                    }

                    this.cellX = this.cellX == 1 ? 0 : 1;
                    this.repaint();
                } else {
                    this.cellY = this.cellY == 1 ? 0 : 1;
                    this.repaint();
                }
            } else {
                this.confirmed = true;
                this.repaint();
            }
        }

    }

    public void onInputRelease(int keyCode, int action) {
    }

    /**
     * Size and repainting come from the canvas, since this screen is not itself drawable.
     */
    public int getWidth() {
        return this.canvas.getWidth();
    }

    public int getHeight() {
        return this.canvas.getHeight();
    }

    public void repaint() {
        this.canvas.repaint();
    }

    public void hideNotify() {
    }

    public void showNotify() {
    }
}
