public class Cursor {
	
	/** Активен/деактивен */
	public boolean active;
	
	/** Статус */
	public int state;

    public int count;
	
	/** x-координата */
	public int posX;
	
	/** y-координата */
	public int posY;

	public int extra;
	
	/**
	 * A new cursor starts inactive, with state and count at 0.
	 */
	public Cursor (int x, int y) {
		active = false;
		state = 0;
        count = 0;
		posX = x;
		posY = y;
	}
}
