/*
 * Draws a filled rounded rectangle with a border and centered text, either one line or two lines
 * split by a short horizontal rule. Colors come from theme attributes at construction and can be
 * replaced by setters, and draw scales each color's own alpha by the drawable's alpha. Calling
 * measureBounds sizes the bounds from the first text plus padding; after that, the intrinsic width
 * and height report those bounds instead of the Drawable default.
 */
package name.galvirex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import net.belsalin.tut.R;

public class TextRectDrawable extends Drawable {

	float radius;
	int padding;
	String text, text2;
	int rectColor, borderColor, textColor;
	int textSize, borderWidth;
	/**
	 * Range 0 to 255, multiplied into each color's own alpha in draw rather than replacing it.
	 */
	int alpha = 255;
	Paint paint;
	public static final int NORMAL = 0;
	public static final int DOUBLE = 1;
	int mode = NORMAL;
	Context context;
	boolean measured = false;

	public TextRectDrawable(Context context, String text) {
		this.context = context;
		radius = util.dip2px(context, 5);
		padding = util.dip2px(context, 10);
		this.text = text;
		this.text2 = "";

		// Index 0 becomes the fill color and index 1 the text color; a missing attribute yields 0,
		// which is fully transparent.
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorControlNormal, R.attr.squareBackground });
		rectColor = a.getColor(0, 0);
		// Zero is a transparent color, so no border shows until setBorderColor is called.
		borderColor = 0;
		borderWidth = util.dip2px(context, 1);
		textColor = a.getColor(1, 0);
		a.recycle();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		setTextSize(12);
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(rectColor);
		// Integer math, e.g. a fill alpha of 200 with drawable alpha 128 gives 200*128/255 = 100.
		paint.setAlpha(Color.alpha(rectColor) * alpha / 255);
		canvas.drawRoundRect(new RectF(0, 0, bounds.width(), bounds.height()), radius, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(borderColor);
		paint.setAlpha(Color.alpha(borderColor) * alpha / 255);
		paint.setStrokeWidth(borderWidth);
		// A stroke is centered on its path, so insetting by half the width keeps the border inside
		// the bounds; borderWidth / 2 is integer division, so 3 px gives a 1 px inset.
		canvas.drawRoundRect(new RectF(borderWidth / 2, borderWidth / 2, bounds.width() - borderWidth / 2, bounds.height() - borderWidth / 2), radius, radius, paint);
		paint.setColor(textColor);
		paint.setAlpha(Color.alpha(textColor) * alpha / 255);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// Half of this is added to the center y so the text's middle, not its baseline, sits at
		// the center; e.g. ascent -28, descent 7, leading 0 give 21, so the baseline lands 10 px
		// below center.
		int yOffset = Math.abs(metrics.ascent + metrics.descent + metrics.leading);
		paint.setStrokeWidth(0);

		if (mode == NORMAL)
			canvas.drawText(text, bounds.centerX(), bounds.centerY() + yOffset / 2, paint);
		else if (mode == DOUBLE) {
			// The two lines sit at one third and two thirds of the height, and the rule is drawn
			// at the middle from 20% to 80% of the width.
			canvas.drawText(text, bounds.centerX(), Math.round(bounds.height() * 0.333333333f) + yOffset / 2, paint);
			canvas.drawText(text2, bounds.centerX(), Math.round(bounds.height() * 0.666666667f) + yOffset / 2, paint);
			paint.setStrokeWidth(borderWidth);
			canvas.drawLine(0.2f * bounds.width(), bounds.centerY(), 0.8f * bounds.width(), bounds.centerY(), paint);
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public void setRectColor(int color) {
		this.rectColor = color;
	}

	public int getRectColor() {
		return rectColor;
	}

	public void setBorderColor(int color) {
		this.borderColor = color;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setText2(String text) {
		this.text2 = text;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	public void setTextSize(int size) {
		// The size is taken in dp and stored in pixels; the constructor calls this, so paint
		// always has a converted size.
		this.textSize = util.dip2px(context, size);
		paint.setTextSize(textSize);
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}
	
	/**
	 * Only the first text is measured, and padding is added once in total, not per side: text 60
	 * px wide with padding 20 gives a bounds width of 80.
	 */
	public void measureBounds()
	{
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		setBounds(0, 0, bounds.width() + padding, bounds.height() + padding);
		measured = true;
	}

	@Override
	public int getIntrinsicWidth() {
		// Before measureBounds runs, the Drawable default is returned, which is -1 and means no
		// intrinsic size.
		return measured ? getBounds().width() : super.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return measured ? getBounds().height() : super.getIntrinsicHeight();
	}
}
