/*
 * With 10 items and fromPos 3, rows 3 to 9, a count of 7, are rebound.
 */
package zalvirex.api;

// redraws the rows of a links adapter from a position to the end
public class AdapterRefresher {

    public AdapterRefresher(LinkAdapter adapter, int fromPos) {
        adapter.notifyItemRangeChanged(fromPos, adapter.getItemCount() - fromPos);
    }
}
