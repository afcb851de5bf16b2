/*
 * Finds a playlist row's three text views once, when the row is made, and forwards its tap and
 * long-press context menu to the listeners the adapter passes in, so each bind only has to fill in
 * text and visibility.
 */
package com.ralsator.sourateyasinsudais;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One row of a PlaylistAdapter. A tap and the long-press context menu go to the adapter's
 * listeners with the row's position (RecyclerView.NO_POSITION while the row is being removed).
 */
public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

    /**
     * Package-private so that PlaylistAdapter.onBindViewHolder can set their text and visibility
     * directly.
     */
    final TextView titleView;
    final TextView descriptionView;
    final TextView stateView;

    private final PlaylistAdapter.OnItemClickListener clickListener;
    private final PlaylistAdapter.OnItemContextMenuListener contextMenuListener;

    PlaylistViewHolder(View row, PlaylistAdapter.OnItemClickListener clickListener, PlaylistAdapter.OnItemContextMenuListener contextMenuListener) {
        super(row);
        this.titleView = (TextView) row.findViewById(R.id.row_title);
        this.descriptionView = (TextView) row.findViewById(R.id.row_description);
        this.stateView = (TextView) row.findViewById(R.id.row_state);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        row.setOnClickListener(this);
        // Registering this also makes the row long-clickable, so a long press opens the context
        // menu.
        row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
        // The position is read at tap time rather than stored at bind, so a row that has moved
        // since its last bind still reports where it is now.
        clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
    }
}
