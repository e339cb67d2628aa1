public class Cursor {
	
	/** Активен/деактивен */
	public boolean selected;
	
	/** Статус */
	public int frame;

    public int anchorCol;
	
	/** x-координата */
	public int col;
	
	/** y-координата */
	public int row;

	public int anchorRow;
	
	/**
	 * A new cursor starts unselected, with frame and anchorCol at 0.
	 */
	public Cursor (int x, int y) {
		selected = false;
		frame = 0;
        anchorCol = 0;
		col = x;
		row = y;
	}
}
