package com.raltaria.animator.videocreator.widget.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public final class FontPickerAdapter extends RecyclerView.Adapter {

	/**
	 * Shown labels, parallel by index to fontFilenames. getItemCount uses this length while
	 * binding indexes fontFilenames, so both arrays must have the same length.
	 */
	private String[] fontNames;
	private String[] fontFilenames;
    private FontSelectionListener listener;
    private AssetManager assets;

    /**
     * Last path segment of the Uri passed to indexOfUri, or null. Each row's file name is compared
     * against it on bind.
     */
    private String selectedFont;

    public FontPickerAdapter(Context context, FontSelectionListener listener) {
        this.listener = listener;
        // Initialize data sources
        fontNames = context.getResources().getStringArray(R.array.font_name);
        fontFilenames = context.getResources().getStringArray(R.array.font_filename);
        assets = context.getAssets();
    }

    public int indexOfUri(Uri fontUri) {
        final int count = fontFilenames.length;
        int index = -1;
        selectedFont = fontUri == null ? null : fontUri.getLastPathSegment();
        for (int i = 0; i<count; ++i) {
            if (TextUtils.equals(selectedFont, fontFilenames[i])) {
                index = i;
                break;
            }
        }
        // Rebinds every row so the activated highlight moves even when nothing matched.
        notifyDataSetChanged();
        return index;
    }

    @Override
    public int getItemCount() {
        return fontNames == null ? 0 : fontNames.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_font, parent, false);

        return new FontViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FontViewHolder viewHolder = (FontViewHolder) holder;
        viewHolder.fileName = fontFilenames[position];
        viewHolder.nameView.setText(fontNames[position]);
        Typeface tf =  Typeface.createFromAsset(assets, "fonts/" + viewHolder.fileName);
        if (null != tf) {
            viewHolder.nameView.setTypeface(tf);
        }
        viewHolder.itemView.setActivated(TextUtils.equals(selectedFont, viewHolder.fileName));
    }

    public static final class FontViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        /**
         * Set on each bind, so the click listener, which is created once per holder, emits the
         * file of whatever row the holder currently shows.
         */
        String fileName;

        public FontViewHolder(View itemView, final FontSelectionListener listener) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.text);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String font = "asset://fonts/" + fileName;
                    listener.onFontSelected(Uri.parse(font));
                }
            });
        }
    }

    public interface FontSelectionListener {
        void onFontSelected(Uri font);
    }
}
