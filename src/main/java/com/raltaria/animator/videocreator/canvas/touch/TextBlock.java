/*
 * Lays out and draws multi-line text inside a resizable box. The setters change the paint or text
 * and then re-measure, so bounds always follow the latest settings. measure splits the text into
 * lines and sets the box height and width, and it fixes a horizontal scale. draw then stretches
 * each line by that scale to fill the box width.
 */
package com.raltaria.animator.videocreator.canvas.touch;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;

public final class TextBlock {
    private final String lineSeparator;
    private       String lines[];
    private final Rect   textBounds;

    public final RectF     bounds;
    private      float     scaleX;
    public final TextPaint paint;
    public       String    text;
    public Layout.Alignment alignment;

    public Callback listener;
    public interface Callback { void onTextChanged(); }

    /** Configures the initial state of the {@link Paint} for drawing a block of text */
    public  TextBlock() {
        lineSeparator = "\n";
        paint  = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        bounds = new RectF();
        textBounds = new Rect();
    }

    // Mutators ///////////////////////////////////////////////////////////////

    public final RectF setText(final String text) {
        this.text   =  text;
        // Keeps the current box width if one exists; otherwise the width becomes the widest line.
        return layout(bounds, !bounds.isEmpty(), false);
    }

    public final RectF setTextSize(final float size) {
        paint.setTextSize(size);
        // noDim keeps the box's width-to-height ratio. E.g. for a 200x100 box, a size that makes
        // the height 200 gives a width of 400.
        return measure(bounds, !bounds.isEmpty(), false, true);
    }

    public final RectF setTypeface(final Typeface typeface) {
        paint.setTypeface(typeface);
        // A non-empty box keeps its height, and the text size is refitted to it.
        return layout(bounds, !bounds.isEmpty(), !bounds.isEmpty());
    }

    /**
     * Restores the earlier alpha, because setColor would replace it with the color's own alpha.
     */
    public final void setColor(int color)
    { int alpha = paint.getAlpha(); paint.setColor(color); paint.setAlpha(alpha); }

    public final void setAlpha(int alpha) { paint.setAlpha(alpha); }

    public final void draw(final Canvas canvas) {
        if (null == text || text.isEmpty() || null == lines) return;
        TextPaint p = paint;
        float rowHeight   = lineHeight();
        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        float heightSep   = 0;
        // Putting the first baseline at -top puts the tallest glyphs at y=0.
        float leading     = -fontMetrics.top;

        for (String line : lines) {
            line = line.trim();
            canvas.save();
            canvas.scale(scaleX, 1);
            // X is in scaled units. E.g. box width 300 and scaleX 1.5 give 200 units; a centered
            // 120-unit line starts at 100-60=40.
            canvas.drawText(line,
                (alignment == Layout.Alignment.ALIGN_CENTER) ? bounds.width() / scaleX / 2.0f - measureLine(line)/2 :
                ((alignment == Layout.Alignment.ALIGN_OPPOSITE) ? bounds.width() / scaleX - measureLine(line) : 0),
                leading + heightSep, p);
            canvas.restore();
            heightSep += rowHeight;
        }
    }

    public final RectF layout(final RectF bounds, final boolean useRectSize, final boolean stretchHeight)
    { return measure(bounds, useRectSize, stretchHeight, false); }

    private RectF measure(final RectF boundsRect, final boolean useRectSize, final boolean stretchHeight, final boolean noDim) {
        if (null == text || text.isEmpty()) return boundsRect;
        final TextPaint p = paint;
        RectF  b          = bounds;
        // Taken before the box changes; used only with useRectSize and noDim.
        final float aspect= b.width () / b.height();
        lines             = text.split(lineSeparator);
        if (stretchHeight) {
            // Sets the bottom to the given rect's height, then picks a text size so the lines fill
            // it. E.g. height 300 with 3 lines gives 100 per row; size 40 with line height 50
            // gives a new size of 80.
            b.bottom = boundsRect.height();
            float fontAspect = p.getTextSize() / lineHeight();
            float containerAspect = b.height() / lines.length;
            p.setTextSize(containerAspect*fontAspect);
            if (null != listener) listener.onTextChanged();

        } else b.bottom = lineHeight() * lines.length;

        if (useRectSize) b.right = noDim ? (aspect * b.height()) : boundsRect.width();
        else b.right = maxLineWidth();

        scaleX = b.width() / maxLineWidth();
        return b;
    }

    // Internal helpers ///////////

    private float maxLineWidth() {
        if (lines == null) return 0.0f;
        float maxWidth = 0f;
        for (String line : lines) {
            final float curWidth = measureLine(line);
            if (maxWidth < curWidth) maxWidth = curWidth;
        }
        return maxWidth;
    }

    private float measureLine(final String line) {
        // Uses the larger of the tight glyph bounds and the advance width, so neither side-bearing
        // overhang nor trailing advance is cut off.
        paint.getTextBounds(line, 0, line.trim().length(), textBounds);
        return Math.max(textBounds.width(), paint.measureText(line.trim()));
    }

    /**
     * Full row height from the lowest to the highest glyph extent, used as the line spacing.
     */
    private float lineHeight()
    { Paint.FontMetrics fm = paint.getFontMetrics(); return (fm.bottom - fm.top); }
}
