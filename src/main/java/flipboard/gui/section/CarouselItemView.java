package flipboard.gui.section;

/** A page of a carousel: it is told when it becomes the page shown. */
public interface CarouselItemView {

    void setCarouselPageActive(boolean active);

    default boolean isCarouselActive() {
        return false;
    }
}
