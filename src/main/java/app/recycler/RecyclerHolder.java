package app.recycler;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The RecyclerView whose children a child helper keeps track of.
 */
public final class RecyclerHolder {
    public RecyclerView recyclerView;
}
