package game2;

/**
 * A frame rectangle of a scene: its offset, size and id, as Scene reads them.
 */
public final class Point {
    public int x;
    public int y;
    public int width;
    public int height;
    public int id;

    public Point(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}
