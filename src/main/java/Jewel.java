import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet del juego: crea el JewelGameCanvas y lo muestra.
 */
public class Jewel extends MIDlet
{

	private JewelGameCanvas canvas = null;

	/**
	 * Inicio (y reanudacion) del MIDlet.
	 */
	protected void startApp()
	{

		// startApp runs again on every resume, so the canvas is built only once and then reused.
		if (canvas == null)
			canvas = new JewelGameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	} //Fin startApp()

	protected void pauseApp()
	{
	} //Fin pauseApp()

	protected void destroyApp(boolean unconditional)
	{
	} //Fin destroyApp()

	/**
	 * Cierra el MIDlet.
	 */
	public void exitMIDlet()
	{

		// notifyDestroyed does not call destroyApp, so it is called first.
		destroyApp(true);
		notifyDestroyed();
	} //Fin exitMIDlet()
}
