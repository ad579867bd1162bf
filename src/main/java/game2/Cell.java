package game2;

/**
 * One cell of the board's grids. writeState and readState in BoardRenderer save the fields from
 * state to owner in declaration order; sprite, spriteOffset, timer and stage are not saved. A new
 * cell is blank: resetBoard sets only the centre, and rollLayout activates blank cells.
 */
public final class Cell {
    /** 0 placed, 4 blank, 5 activated, 6 centre. */
    public int state = 4;
    /** Connection mask 0..15, -1 for none. */
    public int connections = -1;
    public int level;
    public int points;
    /** Direction 1..16 of the mover walking the connected cells, 0 for none. */
    public int moverDirection;
    /** Look of the mover, 0 or 1; -1 for none. */
    public int moverStyle;
    /** Connected to the centre. */
    public boolean filled;
    public boolean locked;
    /** The nine parts of the cell are written by index 0..8 right after new Cell(). */
    public int[] sides = new int[9];
    public int[] marks = new int[9];
    public int[] timers = new int[9];
    /** Index of the body piece drawn on the cell, -1 for none. */
    public int owner = -1;
    public Animation2 sprite;
    public int spriteOffset;
    /** Age in milliseconds. */
    public int timer;
    public int stage;
}
