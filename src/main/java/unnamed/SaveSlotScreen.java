/*
 * Lists five save slots and, in mode 2, an autosave slot; they map to record ids 1 to 6 in a
 * record store whose name depends on GameLogic.gameType. saveGame packs the game state into one
 * byte array and writes it to record slotIndex. restoreGame reads the same layout back, then
 * resets buttons, focus and messages for the restored state. Choosing a slot sets the static
 * slotIndex; mode 1 then sends a one-byte request to the session and mode 2 starts a game mode
 * that suits the game type. Every store access opens the shared static store field and closes it
 * again through closeStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveSlotScreen extends CustomList implements GameListener
{
    /**
     * Mode 2 disables empty slots, adds the autosave item and starts a game on selection; mode 1
     * sends a request instead.
     */
    public static int  			saveMode;
	private static String		recordStoreName = "";
	
	private static RecordStore	store = null;
	private static int			slotIndex;
	private static GameLogic	game;
		
	public SaveSlotScreen(GameLogic game, String title, int mode)
	{
	    super(title);
	    saveMode = mode;	    
    	SaveSlotScreen.game = game;
	    
	    // Game types other than these keep the name set earlier, because the field is static.
	    switch (GameLogic.gameType)
	    {
		case 0:
		    recordStoreName = "sg_s.db";
		    break;
		case 2:
		    recordStoreName = "sg_hs.db";
		    break;
		case 4:
		case 7:
		    recordStoreName = "sg_bt.db";
	    }

		for (int i = 1; i <= 5; i ++)
		{
		    if (hasRecord(i))
		        addValueItem( readSlotName(i) ,1);
		    else
		    {
		        addValueItem(Strings.get("empty") + " " + i, 1);
		        // Empty slots cannot be picked in mode 2; item index i - 1 is slot i.
		        if (saveMode == 2)
					disableItem(i - 1);
		    }
		}
		
		if (saveMode == 2)
		{			
			addValueItem(Strings.get("autosave"), 1);
			// Autosave is item 5 (record 6). It is disabled when empty, and preselected when it
			// exists but slot 1 is empty.
			if (!hasRecord(6))
			    disableItem(5);
			else if (!hasRecord(1))
			{
			    setSelected(5, true);
			    scrollIndex = 0;
			}
		}
		setTopOffset(65);
		setTitleX(-1);
		
		addCommand(new Command(Strings.get("back"), Command.BACK, 2), 1);
		addCommand(new Command(Strings.get("select"), Command.SCREEN, 1), 2);
	}
	
	public static final void saveGame()
	{
		byte[] b = null; 
		byte[] b1 = new byte[1];
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(ba);

		String dts = Utils.formatDate(System.currentTimeMillis());
		try
		{
		    // The leading text is the one part read with a four-byte length: restoreGame skips
		    // that many bytes, and readSlotName shows those bytes as the slot name.
		    Utils.writeString(ba, dts);
			if (GameLogic.gameType == 4)
			{
				Utils.writeString(ba, ChatConnection.playerName);
				Utils.writeString(ba, ChatConnection.opponentName);
			}
			if (GameLogic.gameType == 0)
			{
    			b1[0] = (byte)GameLogic.difficulty;
    			ba.write(b1);
    		}
    		b1[0] = (byte)GameLogic.getState();
    		ba.write(b1);
    		
    		b1[0] = (byte)GameLogic.getPendingState();
    		ba.write(b1);
			
    		b1[0] = 0; 
    		// Flag byte layout: bit 0 current player, bit 1 local side, bit 2 dice rolled, bit 3
    		// cube owner (set only for owner 1), bit 4 diceMoves/2 - 1, bits 5 to 7 moveIndex.
    		// Example: player 1, side 0, rolled, owner 1, diceMoves 4, moveIndex 2 gives
    		// 1+4+8+16+64 = 93.
    		b1[0] = (byte)(GameLogic.currentPlayer | (GameLogic.localSide << 1) | (((GameLogic.diceRolled) ? 1 : 0  ) << 2));
    		if (GameLogic.cubeOwner == 1)
        		b1[0] = (byte)(b1[0] | (GameLogic.cubeOwner << 3));
        	// A diceMoves of 0 leaves bit 4 clear, and it reads back as 2.
        	if (Backgammon.diceMoves != 0)
        	    b1[0] = (byte)(b1[0] | (((Backgammon.diceMoves >>> 1) - 1) << 4));
        	// Only moveIndex values 0 to 7 fit the three top bits.
        	b1[0] = (byte)(b1[0] | (Backgammon.moveIndex << 5));
    		ba.write(b1);
    		
    		b1[0] = GameLogic.cubeLevel;
    		ba.write(b1);
    			
    		// packedState is length-prefixed. points, dice and diceUsed are written bare, so
    		// restoreGame reads fixed counts of 28, 4 and 2 bytes.
    		b1[0] = (byte)GameLogic.packedState.length;
    		ba.write(b1);
    		ba.write(GameLogic.packedState);
    		
    		ba.write(Backgammon.points);
    		
    		ba.write(Backgammon.dice);
    		ba.write(Backgammon.diceUsed);
    		
    		b = ba.toByteArray();
    		dos.close();
    		ba.close();
	    }
		catch (IOException e)
		{
			DebugLog.append("Can't save game's data!");
			e.printStackTrace();
		}
		        
        try
        {
			writeRecord(b);
        } 
        catch (RecordStoreException e)
        {
			DebugLog.append("Can't save game's data!");
			e.printStackTrace();
        }        
	}
	
	private static void writeRecord(byte[] rec) throws RecordStoreException
	{
	    store = RecordStore.openRecordStore(recordStoreName, true);
		// A new store gets six empty records so setRecord can address ids 1 to 6; record store ids
		// start at 1.
		if (store.getNumRecords() == 0)
        {
            byte[] emptyRecord = new byte[0];
		    for (int i = 1; i <= 6 ; i ++)
		       store.addRecord(emptyRecord, 0, emptyRecord.length);
        }
	    store.setRecord(slotIndex, rec, 0, rec.length);
	    closeStore();
	}
		
	public static final void quickSave(GameLogic game)
	{
		SaveSlotScreen.game = game;
		
	    switch (GameLogic.gameType)
	    {
		case 0:
		    recordStoreName = "sg_s.db";
		    break;
		case 2:
		    recordStoreName = "sg_hs.db";
		    break;
		case 4:
		case 7:
		    recordStoreName = "sg_bt.db";
	    }
		
		// Record 6 is the one the autosave item loads.
		slotIndex = 6;
		saveGame();
	}

	public static final void restoreGame(byte[] b)
	{
		ByteArrayInputStream ba = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(ba);

		try
		{
		    // Skips the length-prefixed text at the start of the record.
		    dis.skipBytes(dis.readInt());

			if (GameLogic.gameType == 4)
			{
				try
				{
				    // In a type-4 game the names are always read, to keep the stream in step, but
				    // stored only in mode 1.
				    if (GameLogic.gameMode == 1)
				    {
			    		ChatConnection.playerName = Utils.readString(dis);
			    		ChatConnection.opponentName = Utils.readString(dis);
				    }
				    else
				    {
						Utils.readString(dis);
						Utils.readString(dis);
				    }
				}
				catch (IOException e)
				{
				    e.printStackTrace();
				    DebugLog.append("Error: can't load players' names!");
				}
			}
			if (GameLogic.gameType == 0)
				GameLogic.difficulty = dis.readByte();
							
			GameLogic.setState(dis.readByte());
			
			GameLogic.setPendingState(dis.readByte());
			
			byte v = dis.readByte();
			GameLogic.currentPlayer = 	(byte)( v & 1);
			GameLogic.localSide = 		(byte)((v & 2) >>> 1);
			// Each field is decoded from the bits packSave set; for example, 93 gives player 1,
			// side 0, rolled, owner 1, diceMoves ((1)+1)<<1 = 4, moveIndex 2.
			GameLogic.diceRolled = 		(byte)((v & 4) >>> 2) == 1;
			GameLogic.cubeOwner =		(byte)((v & 8) >>> 3);
            Backgammon.diceMoves = 		(byte)((((v & 16) >>> 4) + 1) << 1);
			Backgammon.moveIndex = 		(byte)((v & 224) >>> 5);
			GameLogic.cubeLevel = dis.readByte();
			// A cube level of -1 forces cubeOwner to -1, which bit 3 alone cannot express.
			if (GameLogic.cubeLevel == -1)
			    GameLogic.cubeOwner = -1;

			byte l = dis.readByte();
			// Two bytes larger than the stored length, so the last two entries stay zero;
			// totalMoves comes from index 1.
			GameLogic.packedState = new byte[l + 2];
			dis.readFully(GameLogic.packedState, 0, l);
			Backgammon.totalMoves = GameLogic.packedState[1];

			dis.readFully(Backgammon.points, 0, 28);
   
			dis.readFully(Backgammon.dice, 0, 4);
			dis.readFully(Backgammon.diceUsed, 0, 2);
			
			dis.close();
			ba.close();
		}
		catch (IOException e)
		{
			DebugLog.append("Error: SavingScreen: can't load the game!");
			e.printStackTrace();
		}
		
		// For session type 7 in game mode 2, states 1 and 10 become 3, and state 3 becomes 1 or 10
		// depending on whether the dice were rolled.
		if (GameLogic.session.getSessionType() == 7 && GameLogic.gameMode == 2)
		    switch (GameLogic.getState())
		    {
		    case 1:
		    case 10:
		        GameLogic.setState(3);
		        GameLogic.setPendingState(0);
		        break;
		    case 3:
		        GameLogic.setState(GameLogic.diceRolled ? 1 : 10);
		        GameLogic.setPendingState(1);
		    }
		int state;
		// Rebuilds screen-side state that is not saved: focus cell, button states, dice and the
		// prompt message.
		switch (state = GameLogic.getState())
		{
		case 1:
			FocusController.setCell(Backgammon.findFirstChecker(GameLogic.currentPlayer));
			if (Backgammon.moveIndex > 0)
			    Backgammon.setButtonState(28, (byte)0);			
			Backgammon.announceMove();
			break;
		case 3:
			Backgammon.setDice(-1, (byte)1);
			Backgammon.announceMove();
			break;
		case 7:
		case 10:
		    Backgammon.setButtonState(30, (byte)2);
		    // Button 29 is also set when the other player does not own the cube, except in state
		    // 7.
		    if (GameLogic.cubeOwner != (1- GameLogic.currentPlayer) && state != 7)
		        Backgammon.setButtonState(29, (byte)0);
		    FocusController.setCell(30);
		    Backgammon.setDice(-1, (byte)1);  	
			if (state == 10)
				Backgammon.setMessage(Strings.get("rolldices"), "");
			else
				Backgammon.setMessage(Strings.get("rolldices1"), "");
		}
	}

	public static final byte[] readRecord(int index)
	{
		byte[] b = null;
		try
		{
		    store = RecordStore.openRecordStore(recordStoreName, true);
			if (store.getNumRecords() != 0)
			    b = store.getRecord(index == -1 ? slotIndex : index);
			closeStore();
			return b;
		}
		catch (RecordStoreException e)
		{
			DebugLog.append("Load saved data error!");
			e.printStackTrace();
			return null;
		}
	}
	
	private static boolean hasRecord(int index)
	{
	    try
        {
    	    byte[] b;
    		// Opened with create set to true, so a check also creates a missing store. A missing
    		// record id throws a RecordStoreException, which ends in a false result.
    		store = RecordStore.openRecordStore(recordStoreName, true);
    		if (store.getNumRecords() != 0)
            {
            	if ((b = store.getRecord(index)) != null && b.length > 0)
                {
            	    closeStore();
            	    return true;
                }
                else
                {
                    closeStore();
                    return false;
                }
            }
    		closeStore();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
        return false;
	}

    public static boolean hasStore(String name)
    {
        try
        {
    		store = RecordStore.openRecordStore(name, true);
    		// True only when the named store exists with at least one record; any store error
    		// counts as false.
    		if (store.getNumRecords() != 0)
            {
        	    closeStore();
        	    return true;
            }
    		closeStore();
    		return false;
        }
        catch (RecordStoreException e)
        {
            return false;
        }
    }

	private static void closeStore() throws RecordStoreException
	{
	    // Clearing the field after closing makes repeat calls do nothing.
	    if (store != null)
        {
    	    store.closeRecordStore();
    	    store = null;
        }
	}
	
	private static String readSlotName(int i)
	{
		byte[] b = readRecord(i);
		ByteArrayInputStream ba = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(ba);
		int slotNameLength = 0;
		try
		{
		    slotNameLength = dis.readInt();
			dis.close();
			ba.close();
		} 
		catch (IOException e){}
		// Takes the first four bytes as the name length and the bytes after them as the name.
		return new String(b, 4, slotNameLength);
	}
	
	public final void onCommand(Command c)
	{
		if (c == List.SELECT_COMMAND || c == leftCommand)
		{
		    // List rows are 0-based and record ids 1-based, so row 5 selects autosave record 6.
		    slotIndex = selected + 1;
		    
			switch (saveMode)
			{
			case 1:
				byte[] b1 = {7};
				GameLogic.session.request(b1);
				break;
			case 2:
			    switch(GameLogic.gameType)
			    {
			    case 0:
			        game.startGameMode(1);
			        break;
			    case 2:
			        game.startGameMode(3);
			        break;
			    case 4:
			    case 7:
			        game.startGameMode(8);
			    }
			}
		}
		else
		    game.showScreen(game.mainMenu);
	}
}
