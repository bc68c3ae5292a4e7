/*
 * Callback through which a recent-search row reports the entry the user tapped.
 */
package lorvilia.opencart.mobikul;

public interface OnRecentSearchClickListener {
    public void onClick(RecentSearch search);
}
