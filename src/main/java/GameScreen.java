/*
 * Runs one round of a riding game with two modes: a score mode that counts contacts with a falling
 * ball, and a medal mode that collects bonuses from a block field. A thread from startThread calls
 * update2 about every 91 ms; update2 moves the rider, ball, clouds and block field, scores, and
 * switches the round phase kept in state. onInput and onInputRelease set scrollDir and the jump
 * pose, which update2 then acts on. paint draws the same fields on the GameCanvas passed in, then
 * the panel for the current phase. saveState and restoreState turn the round, ball and block field
 * into comma-separated text and back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The gameplay state machine: scrolling ground, the rider, the ball,
 *  score / bonus tallying and the level progression.
 */
public class GameScreen implements Screen, Runnable {

    // ---- round phases -------------------------------------------------------
    public static final int STATE_START = 0;
    /**
     * startLevel and resetRun set this phase, and paint shows the start message while it holds.
     */
    public static final int STATE_PLAY  = 1;
    /** Delay between two update ticks, in milliseconds. */
    public static final int FRAME_DELAY_MS = 91;

    // ---- tuning / reference values the round reads ----------------------------
    private final int stateMask;
    private final int stateReady;                  // waiting for a key, same value as STATE_PLAY
    private final int stateRunning;                // round in progress
    private final int stateScrolling;              // level cleared, score being tallied
    private final int stateReturning;              // level cleared, rider walking off screen
    private final int stateContinue;               // continue offer with countdown
    private final int stateGameOver;                  // round over
    private final int stateEnd;                    // all levels cleared
    private final int modeScore;                   // score mode
    private final int modeMedal;                   // bonus-collecting mode
    private final int scrollRight;
    private final int scrollStop;
    /**
     * onInput compares the rider frame with maxSteps / 2, which is 2, to choose the jump pose.
     */
    private final int maxSteps;
    private final int groundY;                     // top edge of the ground band
    // ---- plumbing -------------------------------------------------------------
    private Game midlet;
    private GameCanvas display;   // the canvas this screen paints on
    /**
     * Replaced by resetBall on each new level or run, and by restoreState section 1. paint draws
     * it inside a try block, so without a ball the frame's painting stops at that point.
     */
    private Ball ball;

    // ---- round state ----------------------------------------------------------
    private int state;                             // current round phase
    private int mode;                              // modeScore / modeMedal
    private int scrollDir;                         // 0 idle, 1 left, 2 right, 4 jumping
    private int playerX;                           // rider left edge
    private int playerY;                           // rider top edge
    /**
     * Column of the rider sprite sheet: 0-1 walking left, 2 standing, 3-4 walking right, 5-7 jump
     * poses.
     */
    private int frame;
    private int frameWidth;
    /**
     * 24 while on the ground; a jump raises it to 31 until the jump ends.
     */
    private int frameHeight;
    private int distance;                          // running total shown on the result panels
    /**
     * update2 moves the cloud strip one pixel per tick and wraps it to 0 at the strip width. paint
     * draws a second copy one width to the left so no gap shows.
     */
    private int cloudX;
    private int extra;                             // only saved and restored
    private int countdown;                         // continue-screen countdown
    private int hitTimer;                          // frames since the last scoring contact
    /**
     * Selects the sprite sheet and is passed to Ball and BlockField. In score mode the level score
     * is multiplied by charIndex + 1.
     */
    private int charIndex;
    private int level;                             // level 0..9
    /**
     * Starts at 3. In medal mode a landed ball or a faded-block report costs one life. update2
     * checks for zero only in the running phase.
     */
    private int lives;
    private int collected;                         // bonuses collected on this level
    /**
     * Value from the latest blockField.checkHit; a positive value counts as one collected bonus.
     */
    private int lastBonus;
    /**
     * Shared by the jump, the continue countdown and the end panels; each of them resets it to 0
     * on entry.
     */
    private int stateTimer;                        // animation / auto-exit clock
    private int savedFrame;                        // rider frame to restore when a jump lands
    private int score;                             // score on the current level
    private int stepScore;                         // amount already tallied into distance
    /** Vertical offset of the distance line in drawEndPanel(). */
    private int textOffset;

    private int spareW;
    private int spareV;
    private int spareM;
    private int loadedCharacter;   // character whose sprite sheet is in characterImage
    /**
     * The constructor already loads /bg/1.png, which matches this default of 0, so level 0 is not
     * loaded twice. The null checks in the load methods force a load when an earlier load failed.
     */
    private int loadedBackground;  // level whose background is in backgroundImage

    /**
     * When true, or from level 7 on, paint skips the clouds; only restoreState sets it.
     */
    private boolean skyHidden;
    private boolean scoreReady;                    // re-arms the single-tick scoring contact
    private boolean ascending;                     // whether score-mode levels are counting up
    /**
     * Set when control goes back to midlet. onInput ignores keys and hideNotify skips pausing
     * while it is true, and showNotify clears it.
     */
    private boolean finished;

    /**
     * The images load in try blocks that swallow errors, so any of them may stay null.
     * Graphics.drawImage throws on a null image, and paint's catch then ends the frame.
     */
    private Image backgroundImage;
    private Image characterImage;
    private Image cloudsImage;
    private Image indicatorsImage;
    private Image groundImage;   // ground.png strip painted over the bottom band
    private Image symbolsImage;

    private BlockField blockField; // the blocks to hit, medal mode only
    /**
     * run checks this on each tick, so the loop continues only while it refers to that loop's own
     * thread.
     */
    private Thread gameThread;

    /** Creates the playfield and loads the shared images. */
    public GameScreen(Game g, GameCanvas c) {
        // The phase values are distinct powers of two from 1 to 64, but every test on state in
        // this class compares by equality.
        stateMask = 0x0f;
        stateReady = 1;                // == STATE_PLAY
        stateRunning = 2;
        stateScrolling = 4;
        stateReturning = 8;
        stateContinue = 16;
        stateGameOver = 32;
        stateEnd = 64;
        modeScore = 0;
        modeMedal = 1;
        scrollRight = 2;
        scrollStop = 4;
        maxSteps = 4;
        groundY = 175;           // top edge of the ground band
        midlet = g;
        display = c;
        // The first load that fails skips the rest of this block, leaving that image and all later
        // ones null.
        try {
            backgroundImage = Image.createImage("/bg/1.png");
            cloudsImage = Image.createImage("/game/clouds.png");
            indicatorsImage = Image.createImage("/game/indicators.png");
            groundImage = Image.createImage("/game/ground.png");
            symbolsImage = Image.createImage("/game/symbols.png");
        } catch (Exception e) {
        }
    }

    /** Rebuilds the road for a fresh round with the given mode / character / level. */
    public void startLevel(int newMode, int newCharacter, int newLevel) {
        // Any value other than modeScore becomes modeMedal, so after this mode is 0 or 1.
        mode = newMode == modeScore ? modeScore : modeMedal;
        charIndex = newCharacter;
        level = newLevel;
        try {
            loadCharacter(newCharacter);
            loadBackground(newLevel);
        } catch (Exception e) {
        }
        // The round starts in the waiting phase and no thread starts here; resume starts one on
        // the first key.
        state = STATE_PLAY;
        scrollDir = 0;
        score = 0;
        distance = 0;
        collected = 0;
        int firstLevel = newLevel;
        distance = 0;
        frame = 2;
        ascending = true;
        scoreReady = true;
        lives = 3;
        // size of one rider frame in the sprite sheet
        frameWidth = 21;
        frameHeight = 24;
        // The rider starts centred; on a 176-pixel-wide canvas playerX is 88.
        playerX = getWidth() >> 1;
        // 175 - 24 - 7 = 144, while paint clips from 175 - 24 = 151, so the top 7 rows of each
        // sheet frame fall outside the clip.
        playerY = groundY - frameHeight - 7; // rider stands on the ground band
        // The ball starts 6 px right of the rider's left edge and 13 px above the rider's height:
        // 175 - (24 + 13) = 138.
        resetBall(playerX + 6, groundY - (frameHeight + 13));
        // Only medal mode builds a block field, and paint and update2 touch blockField only when
        // mode is 1.
        if (mode == modeMedal) {
            blockField = new BlockField(symbolsImage);
            blockField.startLevel(firstLevel, newCharacter);
        }
    }

    /** Loads /bg/<level + 1>.png unless that background is already loaded. */
    private void loadBackground(int newLevel) {
        try {
            // Loads again when another level is asked for or the last load failed; level 3 loads
            // /bg/4.png. If createImage throws, the line that records loadedBackground is skipped.
            if (loadedBackground != newLevel || backgroundImage == null) {
                backgroundImage = Image.createImage("/bg/" + (newLevel + 1) + ".png");
            }
            loadedBackground = newLevel;
        } catch (Exception e) {
        }
    }

    /** Loads /chr/<character + 1>.png unless that sprite sheet is already loaded. */
    private void loadCharacter(int newCharacter) {
        try {
            // Same rule as loadBackground: character 0 maps to /chr/1.png, and a failed load keeps
            // the old loadedCharacter.
            if (loadedCharacter != newCharacter || characterImage == null) {
                characterImage = Image.createImage("/chr/" + (newCharacter + 1) + ".png");
            }
            loadedCharacter = newCharacter;
        } catch (Exception e) {
        }
    }

    /**
     * Draws back to front: sky fill, backdrop, ground, clouds, ball, rider, HUD, then the panel
     * for the phase. An exception ends the frame silently.
     */
    public void paint(Graphics g) {
        try {
            g.setFont(Game.plainFont);

            g.setColor(0x90c0f0);
            g.fillRect(0, 0, getWidth(), getHeight());

            g.setColor(0x000000);

            // the level backdrop, its bottom edge resting on the ground band
            g.drawImage(backgroundImage, 0, groundY, Graphics.BOTTOM | Graphics.LEFT);

            // The ground strip is anchored to the bottom of the canvas, below the backdrop's
            // bottom edge at groundY.
            g.drawImage(groundImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);

            if (!skyHidden && level < 7) {
                g.drawImage(cloudsImage, cloudX, 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(cloudsImage, cloudX - cloudsImage.getWidth(), 5, Graphics.TOP | Graphics.LEFT);
            }

            ball.draw(g);
            // clip to a single frame of the rider's sprite sheet; a jumping
            // rider's clip is raised by 15 pixels
            g.setClip(playerX, groundY - frameHeight - ((scrollDir == 4) ? 15 : 0),
                    frameWidth, frameHeight + 1);
            // The sheet is shifted left by frame * frameWidth so the chosen column lands at
            // playerX. For example, frame 3 draws the sheet at playerX - 63.
            g.drawImage(characterImage, playerX - frame * frameWidth, playerY,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());

            g.setFont(Game.boldFont);
            // Score mode shows only the level score, right-aligned at (174, 206).
            if (mode == 0) {
                g.drawString(Integer.toString(score), 174,
                        206, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (mode == 1) {
                // HUD: collected-bonus counter and lives
                g.setClip(78, 188, 15, 15);
                g.drawImage(indicatorsImage, 63, 188, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 208);
                // Counts below 10 get a leading zero, so 7 shows as x07.
                g.drawString("x" + (collected < 10 ? ("0" + collected) : Integer.toString(collected)), 95, 190, Graphics.TOP | Graphics.LEFT);

                // Three life slots, with slot i at x = width - 2 - 16i; on a 176-wide canvas slot
                // 3 is at 126. A lost slot (i > lives) draws the sheet 30 px further left and so
                // shows another column.
                int i = 3;
                while (i > 0) {
                    g.setClip(getWidth() - 2 - i * 16, 188, 15, 15);
                    if (i > lives) {
                        g.drawImage(indicatorsImage, getWidth() - 2 - i * 16 - 30, 188, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(indicatorsImage, getWidth() - 2 - i * 16, 188, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, getWidth(), getHeight());
                    i--;
                }

                blockField.paint(g);
            }
            g.setClip(0, 0, getWidth(), getHeight());

            // No panel is drawn over active play.
            if (state == stateRunning) {
                return;
            }
            if (state == STATE_PLAY) {
                if (mode == 0) {
                    drawMessage(g, Game.getText(16));
                } else {
                    // The medal message includes the target; level 2 asks for targetFor(2) = 14.
                    drawMessage(g, Game.getText(17) + targetFor(level) + " " + Game.getText(18));
                }
                return;
            }
            // The result panel stays up both while the total is being tallied and while the rider
            // walks off.
            if (state == stateScrolling || state == stateReturning) {
                drawResult(g);
            } else if (state == stateContinue) {
                drawContinue(g);
            } else if (state == stateGameOver || state == stateEnd) {
                drawEndPanel(g);
            }
        } catch (Exception e) {
        }
    }

    /** The continue offer shown when the rider runs out of lives. */
    private void drawContinue(Graphics g) {
        g.setColor(0xa0d0f0);
        g.fillRect(23, 69, 130, 70);
        g.setColor(0x3060f0);
        g.drawRect(23, 69, 130, 70);
        g.setColor(0x000000);
        g.setFont(Game.titleFont);
        // Each line is centred by subtracting half its width from half the canvas width.
        g.drawString(Game.getText(0), (getWidth() >> 1)
                - (g.getFont().stringWidth(Game.getText(0)) >> 1), 73, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(countdown), (getWidth() >> 1)
                - (g.getFont().stringWidth(Integer.toString(countdown)) >> 1), 92, Graphics.TOP | Graphics.LEFT);
        g.setFont(Game.plainFont);
        g.drawString(Game.getText(15), (getWidth() >> 1) - (g.getFont().stringWidth(Game.getText(15)) >> 1), 107,
                Graphics.TOP | Graphics.LEFT);
        // Shows how many continues midlet still holds.
        g.drawString(Game.getText(14) + midlet.getContinues(), (getWidth() >> 1)
                - (g.getFont().stringWidth(Game.getText(14) + midlet.getContinues()) >> 1), 122, Graphics.TOP | Graphics.LEFT);
    }

    /** The level-cleared panel with the running total. */
    private void drawResult(Graphics g) {
        g.setColor(0xa0d0f0);
        g.fillRect(23, 69, 130, 40);
        g.setColor(0x3060f0);
        g.drawRect(23, 69, 130, 40);
        g.setColor(0x000000);
        g.setFont(Game.titleFont);
        String title = Game.getText(19);
        g.drawString(title, (getWidth() >> 1) - (g.getFont().stringWidth(title) >> 1), 73,
                Graphics.TOP | Graphics.LEFT);
        g.setFont(Game.plainFont);
        // distance already includes the amount tallied so far, so the shown total climbs while the
        // panel is up.
        g.drawString(Game.getText(20) + distance, (getWidth() >> 1)
                - (g.getFont().stringWidth(Game.getText(20) + distance) >> 1), 92, Graphics.TOP | Graphics.LEFT);
    }

    /** The end panels: round over or all levels cleared, with the final total. */
    private void drawEndPanel(Graphics g) {
        // Reset on every paint; each extra line above the total adds 15 to push the total down.
        textOffset = 0;
        g.setColor(0xa0d0f0);
        g.fillRect(23, 69, 130, 70);
        g.setColor(0x3060f0);
        g.drawRect(23, 69, 130, 70);
        g.setColor(0x000000);
        g.setFont(Game.titleFont);
        String title;
        if (state == stateGameOver) {
            title = Game.getText(1);
            g.drawString(title, (getWidth() >> 1) - (g.getFont().stringWidth(title) >> 1), 73,
                    Graphics.TOP | Graphics.LEFT);
            g.setFont(Game.plainFont);
        } else {
            title = Game.getText(24);
            g.drawString(title, (getWidth() >> 1) - (g.getFont().stringWidth(title) >> 1), 73,
                    Graphics.TOP | Graphics.LEFT);
            g.setFont(Game.plainFont);
            String subtitle = Game.getText(25);
            g.drawString(subtitle, (getWidth() >> 1) - (g.getFont().stringWidth(subtitle) >> 1), 92,
                    Graphics.TOP | Graphics.LEFT);
            // The subtitle takes row 92, so the total moves down one line.
            textOffset += 15;
        }

        // The two notes appear only when midlet.isHighScore returns true for this mode and
        // total.
        if (midlet.isHighScore(mode, distance)) {
            // Only the game-over panel adds this note at row 92, because the all-cleared panel
            // already uses that row for its subtitle.
            if (state == stateGameOver) {
                String firstNote = Game.getText(21);
                g.drawString(firstNote, (getWidth() >> 1) - (g.getFont().stringWidth(firstNote) >> 1), 92,
                        Graphics.TOP | Graphics.LEFT);
                textOffset += 15;
            }

            String secondNote = Game.getText(22);
            g.drawString(secondNote, (getWidth() >> 1) - (g.getFont().stringWidth(secondNote) >> 1), 107,
                    Graphics.TOP | Graphics.LEFT);
            textOffset += 15;
        }

        // The total's row comes from the lines above it: 92 on game over without a high score, 107
        // when all levels are cleared without one, and 122 with a high score on either panel.
        g.drawString(Game.getText(20) + distance, (getWidth() >> 1)
                - (g.getFont().stringWidth(Game.getText(20) + distance) >> 1), 92 + textOffset,
                Graphics.TOP | Graphics.LEFT);
    }

    /** Creates a new ball at the given position. */
    private void resetBall(int ballX, int ballY) {
        // Builds a new Ball with the canvas width, the ground line and the character.
        ball = new Ball(ballX, ballY, getWidth(), groundY, charIndex);
    }

    /**
     * One tick. The running phase moves everything and checks the scoring, loss and clear
     * conditions in turn; other phases play their panel animations.
     */
    private void update2() {
        if (state == stateRunning) {
            // finishRound changes state, but the rest of this branch still runs for the current
            // tick.
            if (lives <= 0) {
                finishRound(true);
            }
            // Scoring is armed again 10 ticks (about 910 ms) after a contact, so one long overlap
            // counts once.
            hitTimer++;
            if (hitTimer == 10) {
                scoreReady = true;
            }

            cloudX++;
            if (Math.abs(cloudX) >= cloudsImage.getWidth()) {
                cloudX = 0;
            }
            if (mode == 1) {
                blockField.update();
                // A faded-block report costs a life; the sound plays only while lives remain.
                if (blockField.consumeFadedFlag()) {
                    lives--;
                    if (lives >= 1) {
                        midlet.playSound(Game.encodedText5, true);
                    }
                }

            }

            // Moves 4 px per tick, clamped so the rider's right edge stays on screen; on a
            // 176-wide canvas the limit is 155.
            if (scrollDir == 2) {
                playerX = playerX + 4 > getWidth() - frameWidth
                        ? getWidth() - frameWidth
                        : playerX + 4;
                frame = frame == 3 ? 4 : 3;
            } else if (scrollDir == 1) {
                playerX = playerX - 4 < 0 ? 0 : playerX - 4;
                frame = frame == 1 ? 0 : 1;
            }
            // Passes the tick length, 91 ms, to the ball.
            ball.update(91);

            // The rider box given to the ball matches paint's clip and is raised 15 px while
            // jumping. A contact scores only in score mode and only when scoreReady is set.
            if (ball.collide(playerX, groundY - frameHeight - ((scrollDir == 4) ? 15 : 0), frameWidth, frameHeight, true, scrollDir == 4) && mode == 0 && scoreReady) {
                scoreReady = false;
                hitTimer = 0;
                score++;
            }

            // In score mode a landed ball ends the round with no continue offer. The ball is set
            // on the ground line and the frame is painted at once.
            if (mode == 0) {
                if (ball.hasLanded()) {
                    ball.setBottomY(groundY);
                    finishRound(false);
                    repaint();
                    display.serviceRepaints();
                }
            } else if (mode == 1) {
                // In medal mode a landing costs a life and 250 points, floored at 0; a score of
                // 180 becomes 0.
                if (ball.hasLanded()) {
                    lives--;
                    score = score - 250 < 0 ? 0 : score - 250;
                    if (lives >= 1) {
                        midlet.playSound(Game.encodedText5, true);
                    }

                }

                lastBonus = blockField.checkHit(ball);
                if (lastBonus > 0) {
                    score += lastBonus;
                    collected++;
                }

            }

            // The level is cleared at 50 contacts in score mode, or at targetFor(level) bonuses in
            // medal mode, such as 16 on level 3.
            if (mode == 0 && score >= 50 || mode == 1 && collected >= targetFor(level)) {
                midlet.playSound(Game.encodedText2, false);
                // Ends an active jump the same way the jump timer does, so the result phase starts
                // with the rider on the ground.
                if (scrollDir == 4) {
                    scrollDir = 0;
                    frame = savedFrame;
                    frameHeight = 24;
                    playerY += 15;
                }

                if (mode == 0) {
                    // For example, 50 contacts with character 2 become 150.
                    score *= charIndex + 1;
                } else if (mode == 1 && level == 9) {
                    state = stateEnd;
                    finishRound(false);
                    return;
                }

                state = stateScrolling;
                stepScore = 0;
                scrollDir = 0;
                // Score mode walks levels up and down: from 9 going up it turns to 8, and from 0
                // going down it turns to 1.
                if (mode == 0) {
                    if (ascending) {
                        if (level < 9) {
                            level++;
                        } else {
                            level--;
                            ascending = false;
                        }
                    } else if (level > 0) {
                        level--;
                    } else {
                        level++;
                        ascending = true;
                    }
                } else if (mode == 1) {
                    level++;
                }
            }
        } else {
            if (state == stateReady) {
                return;
            }
            if (state == stateContinue) {
                // The countdown drops every 10 ticks, so 10 reaches 0 after 100 ticks (about 9.1
                // s), and finishRound(false) then ends the round.
                stateTimer++;
                if (stateTimer % 10 == 0) {
                    countdown--;
                }
                if (countdown == 0) {
                    finishRound(false);
                }
                repaint();
                return;
            }
            if (state == stateScrolling) {
                // Tallies the level score into distance, 1 per tick in score mode and 50 per tick
                // in medal mode. A medal score of 120 takes 3 ticks and adds 150.
                if (mode == 0) {
                    distance++;
                    stepScore++;
                } else {
                    distance += 50;
                    stepScore += 50;
                }

                // While tallying, the rider walks 3 px per tick back to within 1 px of the centre.
                if (playerX > (getWidth() >> 1) + 1) {
                    scrollDir = 1;
                    frame = frame == 0 ? 1 : 0;
                    playerX -= 3;
                } else if (playerX < (getWidth() >> 1) - 1) {
                    scrollDir = 2;
                    frame = frame == 3 ? 4 : 3;
                    playerX += 3;
                }
                if (stepScore >= score) {
                    state = stateReturning;
                }
                repaint();
                return;
            }
            if (state == stateReturning) {
                // The rider walks right off screen, and nextLevel runs once its left edge passes
                // the width.
                playerX += 3;
                frame = frame == 3 ? 4 : 3;
                if (playerX > getWidth()) {
                    nextLevel();
                }
                repaint();
                return;
            }
            if (state == stateGameOver || state == stateEnd) {
                stateTimer++;
                // After 27 ticks (about 2.5 s) the panel closes and the total and mode go to
                // midlet.finishLevel.
                if (stateTimer >= 27) {
                    finished = true;
                    stopThread();
                    midlet.finishLevel(distance, mode);
                    return;
                }
            }
        }
        if (scrollDir == 4) {
            stateTimer++;
            // onInput reset stateTimer to 0, so a jump lasts 6 ticks.
            if (stateTimer > 5) {
                scrollDir = 0;
                frame = savedFrame;
                frameHeight = 24;
                // Undoes the 15 px lift and the taller frame that onInput set for the jump.
                playerY += 15;
            }
        }
        repaint();
    }

    /** Sets up the next level once the rider has left the screen. */
    private void nextLevel() {
        // update2 has already advanced level, so the block field and backdrop here are for the new
        // level.
        if (mode == 1) {
            blockField.startLevel(level, charIndex);
        }
        loadBackground(level);
        playerX = getWidth() >> 1;
        scrollDir = 0;
        resetBall(playerX + 6, groundY - (frameHeight + 13));
        // score and collected restart, while distance carries over across levels.
        score = 0;
        collected = 0;
        // Stops the loop and waits for a key, so each new level starts on a key press.
        reset2();
    }

    /**
     * Acts only from the waiting phase, then starts the update thread.
     */
    private void resume() {
        if (state == stateReady) {
            state = stateRunning;
            startThread();
        }
    }

    /** Update loop: one tick every 91 ms while the thread is set. */
    public void run() {
        try {
            // stopThread clears the reference and startThread replaces it. A tick that is already
            // sleeping still runs update2 once before the loop sees it is no longer the update thread.
            while (gameThread == Thread.currentThread()) {
                // Any exception, including one from update2, ends the loop silently.
                Thread.sleep(91L);
                update2();
            }
        } catch (Exception e) {
        }
    }

    /** Concludes the current round; a failed run may continue before being scored. */
    private void finishRound(boolean continuable) {
        // The number of continues left must be positive to
        // offer one, drawContinue shows it, and accepting a continue lowers it by one.
        if (continuable && midlet.getContinues() > 0) {
            // drawContinue shows this countdown, and update2 counts it down.
            countdown = 10;
            stateTimer = 0;
            state = stateContinue;
            midlet.playSound(Game.encodedText5, true);
        } else {
            // stateEnd is set only when medal level 9 is cleared; it keeps its phase and plays its
            // own sound.
            if (state == stateEnd) {
                midlet.playSound(Game.encodedText4, false);
            } else {
                state = stateGameOver;
                midlet.playSound(Game.encodedText3, false);
            }

            // The current level score is added here, so the end panel's total includes the
            // unfinished level.
            distance += score;
            stateTimer = 0;
        }
    }

    public void startThread() {
        // Called from resume, restoreState and resumeGame; each call makes a fresh thread.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void stopThread() {
        gameThread = null;
    }

    private void reset2() {
        // Back to the waiting phase with the loop stopped.
        state = stateReady;
        stopThread();
    }

    public void onInput(int keyCode, int gameAction) {
        if (finished) {
            return;
        }

        // In the running phase, key code -6 or -7 leaves the round through exitGame.
        if (state == 2 && (keyCode == -6 || keyCode == -7)) {
            finished = true;
            exitGame();
        } else if (state == stateReady) {
            resume();
        } else if (state == stateContinue) {
            // gameAction 8 is Canvas.FIRE. Accepting stops the loop, resets the run and uses up
            // one continue.
            if (midlet.getContinues() > 0 && gameAction == 8) {
                stopThread();
                resetRun();
                midlet.setContinues(midlet.getContinues() - 1);
                midlet.repaint();
            }
        } else if (state == 2 && scrollDir == 0) {
            if (gameAction == 2) {
                frame = 1;
                scrollDir = 1;
            } else if (gameAction == 5) {
                frame = 3;
                scrollDir = 2;
            } else if (gameAction == 8 && scrollDir != 4) {
                scrollDir = 4;
                savedFrame = frame;
                // The jump pose follows the facing: walking-left frames (0-1) give 6,
                // walking-right frames (3-4) give 7, and standing (2) gives 5.
                if (frame < maxSteps / 2) {
                    frame = 6;
                } else if (frame > maxSteps / 2) {
                    frame = 7;
                } else {
                    frame = 5;
                }

                // The taller frame, the 15 px lift and the zeroed timer are all undone by update2
                // after 6 ticks.
                frameHeight = 31;
                stateTimer = 0;
                playerY -= 15;
            }

        }
    }

    private void exitGame() {
        finished = true;
        reset2();
        midlet.resumeGame();
    }

    /**
     * Only walking stops on release; a jump ends by its timer in update2.
     */
    public void onInputRelease(int keyCode, int gameAction) {
        if (scrollDir == 2) {
            scrollDir = 0;
        } else if (scrollDir == 1) {
            scrollDir = 0;
        }

    }

    /** Resets the run back to a fresh three-life level. */
    public void resetRun() {
        // Keeps level, score and distance, resets lives, bonuses and ball, and waits for a key
        // again.
        lives = 3;
        collected = 0;
        resetBall(playerX + 6, groundY - (frameHeight + 13));
        state = STATE_PLAY;
        repaint();
    }

    /** Draws a centred message box. */
    private void drawMessage(Graphics g, String text) {
        g.setFont(Game.boldFont);
        int textWidth = g.getFont().stringWidth(text);
        int textHeight = g.getFont().getHeight();
        // The box extends 4 px left of, above and right of the text. Its height is the text height
        // plus 4, so its bottom is level with the text's bottom.
        int boxX = (getWidth() >> 1) - (textWidth >> 1);
        int boxY = (getHeight() >> 1) - (textHeight >> 1);
        g.setColor(0xa0d0f0);
        g.fillRect(boxX - 4, boxY - 4, textWidth + 8, textHeight + 4);
        g.setColor(0x3060f0);
        g.drawRect(boxX - 4, boxY - 4, textWidth + 8, textHeight + 4);
        g.setColor(0x000000);
        g.drawString(text, boxX, boxY, Graphics.TOP | Graphics.LEFT);
    }

    /** Bonuses the medal run expects on a level. */
    private int targetFor(int level) {
        // Level 0 needs 10 bonuses and level 9 needs 28.
        return 10 + level * 2;
    }

    /** Serialises the round state. */
    public byte[] saveState() {
        // The saved record holds three parts in this order: round fields, ball, block field.
        // "null." is written in place of a missing ball or block field.
        return (toString() + (ball == null ? "null." : ball.toString()) + (blockField == null ? "null." : blockField.toString())).getBytes();
    }

    /**
     * Writes 25 values, each followed by a comma, then a closing '.'; booleans appear as true or
     * false.
     */
    public String toString() {
        String result = "";
        result += mode + ",";
        result += charIndex + ",";
        result += level + ",";
        result += state + ",";
        result += scrollDir + ",";
        result += playerX + ",";
        result += playerY + ",";
        result += distance + ",";
        result += extra + ",";
        result += hitTimer + ",";
        result += lives + ",";
        result += collected + ",";
        result += lastBonus + ",";
        result += stateTimer + ",";
        result += savedFrame + ",";
        result += score + ",";
        result += stepScore + ",";
        result += frame + ",";
        result += frameWidth + ",";
        result += frameHeight + ",";
        result += midlet.getContinues() + ",";
        result += countdown + ",";
        result += scoreReady + ",";
        result += ascending + ",";
        result += skyHidden + ",";
        result += ".";
        return result;
    }

    /**
     * section selects what data holds: 0 the round fields, 1 the ball, 2 and above the block field
     * parts.
     */
    public void restoreState(String data, int section) {
        if (section == 0) {
            int index = 0;

            // Each pass takes one comma-terminated value and assigns it by position; text after
            // the last comma, such as the closing '.', is not read.
            while (Game.contains(data, ',')) {
                String[] parts = Game.splitOnce(data, ',');
                switch (index) {
                    case 0:
                        state = Integer.parseInt(parts[0]);
                        // A saved running phase comes back as waiting so a key is needed, while
                        // later phases restart the update thread at once.
                        if (state == 2) {
                            state = stateReady;
                        } else if (state > 2) {
                            startThread();
                        }
                        break;
                    case 1:
                        scrollDir = Integer.parseInt(parts[0]);
                        break;
                    case 2:
                        playerX = Integer.parseInt(parts[0]);
                        break;
                    case 3:
                        playerY = Integer.parseInt(parts[0]);
                        break;
                    case 4:
                        distance = Integer.parseInt(parts[0]);
                        break;
                    case 5:
                        extra = Integer.parseInt(parts[0]);
                        break;
                    case 6:
                        hitTimer = Integer.parseInt(parts[0]);
                        break;
                    case 7:
                        lives = Integer.parseInt(parts[0]);
                        break;
                    case 8:
                        collected = Integer.parseInt(parts[0]);
                        break;
                    case 9:
                        lastBonus = Integer.parseInt(parts[0]);
                        break;
                    case 10:
                        stateTimer = Integer.parseInt(parts[0]);
                        break;
                    case 11:
                        savedFrame = Integer.parseInt(parts[0]);
                        break;
                    case 12:
                        score = Integer.parseInt(parts[0]);
                        break;
                    case 13:
                        stepScore = Integer.parseInt(parts[0]);
                        break;
                    case 14:
                        frame = Integer.parseInt(parts[0]);
                        break;
                    case 15:
                        frameWidth = Integer.parseInt(parts[0]);
                        break;
                    case 16:
                        frameHeight = Integer.parseInt(parts[0]);
                        break;
                    case 17:
                        midlet.setContinues(Integer.parseInt(parts[0]));
                        break;
                    case 18:
                        countdown = Integer.parseInt(parts[0]);
                        break;
                    case 19:
                        scoreReady = parts[0].equals("true");
                        break;
                    case 20:
                        ascending = parts[0].equals("true");
                        break;
                    case 21:
                        skyHidden = parts[0].equals("true");
                        break;
                    default:
                        break;
                }

                data = parts[1];
                ++index;
            }

        } else if (section == 1) {
            // The new ball is built with the current charIndex before its saved values are
            // applied.
            ball = new Ball(charIndex);
            ball.restore(data);
        } else if (section == 2) {
            // Block field sections apply only if a medal-mode level has already created the field.
            if (blockField != null) {
                blockField.loadState(data, 0);
            }
        } else if (section >= 3 && blockField != null) {
            blockField.loadState(data, 1);
        }

    }

    public void showNotify() {
        finished = false;
    }

    public void hideNotify() {
        // When hidden mid-round, the loop stops and a running round drops to waiting, so play
        // resumes only on a key.
        if (!finished) {
            stopThread();
            if (state == 2) {
                state = stateReady;
            }
            midlet.pauseApp();
        }
    }

    public void resumeGame() {
        // Restarts the loop for any phase past waiting; STATE_START and the waiting phase stay
        // stopped.
        if (state > 1) {
            startThread();
        }
    }

    public int getWidth() {
        // Sizes come from the canvas, so layouts centred on getWidth() follow the device screen.
        return display.getWidth();
    }

    public int getHeight() {
        return display.getHeight();
    }

    public void repaint() {
        display.repaint();
    }
}
