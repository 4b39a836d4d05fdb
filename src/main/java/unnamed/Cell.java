/*
 * Immutable grid position with value equality, a matching hash and a square proximity test.
 */
package unnamed;

public class Cell {

    private final int column, row;


    public Cell(int col, int row) {
        this.column = col;
        this.row = row;
    }


    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }


    public boolean equals(Object obj) {
        if (obj instanceof Cell) {
            Cell other = (Cell) obj;
            return column == other.column && row == other.row;
        }
        return false;
    }


    /**
     * Hash is 37*(37*(37+column)+row); e.g. column 1, row 2 gives 37*(1406+2) = 52096, and equal
     * cells always hash alike.
     */
    public int hashCode() {
        final int PRIME = 37;
        int result = PRIME;
        result = PRIME * (result + column);
        result = PRIME * (result + row);
        return result;
    }


    /**
     * Both axis distances must be strictly below radius: with radius 2, cells at most 1 apart on
     * each axis are near; a radius of 0 or less makes nothing near, not even the same cell.
     */
    public boolean isNear(Cell cell, int radius) {
        return Math.abs(column - cell.column) < radius &&
                Math.abs(row - cell.row) < radius;
    }
}
