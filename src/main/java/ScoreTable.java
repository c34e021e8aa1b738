/*
 * Draws a two-row high score view for MenuScreen. Each row of entries holds a score string at
 * [r][0] and a name at [r][1], shown under a heading, or a placeholder text when the score is
 * null. A row index other than -1 makes the table selectable: that row is drawn white on black,
 * and a left soft-key label replaces the right one.
 */
import javax.microedition.lcdui.Graphics;

public class ScoreTable {
	private String[][] entries;
	private int score;
	private int selectedRow;
	private boolean selectable;

	public ScoreTable(int selectedRow, String[][] entries) {
		this.selectedRow = selectedRow;
		this.selectable = selectedRow != -1;
		this.entries = entries;
	}

	public void drawScores(Graphics g) {

		g.setFont(Game.plainFont);
		g.drawString(Game.getText(11), 49, 25, Graphics.TOP
				| Graphics.LEFT);
		g.drawString(Game.getText(12), 49, 65,
				Graphics.TOP | Graphics.LEFT);
		if (entries[0][0] != null) {
			if (this.selectable && this.selectedRow == 0) {
				g.fillRect(53, 38, 88, 16);
				g.setColor(0xffffff);
			}
			// Integer.parseInt throws on a non-numeric score, which ends the frame early in
			// MenuScreen.paint. The score field keeps only the last value parsed.
			score = Integer.parseInt(entries[0][0]);
			g.drawString(entries[0][1], 56, 40, Graphics.TOP | Graphics.LEFT);
			g.drawString(Integer.toString(score), 138, 40, Graphics.TOP
						| Graphics.RIGHT);
			g.setColor(0);
		} else {
			g.drawString(Game.getText(35), 56, 40,
					Graphics.TOP | Graphics.LEFT);
		}
		if (entries[1][0] != null) {
			if (this.selectable && this.selectedRow == 1) {
				g.fillRect(53, 78, 88, 16);
				g.setColor(0xffffff);
			}
			score = Integer.parseInt(entries[1][0]);
			g.drawString(entries[1][1], 56, 80, Graphics.TOP | Graphics.LEFT);
			g.drawString(Integer.toString(score), 138, 80, Graphics.TOP
					| Graphics.RIGHT);
			g.setColor(0);
		} else {
			g.drawString(Game.getText(35), 56, 80, Graphics.TOP
					| Graphics.LEFT);
		}

		g.setFont(Game.boldFont);
		if (this.selectable) {
			g.drawString(Game.getText(30), 2, 206, Graphics.BOTTOM
					| Graphics.LEFT);
		} else {
			g.drawString(Game.getText(29), 174, 206, Graphics.BOTTOM
					| Graphics.RIGHT);
		}
	}

	public boolean isSelectable() {
		return this.selectable;
	}
}
