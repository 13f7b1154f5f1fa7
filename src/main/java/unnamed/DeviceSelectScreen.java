/*
 * Shows device names in upper case; choosing one starts two threads, one showing a progress screen
 * and one trying to connect. Entry i of urlLists is the Vector of URL strings for the i-th name.
 * The URLs are tried in order until openConnection returns without throwing. If every URL fails,
 * this list comes back with an error message; otherwise gameType becomes 4.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class DeviceSelectScreen extends CustomList implements GameListener
{
	public GameLogic	game;
	public Vector		urlLists;

	private Command selectCommand = new Command(Strings.get("select"), Command.SCREEN, 1);
	
	public DeviceSelectScreen(GameLogic game, Vector names, Vector urlLists)
	{
		super(Strings.get("dev_sel"));
		this.game = game;
		this.urlLists = urlLists;
		resetSelection();
						
		for (int i = 0; i < names.size(); i ++)
			addTextAndImage( ((String)names.elementAt(i)).toUpperCase(), (Image) null);
		setTitleX(-1);
		setTopOffset(65);
		addCommand(new Command(Strings.get("back"), Command.BACK, 1), 1);
		addCommand(selectCommand, 2);		
	}
	
	private void connect(final int index)
	{									
		// Runs separately from the connecting thread, so the progress screen appears while the
		// attempts are still blocking.
		Thread t = new Thread()
		{
			public final void run()
			{
			    ProgressScreen ps = new ProgressScreen(Strings.get("connect"));
				GameLogic.showScreen(ps);
				ps.start(40000);
			}
		};
		t.start();
		
		t = new Thread()
		{
			private final DeviceSelectScreen screen = DeviceSelectScreen.this;
			
			public final void run()
			{
			    Vector urls = (Vector)urlLists.elementAt(index);
			    // i only grows in the catch, so on success it still points at the URL that worked.
			    // With two URLs where only the second connects, the loop ends with i = 1, below
			    // the size of 2, which counts as success.
			    int i = 0;
			    // try each url of the device until one connects
			    while (i < urls.size())
			    {
				    try
				    {
				        GameLogic.currentGame.openConnection((String)urls.elementAt(i));
					    break;
				    }
				    catch (Exception e) 
				    {
				        DebugLog.append("Connect by url: " + (String)urls.elementAt(i++) + " failed!\n" + e.toString());		    
				    }
			    }
			    
			    if (i >= urls.size())
			    {
				    game.showScreen(screen);
		            new DebugLog(GameLogic.getDisplay(), Strings.get("err_conn") + "\n", false);
				    return;
			    }
		 		GameLogic.gameType = 4;
			}
		};
		t.start();
	}

	public final void onCommand(Command c)
	{									
		// The screen's own select command and the list's implicit select both connect to the
		// highlighted row; any other command, such as back, returns to the main menu.
		if (c == selectCommand || c == List.SELECT_COMMAND)
			connect(selected);
		else
			game.showScreen(game.mainMenu);
	}
}
