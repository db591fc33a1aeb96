import javax.microedition.rms.RecordStore;

/**
 * Almacen de textos sobre un RecordStore del telefono.
 */
public final class DataStore
{

	private String name;
	//cantidad de registros leida por readAll()
	public int count = 0;

	public DataStore(String name)
	{

		this.name = name;
	}

	/**
	 * Lee todos los registros en el orden en que se agregaron.
	 *
	 * @return los registros; el arreglo tiene lugar para el indice 0 aunque el almacen este vacio.
	 */
	public String[] readAll()
	{

		String entries[] = new String[1];
		// This is reset before the store is opened, so a failed open leaves count at 0.
		count = 0;
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			// One spare slot keeps index 0 valid on an empty store. Use count, not the array
			// length, to know how many entries were read.
			entries = new String[store.getNumRecords() + 1];
			// clear() borra el almacen entero, asi que los ids van de 1 en adelante sin huecos.
			for (int id = 1; id < store.getNextRecordID(); id++)
			{
				byte data[] = store.getRecord(id);
				// A record stored with no bytes comes back as null and is read as an empty string.
				entries[count] = data == null ? "" : new String(data, "UTF-8");
				count++;
			}
			store.closeRecordStore();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return entries;
	} //Fin readAll()

	/**
	 * Agrega un registro al final.
	 */
	public void add(String entry)
	{

		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte data[] = entry.getBytes("UTF-8");
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	} //Fin add()

	/**
	 * Borra todos los registros.
	 */
	public void clear()
	{

		try
		{
			// An exception here, such as a missing store, is ignored. count still ends at 0.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e)
		{
		}
		count = 0;
	} //Fin clear()
}
