/*
 * Holds two BigNumber values, set only in the constructor, along with the enabled flag kept by
 * FlagHolder, which Pkcs1PaddingCipher reads to choose its block type.
 */
package unnamed;

public class TwoKeyParams extends FlagHolder {

    private BigNumber first;
    private BigNumber second;

    public TwoKeyParams(boolean enabled, BigNumber first, BigNumber second) {
        super(enabled);
        this.first = first;
        this.second = second;
    }

    public BigNumber getFirst() {
        return this.first;
    }

    public BigNumber getSecond() {
        return this.second;
    }
}
