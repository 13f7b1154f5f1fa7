/*
 * Keeps game result counters for the current game type and persists them as one record of
 * big-endian ints in a RecordStore. load must run first: it picks the store name and layout from
 * GameLogic.gameType, allocates stats, and fills it from given bytes or from the store. record
 * updates the counters for a finished game and saves at once; reset zeroes and saves; describe
 * turns the counters into "label|value" rows. Hotseat games (type 2) keep a second block of eight
 * counters for black.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class StatsStore implements ServiceIds {
    
    // 0-7: games, wins, gammon wins, backgammon wins, losses, gammon losses,
    // backgammon losses, points; 8-15 the same for black in hotseat games
    public static int[] stats;
    private static String storeName = "";
    /**
     * 0, 2 or 7; selects 8 or 16 saved ints and which branch record takes. load leaves it
     * unchanged for any game type other than 0, 2, 4 or 7.
     */
    private static int statsType;
		/**
		 * Open only inside writeRecord or readRecord; closeStore resets it to null.
		 */
		private static RecordStore recordStore = null;
    
    public static void load(byte[] bytes) {
        stats = new int[GameLogic.gameType == 2 ? 16 : 8];
        switch (GameLogic.gameType) {
            case 0:
                statsType = 0;
                storeName = "stat_s.db";
                break;
            case 2:
                statsType = 2;
                storeName = "stat_hs.db";
                break;
            case 4:
            case 7:
                statsType = 7;
                storeName = "stat_bt.db";
                break;
        }
        
        // Caller-supplied bytes take precedence; only null falls back to the store, while an empty
        // array loads nothing and leaves all counters zero.
        if (bytes == null) {
            bytes = readRecord();
        }
        if (bytes != null && bytes.length > 0) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream is = new DataInputStream(bais);
            try {
                // Reads the same count save writes, indices 0..7 or 0..15 for hotseat; a shorter
                // buffer ends in an IOException with the leading counters already filled and the
                // rest zero.
                int count = statsType == 2 ? 15 : 7;
                for (int i = 0; i <= count; i++) {
                    stats[i] = is.readInt();
                }                    
                is.close();
                bais.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static String[] describe() {
        int it = 0;
        String[] description;
        if (statsType == 2) {
            // 19 rows for hotseat: white header, eight rows, a spacer, black header, eight rows.
            description = new String[19];
            description[it] = Strings.get("white")+"| ";
            it++;
        } else {
            description = new String[8];
        }
        
        description[it] = Strings.get("s_g_amount")+"|"+stats[0];
        it++;
        description[it] = Strings.get("s_win")+"|"+stats[1];
        it++;
        description[it] = "   "+Strings.get("s_gammon")+"|"+stats[2];
        it++;
        description[it] = "   "+Strings.get("s_bgammon")+"|"+stats[3];
        it++;
        description[it] = Strings.get("s_loose")+"|"+stats[4];
        it++;
        description[it] = "   "+Strings.get("s_gammon")+"|"+stats[5];
        it++;
        description[it] = "   "+Strings.get("s_bgammon")+"|"+stats[6];
        it++;
        // For session type 4 the last counter is labelled as a rating instead of points.
        if ((GameLogic.currentGame != null) && (GameLogic.currentGame.getSessionType() == 4)) {
            description[it] = Strings.get("s_rating")+"|"+stats[7];
        } else {
            description[it] = Strings.get("s_points")+"|"+stats[7];
        }
        it++;
        
        if (statsType == 2) {
            description[it] = " | ";
            it++;
            description[it] = Strings.get("black")+"| ";
            it++;
            description[it] = Strings.get("s_g_amount")+"|"+stats[8];
            it++;
            
            description[it] = Strings.get("s_win")+"|"+stats[9];
            it++;
            description[it] = "   "+Strings.get("s_gammon")+"|"+stats[10];
            it++;
            description[it] = "   "+Strings.get("s_bgammon")+"|"+stats[11];            
            it++;
            description[it] = Strings.get("s_loose")+"|"+stats[12];            
            it++;
            description[it] = "   "+Strings.get("s_gammon")+"|"+stats[13];            
            it++;
            description[it] = "   "+Strings.get("s_bgammon")+"|"+stats[14];            
            it++;
            description[it] = Strings.get("s_points")+"|"+stats[15];            
        }
        return description;
    }
		
		/** Counts a finished game for the given result side and win type
		 *  (2 gammon, 3 backgammon) and saves the statistics.
		 */
		public static void record(byte side, int type) {
        // Base points are 1 for a plain win, 2 for a gammon, 3 for a backgammon, then doubled
        // cubeLevel + 1 times when cubeLevel is not -1; a gammon at cubeLevel 1 gives 2 * 4 = 8.
        int cubeMultiplier = 1;
        // Every call counts a game in the first block, even for sides other than 0 and 1.
        stats[0]++;
        switch (side) {
            case 0:
                // && binds tighter than ||, so the local-side check applies only to type 7: in
                // single and hotseat games side 0 always counts as a win for the first block.
                if ((statsType == 0)
                || (statsType == 2) 
                || (statsType == 7) 
                && (side == GameLogic.localSide)) {
                    stats[1]++;
                    switch (type) {
                        case 2:
                            cubeMultiplier = 2;
                            stats[2]++;
                            break;
                        case 3:
                            cubeMultiplier = 3;
                            stats[3]++;
                            break;
                    }
                    if (GameLogic.cubeLevel != -1) cubeMultiplier *= Utils.power(2, (GameLogic.cubeLevel + 1));
                    stats[7] += cubeMultiplier;
                } else if (statsType == 7) {
                    stats[4]++;
                    switch (type) {
                        case 2:
                            stats[5]++;
                            break;
                        case 3:
                            stats[6]++;
                            break;
                    }
                    // A loss uses type itself as the base, so a gammon loss at cubeLevel 0
                    // subtracts 2 * 2 = 4.
                    cubeMultiplier = type;
                    if (GameLogic.cubeLevel != -1) cubeMultiplier *= Utils.power(2, (GameLogic.cubeLevel + 1));
                    stats[7] -= cubeMultiplier;
                }
                
                // In hotseat a side 0 result is also a loss for black, and black's points fall by
                // exactly what white gained.
                if (statsType == 2) {
                    stats[8]++;
                    stats[12]++;
                    switch (type) {
                        case 2:
                            stats[13]++;
                            break;
                        case 3:
                            stats[14]++;
                            break;
                    }
                    stats[15] -= cubeMultiplier;                
                }            
                break;
            case 1:
                // Again the local-side check applies only to type 7; single games always count
                // side 1 as a loss, and hotseat reaches the last branch.
                if ((statsType == 0)
                || (statsType == 7)
                && (side != GameLogic.localSide)) {
                    stats[4]++;
                    switch (type) {
                        case 2:
                            stats[5]++;
                            break;
                        case 3:
                            stats[6]++;
                            break;
                    }
                    cubeMultiplier = type;
                    if (GameLogic.cubeLevel != -1) cubeMultiplier *= Utils.power(2, (GameLogic.cubeLevel + 1));
                    stats[7] -= cubeMultiplier;
                } else if (statsType == 7) {
                    stats[1]++;
                    switch (type) {
                        case 2:
                            cubeMultiplier = 2;
                            stats[2]++;
                            break;
                        case 3:
                            cubeMultiplier = 3;
                            stats[3]++;
                            break;
                    }
                    if (GameLogic.cubeLevel != -1) cubeMultiplier *= Utils.power(2, (GameLogic.cubeLevel + 1));
                    stats[7] += cubeMultiplier;
                } else if (statsType == 2) {
                    // Black wins: black's games and wins, white's losses and the matching gammon
                    // or backgammon counters all rise, and the points move from white to black.
                    stats[8]++;
                    stats[4]++;
                    stats[9]++;
                    switch (type) {
                        case 2:
                            stats[5]++;
                            stats[10]++;
                            cubeMultiplier = 2;
                            break;
                        case 3:
                            stats[6]++;
                            stats[11]++;
                            cubeMultiplier = 3;
                            break;
                    }
                    if (GameLogic.cubeLevel != -1) cubeMultiplier *= Utils.power(2, (GameLogic.cubeLevel + 1));
                    stats[15] += cubeMultiplier;
                    stats[7] -= cubeMultiplier;
                }
                break;
            // Any other side only counts the game before saving.
            default: break;
        }
		save();
    }
		
		private static void save() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        byte[] toReturn = null;
        try {
            // Writes 8 or 16 ints, the layout load reads back.
            int count = statsType == 2 ? 15 : 7;
            for (int i = 0; i <= count; i++) {
                os.writeInt(stats[i]);
            }
            toReturn = baos.toByteArray();
            os.close();
            baos.close();
        } catch (IOException i) {
            i.printStackTrace();
        }
        try {
            writeRecord(toReturn);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
		}
		
		public static void reset() {
        // Zeroes only the saved range, then persists it.
        int count = statsType == 2 ? 15 : 7;
        for (int i = 0; i <= count; i++) {
            stats[i] = 0;
        }
        save();
		}
    
        /** Writes the buffer as the first record of the store,
         *  creating that record if the store is empty
         */
	private static void writeRecord(byte[] buffer) throws RecordStoreException {
		// Opened with creation enabled, so a missing store is created here.
		recordStore = RecordStore.openRecordStore(storeName, true);
            // An empty store gets a placeholder record first so setRecord has record 1 to replace;
            // in a new store the first added record gets ID 1.
            if (recordStore.getNumRecords()==0){
                byte[] tempBuf = new byte[0];
                recordStore.addRecord(tempBuf, 0, tempBuf.length);
            }
        recordStore.setRecord(1, buffer, 0, buffer.length);
        closeStore();
	}
 
	/** Reads the first record of the store, or null if there is none
         */
	private static byte[] readRecord() {
		byte[] buffer = null;
		try{
			recordStore = RecordStore.openRecordStore(storeName, true);
            // An empty store yields null, which load treats as nothing saved.
            if (recordStore.getNumRecords() != 0 ) {
                buffer = recordStore.getRecord(1);
            }
            closeStore();
            return buffer;
		} catch (RecordStoreException e){ 
 
            DebugLog.append("Load saved data error!");
			e.printStackTrace();
			return null;
		}
	}
 
	private static void closeStore() throws RecordStoreException {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                // Nulling the reference lets the next read or write reopen the store.
                recordStore = null;
            }
	}

}
