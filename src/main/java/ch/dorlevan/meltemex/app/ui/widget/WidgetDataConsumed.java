/*
 * Draws a horizontal data-usage bar on an Android View, with a percent, usage and remaining line
 * above it and a days pointer box with a projected-usage text below it. The constructor reads
 * colours, amounts and sizes from a styled attribute array. setData or setThresholdData store the
 * amounts, derive the ratios, optionally start a ValueAnimator, then call refresh. refresh resets
 * the sizes to their defaults, rebuilds the strings in updateTexts and shrinks them in
 * fitTextSizes; onDraw calls refresh on every pass before painting. The threshold chart adds an
 * info text and a marker line at the elapsed-period position, while the weekly chart centres the
 * percent over an outlined target window.
 */
package ch.dorlevan.meltemex.app.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.loader.ByteFormatter;
import app.styles.StyleableAttributes;
import pe.com.claro.qoe.selfcare.R;

import java.util.Locale;
import java.util.Scanner;

/**
 * Implements the update listener so that setData can register this view on its animator; each
 * animation frame lands in onAnimationUpdate.
 */
public class WidgetDataConsumed extends View implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Chosen from the integer attribute read first in the constructor: 0 selects the threshold
     * chart and any other value selects the weekly chart.
     */
    public enum DataConsumedType {
        DataConsumedThreshold, DataConsumedWeekly;
    }

    /**
     * The bar and marker paints are created without anti-aliasing, while the text paints and the
     * pointer paint (box and triangle) are anti-aliased.
     */
    public final Paint usedPaint = new Paint(), remainingPaint = new Paint(),
	markerPaint = new Paint(), pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG), 
	percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG), 
	infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG), 
	remainPaint = new Paint(Paint.ANTI_ALIAS_FLAG), 
	estimatedPaint = new Paint(Paint.ANTI_ALIAS_FLAG), 
	daysPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused on every draw: reset, rebuilt around the origin, then offset to the pointer position.
     */
    public final Path trianglePath = new Path();

    /**
     * Pixel bar height as configured; fitTextSizes decrements barHeight, and refresh restores it
     * from this value before each refit.
     */
    private int defaultBarHeight;

    public DataConsumedType chartType = DataConsumedType.DataConsumedThreshold; 
    /**
     * ARGB defaults that the matching style attributes override in the constructor.
     */
    public int
	usedColor = 0xFFAEEA00,
	remainingColor = 0xFFE7E9E8,
	remainingExceededColor = 0xFFF54337,
	markerColor = 0xFF3BAFA4,
	markerExceededColor = 0xFFB71B1C,
	pointerColor = 0xFF3BAFA4,
	pointerExceededColor = 0xFFF6554B,
	daysColor = 0xFFFFFFFF,
	percentColor = 0xFF3BAFA4,
	infoColor = 0xFF999999,
	percentAlertColor = 0xFFFFB200,
	alertColor = 0xFFF6665D,
	remainColor = 0xFF4D4D4D;

    /**
     * threshold is an amount, not a ratio; totalAmount is still 0 when this initialiser runs, so
     * threshold stays 0 until setData assigns it.
     */
    public float 
	totalAmount = 0,
	consumedAmount = 0,
	weeklyTarget = 0,
	threshold = totalAmount * 0.75f;

    public int
	totalDays = 0,
	remainingDays = 0;

    /**
     * consumedRatio and weeklyRatio are fractions of totalAmount, but refresh stores a projected
     * amount in estimatedRatio, which updateTexts formats with ByteFormatter.
     */
    public float 
	consumedRatio = 0,
	weeklyRatio = 0,
	estimatedRatio = 0;

    /**
     * textPadding, barHeight, triangleSize and spacing become pixels in the constructor by
     * multiplying by density; the text sizes stay in sp until setPercentTextSize or setTextSize
     * converts them with scaledDensity.
     */
    public int
	/* obtained from XML attributes */
	percentTextSize = 36, 
	defaultPercentTextSize = 36,

	textPadding = 8,
	barHeight = 24,
	triangleSize = 8,
	spacing = 8,

	/* dynamic */
	mainTextSize,

	daysTextSize,

	infoTextSize,

	defaultTextSize = 14;


    /** Here follows the string values for display */
    public String infoText;
    /**
     * These strings are rebuilt by updateTexts; percentText is also written by onAnimationUpdate,
     * and the next refresh replaces that value.
     */
    public String percentText;
    public String remainText;
    public String daysText;
    public String estimatedText;

    /** For support of animations */
    public ValueAnimator animator = ValueAnimator.ofFloat(0, 0);
    /**
     * When true, setData starts an animation, and onDraw and updateTexts read animatedRatio
     * instead of the real ratio.
     */
    public boolean animating = false;
    public float animatedRatio = 0f;
    /**
     * Start value for the next animation; setData sets it to the new target, so each animation
     * begins where the previous target ended.
     */
    public float animationStartRatio = 0f;

    public WidgetDataConsumed(Context context, AttributeSet attrs) {
	this(context, attrs, R.style.CustomDataConsumedWidget);
    }

    public WidgetDataConsumed(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);

	// Values are read by position in the StyleableAttributes.WidgetDataConsumed array, with the
	// current field values as fallbacks.
	TypedArray ta = context.obtainStyledAttributes(attrs,
		StyleableAttributes.WidgetDataConsumed, defStyle, 0);

	/* Initialize the Paint objects */
	usedPaint.setStyle(Paint.Style.FILL);
	remainingPaint.setStyle(Paint.Style.FILL);
	markerPaint.setStyle(Paint.Style.STROKE);
	pointerPaint.setStyle(Paint.Style.FILL);

	/* retrieve the attributes from style */
	chartType = ta.getInt(25, 0) == 0 ? DataConsumedType.DataConsumedThreshold : DataConsumedType.DataConsumedWeekly;
	usedColor = ta.getColor(6, usedColor);
	remainingColor = ta.getColor(7, remainingColor);
	remainingExceededColor = ta.getColor(8, remainingExceededColor);
	markerColor = ta.getColor(9, markerColor);
	markerExceededColor = ta.getColor(10, markerExceededColor);
	pointerColor = ta.getColor(3, pointerColor);
	pointerExceededColor = ta.getColor(5, pointerExceededColor);
	daysColor = ta.getColor(4, daysColor);
	percentColor = ta.getColor(11, percentColor);
	infoColor = ta.getColor(13, infoColor);
	percentAlertColor = ta.getColor(12, percentAlertColor);
	alertColor = ta.getColor(15, alertColor);
	remainColor = ta.getColor(14, remainColor);

	// Only the raw amounts and days are read here; consumedRatio and weeklyRatio stay 0 until
	// setData computes them.
	totalAmount = ta.getFloat(18, totalAmount);
	consumedAmount = ta.getFloat(16, consumedAmount);
	weeklyTarget = ta.getFloat(17, weeklyTarget);
	totalDays = ta.getInt(24, totalDays);
	remainingDays = ta.getInt(21, remainingDays);

	/* Layout config */
	final float textSizeDense = getResources().getDisplayMetrics().density;
	defaultPercentTextSize = ta.getInt(23, defaultPercentTextSize);
	defaultTextSize = ta.getInt(22, defaultTextSize);
	textPadding = (int) (ta.getInt(19, textPadding) * textSizeDense);
	barHeight = (int) (ta.getInt(2, barHeight) * textSizeDense);
	// Kept so refresh can undo the bar shrinking done by fitTextSizes.
	defaultBarHeight = barHeight;
	triangleSize = (int) (ta.getInt(1, triangleSize) * textSizeDense);
	spacing = (int) (ta.getInt(20, spacing) * textSizeDense);

	/* Adjust the paint state depending on the chart type */
	markerPaint.setStrokeWidth((chartType == DataConsumedType.DataConsumedThreshold ? 1 : 2) * textSizeDense);

	/* Animation related settings */
	animating = ta.getBoolean(0, animating);

	ta.recycle();

	percentPaint.setTextAlign(Paint.Align.LEFT);
	infoPaint.setTextAlign(Paint.Align.LEFT);
	remainPaint.setTextAlign(Paint.Align.RIGHT);
	daysPaint.setTextAlign(Paint.Align.CENTER);
	estimatedPaint.setTextAlign(Paint.Align.RIGHT);

	/* Calculate text */
	setPercentTextSize(defaultPercentTextSize);
	setTextSize(defaultTextSize);
	setType(chartType);
	updateTexts();
    }

    /**
     * Converts sp to pixels, so 36 sp at a scaledDensity of 2 gives 72 px.
     */
    private void setPercentTextSize(int sp) {
	/* Obtain density for percentText dimensions */
	percentTextSize = (int) (sp * getResources().getDisplayMetrics().scaledDensity);
	percentPaint.setTextSize(percentTextSize);
	invalidate();
    }

    /**
     * Applies a pixel size without scaling; fitTextSizes uses it after counting percentTextSize
     * down in pixels.
     */
    private void setFixedPercentTextSize(int dp) {
	percentPaint.setTextSize(dp);
    }

    /**
     * Resets all three tracked sizes together, which undoes any shrinking that fitTextSizes
     * applied earlier.
     */
    private void setTextSize(int sp) {
	/* Obtain scaled density for the dimensions of the other texts */
	mainTextSize = daysTextSize = infoTextSize = (int) (sp * getResources().getDisplayMetrics().scaledDensity);
	infoPaint.setTextSize(infoTextSize);
	remainPaint.setTextSize(infoTextSize);
	daysPaint.setTextSize(infoTextSize);
	estimatedPaint.setTextSize(infoTextSize);
	invalidate();
    }

    private void setFixedTextSize(int dp) {
	infoPaint.setTextSize(dp);
	remainPaint.setTextSize(dp);
	daysPaint.setTextSize(dp);
	estimatedPaint.setTextSize(dp);
    }

    /**
     * Computes the display texts for percent, consumed/total, days/estimation
     * */
    public final void updateTexts() {
	Resources res = getResources();

	// The percent reflects weeklyRatio in the weekly chart and consumedRatio otherwise; for
	// example, 0.456 gives "46%".
	final float ratio = (chartType == DataConsumedType.DataConsumedWeekly ? weeklyRatio : consumedRatio);
	final String percentDescription = String.format(Locale.US, "%d%%", Math.round(ratio * 100));
	// While animating, the visible text follows animatedRatio, but the accessibility description
	// keeps the final value.
	percentText = String.format(Locale.US, "%d%%", Math.round((animating ? animatedRatio : ratio) * 100));
	infoText = res.getString(R.string.widget_data_consumed_info, ByteFormatter.format(consumedAmount), ByteFormatter.format(totalAmount));
	// The absolute difference keeps an overuse positive, so a total of 10 and a consumption of 12
	// show an amount of 2.
	float remaining = Math.abs(totalAmount - consumedAmount);
	String remainingFormatted = ByteFormatter.format(remaining);
	// Reads the leading number of the formatted amount to choose the plural: exactly 1.0 uses
	// quantity 1 and anything else uses quantity 2. If no number can be parsed, 0 is used, which
	// also selects quantity 2.
	Scanner remainingScanner = new Scanner(remainingFormatted);
	float amount = remainingScanner.hasNextFloat() ? remainingScanner.nextFloat() : 0.0f;
	remainingFormatted = ByteFormatter.format(remaining);
	// The exceeded wording is used once consumedRatio passes 1.
	remainText = consumedRatio > 1f ? res.getString(R.string.widget_data_consumed_exceeded, remainingFormatted) : String.format(
		res.getQuantityString(R.plurals.widget_data_consumed_remain_data,
		    amount == 1.0f ? 1 : 2),
		remainingFormatted);
	daysText = String.format(res.getQuantityString(R.plurals.widget_data_consumed_remain_days,
		    remainingDays),
		remainingDays);
	estimatedText = res.getString(R.string.widget_data_consumed_estimated, ByteFormatter.format(estimatedRatio));
	// The five texts are joined with semicolons into one accessibility description.
	setContentDescription(String.format("%s;%s;%s;%s;%s",
		percentDescription, infoText, remainText, daysText, estimatedText));
    }

    /** Shrinks the text sizes and the bar until they fit the view */
    public final void fitTextSizes() {
	final int percentPadding = getPaddingLeft() + getPaddingRight();
	final int bottomPadding  = getPaddingTop()  + getPaddingBottom();
	int realw = getWidth()  - percentPadding;
	int realh = getHeight() - bottomPadding;
	// Before layout the size is zero, so there is nothing to fit yet; onSizeChanged calls this
	// method again once a size is known.
	if (realh <= 0 || realw <= 0) {
	    /* Not ready to lay out bars yet */
	    return;
	}
	int resizedMainTextSize = mainTextSize;

	/* Modify text sizes to fit the view */
	float estimatedTextSize_ = estimatedPaint.measureText(estimatedText);
	// Shrinks the estimated text one pixel at a time until the text plus padding fits in half the
	// width. The reached size is kept in mainTextSize, which also feeds the height calculation.
	while ((int) estimatedTextSize_ + textPadding > realw * 0.5f && resizedMainTextSize > 0) {
	    estimatedPaint.setTextSize(--resizedMainTextSize); 
	    estimatedTextSize_ = estimatedPaint.measureText(estimatedText);
	}
	if (resizedMainTextSize < mainTextSize) 
	    mainTextSize = resizedMainTextSize;

	int resizedDaysTextSize = daysTextSize;
	float daysTextSize_ = daysPaint.measureText(daysText);
	// The days text is likewise limited to half the width, because onDraw keeps the days box on
	// one half of the bar.
	while ((int) daysTextSize_ > realw * 0.5f && resizedDaysTextSize > 0) {
	    daysPaint.setTextSize(--resizedDaysTextSize);
	    daysTextSize_ = daysPaint.measureText(daysText);
	}
	if (resizedDaysTextSize < daysTextSize) {
	    daysTextSize = resizedDaysTextSize;
	}

	/* The top line holds the percent, the info (threshold chart only) and the remaining text */
	int resizedInfoTextSize = infoTextSize;
	// The weekly chart leaves out infoText here because onDraw only draws it for the threshold
	// chart. Only the info and remain paints shrink; the percent paint keeps its size.
	float topLineWidth_ = chartType == DataConsumedType.DataConsumedThreshold
		? percentPaint.measureText(percentText) + textPadding + infoPaint.measureText(infoText) + textPadding + remainPaint.measureText(remainText)
		: percentPaint.measureText(percentText) + textPadding + remainPaint.measureText(remainText);
	while ((int) topLineWidth_ > realw && resizedInfoTextSize > 0) {
	    resizedInfoTextSize--;
	    infoPaint.setTextSize(resizedInfoTextSize);
	    remainPaint.setTextSize(resizedInfoTextSize);
	    topLineWidth_ = chartType == DataConsumedType.DataConsumedThreshold
		    ? percentPaint.measureText(percentText) + textPadding + infoPaint.measureText(infoText) + textPadding + remainPaint.measureText(remainText)
		    : percentPaint.measureText(percentText) + textPadding + remainPaint.measureText(remainText);
	}
	if (resizedInfoTextSize < infoTextSize) 
	    infoTextSize = resizedInfoTextSize;

	/* Allow the vertical dimensions to be flexible as well */
	int textSize_ = percentTextSize;
	// getSuggestedMinimumHeight reads percentTextSize and barHeight, so each pass lowers the
	// required height by 2 while the bar is above 8. For example, 100 needed against 96 available
	// takes two passes.
	while (getSuggestedMinimumHeight() > realh && percentTextSize > 0) {
	    percentTextSize--;
	    if (barHeight > 8) 
		barHeight--;
	}
	// The paint is updated only when the loop actually shrank the percent size.
	if (textSize_ > percentTextSize) {
	    setFixedPercentTextSize(percentTextSize);
	    return;
	}
	percentTextSize = textSize_;
    }

    public final void refresh() {
	/* Reload texts */
	float filled = totalDays - remainingDays;
	if (filled > 0)
	    estimatedRatio = consumedAmount / filled * totalDays;
	else
	    estimatedRatio = consumedAmount / 1 * totalDays;
	// Sizes are reset before fitting so that repeated refreshes start from full size and do not
	// shrink further each time.
	setTextSize(defaultTextSize);
	setPercentTextSize(defaultPercentTextSize);
	barHeight = defaultBarHeight;
	// The texts must exist before fitTextSizes measures them.
	updateTexts();
	fitTextSizes();
    }

    @Override
	public int getSuggestedMinimumHeight() {
	    // Sums the percent line, the bar plus padding, and the pointer area: triangle, spacing
	    // above and below the days box, the larger text size, and half a padding. One more padding
	    // closes the total. For example, 72 + (48 + 16) + (16 + 32 + 28 + 8) + 16 = 236.
	    return (int) (0.0
		    /* The percentText and its padding */
		    + (percentTextSize)
		    + (barHeight + textPadding)
		    + (triangleSize + spacing * 2 + Math.max(daysTextSize, mainTextSize) + textPadding * 0.5f)
		    + (textPadding));
	}

    /** Whether the consumed share is ahead of the elapsed share of the period */
    public boolean isAboveExpectedUsage() {
	// Both sides are truncated to whole percents. With consumedRatio 0.55 and 15 of 30 days
	// remaining, 55 > 50 returns true.
	final int thisratio = (int) (consumedRatio * 100);
	final int remainratio = (int) (((float) 1 - (float) remainingDays / totalDays) * 100);
	return thisratio > remainratio;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	final int bottomPadding  = getPaddingTop()  + getPaddingBottom();
	{
	    final int calculatedWidth = MeasureSpec.getSize(widthMeasureSpec);
	    // The width is taken from the spec size in every mode. The height is the larger of the
	    // needed and offered sizes, except in edit mode, where the smaller is used.
	    setMeasuredDimension(calculatedWidth, 
		    isInEditMode() ? Math.min(
			bottomPadding + getSuggestedMinimumHeight(), 
			MeasureSpec.getSize(heightMeasureSpec)
			) : Math.max(
				bottomPadding + getSuggestedMinimumHeight(), 
				MeasureSpec.getSize(heightMeasureSpec)
				));
	};
    }

    @Override
    public int getSuggestedMinimumWidth() {
	// The threshold chart needs room for the whole top line or the days box plus the estimate,
	// whichever is wider; the weekly chart needs only the latter.
	int consumedWidth_ = (int) (percentPaint.measureText(percentText) + textPadding + infoPaint.measureText(infoText) + textPadding + remainPaint.measureText(remainText));
	float daysWidth_ = spacing * 2 + daysPaint.measureText(daysText) + textPadding; 
	int estimatedWidth_ = (int) (daysWidth_ + estimatedPaint.measureText(estimatedText));
	if (chartType == DataConsumedType.DataConsumedThreshold) {
	    return Math.max(
		    consumedWidth_, 
		    estimatedWidth_
		    );
	}
	return estimatedWidth_;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
	super.onSizeChanged(w, h, oldW, oldH);
	// Refits the texts and bar to the new size.
	fitTextSizes();
    }

    @Override public void onAnimationUpdate(ValueAnimator animation) {
	float
	    consumedRatio_ = (float) animation.getAnimatedValue(),
	    consumedRatioDisplay = consumedRatio_;
	// onDraw and updateTexts read this value, so the bar follows the animation on the next draw.
	animatedRatio = consumedRatio_;
	percentText = String.format(Locale.US, "%d%%", Math.round(consumedRatioDisplay));
    }

    @Override
    public void onDraw(Canvas canvas) {
	super.onDraw(canvas);

	// Runs on every draw, so the texts, estimate and fitted sizes always match the current data
	// and view size.
	refresh();

	float filledLeft_ = 0, filledRight_ = 0;

	final float textSizeDense = getResources().getDisplayMetrics().density;

	float consumedRatio_ = animating ? animatedRatio : consumedRatio;
	float weeklyRatio_ = weeklyRatio;
	// The elapsed share of the period: 10 of 30 days remaining gives 0.667. It places the
	// threshold marker and the days pointer.
	float remainRatio_ = (float) 1 - (float) remainingDays / totalDays;
	float barHeightDp = barHeight;

	float percentPadding = getPaddingTop() * textSizeDense;
	float leftPadding = getPaddingLeft() * textSizeDense;
	float rightPadding = getPaddingRight() * textSizeDense;

	{

	    float viewWidth = getWidth();
	    float width = viewWidth - leftPadding - rightPadding;
	    // Usage above the elapsed share switches the pointer and the estimate to alert colours and
	    // hides the threshold marker.
	    final boolean isTT = isAboveExpectedUsage();
	    boolean exceeded = consumedRatio_ > 1f;


	    boolean drawMarker = !isTT;

	    /* Set the draw colors depending on the chart type */
	    boolean thresholdExceeded_ = consumedAmount > threshold;
	    usedPaint.setColor(usedColor);
	    remainingPaint.setColor(exceeded ? remainingExceededColor : remainingColor);
	    markerPaint.setColor(exceeded ? markerExceededColor : markerColor);
	    pointerPaint.setColor(isTT ? pointerExceededColor : pointerColor);
	    // Red when the consumption exceeds the total, then the alert colour for a threshold chart
	    // past its threshold amount, otherwise the normal colour.
	    percentPaint.setColor(exceeded ? alertColor : ((chartType == DataConsumedType.DataConsumedThreshold && thresholdExceeded_ )? percentAlertColor : percentColor));
	    infoPaint.setColor(infoColor); 
	    remainPaint.setColor(exceeded ? alertColor : remainColor);
	    estimatedPaint.setColor(isTT ? alertColor : infoColor);
	    daysPaint.setColor(daysColor);

	    float weeklyLeft = 0f, weeklyRight = 0f, percentOffset = 0f;
	    if (chartType == DataConsumedType.DataConsumedWeekly) {
		/* Calculate the weekly target limits */
		weeklyLeft = (consumedRatio_ > 1f ? 1f : consumedRatio_) - weeklyRatio_;
		if (weeklyLeft > 1f) weeklyLeft = 1f;
		weeklyRight = consumedRatio_ > 1f ? 1f : consumedRatio_;
		if (weeklyLeft < 0f) weeklyLeft = 0f;
		// The centre-aligned percent text sits over the window's middle and is pushed inward so
		// neither half leaves 0..width. With a width of 400, the window above gives a middle of
		// 190.
		float weeklyMiddle = (weeklyRight + weeklyLeft) * 0.5f * width;
		float padding = percentPaint.measureText(percentText) * 0.5f;
		/* Keep the centered percent text inside the bar bounds */
		if (weeklyMiddle - padding < 0f) 
		    weeklyMiddle += padding - weeklyMiddle;
		float weeklyMiddleRight = weeklyMiddle + padding;
		percentOffset = weeklyMiddleRight > width ? weeklyMiddle - (weeklyMiddleRight - width) : weeklyMiddle;
	    }

	    float percentLeft = percentOffset + leftPadding;
	    // The text baseline sits one text size below the top padding.
	    float percentTop = percentPadding + percentTextSize;

	    /* print the text */
	    canvas.drawText(percentText, percentLeft, percentTop, percentPaint);


	    float percentTextWidth = percentPaint.measureText(percentText);
	    if (chartType == DataConsumedType.DataConsumedThreshold) {
		percentLeft += textPadding + percentTextWidth;
		canvas.drawText(infoText, percentLeft, percentTop, infoPaint);
	    }


	    float remainingLeft;
	    // In the weekly chart, when the right-aligned remain text would meet the centred percent,
	    // it moves to the left edge instead.
	    if ((chartType == DataConsumedType.DataConsumedWeekly) && (percentTextWidth * 0.5f + percentLeft + textPadding) >= (width - remainPaint.measureText(remainText))) {
		remainPaint.setTextAlign(Paint.Align.LEFT);
		remainingLeft = leftPadding;
	    }
	    else {
		remainingLeft = viewWidth - rightPadding;
		remainPaint.setTextAlign(Paint.Align.RIGHT);
	    }
	    canvas.drawText(remainText, remainingLeft, percentTop, remainPaint);

	    filledLeft_ = leftPadding;
	    // An overuse fills only 1/ratio of the bar so the remainder, in the exceeded colour, shows
	    // the excess: a ratio of 1.25 fills 0.8 of the width and leaves 0.2.
	    filledRight_ = (exceeded ? 1f / consumedRatio_ : consumedRatio_) * width + filledLeft_; 
	    float barTop = percentTop + textPadding;
	    float barBottom = barTop + barHeightDp;

	    /* Draw the bar */
	    canvas.drawRect(
		    filledLeft_, barTop,
		    filledRight_, barBottom,
		    usedPaint);

	    float remainingLeft_ = filledRight_;
	    float remainingRight_ = leftPadding + width;
	    /* Draw the remaining */
	    canvas.drawRect( 
		    remainingLeft_, barTop,
		    remainingRight_, barBottom,
		    remainingPaint);			

	    /* Draw threshold or weekly target marker */
	    if (chartType == DataConsumedType.DataConsumedThreshold) { 
		if (drawMarker) {
		    final float density = getResources().getDisplayMetrics().density;
		    final float vPadding = 2 * density;
		    // The marker sits at the elapsed share of the width, inset 2 dp from the bar's top and
		    // bottom.
		    float x = width * remainRatio_ + leftPadding;
		    canvas.drawLine(x, barTop + vPadding, x, barBottom - vPadding, markerPaint);
		}
	    } else if (chartType == DataConsumedType.DataConsumedWeekly && weeklyRatio_ > 0f) {
		// markerPaint uses a stroke style, so the target window is drawn as an outline over the
		// bar.
		canvas.drawRect(weeklyLeft * width + leftPadding, barTop, weeklyRight * width + leftPadding, barBottom, markerPaint);
	    }

	    // Baseline shared by the days and estimate texts below the bar and pointer.
	    float limitText = 0.5f * textPadding + triangleSize + spacing + Math.max(daysTextSize, mainTextSize) + barBottom;
	    float daysCenter = width * remainRatio_ + leftPadding;
	    float daysHalfWidth = daysPaint.measureText(daysText) * 0.5f;

	    /* The days box stays on one half of the bar, the estimation goes on the other */
	    float leftBound = leftPadding;
	    float rightBound = remainingRight_;
	    float estimatedLeft;
	    // Up to half the period elapsed, the days box is held to the left half and the estimate is
	    // right-aligned at the right edge; otherwise the sides swap.
	    if (remainRatio_ <= 0.5f) {
		rightBound = width * 0.5f + leftPadding;
		estimatedPaint.setTextAlign(Paint.Align.RIGHT);
		estimatedLeft = viewWidth - rightPadding;
	    } else {
		estimatedPaint.setTextAlign(Paint.Align.LEFT);
		estimatedLeft = leftPadding;
		leftBound = width * 0.5f + leftPadding;
	    }

	    // The box wraps the text with spacing on each side and shifts into bounds, moving the text
	    // by the same amount. The left bound is checked first, so it wins when the box is wider
	    // than its half.
	    float daysLeft = daysCenter - daysHalfWidth - spacing;
	    float daysTop = limitText - (daysTextSize + spacing);
	    float daysRight = daysHalfWidth + daysCenter + spacing;
	    float daysBottom = limitText + spacing;
	    float daysTextX;
	    if (daysLeft < leftBound) {
		float shift = leftBound - daysLeft;
		daysLeft += shift;
		daysRight += shift;
		daysTextX = shift + daysCenter;
	    } else if (daysRight > rightBound) {
		float shift = daysRight - rightBound;
		daysLeft -= shift;
		daysRight -= shift;
		daysTextX = daysCenter - shift;
	    } else {
		daysTextX = daysCenter;
	    }

	    /* Align the triangle so it can't exceed the bounds */
	    float triangleX = daysCenter;
	    if (triangleX - triangleSize < leftBound) {
		triangleX += leftBound - (triangleX - triangleSize);
	    } else if (triangleSize + triangleX > rightBound) {
		triangleX -= triangleSize + triangleX - rightBound;
	    }

	    canvas.drawRect(daysLeft, daysTop, daysRight, daysBottom, pointerPaint);
	    canvas.drawText(daysText, daysTextX, limitText, daysPaint);
	    trianglePath.reset();
	    // Built with its apex triangleSize above the origin and a base 2 × triangleSize wide on y
	    // = 0, then offset so the base rests on the box top and the apex points at the bar.
	    trianglePath.moveTo(0, -triangleSize);
	    trianglePath.lineTo(triangleSize, 0);
	    trianglePath.lineTo(-triangleSize, 0);
	    trianglePath.close();
	    trianglePath.offset(triangleX, daysTop);
	    canvas.drawPath(trianglePath, pointerPaint);

	    canvas.drawText(estimatedText, estimatedLeft, limitText, estimatedPaint);

	};
    };

    public void setType(DataConsumedType type) {
	chartType = type;
	if (type == DataConsumedType.DataConsumedWeekly) {
	    // The weekly chart centres the percent over the target window; onDraw may still switch the
	    // remain alignment in that chart.
	    percentPaint.setTextAlign(Paint.Align.CENTER);
	} else {
	    percentPaint.setTextAlign(Paint.Align.LEFT);
	    remainPaint.setTextAlign(Paint.Align.RIGHT);
	}
	invalidate();
    }

    /**
     * Sets the amounts, the period in days and the threshold, then refreshes the view
     * */
    public void setData(float total, float consumed, float weeklyTarget_, int totalUD, int remainingUD, float thresholdUD) {
	consumedAmount = consumed;
	totalAmount = total;
	totalDays = totalUD;
	remainingDays = remainingUD;
	weeklyTarget = weeklyTarget_;
	threshold = thresholdUD;
	// A zero or negative total divides by 1, so the ratios then equal the raw amounts.
	consumedRatio = consumed / (total > 0 ? total : 1);
	weeklyRatio = weeklyTarget_ / (total > 0 ? total : 1);

	if (animating) {
	    // A call made while an animation runs changes the ratios but starts no new animation.
	    if (!animator.isRunning()) {
		animator = ValueAnimator.ofFloat(animationStartRatio, consumedRatio);
		animator.setDuration(1000);
		animator.addUpdateListener(this);
		animator.start();
		animationStartRatio = consumedRatio;
	    }
	}

	refresh();
	invalidate();
	// The layout is requested because the measured height depends on the text sizes and bar height
	// that refresh just reset and refit.
	requestLayout();
    }

    public void setThresholdData(float total, float consumed, int totalUD, int remainingUD, float thresholdUD) {
	setType(DataConsumedType.DataConsumedThreshold);
	// The threshold chart has no weekly target, so 0 is passed and weeklyRatio becomes 0.
	setData(total, consumed, 0, totalUD, remainingUD, thresholdUD);
    }
}
