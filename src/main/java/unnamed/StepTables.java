/*
 * Two parallel four-entry byte tables shared within the package.
 */
package unnamed;

public final class StepTables {
    static final byte[] STEP_TABLE_A = {9, 7, 4, 5};
    static final byte[] STEP_TABLE_B = {5, -3, -4, -3};
}
