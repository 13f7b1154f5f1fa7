/*
 * Loads localized key/value pairs into a static table and looks them up by key, returning
 * "NOTFOUND" for missing keys.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Strings {

	private Strings() {
	
	}
	
	private static Hashtable strings = new Hashtable();

	public static void load(GameLogic midlet, String cc) {
	
		// cc needs at least two characters, and only its first two are used.
		String prefix = cc != null ? cc.substring(0, 2) : "en";
		
		// If that language file is absent, the English file is loaded.
		if(!loadFile(midlet, Resources.dataPath(prefix + ".res")))
		  loadFile(midlet, Resources.dataPath("en.res"));
	}
	
	/**
	 * Reads UTF pairs until readUTF throws at end of stream; any read error stops reading and
	 * keeps the pairs already stored. Later keys overwrite earlier ones, and the method returns
	 * true whenever the file exists.
	 */
	private static boolean loadFile(GameLogic midlet, String localeFile) {

		InputStream in = midlet.getClass().getResourceAsStream(localeFile);
		if(in == null)
			return false;
		try {

			DataInputStream stream = new DataInputStream(in);

			String key;

			while((key = stream.readUTF()) != null) {

				String value;
				if((value = stream.readUTF()) != null)
					strings.put(key, value);
				else
					break;

			}
		} catch(EOFException e) {

		} catch(IOException e) {

		}
		try { in.close(); } catch(IOException e) { }
		return true;
	}

	public static String get(String key) {

		String value;
		if((value = (String) strings.get(key)) == null)
			return "NOTFOUND";
		return value;
	}
}
