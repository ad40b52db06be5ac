/*
 * Loads 133 strings from one resource into a shared static array that other code reads by index
 * once loadStrings succeeds.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
	public static String[] strings;
	private static final StringTable loader;
	static  {
		strings = new String[133];
		loader = new StringTable ();
	}
	public static void loadStrings (String path) throws IOException {
		InputStream in = loader.getClass ().getResourceAsStream (path);
		if (in == null) {
			throw new IOException (path + ": File not found");
		}
		DataInputStream din = new DataInputStream (in);
		String text, lengths;
		try {
			text = din.readUTF ();
			lengths = din.readUTF ();
		} finally {
			din.close ();
		}
		int count = lengths.length ();
		if (count != 133) {
			throw new IOException ("Wrong string count: " + count);
		}
		int index = 0;
		int strLength;
		for (int i = 0; i < 133; i++) {
			// Each char of the second UTF string is the length of the next piece of the first;
			// lengths 3 and 5 give text[0,3) and text[3,8).
			strLength = 0xFFFF & lengths.charAt (i);
			strings[i] = text.substring (index, index + strLength); /* Read next string */
			index += strLength; /* Advance to next string */
		}
	}
}
