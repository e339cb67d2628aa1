/**
 * Holds one grid cell's color, kind, grid coordinates and step, state and frame counters; the
 * constructor sets color, kind and grid position, leaving pixel x and y at 0.
 */
public class Cell {

    public int color = 0;
    public int gridX;
    public int step;
    public int state = 0;
    public int frame = 0;
    public int gridY;
    public int kind;
    
    public int x;
    public int y;

    /**
     * x and y, the pixel position, are left at 0.
     */
    public Cell(
            int color,
            int gridX,
            int gridY,
            int kind) {

        this.color = color;
        this.gridX = gridX;
        this.gridY = gridY;
        this.kind = kind;

        step = 0;
        frame = 0;
    }

}
