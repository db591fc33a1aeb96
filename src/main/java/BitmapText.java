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
			int glyph = -1;
			int row = -1;
			if (c == ' ')
				textWidth += 8;
			else if (c == '\n')
				break;
			else {
				// glyph index: each font row holds 26 glyphs, first match wins
				for (int j = 0; j < fontMap.length; j++) {
					for (int m = 0; m < fontMap[j].length; m++)
						if (fontMap[j][m] == c) {
							glyph = m + j * 26;
							row = j;
							break;
						}
					if (glyph != -1)
						break;
				}
				if (glyph == -1)
					continue;
				// The glyph's left edge within its font row, after trimming left padding. For
				// example, glyph 28 in row 1 is column 2, so with letterWidth 10 and padding 1, left
				// is 21.
				int left = ((glyph - row * 26) * letterWidth + paddingDesc[glyph][0]);
				int right = ((glyph - row * 26) * letterWidth + letterWidth - paddingDesc[glyph][1]);
				textWidth += right - left + 1;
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
			int glyph = -1;
			int row = -1;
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
						glyph = m + j * 26;
						row = j;
						break;
					}
				if (glyph != -1)
					break;
			}
			if (glyph == -1)
				continue;

			int left = ((glyph - row * 26) * letterWidth + paddingDesc[glyph][0]);
			int right = ((glyph - row * 26) * letterWidth + letterWidth - paddingDesc[glyph][1]);
			g.setClip(caretX, caretY, right - left, 18);
			// The image is shifted so that the font row, which is 18 px tall, and column left land
			// at the caret.
			g.drawImage(fontImage, caretX - left, caretY - row * 18, 0);
			caretX += right - left + 1;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
}
