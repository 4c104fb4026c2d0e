package flipboard.model;

/**
 * A section offered on first launch; preselected ones start picked.
 */
public class FirstRunSection extends TocSection {
    public boolean preselected;
}
