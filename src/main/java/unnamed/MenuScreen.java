/*
 * Reuses one CustomList for every menu. Each show method records a view number in currentView,
 * clears the items, adds localized labels, calls finishMenu with a top offset and then adds its
 * commands. onCommand mostly matches the selected item's text against Strings.get labels, but it
 * uses list positions for the invite and saved-game lists. Back goes through goBackView, which
 * rebuilds the parent menu chosen by currentView and then shows it. currentView and previousView
 * are static, so they persist between instances.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * 
 * 
 * Класс главного экрана
 *  
 */

public final class MenuScreen extends CustomList implements ServiceIds {

    private Command exitCommand;
    private Command backCommand;
    private Command okCommand;

    public GameLogic midlet;

    /**
     * View numbers: 1 main, 2 game, 3 single, 4 bluetooth, 5 multiplayer, 6 in-game, 7 invites, 8
     * saved games, 9 hot seat, 10 act, 11 join, 12 instructions, 13 login.
     */
    public static int currentView  = 1;
    /**
     * The view that goBackView returns to from the login view.
     */
    public static int previousView = 1;

    public MenuScreen(GameLogic midlet) {
    	super(null);
        this.midlet = midlet;
        
        showMainMenu();
      }

    /**
     * Called after finishMenu, which removes all three commands, so a submenu that calls it ends
     * up with Back and Select.
     */
    private void createCommands() {

       backCommand = new Command(Strings.get("back"), Command.BACK, 1);
       okCommand = new Command(Strings.get("select"), Command.SCREEN, 2);

       addCommand(backCommand, 1);
       addCommand(okCommand, 2);
    }
    
    public final void showMainMenu() {

        currentView = 1;
        clearItems();
        setTitle(Strings.get("menu"));
        setTitleX(-1);
        addTextAndImage(Strings.get("game"),        (Image) null);
        addTextAndImage(Strings.get("msgs"),        (Image) null);
        addTextAndImage(Strings.get("settings"),    (Image) null);
        addTextAndImage(Strings.get("instructions"),(Image) null);
        addTextAndImage(Strings.get("recommend"),   (Image) null);
        addTextAndImage(Strings.get("minimize"),    (Image) null);
        addTextAndImage(Strings.get("more_g"),      (Image) null);
        addTextAndImage(Strings.get("about"),       (Image) null);
        
        // finishMenu runs before the commands are added because it removes them; the main menu
        // gets Exit instead of Back.
        finishMenu(60);
        
        exitCommand = new Command(Strings.get("exit"), Command.EXIT, 1);
        okCommand   = new Command(Strings.get("select"), Command.SCREEN, 2);
        
        addCommand(exitCommand, 4);
        addCommand(okCommand, 2);
      }

      private void showGameMenu() {

    	currentView = 2;   	
    	clearItems();
    	setTitle(Strings.get("game"));
    	setTitleX(-1);
    	addTextAndImage(Strings.get("mult_game"),(Image) null);
    	addTextAndImage(Strings.get("bt"),(Image) null);
        // Items are found by their label, so the disable call needs the same text that was added.
        if(!GameLogic.bluetoothSupported)
            disableItem(indexOfItem(Strings.get("bt")));
    	addTextAndImage(Strings.get("hot_seat"),(Image) null);
    	addTextAndImage(Strings.get("single_game"),(Image) null);
    	finishMenu(80);
    	createCommands();
      }

      public final void showSingleGameMenu() {

    	currentView = 3;   	
    	clearItems();
    	setTitle(Strings.get("single_game"));
    	setTitleX(-1);
    	addTextAndImage(Strings.get("new"),(Image) null);
    	addTextAndImage(Strings.get("load_game"),(Image) null);
    	// The item text is the current difficulty label; onCommand matches that text to call
    	// cycleDifficulty.
    	addValueItem(difficultyLabel(SettingsStore.getMode()), 2);
    	addTextAndImage(Strings.get("stat"),(Image) null);
        // Load stays disabled when the "sg_s.db" store is absent.
        if(!SaveSlotScreen.hasStore("sg_s.db"))
            disableItem(indexOfItem(Strings.get("load_game")));
    	finishMenu(80);
    	createCommands();
      }

      public final void showHotSeatMenu() {

        currentView = 9;     
        clearItems();
        setTitle(Strings.get("hot_seat"));
        setTitleX(-1);
        addTextAndImage(Strings.get("new"),(Image) null);
        addTextAndImage(Strings.get("load_game"),(Image) null);
        addTextAndImage(Strings.get("stat"),(Image) null);
        if(!SaveSlotScreen.hasStore("sg_hs.db"))
            disableItem(indexOfItem(Strings.get("load_game")));
        finishMenu(85);
        createCommands();
      }

      public final void showBluetoothMenu() {

        currentView = 4;

        try {

		  // An open game in state 2 is closed before a new BluetoothServer becomes both
		  // currentGame and session.
		  if(GameLogic.currentGame != null && GameLogic.currentGame.state == 2)
	        GameLogic.currentGame.close();
	      GameLogic.currentGame = null;
          GameLogic.currentGame = new BluetoothServer(midlet);
          GameLogic.session = GameLogic.currentGame;
        }
        catch(Exception e) {

          // On failure the session is cleared and the main menu is rebuilt and shown.
          new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("bt_err"));
          GameLogic.session = null;
          showMainMenu();
          midlet.showMainScreen();
          return;
        }

      	clearItems();
      	setTitle(Strings.get("bt"));
      	setTitleX(-1);
      	addTextAndImage(Strings.get("create_game"),(Image) null);
      	addTextAndImage(Strings.get("join_game"),(Image) null);
      	addTextAndImage(Strings.get("load_game"),(Image) null);
        addTextAndImage(Strings.get("stat"),(Image) null);
        
        if(!SaveSlotScreen.hasStore("sg_bt.db"))
            disableItem(indexOfItem(Strings.get("load_game")));
       
        finishMenu(80);
      	createCommands();
      }

      public final void showMultGameMenu() {

       currentView = 5;

    	clearItems();
    	setTitle(Strings.get("mult_game"));
    	setTitleX(-1);
    	addTextAndImage(Strings.get("new"),(Image) null);
    	addTextAndImage(Strings.get("invited_game"),(Image) null);
    	addTextAndImage(Strings.get("saved_game"),(Image) null);
    	addTextAndImage(Strings.get("msgs"),(Image) null);
    	addTextAndImage(Strings.get("settings"),(Image) null);
    	addTextAndImage(Strings.get("traffic"),(Image) null);
        addTextAndImage(Strings.get("stat"),(Image) null);
    	finishMenu(65);
    	createCommands();
      }

      public final void showActMenu() {

        currentView = 10;

        clearItems();
        setTitle(Strings.get("act"));
        setTitleX(-1);
        addTextAndImage(Strings.get("give_up"),(Image) null);
        addTextAndImage(Strings.get("give_up_g"),(Image) null);
        addTextAndImage(Strings.get("give_up_bg"),(Image) null);
        addTextAndImage(Strings.get("recommend"),(Image) null);
      
        finishMenu(80);
        createCommands();
      }

      public final void showInGameMenu() {

    	// Trace of the offset: session type 4 keeps 38; otherwise Finish sets 43, and adding Save
    	// brings it back to 38, which it skips when session type 7 runs with gameMode 2.
    	int offset = 38;
    	
    	currentView = 6;
    	setTitle("");
    	clearItems();

        if(GameLogic.session.getSessionType() == 4) {

          addTextAndImage(Strings.get("postpone"),(Image) null);
        } else {

          addTextAndImage(Strings.get("finish"),(Image) null);
          offset = 43;

          if(GameLogic.session.getSessionType() != 7 || GameLogic.gameMode != 2) {

         	addTextAndImage(Strings.get("save_game"),(Image) null);
         	offset = 38;
          }
        }

      	addTextAndImage(Strings.get("minimize"),(Image) null);
      	addTextAndImage(Strings.get("settings"),(Image) null);
      	addTextAndImage(Strings.get("instructions"),(Image) null);
        addTextAndImage(Strings.get("stat"),(Image) null);

        if(GameLogic.gameType == 4) {
      	  addTextAndImage(Strings.get("act"),(Image) null);
          if(GameLogic.session.getSessionType() == 4)
              addTextAndImage(Strings.get("traffic"), (Image) null);
        }

        finishMenu(offset);
        createCommands();
      }

      private void showInstructions() {

    	currentView = 12;
      	clearItems();
        setTitle(Strings.get("instructions"));
        setTitleX(-1);
        addTextAndImage(Strings.get("conventions"),(Image) null);
        addTextAndImage(Strings.get("net_help"),(Image) null);
      	finishMenu(90);
      	createCommands();
      }

      public final void showJoinList(String[] rooms) {

    	// отображаем список открытых комнат
    	  
        currentView = 11;

        clearItems();
        setTitle(Strings.get("join_game"));
        setTitleX(-1);

        for(int n=0;n<rooms.length;n++)
          addItem(rooms[n]);
        // Create is offered only when fewer than 10 rooms are listed.
        if(rooms.length < 10)
            addTextAndImage(Strings.get("create_game"), (Image) null);
      
        finishMenu(visibleItemCount());
        createCommands();
      }

      public final void showInviteList(String[] records) {

    	 currentView = 7;

    	 clearItems();
    	 setTitle("");

    	 if(records != null)
          for(int i=0;i<records.length;i++)
            addItem(records[i]);

          // The last two entries are fixed, Create and then Join, and onCommand checks them by
          // position.
          addTextAndImage(Strings.get("inv_create"),(Image) null);       
          addTextAndImage(Strings.get("inv_join"),(Image) null);

          finishMenu(visibleItemCount());
          createCommands();
      }

      public final void showSavedGameList(String[] rooms) {

    	currentView = 8;

    	clearItems();
        setTitle("");

        if(rooms != null)
          for(int i=0;i<rooms.length;i++)
            addItem(rooms[i]);

        // Enter-name is the last entry, and onCommand checks it by position.
        addTextAndImage(Strings.get("enter_name"),(Image) null);
        finishMenu(visibleItemCount());
        createCommands();
      }

      /**
       * Mode 0 maps to easy, 1 to middle and any other value to hard.
       */
      private static String difficultyLabel(int m) {
        if(m == 0)
          return Strings.get("easy");
        if(m == 1)
          return Strings.get("middle");
        return Strings.get("hard");
      }

      private void cycleDifficulty() {
        int mode = SettingsStore.getMode();
        // Trace: mode 2 gives (2 + 1) % 3 = 0, so the item found by the old label becomes easy.
        int next = (mode + 1) % 3;
        SettingsStore.setMode(next);
        setItem(indexOfItem(difficultyLabel(mode)),
        		difficultyLabel(next), null);
      }
      
      
      public final void showLogin() {
    	  
    	 // previousView is kept when the login view is already shown, so repeated calls keep the
    	 // first return target.
    	 if(currentView != 13)
    	   previousView = currentView;
    	 
    	 currentView = 13;
    	 
    	 clearItems();
    	 setTitle(Strings.get("login"));
    	 setTitleX(-1);
    	 addTextAndImage(Strings.get("enter"),(Image) null);
    	 addTextAndImage(Strings.get("register"),(Image) null);
    	 finishMenu(90);
    	 createCommands();
      }

      /**
       * Sets the list's top offset, selects the first item and removes every known command, so
       * callers must add commands afterwards.
       */
      private void finishMenu(int phase) {

        setTopOffset(phase);
        setSelected(0, true);
     
        removeCommand(backCommand);
        removeCommand(exitCommand);
        removeCommand(okCommand);
      }

      private void goBackView() {

        // Each case rebuilds the parent menu before showMainScreen at the end; the in-game view,
        // and login with an unmatched previousView during a game, return to the game instead.
        switch(currentView) {
          case 2:

            showMainMenu();
            break;

          case 11:
          case 8:
          case 7:

            showMultGameMenu();
            break;

          case 4:
          case 3:
          case 9:
          case 5:

            showGameMenu();
            break;

          case 12:

        	if(GameLogic.running) 
        	  showInGameMenu();
        	else
              showMainMenu();
            break;

          case 13:
        	 switch(previousView) {
              case 1:
                showMainMenu();
            	break;
              case 5:
                showMultGameMenu();
                break;
              default:
            	if(GameLogic.running) {
                  midlet.returnToGame();
                  return;
            	}
            	System.err.println("previousView not initialized!!! value = "+previousView);
            	break;
        	 }
        	 break;
        	 
          case 10:

            showInGameMenu();
            break;

          case 6:
        	  
            midlet.returnToGame();
            return;

          default:
            
            System.err.println("Unknown currentView of MenuScreen!");
            break;
        }

        midlet.showMainScreen();
      }

      /**
       * Maps the item count to a top offset, with more items giving a smaller offset: 2 gives 90,
       * 4 gives 80 and 6 gives 65, while any other count, including 0, 1 or 7 and more, gives 60.
       */
      private int visibleItemCount() {
         
        switch(size()) {
      
          case 2:
            return 90;

          case 3:
            return 85;

          case 4:
            return 80;

          case 5:
            return 70;

          case 6:
            return 65;
          
          default:
            return 60;
        }
      }

      public final void onCommand(Command command) {

        // Runs both for the list's select action and for the left command.
        if(command == List.SELECT_COMMAND || command == leftCommand) {
          String selected = getItemText(this.selected);
           
          if(currentView == 7 || currentView == 8) {

           int i = this.selected;
           int j = size();
            
           // In the invite and saved lists the last entry opens the join screen.
           if(i == j - 1) {

             midlet.showJoinGame();
             return;
           }

           switch(currentView) {
             case 7:

               // In the invite list the second-to-last entry creates an invite; any other entry is
               // an opponent name and starts mode 5.
               if(i == j - 2) {

                 midlet.showCreateGame();
                 return;
                }

                AuthForm.setOpponent(selected);
                midlet.startGameMode(5);

                return;

              case 8:

            	// Saved-game entries drop their first character before being used as the opponent
            	// name.
            	AuthForm.setOpponent(selected.substring(1, selected.length()));
            	midlet.startGameMode(6);

                return;
           }
          }

          if(currentView == 11) {

            if(selected.equals(Strings.get("create_game"))) {

            	midlet.startGameMode(4);
              
            	return;
            }
            
            // The host name is the text before the first space in the room entry.
            String hostName = selected.substring(0, selected.indexOf(" "));
            ChatConnection.sendRoomAction(hostName, 822);
            
            DialogBox.showDialog(16, null);
           }

          // From here the choice is made by label text, and the first matching branch wins.
          if(selected.equals(Strings.get("mult_game"))) {

           GameLogic.gameType = 4;
           midlet.startNetwork(4);
          }
          else if(selected.equals(Strings.get("game"))) {

        	showGameMenu();
        	midlet.showMainScreen();
          }
          else if(selected.equals(Strings.get("create_game"))) {

        	midlet.startGameMode(7);
          }
          else if(selected.equals(Strings.get("join_game"))) { 

        	GameLogic.session.request(new byte[] { 10 });
          }
          else if(selected.equals(Strings.get("invited_game"))) {

           NetConnection.joinMode = 1;
           GameLogic.menuAction = 2;
           midlet.connect();
          }
          else if(selected.equals(Strings.get("saved_game"))) {

           NetConnection.joinMode = 2;
           GameLogic.menuAction = 3;
           midlet.connect();
          }
          else if(selected.equals(Strings.get("msgs"))) {

           MessageStore.showHome();
          }
          else if(selected.equals(Strings.get("finish")) || selected.equals(Strings.get("postpone"))) {

            // Finishing is offered unless the state is 2, or a single game (gameType 0) is in
            // state 3 or 4. Trace: gameType 0 in state 3 shows the f_move message and returns to
            // the game.
            if((GameLogic.getState() != 3 && GameLogic.getState() != 4 || GameLogic.gameType != 0)
            		&& GameLogic.getState() != 2)
        	  DialogBox.showDialog(2,null);
            else {

              Dialogs.show(Strings.get("f_move"), true);
              midlet.returnToGame();
            }
           }
           else if(selected.equals(Strings.get("single_game"))) {

        	GameLogic.gameType = 0;
        	showSingleGameMenu();
            midlet.showMainScreen();
           }
           else if(selected.equals(Strings.get("hot_seat"))) {

            GameLogic.gameType = 2;
            showHotSeatMenu();
            midlet.showMainScreen();
           }
           else if(selected.equals(Strings.get("bt"))) {

            GameLogic.gameType = 7;
            // The nickname comes from record 1 in upper case; if it is empty, the nick dialog
            // opens before networking starts.
            ChatConnection.playerName = AuthForm.readRecord(1).toUpperCase();
            
            if(ChatConnection.playerName.length() == 0)         
             AuthForm.showNickDialog();
            else
              midlet.startNetwork(7);
           }
           else if(selected.equals(Strings.get("enter"))) {
          
        	midlet.showLogin();
           }
           else if(selected.equals(Strings.get("register"))) {
         
            // Registering needs currentGame in state 2; otherwise a connection message is shown.
            if(GameLogic.currentGame.state != 2)
                DialogBox.showDialog(23, Strings.get("check_con_not"));
            else
              midlet.showRegister();
          }
          else if(selected.equals(Strings.get("new"))) {

            // New starts mode 0 for single games and mode 2 for hot seat, while network games
            // (type 4) connect with joinMode 0 and menuAction 1; other types do nothing here.
            switch(GameLogic.gameType) {
              case 0:
            	
        	    midlet.startGameMode(0);  
                break;

              case 4:
                GameLogic.joinAccepted = false;
                NetConnection.joinMode = 0;
                GameLogic.menuAction = 1;
                midlet.connect();

                return;

              case 2:
            	midlet.startGameMode(2);  
                break;

              default:
                break;
            }
          }
          else if(selected.equals(Strings.get("load_game"))) {

        	midlet.showSaveSlots(2);
           }
           else if(selected.equals(Strings.get("save_game"))) {

             // Saving uses the same state test as finishing, opening save slots in mode 1 where
             // loading uses mode 2.
             if((GameLogic.getState() != 3 && GameLogic.getState() != 4 || GameLogic.gameType != 0)
                 	&& GameLogic.getState() != 2) {
            
        	    midlet.showSaveSlots(1);
            
            	return;
            }
            Dialogs.show(Strings.get("f_move"), true);
            midlet.returnToGame();  
          }
          else if(selected.equals(difficultyLabel(SettingsStore.getMode())))
            cycleDifficulty();
          else if(selected.equals(Strings.get("settings"))) {

        	 // The multiplayer view opens network settings, and every other view opens the general
        	 // ones.
        	 switch(currentView) {
        	  case 5:
        		
        	    midlet.showNetSettings();
        	    break;
        		 
        	  default:
        	  
        	    midlet.showSettings();
        	    break;
        	 }
      
          }
          else if(selected.equals(Strings.get("instructions"))) {
        
        	showInstructions();
          }
          else if(selected.equals(Strings.get("net_help"))) {
            
        	midlet.showInstructions(2);
          }
          else if(selected.equals(Strings.get("conventions"))) {
         
        	midlet.showInstructions(1);
          }
          else if(selected.equals(Strings.get("about")))
        	midlet.showAbout();
          else if(selected.equals(Strings.get("act")))
        	showActMenu();
          else if(selected.equals(Strings.get("give_up")))  {
        	 
         	DialogBox.showDialog(4,null);
          }
          else if(selected.equals(Strings.get("give_up_g")))  {
        	 
        	DialogBox.showDialog(19, null);
          }
          else if(selected.equals(Strings.get("give_up_bg")))  {
        	  
        	DialogBox.showDialog(6,null);
          }
          else if(selected.equals(Strings.get("traffic"))) {
         
        	midlet.showTraffic();
          }
          else if(selected.equals(Strings.get("stat"))) {

        	 // Stats connect first (menuAction 5) from the multiplayer view or from a game in
        	 // session type 4; all other views show local stats.
        	 switch(currentView) {
               case 5:
        	  
                 GameLogic.menuAction = 5;
                 midlet.connect();
                 return;
                 
        	   case 6:
                  
        		 if(GameLogic.session.getSessionType() == 4) {
                   
                   GameLogic.menuAction = 5;
                   midlet.connect();
                   
          	       return;
        		 }  
           
                 midlet.showStats(null);
                 break;

               default:
        	  
                 midlet.showStats(null);
          	     break;
        	 }
          }
          else if(selected.equals(Strings.get("recommend"))) {
        	
            // This runs on a new thread so the command callback returns at once.
            new Thread(){
                public final void run(){
          	      midlet.showGameOrder(2);
          	    }}.start();           
          }
          else if(selected.equals(Strings.get("minimize"))) {
         
        	ScreenCanvas.minimized = true;
        	GameLogic.setMinimized(true);
          }
          else if(selected.equals(Strings.get("more_g"))) {
        
        	// The ad screen replaces the canvas's current screen.
        	GameAdScreen adScreen = new GameAdScreen(midlet);       
            GameLogic.gameCanvas.screen = adScreen;
          }
        }
        else if(command == exitCommand)
          DialogBox.showDialog(1, null);
        else if(command == backCommand)
          goBackView();
    }
}
