/*
 * A* search on the map's tile grid, which WorldMap uses to walk NPCs between the waypoints of
 * their routes. A move goes to one of the eight neighbours, a diagonal one only when both tiles
 * beside it are free, so a path never cuts a blocked corner. Each change of direction costs
 * extra, which keeps paths straight. The path is read back as tiles, index 0 at the goal and
 * getLength() - 1 at the start.
 */
final class PathFinder {
    // Directions 0 to 3 are up, down, left, right (as Sprite.quadrant), 4 to 7 the diagonals.
    private static final int[] DX = {0, 0, -1, 1, -1, 1, -1, 1};
    private static final int[] DY = {-1, 1, 0, 0, -1, -1, 1, 1};

    private int columns;
    private int rows;
    // One byte a tile, row by row; 1 is blocked. Shared with the map, so later changes count.
    private byte[] blocked;
    private int straightCost;
    private int diagonalCost;
    // The estimate to the goal is scaled by this, in tenths: 10 is plain A*.
    private int heuristicWeight;
    private int turnCost;

    // Per tile: the cost from the start, that cost plus the estimate, the tile it was reached
    // from, the direction it was entered by, and 0 unseen, 1 open, 2 closed.
    private int[] costs;
    private int[] scores;
    private int[] parents;
    private byte[] directions;
    private byte[] states;
    // The open tiles as a binary heap on scores, and each tile's place in it.
    private int[] heap;
    private int[] heapIndex;
    private int heapSize;

    private int[] path;
    private int length;

    final void init(int columns, int rows, byte[] blocked, int straightCost, int diagonalCost, int heuristicWeight, int turnCost) {
        this.columns = columns;
        this.rows = rows;
        this.blocked = blocked;
        this.straightCost = straightCost;
        this.diagonalCost = diagonalCost;
        this.heuristicWeight = heuristicWeight;
        this.turnCost = turnCost;
        int cells = columns * rows;
        costs = new int[cells];
        scores = new int[cells];
        parents = new int[cells];
        directions = new byte[cells];
        states = new byte[cells];
        heap = new int[cells];
        heapIndex = new int[cells];
        path = new int[cells];
        length = 0;
    }

    /*
     * Finds a path from tile (x0, y0), facing startDir, to tile (x2, y2). The start tile may be
     * blocked (a walker stands on it); the goal may not. getLength() is 0 when there is no path.
     */
    final void search(int x0, int y0, int startDir, int x2, int y2) {
        length = 0;
        if (!inside(x0, y0) || !inside(x2, y2) || blocked[y2 * columns + x2] == 1) {
            return;
        }
        for (int i = 0; i < states.length; i++) {
            states[i] = 0;
        }
        heapSize = 0;
        int start = y0 * columns + x0;
        int goal = y2 * columns + x2;
        costs[start] = 0;
        scores[start] = estimate(x0, y0, x2, y2);
        parents[start] = -1;
        directions[start] = (byte) startDir;
        states[start] = 1;
        push(start);
        while (heapSize > 0) {
            int tile = pop();
            if (tile == goal) {
                for (int t = goal; t != -1; t = parents[t]) {
                    path[length++] = t;
                }
                return;
            }
            states[tile] = 2;
            int x = tile % columns;
            int y = tile / columns;
            for (int d = 0; d < 8; d++) {
                int nx = x + DX[d];
                int ny = y + DY[d];
                if (!inside(nx, ny) || blocked[ny * columns + nx] == 1) {
                    continue;
                }
                if (d >= 4 && (blocked[y * columns + nx] == 1 || blocked[ny * columns + x] == 1)) {
                    continue;
                }
                int next = ny * columns + nx;
                if (states[next] == 2) {
                    continue;
                }
                int cost = costs[tile] + (d < 4 ? straightCost : diagonalCost) + (d != directions[tile] ? turnCost : 0);
                if (states[next] == 1 && cost >= costs[next]) {
                    continue;
                }
                costs[next] = cost;
                scores[next] = cost + estimate(nx, ny, x2, y2);
                parents[next] = tile;
                directions[next] = (byte) d;
                if (states[next] == 1) {
                    siftUp(heapIndex[next]);
                } else {
                    states[next] = 1;
                    push(next);
                }
            }
        }
    }

    final int getLength() {
        return length;
    }

    final int getX(int i) {
        return path[i] % columns;
    }

    final int getY(int i) {
        return path[i] / columns;
    }

    private boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < columns && y < rows;
    }

    // The cost of the best unblocked path: diagonals while both axes remain, then straight.
    private int estimate(int x, int y, int x2, int y2) {
        int dx = x < x2 ? x2 - x : x - x2;
        int dy = y < y2 ? y2 - y : y - y2;
        int straight = dx > dy ? dx - dy : dy - dx;
        int diagonal = dx < dy ? dx : dy;
        return (straight * straightCost + diagonal * diagonalCost) * heuristicWeight / 10;
    }

    private void push(int tile) {
        heap[heapSize] = tile;
        heapIndex[tile] = heapSize;
        siftUp(heapSize++);
    }

    private int pop() {
        int top = heap[0];
        heap[0] = heap[--heapSize];
        heapIndex[heap[0]] = 0;
        int i = 0;
        while (true) {
            int child = 2 * i + 1;
            if (child >= heapSize) {
                break;
            }
            if (child + 1 < heapSize && scores[heap[child + 1]] < scores[heap[child]]) {
                ++child;
            }
            if (scores[heap[child]] >= scores[heap[i]]) {
                break;
            }
            swap(i, child);
            i = child;
        }
        return top;
    }

    private void siftUp(int i) {
        while (i > 0 && scores[heap[i]] < scores[heap[(i - 1) >> 1]]) {
            swap(i, (i - 1) >> 1);
            i = (i - 1) >> 1;
        }
    }

    private void swap(int i, int j) {
        int tile = heap[i];
        heap[i] = heap[j];
        heap[j] = tile;
        heapIndex[heap[i]] = i;
        heapIndex[heap[j]] = j;
    }
}
