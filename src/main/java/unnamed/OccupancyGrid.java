/*
 * Tracks which cells of a coarse grid over a paint area are occupied, so overlapping regions can
 * be rejected. resize must run first, since it allocates cells and sets the cell sizes. tryPlace
 * then marks every cell a rectangle touches, or undoes its marks at the first occupied one.
 */
package unnamed;

public class OccupancyGrid { 
    private boolean[][] cells;
    private int cellWidth;
    private int cellHeight;
    private int rows;
    private int cols;
    private int filled;
    // coords of container, not self
    // true if the region was free and is now marked as occupied
    public boolean tryPlace(final long x1, final long y1,
    final long x2, final long y2) {
        // Refuses any placement once more than 30 percent of cells are filled; with 100 cells, 31
        // filled gives 31 > 30.
        if (filled * 100 / (cols * rows) > 30) {
            return false;
        }
        final int fromY = Math.max((int) y1 / cellHeight, 0);
        final int toY = Math.min((int) y2 / cellHeight, cells.length - 1);
        final int fromX = Math.max((int) x1 / cellWidth, 0);
        final int toX = Math.min((int) x2 / cellWidth, cells[0].length - 1);
        for (int yIdx = fromY; yIdx <= toY; yIdx++) {
            final boolean[] row = cells[yIdx];
            for (int xIdx = fromX; xIdx <= toX; xIdx++) {
                if (row[xIdx]) {
                    // revert previous changes
                    revert(fromY, fromX, yIdx, xIdx, toX);
                    return false;
                } else {
                    row[xIdx] = true;
                    filled++;
                }
            }
        }
        return true;
    }
    /**
     * Clears the full rows above yIdx and the cells left of xIdx in row yIdx, exactly those set
     * before the conflict, and lowers filled to match.
     */
    private void revert(final int fromY, final int fromX,
    final int yIdx, final int xIdx, final int toX) {
        for (int row = fromY; row < yIdx; row++) {
            final boolean[] cols0 = cells[row];
            for (int col = fromX; col <= toX; col++) {
                cols0[col] = false;
                filled--;
            }
        }
        final boolean[] current = cells[yIdx];
        for (int col = fromX; col < xIdx; col++) {
            current[col] = false;
            filled--;
        }
    }
    public void resize(final int paintW, final int paintH) {
        filled = 0;
        rows = (int) FixedMath
        .toInt(FixedMath.sqrt(FixedMath.toFixed(paintW)));
        cols = (int) FixedMath.toInt(FixedMath.sqrt(FixedMath
        .toFixed(paintH)));
        // The division uses the root before the increment, and the extra cell keeps an edge
        // coordinate in range: if width 225 gives root 15, cell width is 15 with 16 x entries, so
        // x = 225 maps to index 15.
        cellWidth = paintW / rows++;
        cellHeight = paintH / cols++;
        if (cells == null || cells.length != cols 
        || cells[0].length != rows) {
            cells = new boolean[cols][rows];
        } else {
            for (int yIdx = 0; yIdx < cols; yIdx++) {
                final boolean[] row = cells[yIdx];
                for (int xIdx = 0; xIdx < rows; xIdx++) {
                    row[xIdx] = false;
                }
            }
        }
    }
}
