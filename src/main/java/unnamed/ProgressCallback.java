/*
 * Callback that receives a Header and an int each time progress is reported.
 */
package unnamed;

public interface ProgressCallback {
    public void onProgress(Header progress, int i);
}
