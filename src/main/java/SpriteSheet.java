import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dibuja cuadros de una tira horizontal de sprites.
 */
public final class SpriteSheet
{

	private Image image;

	public SpriteSheet(Image image)
	{

		this.image = image;
	}

	/**
	 * Dibuja el cuadro frame (desde 1) de la tira; el cuadro 0 es una celda vacia y no dibuja nada.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int height, int width)
	{

		if (frame < 1)
			return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The clip narrows to one cell, and the strip is shifted left so the chosen frame lands
		// inside it. For frame 3 at width 24, the image is drawn at x - 48.
		g.clipRect(x, y, width, height);
		// 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(image, x - (frame - 1) * width, y, 20);
		// Restores the caller's clip.
		g.setClip(clipX, clipY, clipW, clipH);
	} //Fin drawFrame()
}
