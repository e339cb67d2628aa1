/*
 * Shared base for game screens. The constructor loads the highest unlocked level from the
 * one-record store "LevelData". A ten-entry hall of fame is kept in "ScoreData" as int score and
 * name string pairs. handleMenuAction carries out menu choices: it starts or resumes play, opens
 * help or hall-of-fame text pages as new layers, switches sound, or quits. updateMenuStates
 * rebuilds the level labels and enables the primary item only while the game state is 3, while
 * subclasses supply starting, pausing, resuming and initialising play.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public abstract class Screen extends Page implements CommandListener
{

	/**
	 * Its text is stored as the name with a new high score in commandAction.
	 */
	public TextField nameField;
    /** Шрифт */
	public Image textImage = null;
	
	/** Подсветка */
	public Image textHighlightImage = null;
	/** Шрифт */
	public Image fontTextImage = null;
	/** Шрифт */
	public Image arrowImage = null;	
	
	/** Главный пункт меню */
	public MenuItem primaryItem;
	
	/** Пункт уровней */
	public MenuItem levelSelectItem;
	
	/** Форма справки */
	public TextScreen helpForm = null;
	
	/** Результаты */
	public int[] scores = new int[10];
	
	/** Имена лидеров */
	public String[] playerNames = new String[10];
	
	/** Позиция для вставки нового результата */
	public int insertRank = 10;
	
	public TextScreen hallOfFameForm = null;
	
	/** Текущее время игры */
	public long elapsedTime = 0;

	/** Состояние игры */
	public byte state;

	/** Прошлое состояние игры */
	public byte savedState;
	
	/** Режим экрана */
	public int mode;

	/** Прошлый режим экрана */
	public int savedMode;
	

	/** Разблокированный уровень */
	public int unlockedLevel;

    /**
     * Upper limit on the number of levels the level-select item lists.
     */
    public int maxListSize =0;
	
	/** Текущий уровень */
	public int level = 0;
	
	static Hashtable configHashTable;
	
	/** Текст подсказки */
	public String helpText = "<p>No help is available.</p>";
	
	/**
	 * Passed with helpText to the help page when it is first built.
	 */
	public Vector preloadImages = new Vector();
	
	/** Цвет рамки меню, фон текстовых страниц */
	public int borderColor = 0;

	// palette colors
	public int textColor = 0xffffff;
	public int selectedColor = 0x000000;
	public int highlightColor = 0xffffff;
	
	/**
	 * Needs MainApp.instance set up first. The stored value is a short, and unlockedLevel stays 0
	 * when no field is decoded.
	 */
	public Screen()
	{		
		// 5 = short
		byte[] types = new byte[] { 5 };		
		String recordName = "LevelData";		
		MainApp.instance.initRecordStore(recordName, types, 1);
		byte[][] records = MainApp.instance.readRecords(recordName, 0, 1);
		unlockedLevel = 0;
		if (records.length > 0)
		{
			byte[] rd = records[0];
			Vector res = MainApp.instance.decodeRecord(rd, types);
			if (res.size() > 0)
			{
				unlockedLevel = ( (Short)res.elementAt(0) ).shortValue();
			}			
		}		
				
	}
	
	/** Сохранить прогресс игры*/
	public void saveProgress()
	{
		// Only a level beyond the best so far is written, so replaying an earlier level never
		// lowers the stored value. For example, with unlockedLevel 2 and level 3, 3 is written to
		// record ID 1.
		if (level > unlockedLevel)
		{
			byte[] types = new byte[] { 5 };				
			String recordName = "LevelData";			
			MainApp.instance.initRecordStore(recordName, types, 1);
			Vector v = new Vector();
			v.addElement(new Short((short)level));
			MainApp.instance.writeRecord(recordName, 0, v, types);
			unlockedLevel = level;
		}
	}

	/** Обработка команды: сохранение результата в таблицу рекордов */
	public void commandAction(Command c, Displayable s)
	{
		// 3 = int, 6 = string
		byte[] types = new byte[] { 3, 6 };	
		String recordName = "ScoreData";
		MainApp.instance.initRecordStore(recordName, types, 10);
		// insertRank 10 means no new entry. Entries from insertRank to 8 move down one slot,
		// starting at the bottom so each is copied before it is overwritten, and the old entry at
		// index 9 is lost. For example, with insertRank 2, entry 8 moves to 9, then 7 to 8, down
		// to 2 to 3, and the new score goes in at 2.
		if (insertRank >= 0 && insertRank < 10)
		{
			Vector v = new Vector();
			byte[][] records = MainApp.instance.readRecords(recordName, 0, 10);
			for (int i=9 - 1; i >= insertRank; i--)
			{
				byte[] rd = records[i];
				Vector res = MainApp.instance.decodeRecord(rd, types);
				if (res.size() > 0)
				{
					MainApp.instance.writeRecord(recordName, i + 1, res, types);
				}
			}
			// scores[insertRank] must already hold the new score.
			v.addElement(new Integer(scores[insertRank]));	
			v.addElement(nameField.getString());	
			MainApp.instance.writeRecord(recordName, insertRank, v, types);
		}
		// The menu becomes current again whether or not a score was saved.
		updateMenuStates();
		MainApp.instance.menuScreen.active = true;
		MainApp.instance.menuScreen.visible = true;
		MainApp.showScreen(MainApp.instance.canvas);
		MainApp.instance.currentScreen = MainApp.instance.menuScreen;
	}

	/** Начать уровень */
	public abstract void startLevel(int level);
	
	/** Пауза в игре */
	public abstract void pause();

	/** Возобновить игру*/
	public abstract void resumeGame();

	/** Начать игру */
	public abstract void initGame();

	/** Таблица рекордов */
	public String buildHallOfFame()
	{
		System.out.println("game base HS");
		
		String info = "<p><br>Hall of Fame<br>";
		byte[] types = new byte[] { 3, 6 };	
		String recordName = "ScoreData";
		MainApp.instance.initRecordStore(recordName, types, 10);
		{
			// Also fills scores and playerNames from the store. Each entry with decoded fields
			// adds a line such as "1. name : score", and entries with none are skipped.
			byte[][] records = MainApp.instance.readRecords(recordName, 0, 10);
			int n = records.length;
			n = Math.min(n, 10);
			for (int i=0; i < n; i++)
			{
				byte[] rd = records[i];
				Vector res = MainApp.instance.decodeRecord(rd, types);
				if (res.size() > 0)
				{
					scores[i] = ((Integer)res.elementAt(0)).intValue();
					playerNames[i] = ((String)res.elementAt(1));
					info += "<br>" + (i + 1) + ". " + playerNames[i] + " : " + scores[i];
				}
			}
		}
		info += "</p>";
		
		return info;
	}

	/** Обработчик событий меню */
	public void handleMenuAction(MenuItem item, boolean nextItem)
	{
		// When nextItem is false, only action 4 is handled.
		if (nextItem)
		{
			switch (item.actionId)
			{
				case 0:
					MainApp.instance.gameScreen.resumeGame();
					break;
					
				case 1:
					System.out.println("new game" + MainApp.instance.gameScreen);
					MainApp.instance.gameScreen.startLevel(0);
					break;
					
				case 2:
					// The page is built and added as a layer only once, but its content is rebuilt
					// from the store every time it opens.
					if (hallOfFameForm == null)
					{
						hallOfFameForm = new TextScreen(new Rect(0,0, width, height), 
								new Rect(0,0, width, height), Font.getDefaultFont());
						MainApp.instance.addLayer(hallOfFameForm);
						hallOfFameForm.enter(canvas);
						hallOfFameForm.previousScreen = MainApp.instance.menuScreen;
					}
					hallOfFameForm.setContent(buildHallOfFame(), null);
					hallOfFameForm.visible = true;
					hallOfFameForm.active = true;
					MainApp.instance.currentScreen = hallOfFameForm;
					MainApp.instance.menuScreen.active = false;
					MainApp.instance.menuScreen.visible = false;
					break;
					
				case 3:
					// The selected frame index of the level item is used as the 0-based level
					// number.
					MainApp.instance.gameScreen.startLevel(levelSelectItem.frameIndex);
					break;
					
				case 5:
					try
					{
						// After the application is destroyed this returns; an exception falls
						// through to break.
						MainApp.instance.destroyApp(false);
						return;
					}
					catch (Exception e)
					{
						break;
					}
					
				case 6:
					// The help content is set only once, when the page is first built.
					if (helpForm == null)
					{
						helpForm = new TextScreen(new Rect(0,0, width, height), 
								new Rect(0,0, width, height), Font.getDefaultFont());
						MainApp.instance.addLayer(helpForm);
						helpForm.setContent(MainApp.instance.gameScreen.helpText, MainApp.instance.gameScreen.preloadImages);
						helpForm.enter(canvas);
						helpForm.previousScreen = MainApp.instance.menuScreen;
					}
					helpForm.visible = true;
					helpForm.active = true;
					MainApp.instance.currentScreen = helpForm;
					MainApp.instance.menuScreen.active = false;
					MainApp.instance.menuScreen.visible = false;
					break;
					
				default:
					break;
			}
		}
		else
		{
			switch (item.actionId)
			{
				case 4:
					// Frame 0 of the sound item means sound is on.
					soundPlayer.soundEnabled = item.frameIndex == 0;
					break;
					
				default:
					break;
			}
		}
	}

	/** Обновить уровень меню */
	public void updateMenuStates()
	{
		// 3 = уровень играется
		primaryItem.enabled = MainApp.instance.gameScreen.state == 3;
		// The selection starts on the first item when it is enabled, and on the second otherwise.
		MainApp.instance.menuScreen.rootMenu.selected = primaryItem.enabled ? 0 : 1;
		
		// Lists one level more than the highest unlocked, up to maxListSize. For example,
		// unlockedLevel 2 with maxListSize 10 gives labels "1" to "3", while unlockedLevel 12
		// gives 10 labels.
		int n = MainApp.instance.gameScreen.unlockedLevel >= maxListSize ? maxListSize : MainApp.instance.gameScreen.unlockedLevel + 1;
		
		levelSelectItem.frameCount = n;
		levelSelectItem.labels = new String[n];	
		for (int i=0; i < n; i++)
		{
			levelSelectItem.labels[i] = String.valueOf(i + 1);
		}
		// Keeps the selected frame inside the new list when the list shrinks.
		if (levelSelectItem.frameIndex < 0 || levelSelectItem.frameIndex >= levelSelectItem.frameCount)
			levelSelectItem.frameIndex = 0;
		
	}
	
	/** Установить пункт меню */
	public void setMenuItem(MenuItem i) {
		// Keeps only the items this class updates: action 0 as primaryItem and action 3 as
		// levelSelectItem. All other items are ignored.
		if (i.actionId == 0)
			primaryItem = i;
		else
		if (i.actionId == 3)
			levelSelectItem = i;				
	}
	
}
