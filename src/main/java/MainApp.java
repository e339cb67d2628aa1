/*
 * Sets up and owns the application. startApp runs constructorMainApp, which creates the timers,
 * the empty layer array and the record-store table and sets the static instance. It then runs
 * startMainApp, which builds the canvas, sound player, menu and game screens, schedules the update
 * task and shows the canvas. The record-store helpers look up stores by name and use one byte code
 * per field: 0 boolean, 1 byte, 2 char, 3 int, 4 long, 5 short, 6 UTF string, 7 unsigned byte, 8
 * unsigned short.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class MainApp extends MIDlet
{
	
	/** Ссылка на самаго себе*/
	static public MainApp instance;


	public static String appTitle = "";

	/** Дисплей */
	public Display display; 


	/** Контекст,  набор Граф. буфера и основных параметров приложения */
	public Context canvas;
	
	/** Музыка игры */
	public SoundPlayer soundPlayer;
	
	/** Основной таймер (скорость таков) игры */
	public Timer updateTimer;

	public Timer timer;
	
	/** Слои в которых происходит действие */
	public Page[] layers;
	
	/**
	 * Task run on updateTimer, with the game screen's interval as its period.
	 */
	public RefreshTask updateTask;
	
	/** Меню игры  */
	public MenuView menuScreen;

	/** Уровень игры  */
	public Screen gameScreen;

	/** Активный экран  */
	public Page currentScreen;
	
	/**
	 * Open record stores keyed by store name. initRecordStore fills this table and
	 * closeAllRecordStores empties it, and the read and write helpers find only stores held here.
	 */
	public Hashtable recordStores;
	
	/**
	 * Grows the array by one and appends the page, so a later page is painted over earlier ones.
	 * The page's index is its position, for example 0 for the game screen and 1 for the menu in
	 * startMainApp.
	 */
	public void addLayer(Page s) {		
		int oldLen = layers.length;		
		Page[] newLayers = new Page[oldLen + 1];
		System.arraycopy(layers, 0, newLayers, 0, oldLen);
		newLayers[oldLen] = s;
		layers = newLayers;

		s.index = oldLen;
		s.startTime = System.currentTimeMillis();
	}
	



	/** Показывает на экране дисплея указанную форму, панель или полоску рисования */
	public static void showScreen(Displayable screen) {
		MainApp.instance.display.setCurrent(screen);
		   		 
	}

	
	public void startMainApp()  throws MIDletStateChangeException{
				
		display = Display.getDisplay(this); //Дисплей

		canvas = new Context(); //Контекст и набор граф. буфера
		
		soundPlayer = new SoundPlayer();
		
		menuScreen = new MenuView();
		menuScreen.soundPlayer = soundPlayer;
		menuScreen.enter(canvas);
		
		gameScreen = new GameScreen();
		// The game screen is made current and initialised before its interval is read as the timer
		// period. The first update runs after 50 ms.
		currentScreen = gameScreen;
		gameScreen.soundPlayer = soundPlayer;
		gameScreen.enter(canvas);
		gameScreen.initGame();
		updateTimer.schedule(updateTask, 50, gameScreen.getInterval());

		// The game screen goes below the menu, so the menu is painted over it.
		this.addLayer(gameScreen); //текущий уровень игры
		this.addLayer(menuScreen); //основное меню игры
		
		menuScreen.loadMenus();
		
		
		// Reads the menu screen's root menu and the game screen's menu items, so it runs after the
		// menus are loaded.
		gameScreen.updateMenuStates();
		display.setCurrent(canvas);
	
		
	}
	
	public void pauseApp() {
		if (gameScreen != null)
			gameScreen.pause();
		
	}
	
	/**
	 * Cancels both timers and closes every open store. It also clears the start flag, so a later
	 * startApp builds everything again.
	 */
	public void destroyApp(boolean unconditional)  throws MIDletStateChangeException{
		updateTimer.cancel();
		timer.cancel();
		closeAllRecordStores();
		isStartInstanceRunning = false;
		notifyDestroyed(); 
	}
	

	
	/**
	 * Record IDs start at 1, so position i past offset is ID i + offset + 1; for example, offset 0
	 * and keepLen 10 read IDs 1 to 10. Any exception is swallowed, and whatever array exists is
	 * returned, which is null if the store name is unknown.
	 */
	public byte[][] readRecords(String storeName, int offset, int keepLen)
	{
		RecordStore rs = (RecordStore)recordStores.get(storeName);
		byte[][] res = null;
		try
		{
			int n = rs.getNumRecords() - offset;
			n = Math.min(n, keepLen);
			res = new byte[n][];
			if (rs != null && offset >= 0)
			{
				for (int i=0; i < keepLen; i++)
				{
					byte[] rd = rs.getRecord(i + offset + 1);
					res[i] = rd;
				}
			}
		}
		catch (Exception e)
		{			
		}
		return res;
	}
	
	/**
	 * Reads the fields in the order given by types. An exception ends the reading, and the values
	 * decoded so far are returned, so callers check the vector's size.
	 */
	public Vector decodeRecord(byte[] rd, byte[] types)
	{
		Vector res = new Vector();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(rd);
			DataInputStream dis = new DataInputStream(bais);
			Object val = null;
			for (int i=0; i < types.length; i++)
			{
				switch (types[i])
				{
					case 0: val = new Boolean(dis.readBoolean()); break;
						case 1: val = new Byte(dis.readByte()); break;
						case 2: val = new Character(dis.readChar()); break;
						case 3: val = new Integer(dis.readInt()); break;
						case 4: val = new Long(dis.readLong()); break;
						case 5: val = new Short(dis.readShort()); break;
						case 6: val = dis.readUTF(); break;
						case 7: val = new Integer(dis.readUnsignedByte()); break;
						case 8: val = new Integer(dis.readUnsignedShort()); break;
				}
				res.addElement(val);
			}
			dis.close();
		}
		catch (Exception e)
		{			
		}
		return res;
	}
	
	/**
	 * Missing or null values are written as zero, false or an empty string, so an empty vector
	 * gives a default record. Codes 7 and 8 share the signed writers of codes 1 and 5, which write
	 * the same low bits that the unsigned readers read back.
	 */
	public void writeRecord(String storeName, int offset, Vector subRecVect, byte[] types)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		for (int i=0; i < types.length; i++)
		{
			Object val = null;
			if (subRecVect.size() > i)
				val = subRecVect.elementAt(i);
			try 
			{
				switch (types[i])
				{
					case 0: 
						if (val == null)
							dos.writeBoolean(false);
						else
							dos.writeBoolean(((Boolean)val).booleanValue()); 
					break;
					case 1: 
					case 7: 
						if (val == null)
							dos.writeByte(0); 
						else
							dos.writeByte(((Number)val).byteValue()); 
					break;
					case 5:
					case 8: 
						if (val == null)
							dos.writeShort(0); 
						else
							dos.writeShort(((Number)val).shortValue()); 
					break;
					case 2: 
						if (val == null)
							dos.writeChar(0);
						else
							dos.writeChar(((Character)val).charValue()); 
					break;
					case 3: 
						if (val == null)
							dos.writeInt(0); 
						else
							dos.writeInt(((Integer)val).intValue()); 
					break;
					case 4: 
						if (val == null)
							dos.writeLong(0L);
						else
							dos.writeLong(((Long)val).longValue()); 
					break;
					case 6: 
						if (val == null)
							dos.writeUTF(""); 
						else
							dos.writeUTF((String)val); 
					break;
				}
			}
			catch (Exception e)
			{
				System.err.println("writeRecord: " + e);
			}			
		}
		// Position offset maps to record ID offset + 1. If the store already has more than offset
		// records, that record is replaced; otherwise a new record is appended.
		RecordStore rs = (RecordStore)recordStores.get(storeName);
		try
		{
			if (rs != null)
			{
				byte[] rd = baos.toByteArray();
				if (rs.getNumRecords() > offset)
					rs.setRecord(offset + 1, rd, 0, rd.length);
				else
					rs.addRecord(rd, 0, rd.length);
			}
			dos.close();
			baos.close();
		}
		catch (Exception e)
		{			
			System.err.println("writeRecord: " + e);
		}
	}
	
	/**
	 * Does nothing if the store is already open. Otherwise it opens or creates the store and
	 * appends default records until it holds numRecords; for example, numRecords 10 on a new store
	 * adds IDs 1 to 10.
	 */
	public void initRecordStore(String storeName, byte[] types, int numRecords)
	{
		try
		{
			RecordStore rs = (RecordStore)recordStores.get(storeName);
			if (rs != null)
				return;
			rs = RecordStore.openRecordStore(storeName, true);
			recordStores.put(storeName, rs);

			Vector subRecVect = new Vector();
			int recs = rs.getNumRecords	();
			while (recs < numRecords)
			{
				writeRecord(storeName, recs, subRecVect, types);
				recs++;
			}
		}
		catch (Exception e)
		{
			System.err.println("Ex initRecordStore: " + e);
		}
	}
	
	/**
	 * Closes each open store and removes it from the table. A store that fails to close stays in
	 * the table.
	 */
	public void closeAllRecordStores()
	{
		Enumeration en = recordStores.keys();
		while (en.hasMoreElements())
		{
			Object key = en.nextElement();
			RecordStore rs = (RecordStore)recordStores.get(key);
			try
			{
				rs.closeRecordStore();
				recordStores.remove(key);
			}
			catch ( Exception e )
			{				
			}
		}
	}
	static Hashtable configHashTable ;

	/**
	 * Must run before startMainApp and before any Screen is built, since the Screen constructor
	 * uses the instance and its record-store table.
	 */
	public void constructorMainApp()
	{	
		updateTask = new RefreshTask();
		layers = new Page[0];
        timer  = new Timer();
        updateTimer = new Timer();
		soundPlayer = null;	
		recordStores = new Hashtable();
		MainApp.instance = this;

	}
	protected void startApp() throws MIDletStateChangeException {
		// A resume after pauseApp keeps the running timers, screens and open record stores.
		if (isStartInstanceRunning)
			return;
		isStartInstanceRunning = true;
		constructorMainApp();
		startMainApp();
		
	}
	
	/**
	 * Static, and cleared only by destroyApp.
	 */
	static boolean isStartInstanceRunning;
}
