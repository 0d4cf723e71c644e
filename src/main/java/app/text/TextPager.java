/*
 * Holds up to 16 static text lines with one selected line and draws a centered window of them that
 * scrolls to keep the selection visible. reset must run before a new set of addLine calls.
 */
package app.text;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
    /**
     * Capacity is 16; adding more lines than that before a reset goes out of bounds.
     */
    private static StringBuffer lines[] = new StringBuffer[16];
    // lines flagged with 1 are skipped when moving the selection
    private static int lineFlags[] = new int[16];
    private static int selected = 0;
    private static int firstVisible = 0;
    private static int lastIndex = 0;
    private static int left = 0;
    private static int top = 0;
    private static int width = 0;
    private static int bottom = 0;
    private static int visibleRows = 0;
    private static Font font = null;

    public static final void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        bottom = h;
    }

    public static final void reset() {
        // Set to -1 so the next addLine stores its line at index 0.
        lastIndex = -1;
    }

    public static final void addLine(StringBuffer line, int padding) {
        lastIndex++;
        lines[lastIndex] = line;
        lineFlags[lastIndex] = 0;
        // Each added line puts the selection and scroll position back at the top.
        selected = 0;
        firstVisible = 0;
    }

    public static final int getSelected() {
        return selected;
    }

    public static final boolean selectPrevious() {
        selected--;
        if (selected < 0) selected = 0;

        if (lineFlags[selected] == 1) {
            if (selected == 0) {
                selectNext();
            } else {
                selectPrevious();
            }
        }

        if (selected > 0) return true;
        return false;
    }

    public static final boolean selectNext() {
        selected++;
        // Clamped at the last line; returns true while lines remain below the selection.
        if (selected >= lastIndex) selected = lastIndex;

        if (lineFlags[selected] == 1) {
            if (selected == lastIndex) {
                selectPrevious();
            } else {
                selectNext();
            }
        }

        if (selected < lastIndex) return true;
        return false;
    }

    public static final void paint(Graphics g, boolean flag) {
        if (font == null) {
            font = Font.getDefaultFont();
        }

        // Rows fit below the first one; with top 0, bottom 100 and a 12-pixel font, (100 - 12) /
        // 16 gives 5.
        visibleRows = ((((bottom - top) - font.getHeight()) / (font.getHeight() + 4)));

        int y = top;
        int n = 0;
        firstVisible = (selected - visibleRows);

        if (firstVisible < 0) firstVisible = 0;

        while (y < bottom - font.getHeight() && firstVisible + n <= lastIndex) {
            g.setClip(left, top, width, bottom);

            // Each line is centered around x = width / 2, and rows are font height plus 4 pixels
            // apart.
            g.drawString(lines[firstVisible + n].toString(), (width >> 1) -
                ((font.stringWidth(lines[firstVisible + n].toString()) >> 1)), y, Graphics.TOP | Graphics.LEFT);

            n++;
            y += font.getHeight() + 4;
        }
    }
}
