package module.ekernel.map.mutilayers;

import javax.microedition.lcdui.Graphics;

/**
 * The tile map of a scene: one cell kind per tile (0 floor, 1 and 30 wall, 9 door, 10 hole,
 * 11 bridge, 12 stairs) and a view of the screen's size over it. Tiles are blank placeholders,
 * each drawn as a flat colour given for its map character.
 */
public class TileMap {
    public int tileWidth;
    public int tileHeight;
    private int viewWidth;
    private int viewHeight;
    private int viewX;
    private int viewY;
    private int cols;
    private int rows;
    private byte[][] cells;
    private int[][] colours;

    public TileMap(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * cells[row][col] are the cell kinds, colours[row][col] the flat colour of each tile.
     */
    public void setCells(byte[][] cells, int[][] colours, int tileWidth, int tileHeight) {
        this.cells = cells;
        this.colours = colours;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        rows = cells.length;
        cols = rows > 0 ? cells[0].length : 0;
    }

    /**
     * x and y are pixels. Everything outside the map is wall, so nothing walks off its edge.
     */
    public int getCell(int x, int y) {
        if (x < 0 || y < 0) {
            return 1;
        }
        int col = x / tileWidth;
        int row = y / tileHeight;
        if (col >= cols || row >= rows) {
            return 1;
        }
        return cells[row][col];
    }

    /** Map width in pixels. */
    public int getWidth() {
        return cols * tileWidth;
    }

    /** Map height in pixels. */
    public int getHeight() {
        return rows * tileHeight;
    }

    /** Puts the view's top left corner at pixel (x, y) of the map. */
    public void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /**
     * Draws the tiles under the view, shifted up and left by offset pixels as the actors are;
     * what lies outside the map is black.
     */
    public void paint(Graphics g, int offset) {
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        int left = viewX + offset;
        int top = viewY + offset;
        int firstCol = Math.max(0, left / tileWidth);
        int firstRow = Math.max(0, top / tileHeight);
        int lastCol = Math.min(cols - 1, (left + viewWidth) / tileWidth);
        int lastRow = Math.min(rows - 1, (top + viewHeight) / tileHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                g.setColor(colours[row][col]);
                g.fillRect(col * tileWidth - left, row * tileHeight - top, tileWidth, tileHeight);
            }
        }
    }

    /**
     * Redraws the upper layer over an actor standing in the given pixel box. The placeholder map
     * has only its ground layer, so nothing lies above the actors.
     */
    public void drawRegion(Graphics g, int left, int top, int right, int bottom) {
    }
}
