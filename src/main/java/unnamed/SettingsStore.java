package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Each getter and setter opens the store, which checks the version and may rebuild it, and closes
 * it again.
 */
public final class SettingsStore implements ServiceIds {
	
	/**
	 * Byte 0 is stored for a true flag and byte 1 for false; bytes 2 and 3 are the default level
	 * and mode, and writeSetting overwrites them, so later defaults take the last level and mode
	 * written.
	 */
	private static final byte[] header = {
		(byte)84, (byte)70, (byte)3, (byte)0
	};
	
	private static byte[] localeBytes = null;
	
	private static RecordStore recordStore = null;

	private static void openStore() throws RecordStoreException {
		if (recordStore == null) {
			recordStore = RecordStore.openRecordStore("Settings", true);
		}
		if (recordStore.getNumRecords() == 0) {
			writeDefaults();
			return;
		}
		String storeVersion = readVersion(recordStore);
		if (storeVersion.equals("1.2.0")) {
			return;
		} else if (storeVersion.equals("")) {
			closeStore();
			RecordStore.deleteRecordStore("Settings");
			recordStore = RecordStore.openRecordStore("Settings", true);
			writeDefaults();
			System.out.println("Sett RMS creating again.");
			DebugLog.append("Sett RMS creating again.");
			return;
		} else if (storeVersion.equals("...some old version...")) {
			return;
		} else {

			// Any other record 1 content is taken as the older layout without a version record; if
			// import fails the store is rebuilt with defaults.
			try {
				migrateOldStore();
				System.out.println("Import Sett RMS completed.");
				DebugLog.append("Import Sett RMS completed.");
				return;
			} catch (Exception e) {
				System.err.println("Import old RMS fails!");
				DebugLog.append("Import old RMS fails!");
				closeStore();
				RecordStore.deleteRecordStore("Settings");
				recordStore = RecordStore.openRecordStore("Settings", true);
				writeDefaults();
				return;
			}
		}
	}

	/**
	 * On a fresh store record ids follow add order, so this order fixes the ids: 1 version, 2
	 * vibra, 3 level, 4 flip, 5 locale, 6 mode, 7 login mode.
	 */
	private static void writeDefaults() throws RecordStoreException {
		writeVersion(recordStore, "1.2.0", false);
		//assume recordStore is open
		recordStore.addRecord(header, 0, 1);//VIBRA
		
		recordStore.addRecord(header, 2, 1);//LEVEL
		recordStore.addRecord(header, 1, 1);//FLIP
		localeBytes = currentLocale();
		recordStore.addRecord(localeBytes, 0, localeBytes.length);
		recordStore.addRecord(header, 3, 1);//MODE
		recordStore.addRecord(header, 0, 1);//LOGIN_MODE
	}

	private static void closeStore() throws RecordStoreException {
		if (recordStore != null) {
			recordStore.closeRecordStore();
			recordStore = null;
		}
	}

	/**
	 * Old records 1 to 5 move to ids 2 to 6, one place up behind the version record; login mode
	 * keeps its default.
	 */
	private static void migrateOldStore() throws Exception {
		byte[] flags = new byte[4];
		for (int i = 0; i < 3; ++i) {
			flags[i] = recordStore.getRecord(i+1)[0];
		}
		byte[] locale = recordStore.getRecord(4);
		flags[3] = recordStore.getRecord(5)[0];
		closeStore();
		RecordStore.deleteRecordStore("Settings");
		recordStore = RecordStore.openRecordStore("Settings", true);
		writeDefaults();
		
		for (int i = 0; i < 3; ++i) {
			recordStore.setRecord(i+2, flags, i, 1);
		}
		recordStore.setRecord(5, locale, 0, locale.length);
		recordStore.setRecord(6, flags, 3, 1);
	}
	
	private static byte[] currentLocale() {
		String locale = System.getProperty("microedition.locale");
		String loc = "en";
		if (locale != null) {
			loc = locale.substring(0, 2);
		}
		return loc.getBytes();
	}

	/**
	 * Any failure reads as false; a record not exactly one byte long reads as 1.
	 */
	public static boolean isVibra() {
		try {
			boolean result = readSetting(2) == header[0];
			return result;
		} catch (Exception e) {}
		return false;
	}

	public static boolean isLoginMode() {
		try {
			boolean result = readSetting(7) == header[0];
			return result;
		} catch (Exception e) {}
		return false;
	}

	public static boolean isFlip() {
		try {
			boolean result = readSetting(4) == header[0];
			return result;
		} catch (Exception e) {}
		return false;
	}
	
	public static int getLevel() {
		try {
			return readSetting(3);
		} catch (Exception e) {}
		return 0;
	}

	public static String getLocale() {
		String loc = "en";
		try {
			openStore();
			byte[] locale = recordStore.getRecord(5);
			if ((locale != null) && (locale.length > 0)) {
				loc = new String(locale);
			}
			closeStore();
		} catch (RecordStoreException rse) {
		} catch (Exception e) {
		} catch (Throwable t) {
		}
		return loc;
	}

	public static void setVibra(boolean value) {
		try {
			writeSetting(2, value, 1);
		} catch (Exception e) {
		}
	}

	public static void setLoginMode(boolean value) {
		try {
			writeSetting(7, value, 1);
		} catch (Exception e) {
		}
	}

	public static void setFlip(boolean value) {
		try {
			writeSetting(4, value, 1);
		} catch (Exception e) {
		}
	}

	public static void setLevel(int value) {
		try {
			writeSetting(3, false, value);
		} catch (Exception e) {
		}
	}

	public static void setLocale(String locale) {
		try {
			openStore();
			byte[] loc = locale.getBytes();
			recordStore.setRecord(5, loc, 0, loc.length);
			closeStore();
		} catch (RecordStoreException e) {
		} catch (Exception e) {
		}
	}

	public static int getMode() {
		try {
			return readSetting(6);
		} catch (Exception e) {}
		return 0;
	}

	public static void setMode(int value) {
		try {
			writeSetting(6, false, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readVersion(RecordStore rs) {
		String storeVersion = "";
		try {
			try {
				byte[] version = rs.getRecord(1);
				if ((version != null) && (version.length > 0)) {
					storeVersion = new String(version);
				}
			} catch (Exception e) {
				System.err.println("getStoreVersion(): ERROR!");
				e.printStackTrace();
				DebugLog.append((new StringBuffer("getStoreVersion(): "))
						.append(e.toString()).toString());
			}
		} catch (Throwable t) {
		}
		return storeVersion;
	}
	

	/**
	 * With setted false the version is appended, so it must be the first record added to get id 1;
	 * errors are logged, not thrown.
	 */
	private static void writeVersion(RecordStore recordStore, String version, boolean setted) {
		try {
			byte[] data = version.getBytes();
			if (setted) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			System.err.println("putStoreVersion(): ERROR!");
			e.printStackTrace();
			DebugLog.append((new StringBuffer("putStoreVersion(): "))
					.append(e.toString()).toString());
		}
	}

	private static void writeSetting(int recordId, boolean flag, int value)
			throws RecordStoreException {
		openStore();
		switch (recordId) {
		case 2:
		case 7:
		case 4:
			if (flag) {
				recordStore.setRecord(recordId, header, 0, 1);
			} else {
				recordStore.setRecord(recordId, header, 1, 1);
			}
			break;
		case 3:
			// Level and mode are kept as a single signed byte, so 200 reads back as -56.
			header[2] = (byte) value;
			recordStore.setRecord(3, header, 2, 1);
			break;
		case 6:
			header[3] = (byte) value;
			recordStore.setRecord(6, header, 3, 1);
			break;
		default:
			closeStore();
			throw new IllegalArgumentException(
					"SettingsStore.setValue invalid id: " + recordId);
		}
		closeStore();
	}

	private static int readSetting(int recordId) throws RecordStoreException {
		byte result = 1;
		openStore();
		switch (recordId) {
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
			byte[] data = recordStore.getRecord(recordId);
			if ((data != null) && (data.length == 1)) {
				result = data[0];
			}
			closeStore();
			break;
		default:
			closeStore();
			throw new IllegalArgumentException(
					"SettingsStore.getValue invalid id: " + recordId);
		}
		return (int) result;
	}
}
