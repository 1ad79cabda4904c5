/*
 * Captures a text element for the clipboard. TextBuilder.build reads the text, transform and style
 * from a TextTool, and applyTo later pushes the style back onto a tool. Copies share the builder's
 * fields, and the geometry getters return new objects so no caller can alter that shared state.
 */
package com.raltaria.animator.videocreator.c;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.text.Layout;

import com.raltaria.animator.videocreator.canvas.tool.TextTool;

public final class TextClipboardItem extends ClipboardItem<TextClipboardItem.TextBuilder>
{
  protected TextClipboardItem(TextClipboardItem.TextBuilder state)
  {
    super(state);
  }

  @Override
  protected final ClipboardItem copy()
  {
    return new TextClipboardItem(this.state);
  }

  public final void applyTo(TextTool textTool)
  {
    // Only style is applied here; the text and geometry are read separately through the getters.
    textTool.setAlignment(this.state.alignment);
    textTool.setFontUri(this.state.uri);
    textTool.setTextSize(this.state.textSizeDp);
    textTool.setColor(this.state.color);
    textTool.setAlpha(this.state.alpha);
  }

  public final Matrix getMatrix()
  {
    if (this.state.matrix != null)
      return new Matrix(this.state.matrix);
    return null;
  }

  public final PointF getPoint()
  {
    if (this.state.point != null)
      return new PointF(this.state.point.x, this.state.point.y);
    return null;
  }

  public final RectF getRect()
  {
    if (this.state.rect != null)
      return new RectF(this.state.rect);
    return null;
  }

  public final String getText()
  {
    return this.state.text;
  }

  @Override
  public final int getType()
  {
    // Type 8 is the text bit tested by Clipboard.containsType.
    return 8;
  }

  /**
   * There is nothing to free here: the state holds no resource that needs an explicit release.
   */
  @Override
  protected final void onRelease()
  {
  }

  public static final class TextBuilder extends ClipboardItem.SharedState
  {
    Layout.Alignment alignment;
    int color;
    int alpha;
    Matrix matrix;
    PointF point;
    RectF rect;
    String text;
    Uri uri;
    int textSizeDp;

    public final TextClipboardItem build(TextTool textTool)
    {
      this.text = textTool.getText();
      // The transformer's matrix, bounds and anchor are stored as returned and are not copied
      // here.
      this.matrix = textTool.transformer.getMatrix();
      this.rect = textTool.transformer.getBounds();
      this.point = textTool.transformer.getAnchor();
      this.alignment = textTool.alignment;
      this.uri = textTool.fontUri;
      this.textSizeDp = textTool.getTextSizeDp();
      this.color = textTool.getColor();
      this.alpha = textTool.getAlpha();
      return new TextClipboardItem(this);
    }
  }
}
