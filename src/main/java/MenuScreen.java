/*
 * Runs the title menu as a state machine over root, new-game, scores, settings, help and a timed
 * splash view. paint draws each frame and onInput handles key events. Score, settings and help
 * views go to ScoreTable, OptionsMenu and TextView objects, which live only while their state is
 * active and are nulled on exit. After start, a java.util.Timer calls tick every 200 ms to advance
 * a ball-and-player animation and the splash countdown, then repaint. The paused flag is set when
 * control passes to the game and cleared by showNotify, and it blocks input in between.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Screen {
	/**
	 * State codes are only ever compared with ==, never combined as bit flags; OPTIONS_ON and ROOT
	 * choose which label set Game.getMenuLabels returns.
	 */
	private final int STATE_ROOT = 0;
	private final int STATE_OPTIONS_ON = 1;
	private final int STATE_NEW_GAME = 2;
	private final int STATE_HELP = 16;
	private final int STATE_SCORES = 4;
	private final int STATE_SETTINGS = 8;
	private final int STATE_SPLASH = 32;

	private Game game;
	private int state;
	/**
	 * animationPhase runs from 2 to 9, and tick maps it to ballY and playerPose.
	 */
	private int animationPhase;
	private int playerPose;
	/**
	 * ballOffset cycles from 0 to 4 and picks one 13-pixel frame of the ball strip in paint.
	 */
	private int ballOffset;
	private int splashTicks;
	private int ballY;
	private int selectedIndex;
	/**
	 * bounceStyle 1 gives the higher arc (ballY 28 at the top) and 0 the lower one (56); it is
	 * rerolled each time the phase wraps.
	 */
	private int bounceStyle;
	private boolean paused;
	private boolean optionsEnabled;
	private boolean movingRight;
	private GameCanvas canvas;
	private Image backgroundImage;
	private Image playerImage;
	private Image ballImage;
	private Image groundImage;
	private Image logoImage;
	private String[] menuItems;
	private Timer timer;
	private Random random;
	private ScoreTable scoreTable;
	private OptionsMenu settingsScreen;
	private TextView helpScreen;

	public MenuScreen(Game midlet, GameCanvas canvas, boolean optionsEnabled) {
		// Loads the images, picks the label set and draws one frame via tick; the timer is created
		// here but only scheduled in start. Any failure, such as a missing image, is swallowed and
		// leaves the later fields unset.
		try {
			this.game = midlet;
			this.optionsEnabled = optionsEnabled;
			this.canvas = canvas;
			backgroundImage = Image.createImage("/game/menu_bg.png");
			ballImage = Image.createImage("/game/ball.png");
			groundImage = Image.createImage("/game/ground.png");
			logoImage = Image.createImage("/game/logo.png");
			playerImage = Image.createImage("/chr/1.png");
			state = optionsEnabled ? STATE_OPTIONS_ON : STATE_ROOT;
			menuItems = Game.getMenuLabels(state);
			random = new Random();
			timer = new Timer();
			animationPhase = 5;
			bounceStyle = 1;

			tick();
		} catch (Exception e) {
		}
	}

	/**
	 * Resets to the root or options label set and restarts the animation. The old Timer is
	 * cancelled and a new one made, because a cancelled java.util.Timer cannot be scheduled again.
	 */
	public void start(boolean optionsEnabled) {
		try {
			this.optionsEnabled = optionsEnabled;
			state = this.optionsEnabled ? STATE_OPTIONS_ON : STATE_ROOT;
			menuItems = Game.getMenuLabels(state);
			selectedIndex = 0;
			animationPhase = 5;
			bounceStyle = 1;
			stopTimer();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					tick();
				}
				
			}, 200, 200);
		} catch (Exception e) {
		}
	}
	
	public void paint(Graphics g) {
		// Layers the sky fill, the ground at the bottom edge, the background ending at y 175 and
		// the logo, then the view for the current state. Exceptions, such as one from a null
		// delegate, are discarded mid-frame.
		try {
			g.setFont(Game.plainFont);
			g.setColor(0x90c0f0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.drawImage(groundImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);			
			g.drawImage(backgroundImage, 0, 175, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(logoImage, 4, 23, Graphics.TOP | Graphics.LEFT);
			if (state == STATE_SCORES) {
				drawTitle(g, 5);
				scoreTable.drawScores(g);
			} else if (state == STATE_SETTINGS) {
				drawTitle(g, 6);
				settingsScreen.draw(g);
			} else if (state == STATE_HELP) {
				drawTitle(g, 7);
				helpScreen.paint(g);
			} else if (state == STATE_SPLASH) {
				drawTitle(g, 27);
				g.drawString(Game.getText(13), 49, 25, Graphics.TOP | Graphics.LEFT);
			} else {
				// Items are spaced 25 pixels apart from y 25. The selected one is then covered by
				// a black rounded box and redrawn in white, so it reads inverted.
				for (int i = 0; i < menuItems.length; i++) {
					drawCenteredText(g, menuItems[i], 10, 25 + i * 25);
				}
				g.fillRoundRect(60, 23 + selectedIndex * 25, 76, 16, 3, 3);
				g.setColor(0xffffff);
				drawCenteredText(g, menuItems[selectedIndex], 10, 25 + selectedIndex * 25);
				g.setColor(0);
				g.setFont(Game.boldFont);
				g.drawString(Game.getText(32), 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(Game.getText(state == STATE_NEW_GAME ? 29 : 28), getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
				drawTitle(g, state == STATE_NEW_GAME ? 10 : -1);
			}
			// Sprites are drawn from strips through clip windows. With ballOffset 2 the strip sits
			// at x 129, so the clip at 155 shows its third 13-pixel frame; the player strip shifts
			// by 42 or 126 for its two poses. The clip is then restored to the full 176 by 208
			// area.
			if (state != STATE_HELP) {
				g.setClip(155, ballY - 13, 13, 13);
				g.drawImage(ballImage, 155 - (ballOffset * 13), ballY, Graphics.BOTTOM | Graphics.LEFT);
				g.setClip(150, 144, 21, 31);
				g.drawImage(playerImage, 150 - (playerPose == 1 ? 42 : 126), 144, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 208);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Centres on x 88, half the 176-pixel width, then shifts by offset: a 40-pixel string with
	 * offset 10 starts at 88 - 20 + 10 = 78.
	 */
	public static void drawCenteredText(Graphics g, String text, int offset, int y) {
		g.drawString(text, 88 - (g.getFont().stringWidth(text) >> 1) + offset, y,
				Graphics.TOP | Graphics.LEFT);
	}

	public void onInput(int key, int gameAction) {
		// paused stays set while the game has control after loadGame or showCharacterSelect, until
		// showNotify() clears it; the splash ignores keys until tick() ends it.
		if (paused || state == STATE_SPLASH) {
			return;
		}
		if (state == STATE_SETTINGS) {
			if (key == -1) {
				settingsScreen.moveUp();
			} else if (key == -2) {
				settingsScreen.moveDown();
			} else if (key == -6 || (gameAction == Canvas.FIRE && key != 53)) {
				// left soft key, or FIRE unless it came from the '5' key
				settingsScreen.toggle();
			} else if (key == -7) {
				// With checked[1] set, closing goes to the splash view. The array is passed to
				// applySettings before the settings view is dropped.
				if (settingsScreen.getChecked()[1]) {
					state = STATE_SPLASH;
					splashTicks = 0;
				} else {
					state = STATE_ROOT;
				}
				game.applySettings(settingsScreen.getChecked());
				settingsScreen = null;
			}
			repaint();
		} else if (state == STATE_HELP) {
			if (key == -1) {
				helpScreen.scrollUp();
			} else if (key == -2) {
				helpScreen.scrollDown();
			} else if (key == -7) {
				state = STATE_ROOT;
				helpScreen = null;
			}
			repaint();
		} else {
			// Up and down wrap around: with three items, down from index 2 goes to 0 and up from 0
			// goes to 2.
			if (key == -2) {
				selectedIndex = (selectedIndex + 1) < menuItems.length ? selectedIndex + 1 : 0;
			} else if (key == -1) {
				selectedIndex = (selectedIndex - 1) >= 0 ? selectedIndex - 1 : menuItems.length - 1;
			} else if (key == -6 || (gameAction == Canvas.FIRE && key != 53)) {
				String selectedText = menuItems[selectedIndex];
				// A selectable table, opened by showScores, closes on FIRE and returns to the root
				// labels. One opened from the menu ignores FIRE and closes only on -7 below.
				if (state == STATE_SCORES) {
					if (scoreTable.isSelectable()) {
						state = STATE_ROOT;
						menuItems = Game.getMenuLabels(state);
						scoreTable = null;
					}
				} else {
					// Choices are matched by their label text, so labels from getMenuLabels must
					// equal these Game.getText entries.
					if (selectedText.equals(Game.getText(3))) {
						paused = true;
						game.loadGame();
					} else if (selectedText.equals(Game.getText(4))) {
						state = STATE_NEW_GAME;
						menuItems = Game.getMenuLabels(state);
						selectedIndex = 0;
					} else if (selectedText.equals(Game.getText(5))) {
						state = STATE_SCORES;
						scoreTable = new ScoreTable(-1, this.game.readHighScores());
					} else if (selectedText.equals(Game.getText(6))) {
						state = STATE_SETTINGS;
						settingsScreen = new OptionsMenu(game.isSoundOn(1));
					} else if (selectedText.equals(Game.getText(7))) {
						state = STATE_HELP;
						helpScreen = new TextView();
					} else if (selectedText.equals(Game.getText(11))) {
						paused = true;
						game.showCharacterSelect(0);
					} else if (selectedText.equals(Game.getText(12))) {
						paused = true;
						game.showCharacterSelect(1);
					}
				}
			} else if (key == -7) {
				// Back from the new-game list, or from a menu-opened score table, returns to the
				// root or options label set; on the other lists it quits the game.
				if (state == STATE_NEW_GAME || state == STATE_SCORES) {
					if ((state == STATE_SCORES && !scoreTable.isSelectable()) || (state == STATE_NEW_GAME)) {
						state = optionsEnabled ? STATE_OPTIONS_ON : STATE_ROOT;
						menuItems = Game.getMenuLabels(state);
						scoreTable = null;
					}
				} else {
					this.game.quitGame();
				}
			}
		}
	}

	public void onInputRelease(int key, int gameAction) {
	}
	
	public void drawTitle(Graphics g, int textIndex) {
		// textIndex -1 uses the MIDlet-Name application property as the title.
		String text = textIndex == -1 ? 
			game.getAppProperty("MIDlet-Name") : 
			Game.getText(textIndex);
		g.setFont(Game.plainFont);
		drawCenteredText(g, text, 0, 4);
		drawTitleUnderline(g, text);
		text = null;
	}

	private static void drawTitleUnderline(Graphics g, String titleText) {	
		// Rules run at y 8, from x 4 to 4 pixels before the title and from 4 pixels after it to x
		// 172, leaving a gap around the text.
		g.drawLine(4, 8, 88 - (g.getFont().stringWidth(titleText) >> 1) - 4, 8);
		g.drawLine(88 + (g.getFont().stringWidth(titleText) >> 1) + 4, 8, 172, 8);
	}

	/**
	 * Any index other than -1 makes the table selectable and highlights that row.
	 */
	public void showScores(int lastEntryIndex) {
		state = STATE_SCORES;
		scoreTable = new ScoreTable(lastEntryIndex, this.game.readHighScores());
	}

	final void tick() {
		// Phases map to heights that fall, then rise, then fall again. From phase 5 (the top, 28
		// or 56) the ball drops through 6, 7 and 8 to 144 at 9; the wrap to 2 then climbs back
		// through 3 and 4 to 5.
		switch (animationPhase) {
		case 5:
			ballY = bounceStyle == 1 ? 28 : 56;
			playerPose = 1;
			break;
		case 4:
		case 6:
			ballY = bounceStyle == 1 ? 42 : 66;
			playerPose = 1;
			break;
		case 3:
		case 7:
			ballY = bounceStyle == 1 ? 66 : 86;
			playerPose = 1;
			break;
		case 2:
		case 8:
			ballY = bounceStyle == 1 ? 100 : 110;
			playerPose = 2;
			break;
		case 9:
			ballY = 144;
			playerPose = 2;
			// The remainder is -1, 0 or 1, so abs yields 0 or 1; this rerolls the spin direction
			// each time the ball lands.
			movingRight = Math.abs(random.nextInt() % 2) == 1;
			break;
		}
		animationPhase++;
		if (animationPhase > 9) {
			animationPhase = 2;
			bounceStyle = Math.abs(random.nextInt() % 2);
		}
		// The splash ends on the eleventh tick after it starts, about 2.2 seconds at the 200 ms
		// rate.
		if (state == STATE_SPLASH) {
			splashTicks += 1;
			if (splashTicks > 10) {
				state = STATE_ROOT;
			}
		}
		if (movingRight) {
			ballOffset++;
			if (ballOffset > 4) {
				ballOffset = 0;
			}
		} else {
			ballOffset--;
			if (ballOffset < 0) {
				ballOffset = 4;
			}
		}
		repaint();
	}

	public void stopTimer() {
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	public void showNotify() {
		// Re-enables onInput once the menu is shown again after the game had control.
		paused = false;
	}

	public void hideNotify() {
		this.paused = true;
	}

	public int getWidth() {
		return canvas.getWidth();
	}

	public int getHeight() {
		return canvas.getHeight();
	}

	public void repaint() {
		canvas.repaint();
	}
}
