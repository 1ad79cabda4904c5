/*
 * Forwards a popup menu choice to the adapter's MovieActionListener together with the holder's
 * stable id and current adapter position. The listener's boolean result is returned as the click
 * result.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.view.MenuItem;

import com.raltaria.animator.videocreator.widget.PopupMenu;

final class MovieMenuListener implements PopupMenu.OnMenuItemClickListener {

    final MovieAdapter adapter;
    final MovieAdapter.MovieViewHolder holder;

    MovieMenuListener(MovieAdapter adapter, MovieAdapter.MovieViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return adapter.listener.onActionSelected(item.getItemId(), holder.getItemId(), holder.getAdapterPosition());
    }
}
