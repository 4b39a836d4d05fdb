package unnamed;

public interface ActionListener {

    /**
     * Called with the index the user picked.
     */
    void onIndexSelected(int index);

    void onEvent(GameState e, Object source);

    void onShow();

    void onHide();

    void onClose();
}
