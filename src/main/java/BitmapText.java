import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class BitmapText {

	public static void drawText(Graphics g, int x, int y, final int anchor, final Image fontImage,
			final String text, final int[][] paddingDesc,
			final char[][] fontMap, final int letterWidth) {

		// The clip is saved because each glyph is drawn through its own clip rectangle; it is
		// restored at the end.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int textWidth = 0;
		
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int k = -1;
			int l = -1;
			if (c == ' ')
				textWidth += 8;
			else if (c == '\n')
				break;
			else {
				// glyph index: each font row holds 26 glyphs, first match wins
				for (int j = 0; j < fontMap.length; j++) {
					for (int m = 0; m < fontMap[j].length; m++)
						if (fontMap[j][m] == c) {
							k = m + j * 26;
							l = j;
							break;
						}
					if (k != -1)
						break;
				}
				if (k == -1)
					continue;
				// The glyph's left edge within its font row, after trimming left padding. For
				// example, k=28 in row 1 is column 2, so with letterWidth 10 and padding 1, r_l is
				// 21.
				int r_l = ((k - l * 26) * letterWidth + paddingDesc[k][0]);
				int r_r = ((k - l * 26) * letterWidth + letterWidth - paddingDesc[k][1]);
				textWidth += r_r - r_l + 1;
			}
		}
		
		int caretX = x;
		int caretY = y;
		// Anchor is compared by equality, so combined flags such as HCENTER|TOP leave the text
		// left-aligned.
		if (anchor == Graphics.HCENTER)
			caretX -= (textWidth >> 1);
		else if (anchor == Graphics.RIGHT)
			caretX -= textWidth;

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int k = -1;
			int l = -1;
			if (c == ' ') {
				caretX += 8;
				continue;
			} else if (c == '\n') {
				// Only the first line was measured: the rest is drawn as a text of its own, one
				// 18 px font row lower, so each line is anchored by its own width.
				drawText(g, x, caretY + 18 + 1, anchor, fontImage, text.substring(i + 1), paddingDesc, fontMap, letterWidth);
				break;
			}
			
			for (int j = 0; j < fontMap.length; j++) {
				for (int m = 0; m < fontMap[j].length; m++)
					if (fontMap[j][m] == c) {
						k = m + j * 26;
						l = j;
						break;
					}
				if (k != -1)
					break;
			}
			if (k == -1)
				continue;

			int r_l = ((k - l * 26) * letterWidth + paddingDesc[k][0]);
			int r_r = ((k - l * 26) * letterWidth + letterWidth - paddingDesc[k][1]);
			g.setClip(caretX, caretY, r_r - r_l, 18);
			// The image is shifted so that row l, which is 18 px tall, and column r_l land at the
			// caret.
			g.drawImage(fontImage, caretX - r_l, caretY - l * 18, 0);
			caretX += r_r - r_l + 1;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
}
