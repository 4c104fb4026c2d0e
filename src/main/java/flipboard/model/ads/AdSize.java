package flipboard.model.ads;

/**
 * The size of an ad slot in dp; 1x1 marks a creative that fills the whole page.
 */
public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
