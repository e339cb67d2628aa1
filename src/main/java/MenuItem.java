import javax.microedition.lcdui.Image;

public class MenuItem {
	
	/** Идентификатор действия */
	public int actionId;
	
	/** Текст пункта */
	public String label;
	
	/** Пункт активен/не активен */
	public boolean enabled = true;
		
	/** Группа фреймов составляющих пунтк меню */
	public Image[][] frames;
	
	/** Группа фреймов составляющих пунтк меню оформленных в виде текста */
	public String[] labels;
	
	/** Количество фреймов */
	public int frameCount;
	
	/** Индекс фрейма */	
	public int frameIndex;

	/**
	 * state gives the number of frames and subState the size of each frame group. labels gets one
	 * null slot per frame.
	 */
	public MenuItem (int item, String text, int state, int subState) {
		actionId = item;
		label = text;
		frameCount = state;
		frames = new Image[frameCount][subState];
		labels = new String[frameCount];
		frameIndex = 0;		
	}
	
}
