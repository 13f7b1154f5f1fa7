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

public final class SaveSlotScreen extends Screen2 implements GameListener
{
    public static int  			saveMode;
	private static String		recordStoreName = "";
	
	private static RecordStore	store = null;
	private static int			slotIndex;
	private static GameMidlet	game;
		
	public SaveSlotScreen(GameMidlet game, String title, int mode)
	{
	    super(title);
	    saveMode = mode;	    
    	SaveSlotScreen.game = game;
	    
	    switch (GameMidlet.gameType)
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
		        if (saveMode == 2)
					selectItem(i - 1);
		    }
		}
		
		if (saveMode == 2)
		{			
			addValueItem(Strings.get("autosave"), 1);
			if (!hasRecord(6))
			    selectItem(5);
			else if (!hasRecord(1))
			{
			    setSelected(5, true);
			    currentIndex = 0;
			}
		}
		setBottomMargin(65);
		setCursor(-1);
		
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
		    Utils.writeString(ba, dts);
			if (GameMidlet.gameType == 4)
			{
				Utils.writeString(ba, Session.channel);
				Utils.writeString(ba, Session.nickname);
			}
			if (GameMidlet.gameType == 0)
			{
    			b1[0] = (byte)Settings.getMode();
    			ba.write(b1);
    		}
    		b1[0] = (byte)GameMidlet.getState();
    		ba.write(b1);
    		
    		b1[0] = (byte)GameMidlet.getPendingState();
    		ba.write(b1);
			
    		b1[0] = 0; 
    		b1[0] = (byte)(GameMidlet.currentPlayer | (GameMidlet.localSide << 1) | (((GameMidlet.moveSent) ? 1 : 0  ) << 2));
    		if (GameMidlet.cubeOwner == 1)
        		b1[0] = (byte)(b1[0] | (GameMidlet.cubeOwner << 3));
        	if (Renderer.diceMoves != 0)
        	    b1[0] = (byte)(b1[0] | (((Renderer.diceMoves >>> 1) - 1) << 4));
        	b1[0] = (byte)(b1[0] | (Renderer.moveIndex << 5));
    		ba.write(b1);
    		
    		b1[0] = GameMidlet.cubeLevel;
    		ba.write(b1);
    			
    		b1[0] = (byte)GameMidlet.packedState.length;
    		ba.write(b1);
    		ba.write(GameMidlet.packedState);
    		
    		ba.write(Renderer.points);
    		
    		ba.write(Renderer.dice);
    		ba.write(Renderer.diceUsed);
    		
    		b = ba.toByteArray();
    		dos.close();
    		ba.close();
	    }
		catch (IOException e)
		{
			Logger.append2("Can't save game's data!");
			e.printStackTrace();
		}
		        
        try
        {
			writeRecord(b);
        } 
        catch (RecordStoreException e)
        {
			Logger.append2("Can't save game's data!");
			e.printStackTrace();
        }        
	}
	
	private static void writeRecord(byte[] rec) throws RecordStoreException
	{
	    store = RecordStore.openRecordStore(recordStoreName, true);
		if (store.getNumRecords() == 0)
        {
            byte[] emptyRecord = new byte[0];
		    for (int i = 1; i <= 6 ; i ++)
		       store.addRecord(emptyRecord, 0, emptyRecord.length);
        }
	    store.setRecord(slotIndex, rec, 0, rec.length);
	    closeStore();
	}
		
	public static final void quickSave(GameMidlet game)
	{
		SaveSlotScreen.game = game;
		
	    switch (GameMidlet.gameType)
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
		
		slotIndex = 6;
		saveGame();
	}

	public static final void restoreGame(byte[] b)
	{
		ByteArrayInputStream ba = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(ba);

		try
		{
		    dis.skipBytes(dis.readInt());

			if (GameMidlet.gameType == 4)
			{
				try
				{
				    if (GameMidlet.gameMode == 1)
				    {
			    		Session.channel = Utils.readString(dis);
			    		Session.nickname = Utils.readString(dis);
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
				    Logger.append2("Error: can't load players' names!");
				}
			}
			if (GameMidlet.gameType == 0)
				GameMidlet.dieRoll = dis.readByte();
							
			GameMidlet.setState(dis.readByte());
			
			GameMidlet.setPendingState(dis.readByte());
			
			byte v = dis.readByte();
			GameMidlet.currentPlayer = 	(byte)( v & 1);
			GameMidlet.localSide = 		(byte)((v & 2) >>> 1);
			GameMidlet.moveSent = 		(byte)((v & 4) >>> 2) == 1;
			GameMidlet.cubeOwner =		(byte)((v & 8) >>> 3);
            Renderer.diceMoves = 		(byte)((((v & 16) >>> 4) + 1) << 1);
			Renderer.moveIndex = 		(byte)((v & 224) >>> 5);
			GameMidlet.cubeLevel = dis.readByte();
			if (GameMidlet.cubeLevel == -1)
			    GameMidlet.cubeOwner = -1;

			byte l = dis.readByte();
			GameMidlet.packedState = new byte[l + 2];
			dis.readFully(GameMidlet.packedState, 0, l);
			Renderer.totalMoves = GameMidlet.packedState[1];

			dis.readFully(Renderer.points, 0, 28);
   
			dis.readFully(Renderer.dice, 0, 4);
			dis.readFully(Renderer.diceUsed, 0, 2);
			
			dis.close();
			ba.close();
		}
		catch (IOException e)
		{
			Logger.append2("Error: SavingScreen: can't load the game!");
			e.printStackTrace();
		}
		
		if (GameMidlet.session.available() == 7 && GameMidlet.gameMode == 2)
		    switch (GameMidlet.getState())
		    {
		    case 1:
		    case 10:
		        GameMidlet.setState(3);
		        GameMidlet.setPendingState(0);
		        break;
		    case 3:
		        GameMidlet.setState(GameMidlet.moveSent ? 1 : 10);
		        GameMidlet.setPendingState(1);
		    }
		int state;
		switch (state = GameMidlet.getState())
		{
		case 1:
			Board.setCell(Renderer.findBarTarget(GameMidlet.currentPlayer));
			if (Renderer.moveIndex > 0)
			    Renderer.setFlag(28, (byte)0);			
			Renderer.announceMove();
			break;
		case 3:
			Renderer.setDice(-1, (byte)1);
			Renderer.announceMove();
			break;
		case 7:
		case 10:
		    Renderer.setFlag(30, (byte)2);
		    if (GameMidlet.cubeOwner != (1- GameMidlet.currentPlayer) && state != 7)
		        Renderer.setFlag(29, (byte)0);
		    Board.setCell(30);
		    Renderer.setDice(-1, (byte)1);  	
			if (state == 10)
				Renderer.setMessage(Strings.get("rolldices"), "");
			else
				Renderer.setMessage(Strings.get("rolldices1"), "");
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
			Logger.append2("Load saved data error!");
			e.printStackTrace();
			return null;
		}
	}
	
	private static boolean hasRecord(int index)
	{
	    try
        {
    	    byte[] b;
    		store = RecordStore.openRecordStore(recordStoreName, true);
    		if (store.getNumRecords() != 0)
            {
            	if ((b = store.getRecord(index)) != null && b.length > 0)
                {
            	    closeStore();
            	    return true;
                }
                else
                    return false;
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
		return new String(b, 4, slotNameLength);
	}
	
	public final void onCommand(Command c)
	{
		if (c == List.SELECT_COMMAND || c == leftCommand)
		{
		    slotIndex = selectedIndex + 1;
		    
			switch (saveMode)
			{
			case 1:
				byte[] b1 = {7};
				GameMidlet.session.read(b1);
				break;
			case 2:
			    switch(GameMidlet.gameType)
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
