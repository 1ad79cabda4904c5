/*
 * Draws a CTextView's text twice with its own Paint: first an outline in strokeColor and
 * strokeWidth, then a fill in the current text colour on top. super.onDraw is not called, so only
 * these two passes are painted, and only as a single line at the left padding with its baseline
 * one line height below the top. The constructor pads every side by the stroke width to make room
 * for the outline.
 */
package com.raltaria.animator.videocreator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.sketch3d.animationmaker.paint.draw.creator.R;

public class StrokedTextView extends CTextView {
	private Paint paint;
	private int strokeColor;
	private float strokeWidth;
	
	public StrokedTextView(Context context) {
		this(context, null);
	}
	
	public StrokedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public StrokedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.StrokedTextView, defStyle, 0);
        // The stroke colour defaults to white and the stroke width to 0.
        strokeColor = arr.getColor(R.styleable.StrokedTextView_textStrokeColor, Color.WHITE);
        strokeWidth = arr.getDimension(R.styleable.StrokedTextView_textStrokeWidth, 0);
        arr.recycle();
		
		// The typeface is copied once here, so later changes to the view's typeface do not reach
		// this Paint.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(getTypeface());

		// The width is cut to whole pixels, so 2.5px gives 2px of padding.
		setPadding((int)strokeWidth, (int)strokeWidth, (int)strokeWidth, (int)strokeWidth);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final String text = getText().toString();
		final float textSize = getTextSize();
		
		// One Paint serves both passes, so each pass sets every property it relies on.
		paint.clearShadowLayer();
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(textSize);
		paint.setColor(strokeColor);
		canvas.drawText(text, getPaddingLeft(), getLineHeight(), paint);
		
		// The fill comes second so it covers the inner half of the stroke and only the outer edge
		// shows.
		paint.clearShadowLayer();
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setTextSize(textSize);
		paint.setColor(getCurrentTextColor());
		canvas.drawText(text, getPaddingLeft(), getLineHeight(), paint);
	}
}
