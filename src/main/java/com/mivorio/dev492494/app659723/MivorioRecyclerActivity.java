/*
 * Lays out a recycler together with a loading view and an empty view, feeds the recycler rows from
 * a swappable cursor, and chooses which view is visible. Every cursor swap or loading change
 * recomputes visibility from the adapter's count, so the list and a placeholder never show
 * together. Subclasses supply only the row layout and how a row is bound.
 */
package com.mivorio.dev492494.app659723;

import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the list screens: a recycler of rows read from a cursor, with a loading view and an empty
 * view shown in its place while the cursor has no rows.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    private RecyclerView recyclerView;
    private View loadingView;
    private View emptyView;
    private Cursor cursor;
    /**
     * Whether an empty list means the rows are still loading. It picks the loading view over the
     * empty view.
     */
    private boolean loading;

    /** The layout of one row. */
    protected abstract int getRowLayout();

    /** Shows the cursor's current row in the row's views. */
    protected abstract void bindRow(View row, Cursor cursor);

    @Override
    protected void setContentView() {
        setContentView(R.layout.recycler_main);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        loadingView = findViewById(R.id.loading);
        emptyView = findViewById(R.id.empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new CursorAdapter());
        // With no cursor yet the count is 0, so the screen starts on the empty view until
        // setLoading(true) is called.
        updateViews();
    }

    /** Shows the rows of the given cursor, or none for null. The cursor stays its owner's to close. */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        // A full refresh, because the adapter reads the count and rows straight from the new
        // cursor.
        recyclerView.getAdapter().notifyDataSetChanged();
        updateViews();
    }

    /** While loading, an empty list shows the loading view instead of the empty view. */
    protected void setLoading(boolean loading) {
        this.loading = loading;
        updateViews();
    }

    private void updateViews() {
        // Example: no rows with loading true shows only the loading view. When rows are present,
        // both placeholders are hidden whatever loading says.
        boolean empty = recyclerView.getAdapter().getItemCount() == 0;
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(empty && loading ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(empty && !loading ? View.VISIBLE : View.GONE);
    }

    private class CursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(getRowLayout(), parent, false);
            // The holder keeps only the row view, which bindRow receives.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The shared cursor is moved to the row before binding, so bindRow reads that row's
            // columns.
            cursor.moveToPosition(position);
            bindRow(holder.itemView, cursor);
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }
    }
}
