public class Cell {

    public int col = 0;
    public int row;
    public int step;
    public int state = 0;
    public int timer = 0;
    public int frame;
    public int kind;
    
    public int lives;
    public int score;

    /**
     * lives and score are left at 0.
     */
    public Cell(
            int col,
            int row,
            int frame,
            int kind) {

        this.col = col;
        this.row = row;
        this.frame = frame;
        this.kind = kind;

        step = 0;
        timer = 0;
    }

}
