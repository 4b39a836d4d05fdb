package unnamed;

/**
 * Receives the logical keys and pointer events of an OverlayCanvas, on the event thread.
 */
public interface InputListener {
    void handleKey(int logicalKey);

    void onPress(int x, int y);

    void onMove(int x, int y);

    void onRelease(int x, int y);
}
