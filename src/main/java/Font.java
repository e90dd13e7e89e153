import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font. The metrics resource holds the line height, then one width byte for each character
 * from 32 to 126; the glyph sheet holds those glyphs side by side in one row.
 */
public final class Font {

	private final Image image;

	private final int height;

	private final int[] widths = new int[95];

	private final int[] offsets = new int[95];

	public Font(String metrics, Image image) {
		this.image = image;
		byte[] b = GameResources.readResource(metrics);
		height = b[0];
		int x = 0;
		for (int c = 0; c < 95; c++) {
			offsets[c] = x;
			widths[c] = b[c + 1];
			x += widths[c];
		}
	}

	public int getLineHeight() {
		return height;
	}

	public int lineHeight() {
		return getLineHeight();
	}

	private int glyph(char c) {
		return c < 32 || c > 126 ? 0 : c - 32;
	}

	/** Width of len characters of s from start. */
	public int measure(String s, int start, int len) {
		int w = 0;
		for (int i = start; i < start + len; i++)
			w += widths[glyph(s.charAt(i))];
		return w;
	}

	public int stringWidth(String s) {
		return measure(s, 0, s.length());
	}

	public void drawText(Graphics g, String s, int x, int y, int unused) {
		for (int i = 0; i < s.length(); i++) {
			int c = glyph(s.charAt(i));
			if (widths[c] > 0)
				g.drawRegion(image, offsets[c], 0, widths[c], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
			x += widths[c];
		}
	}

	public void drawString(Graphics g, String s, int x, int y, int unused) {
		drawText(g, s, x, y, unused);
	}

	/**
	 * Draws the '|'-separated lines of text from y, only those that lie wholly between top and bottom,
	 * and returns the y below the last line.
	 */
	public int drawWrapped(Graphics g, String text, int x, int y, int unused, int top, int bottom) {
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('|', start);
			if (end < 0)
				end = text.length();
			if (y >= top && y + height <= bottom)
				drawText(g, text.substring(start, end), x, y, 0);
			y += height + 2;
			start = end + 1;
		}
		return y;
	}
}
