/* Stand-in for MaterialRefreshListener (com.cjj, MaterialRefreshLayout library), which no
 * registry serves: the callbacks a MaterialRefreshLayout reports to. */
package com.cjj;

public abstract class MaterialRefreshListener {

    /** Called when a running refresh or load-more is finished. */
    public void onfinish() {
    }

    public abstract void onRefresh(MaterialRefreshLayout materialRefreshLayout);

    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
    }
}
