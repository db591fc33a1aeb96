import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Reproductor de musica MIDI por canales.
 */
public final class SoundPlayer
{

	private Player players[];

	/**
	 * Prepara los canales.
	 */
	public void init(byte channels)
	{

		// Valid channels run from 0 to channels - 1. Any other index throws from the array.
		players = new Player[channels];
	} //Fin init()

	/**
	 * Crea el reproductor del canal para el recurso MIDI path.
	 */
	public void load(String path, byte channel)
	{

		try
		{
			// If createPlayer fails, the channel keeps whatever player it had. The error is only
			// printed.
			players[channel] = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			players[channel].realize();
		} catch (Exception e)
		{
			System.out.println("error al cargar musica");
		}
	} //Fin load()

	public void prefetch(byte channel)
	{

		try
		{
			players[channel].prefetch();
		} catch (Exception e)
		{
		}
	} //Fin prefetch()

	public void start(byte channel)
	{

		try
		{
			// On a channel that was never loaded, this throws and the exception is swallowed.
			players[channel].start();
		} catch (Exception e)
		{
		}
	} //Fin start()

	public void stop(byte channel)
	{

		try
		{
			if (players[channel] != null)
				players[channel].stop();
		} catch (Exception e)
		{
		}
	} //Fin stop()

	public void close(byte channel)
	{

		if (players[channel] != null)
			players[channel].close();
		// Clearing the slot makes getState report 0, so load must run again before the channel can
		// start.
		players[channel] = null;
	} //Fin close()

	/**
	 * @return 2 mientras el canal suena, 1 si tiene un reproductor detenido, 0 si no tiene.
	 */
	public int getState(byte channel)
	{

		// A closed player counts the same as no player.
		if (players[channel] == null || players[channel].getState() == Player.CLOSED)
			return 0;
		return players[channel].getState() == Player.STARTED ? 2 : 1;
	} //Fin getState()
} //Fin SoundPlayer
