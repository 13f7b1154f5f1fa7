/*
 * Rewrites the "Settings" record store by hand and checks what the settings accessors then report
 * and what record 1 holds. Four cases are covered: the store the game writes on a first start, an
 * empty first record, an old five-record layout that is migrated, and a two-record layout that
 * can't be and is rebuilt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The "Settings" record store: defaults, a store without version rebuilt, an old store migrated or, when it can't be, rebuilt. */
public class SettingsStoreTest {
	@Test
	public void defaultsVersionAndMigration() throws Exception {
		// The phone runs with in-memory RMS, so the game starts with no store and writes defaults
		// and the version.
		Phone.startToMenu();
		assertDefaults();
		assertEquals("1.2.0", record(1));

		// An empty first record counts as no version: defaults again.
		store(new byte[0], new byte[] { 70 });
		assertDefaults();
		assertEquals("1.2.0", record(1));

		// The old values are all kept, login mode comes out on, and record 1 becomes the version.
		store(new byte[] { 70 }, new byte[] { 1 }, new byte[] { 84 }, "ru".getBytes(), new byte[] { 2 });
		assertFalse(SettingsStore.isVibra());
		assertEquals(1, SettingsStore.getLevel());
		assertTrue(SettingsStore.isFlip());
		assertEquals("ru", SettingsStore.getLocale());
		assertEquals(2, SettingsStore.getMode());
		assertTrue(SettingsStore.isLoginMode());
		assertEquals("1.2.0", record(1));

		// Too few records to migrate: defaults.
		store(new byte[] { 70 }, new byte[] { 1 });
		assertDefaults();
	}

	private static void assertDefaults() {
		assertEquals(3, SettingsStore.getLevel());
		assertTrue(SettingsStore.isVibra());
		assertFalse(SettingsStore.isFlip());
		assertEquals("en", SettingsStore.getLocale());
		assertEquals(0, SettingsStore.getMode());
		assertTrue(SettingsStore.isLoginMode());
	}

	private static void store(byte[]... records) throws Exception {
		// Deleting needs an existing store, which the game created at start; a fresh store numbers
		// its records from 1.
		RecordStore.deleteRecordStore("Settings");
		RecordStore rs = RecordStore.openRecordStore("Settings", true);
		for (byte[] r : records) rs.addRecord(r, 0, r.length);
		rs.closeRecordStore();
	}

	private static String record(int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("Settings", false);
		// Closed in finally, so a failed read leaves no store open.
		try { return new String(rs.getRecord(id)); } finally { rs.closeRecordStore(); }
	}
}
