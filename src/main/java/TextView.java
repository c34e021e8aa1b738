/*
 * Shows the help text as a scrollable page. The constructor wraps the text once into lines
 * narrower than lineWidth. scrollUp and scrollDown move a seven-line window over those lines, and
 * paint draws the window with a back label and a scrollbar that marks the window's size and
 * position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextView {

    private final Font textFont = Game.plainFont;

    private final int linesPerPage = 7;
    private final int lineWidth = 130;

    private Vector lines = new Vector(50);

    private int scrollOffset = 0;

    public TextView() {
        wrapText();
    }

    private void wrapText() {

        String text = Game.getHelpText();

        StringBuffer word = new StringBuffer();

        StringBuffer line = new StringBuffer();

        int i = 0;

        int pos = 0;

        int wordStart = 0;

        boolean paragraphEnd = false;

        while(pos < text.length()) {
            // Collects characters up to the next space; a newline stops the word and marks the end
            // of a paragraph.
            while (pos < text.length() && text.charAt(pos) != ' ') {
                if (text.charAt(pos) == '\n') {
                    paragraphEnd = true;
                    wordStart = pos + 1;
                    break;
                }
                word.append(text.charAt(pos++));
            }
            // At a paragraph end the line is flushed, with the word moved to a new line first if
            // it does not fit. When both word and line are empty, as after '\n\n', an empty line
            // is added.
            if (paragraphEnd) {
                if (Game.plainFont.stringWidth(new StringBuffer().append(line.toString()).append(" ").append(word.toString()).toString()) < lineWidth)
                    line.append(new StringBuffer().append(line.length() == 0 ? "" : " ").append(word.toString()).toString()); else{
                    lines.addElement(line.toString());
                    line = new StringBuffer(word.toString());
                }
                lines.addElement(line.toString());
                pos = wordStart;
                word = new StringBuffer();
                line = new StringBuffer();
                paragraphEnd = false;
            } else {
                // Widths are measured as line + ' ' + word, so a word stays on the line only if it
                // fits with its separating space in under 130 pixels.
                if (Game.plainFont.stringWidth(new StringBuffer().append(line.toString()).append(" ").append(word.toString()).toString()) < lineWidth) {
                    line.append(new StringBuffer().append(line.length() == 0 ? "" : " ").append(word.toString()).toString());
                    if (pos == text.length())
                        lines.addElement(line.toString()); else {
                        pos++;
                        wordStart = pos;
                        word = new StringBuffer();
                    }
                } else {
                    // Too wide: the line is emitted and pos goes back to wordStart so the word is
                    // read again into an empty line.
                    lines.addElement(line.toString());
                    pos = wordStart;
                    word = new StringBuffer();
                    line = new StringBuffer();
                }
            }
        }
        word = null;
        text = null;
        line = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Stops once the last line is in view; for example, 35 lines allow offsets 0 to 28.
     */
    public void scrollDown() {
        scrollOffset++;
        if (scrollOffset >  (lines.size() - linesPerPage))
            scrollOffset =  (lines.size() - linesPerPage);
    }

    public void scrollUp() {
        scrollOffset--;
        if (scrollOffset < 0)
            scrollOffset = 0;
    }

    public void paint(Graphics g) {
        g.setFont(Game.plainFont);
        // Seven rows 15 pixels apart from y 25, anchored TOP|LEFT; the back label below is
        // anchored BOTTOM|RIGHT at the corner.
        for (int i = 0; i < linesPerPage; i++)
            g.drawString((String)lines.elementAt(scrollOffset + i), 39, 25 + i * 15, 20);

        g.setFont(Game.boldFont);
        g.drawString(Game.getText(29), 174, 206, 40);
        drawScrollbar(g);
    }

    private void drawScrollbar(Graphics g) {
        // The thumb length is 125 divided by the number of whole pages, and its top moves in
        // proportion to the offset. For example, 35 lines give 5 pages and a 25-pixel thumb, and
        // offset 14 puts the thumb at 25 + 14 * 125 / 35 = 75.
        int i = 125 / (lines.size() / 7);
        int j = 25 + scrollOffset * 125 / lines.size();
        g.drawLine(172, 25, 172, 150);
        g.drawRect(171, j, 2, i);
        // Draws a white line over the thumb, then restores black for later drawing.
        g.setColor(16777215);
        g.drawLine(172, j, 172, j + i);
        g.setColor(0);
    }
}
