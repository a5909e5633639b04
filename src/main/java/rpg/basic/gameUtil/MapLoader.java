package rpg.basic.gameUtil;

import module.ekernel.map.mutilayers.TileMap;

/**
 * Path finding on a scene's tile map: a breadth-first search over the cells that are not wall
 * (kinds 1 and 30), stepping one tile left, right, up or down at a time.
 */
public class MapLoader {
    private static MapLoader instance;

    public static MapLoader getInstance() {
        if (instance == null) {
            instance = new MapLoader();
        }
        return instance;
    }

    /**
     * Returns the tiles from (fromX, fromY) to (toX, toY) as {tileX, tileY} steps, the start tile
     * first, so neighbouring steps differ on one axis by one tile; null when the target is wall or
     * cannot be reached.
     */
    public byte[][] findPath(int fromX, int fromY, int toX, int toY, TileMap map) {
        int cols = map.getWidth() / map.tileWidth;
        int rows = map.getHeight() / map.tileHeight;
        if (!isOpen(map, toX, toY, cols, rows) || fromX < 0 || fromY < 0 || fromX >= cols || fromY >= rows) {
            return null;
        }
        // came[cell] = index of the cell it was reached from plus 1; 0 = not reached yet.
        int[] came = new int[cols * rows];
        int[] queue = new int[cols * rows];
        int start = fromY * cols + fromX;
        int goal = toY * cols + toX;
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        came[start] = start + 1;
        while (head < tail && came[goal] == 0) {
            int cell = queue[head++];
            int x = cell % cols;
            int y = cell / cols;
            for (int d = 0; d < 4; d++) {
                int nx = x + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int ny = y + (d == 2 ? -1 : d == 3 ? 1 : 0);
                if (isOpen(map, nx, ny, cols, rows) && came[ny * cols + nx] == 0) {
                    came[ny * cols + nx] = cell + 1;
                    queue[tail++] = ny * cols + nx;
                }
            }
        }
        if (came[goal] == 0) {
            return null;
        }
        int length = 1;
        for (int cell = goal; cell != start; cell = came[cell] - 1) {
            length++;
        }
        byte[][] path = new byte[length][2];
        for (int cell = goal, i = length - 1; i >= 0; cell = came[cell] - 1, i--) {
            path[i][0] = (byte) (cell % cols);
            path[i][1] = (byte) (cell / cols);
        }
        return path;
    }

    private boolean isOpen(TileMap map, int x, int y, int cols, int rows) {
        if (x < 0 || y < 0 || x >= cols || y >= rows) {
            return false;
        }
        int cell = map.getCell(x * map.tileWidth, y * map.tileHeight);
        return cell != 1 && cell != 30;
    }
}
