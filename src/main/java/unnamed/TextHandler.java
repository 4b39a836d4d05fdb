package unnamed;

/**
 * Receives status text: setText keeps a text until replaced, showText shows one for a while.
 */
public interface TextHandler {
    void setText(String text);

    String getText();

    void showText(String text);
}
