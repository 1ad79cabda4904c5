/*
 * Supplies the six fixed rows of the stage's overflow menu to an AdapterView, each with an icon
 * and title chosen by position in getView. Rows 2 and 3 show a switch reflecting onionEnabled and
 * gridEnabled, and the other rows hide it. Switch flips go through each row's holder to
 * OnStageMenuItemListener.onItemToggled with the row index. That listener also extends
 * AdapterView.OnItemClickListener, so one object can handle both flips and row clicks.
 */
package com.raltaria.animator.videocreator.widget.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class StageMoreMenuAdapter extends BaseAdapter implements ListAdapter {
    private final class StageMenuViewHolder implements CompoundButton.OnCheckedChangeListener {
        public ImageView icon;
        public SwitchCompat toggle;
        public TextView title;
        /**
         * Set each time the row view is bound, so toggle callbacks report the row's current index.
         */
        public int position;

        public StageMenuViewHolder(View view, int position) {
            super();

            this.position = position;
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.title = (TextView) view.findViewById(R.id.title);
            this.toggle = (SwitchCompat) view.findViewById(R.id.toggle);
            this.toggle.setOnCheckedChangeListener(this);
        }

        public void setToggleChecked(boolean checked) {
            // The listener is detached while the bound state is applied, so setting the switch
            // during getView never reports a toggle. Only user flips reach onCheckedChanged.
            this.toggle.setOnCheckedChangeListener(null);
            this.toggle.setChecked(checked);
            this.toggle.setOnCheckedChangeListener(this);
        }

        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (StageMoreMenuAdapter.this.itemListener != null) {
                // The adapter does not update onionEnabled or gridEnabled itself; they keep their
                // old values until the caller sets them.
                StageMoreMenuAdapter.this.itemListener.onItemToggled(this.position, checked);
            }
        }
    }

    private StageMoreMenuAdapter.OnStageMenuItemListener itemListener;

    private LayoutInflater inflater;

    private Resources resources;

    /**
     * Read only when rows 2 and 3 are bound, so a change shows after the next getView for those
     * rows, for example after notifyDataSetChanged.
     */
    public boolean gridEnabled;
    public boolean onionEnabled;

    public Object getItem(int i) {
        // Rows carry no data object; callers identify a row by its position, which getItemId also
        // returns.
        return null;
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View convertView, ViewGroup parent) {
        // A newly inflated view gets its holder stored in the tag, and recycled views reuse that
        // holder.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.stage_more_menu_item, parent, false);
            convertView.setTag(new StageMenuViewHolder(convertView, i));
        }
        StageMenuViewHolder viewHolder = (StageMenuViewHolder) convertView.getTag();
        viewHolder.position = i;
        // The order here fixes the menu: 0 settings, 1 frames viewer, 2 onion, 3 grid, 4 add
        // video, 5 make movie. Each case sets the switch visibility explicitly, because a recycled
        // view may come from a row that showed it.
        switch (i) {
            case 0: {
                viewHolder.icon.setImageResource(R.drawable.ic_settings);
                viewHolder.title.setText(this.resources.getText(R.string.stage_more_menu_project_settings));
                viewHolder.toggle.setVisibility(View.GONE);
                break;
            }

            case 1: {
                viewHolder.icon.setImageResource(R.drawable.ic_frames_viewer);
                viewHolder.title.setText(this.resources.getText(R.string.stage_more_menu_frames_viewer));
                viewHolder.toggle.setVisibility(View.GONE);
                break;
            }

            case 2: {
                viewHolder.icon.setImageResource(R.drawable.ic_onion);
                viewHolder.title.setText(this.resources.getText(R.string.stage_more_menu_onion));
                viewHolder.toggle.setVisibility(View.VISIBLE);
                viewHolder.setToggleChecked(this.onionEnabled);
                break;
            }

            case 3: {
                viewHolder.icon.setImageResource(R.drawable.ic_grid);
                viewHolder.title.setText(this.resources.getText(R.string.stage_more_menu_grid));
                viewHolder.toggle.setVisibility(View.VISIBLE);
                viewHolder.setToggleChecked(this.gridEnabled);
                break;
            }

            case 4: {
                viewHolder.icon.setImageResource(R.drawable.ic_video_import);
                viewHolder.title.setText(this.resources.getText(R.string.stage_more_menu_add_video));
                viewHolder.toggle.setVisibility(View.GONE);
                break;
            }

            case 5: {
                viewHolder.icon.setImageResource(R.drawable.ic_build_movie);
                viewHolder.title.setText(this.resources.getText(R.string.stage_more_menu_make_movie));
                viewHolder.toggle.setVisibility(View.GONE);
                break;
            }
        }

        return convertView;
    }

    public StageMoreMenuAdapter(Context context, StageMoreMenuAdapter.OnStageMenuItemListener itemListener) {
        super();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resources = context.getResources();
        this.itemListener = itemListener;
    }

    public int getCount() {
        // Matches the six cases in getView.
        return 6;
    }

    public interface OnStageMenuItemListener extends AdapterView.OnItemClickListener {
        /**
         * i is the row index, 2 for onion or 3 for grid, and b is the switch's new checked state.
         */
        void onItemToggled(int i, boolean b);
    }
}
