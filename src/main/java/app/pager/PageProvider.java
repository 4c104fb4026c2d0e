package app.pager;

/**
 * Describes each page by its position: its id (a long, as pager adapters give it) and view type.
 */
public interface PageProvider {
    
    public long getItemId(int position);
    
    public int getItemViewType(int position);
    
    public int getCount();
    
    public CharSequence getPageTitle(int pos);
}
