import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Tabla de textos: un archivo UTF-8 con una entrada por linea; la entrada i es la linea i.
 */
public final class TextTable
{

	private Vector entries = new Vector();

	/**
	 * Carga la tabla, reemplazando la anterior.
	 *
	 * @param name
	 *            nombre de la tabla (los llamadores pasan null).
	 * @param input
	 *            archivo de textos.
	 * @param size
	 *            tamano estimado; la tabla crece al leer, asi que no la limita.
	 * @param count
	 *            cantidad estimada; la tabla crece al leer, asi que no la limita.
	 */
	public void load(String name, InputStream input, int size, int count)
		throws IOException
	{

		InputStreamReader reader = new InputStreamReader(input, "UTF-8");
		StringBuffer line = new StringBuffer();
		// The old table is dropped before reading, so a read that fails part way leaves only the
		// lines read so far.
		entries = new Vector();
		for (int c = reader.read(); c != -1; c = reader.read())
		{
			// \r is skipped, so files with CRLF endings give the same entries.
			if (c == '\n')
			{
				entries.addElement(line.toString());
				line.setLength(0);
			} else if (c != '\r')
				line.append((char) c);
		}
		// A last line with no newline is still kept. A file that ends in a newline gets no extra
		// empty entry.
		if (line.length() > 0)
			entries.addElement(line.toString());
	} //Fin load()

	/**
	 * @return la entrada i, o null pasada la ultima.
	 */
	public String get(int i)
	{

		// A negative i still throws from elementAt.
		if (i >= entries.size())
			return null;
		return (String) entries.elementAt(i);
	} //Fin get()
}
