package app.pager;

/**
 * Describes each page by its position; ids and view types are plain ints.
 */
public interface PageProvider {
    
    public int getItemId(int position);
    
    public int getItemViewType(int position);
    
    public int getCount();
    
    public CharSequence getPageTitle(int pos);
}
