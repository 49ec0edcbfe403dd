/*
 * Draws a circular usage gauge: a thick arc proportional to a percentage over a background track,
 * a thin extra ring for the part above 100% (capped at one more full turn), and the percentage
 * text centered with a label below it. The constructor reads styled attributes into the fields,
 * turning dip sizes into pixels and sp text sizes into pixels through their setters. onMeasure
 * forces a square sized from getSuggestedMinimumWidth, onSizeChanged then shrinks the text paints
 * until both strings fit inside the ring, and onDraw recomputes colors, radii and arcs from
 * m_percent on every pass.
 */
package ch.dorlevan.meltemex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.styles.StyleableAttributes;

import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class WidgetDataConsumedCircular extends View
{
  /**
   * The progress, overlay and track paints are switched to STROKE in the constructor; the percent
   * and label paints stay fill paints with centered alignment.
   */
  public final Paint m_progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint m_overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint m_trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint m_percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint m_labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public String m_label;
  public String m_percentText;
  /**
   * Defaults used whenever the theme does not supply the matching color attribute.
   */
  public int m_normalColor = 0xffaeea00;
  public int m_completeColor = 0xfff6554b;
  public int m_overlayColor =  0xffb71b1c;
  public int m_trackColor =  0xffe7e9e8;
  public int m_normalTextColor =  0xff3baea7;
  public int m_completeTextColor =  0xfff6665d;

  /**
   * Degrees for Canvas.drawArc, where 0 points right and angles grow clockwise, so -90 starts the
   * arcs at the top.
   */
  public int m_startAngle = -90;
  /**
   * Read in dips and multiplied by display density in the constructor, so after construction these
   * hold pixels.
   */
  public int m_strokeWidth = 16;
  public int m_smallStrokeWidth = 8;
  /**
   * Read in sp; setPercentTextSize and setTextSize overwrite these with pixel sizes.
   */
  public int m_percentTextSize = 36;
  public int m_innerPadding = 8;
  public int m_labelTextSize = 14;
  /**
   * 100 means a full ring; values above 100 drive the overlay ring.
   */
  public int m_percent = 76;
  /**
   * When true, exactly 100% already uses the complete colors; when false only values above 100 do.
   */
  public Boolean m_fullAtOne = true;

  /**
   * @param context android context
   * @param attrs attribute set
   */
  public WidgetDataConsumedCircular(
      Context context,
      AttributeSet attrs) {
    // Passes the widget style resource as defStyle, which also serves as the default for the
    // attribute lookup below.
    this(context, attrs, R.style.CustomDataConsumedCircularWidget);
  }

  /**
   * @param context android context
   * @param attrs attribute set
   * @param defStyle style
   */
  public WidgetDataConsumedCircular(
      Context context,
      AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);

    //Load attributes

    final TypedArray a =
        context.obtainStyledAttributes(attrs, StyleableAttributes.DataConsumedCircularWidget,
            defStyle, 0);

    m_progressPaint.setStyle(Paint.Style.STROKE);
    m_overlayPaint.setStyle(Paint.Style.STROKE);
    m_trackPaint.setStyle(Paint.Style.STROKE);
    // The string resource is the fallback; only a non-null, non-empty label attribute replaces it.
    m_label = this.getResources().getString(R.string.widget_data_consumed_consumed_label);

    // Each index is a position in StyleableAttributes.DataConsumedCircularWidget, and every read
    // below falls back to the field's current value.
    String label = a.getString(10);
    if (null != label && !label.isEmpty())
      m_label = label;

    m_percent = a.getInt(11, m_percent);
    m_fullAtOne = a.getBoolean(8, true);
    m_normalColor = a.getColor(2, m_normalColor);
    m_completeColor = a.getColor(4, m_completeColor);
    m_overlayColor = a.getColor(3, m_overlayColor);
    m_trackColor = a.getColor(5, m_trackColor);
    m_normalTextColor = a.getColor(6, m_normalTextColor);
    m_completeTextColor = a.getColor(7, m_completeTextColor);

    // sizes are measured in dips, so we need to convert them into pixels to use them
    float dpi = getResources().getDisplayMetrics().density;
    // Text sizes are kept raw here and scaled with scaledDensity by the setters called below, not
    // with density.
    m_percentTextSize = a.getInt(14, m_percentTextSize);
    m_labelTextSize = a.getInt(13, m_labelTextSize);
    // Example: 8 dips at density 2.0 gives 16 px; the int cast truncates any fraction.
    m_innerPadding = (int) (dpi * (a.getInt(9, m_innerPadding)));
    m_strokeWidth = (int) (dpi * (a.getInt(1, m_strokeWidth)));
    m_smallStrokeWidth = (int) (dpi * (a.getInt(0, m_smallStrokeWidth)));
    m_startAngle = a.getInt(12, m_startAngle);
    // All attribute reads must come before recycle, after which the TypedArray must not be used.
    a.recycle();

    //Load default attributes
    m_percentPaint.setTextAlign(Paint.Align.CENTER);
    m_labelPaint.setTextAlign(Paint.Align.CENTER);
    // These run after the attribute reads so they use themed values; setPercent is needed here
    // because measuring and drawing expect m_percentText to be non-null.
    setPercentTextSize(m_percentTextSize);
    setTextSize(m_labelTextSize);
    // An int argument selects the private int overload, so the value is stored as is rather than
    // multiplied by 100.
    setPercent(m_percent);
  }

  private void setPercentTextSize(int themePercentTextSize) {
    // Example: 36 sp at scaledDensity 2.0 gives 72 px, which replaces the sp value and becomes the
    // starting size for shrinking in onSizeChanged.
    m_percentTextSize = (int) (themePercentTextSize * getResources().getDisplayMetrics().scaledDensity);
    m_percentPaint.setTextSize(m_percentTextSize);
    this.invalidate();
  }

  /**
   * Sets the label text size, scaled by the display's scaled density.
   *
   * @param themeTextSize text size in sp
   */
  private void setTextSize(int themeTextSize) {
      m_labelTextSize = (int) (themeTextSize * getResources().getDisplayMetrics().scaledDensity);
      this.m_labelPaint.setTextSize(m_labelTextSize);
      this.invalidate();
  }

  /**
   * Sets the displayed percentage.
   *
   * @param p percentage between 0 and 1
   */
  public void setPercent(float p) {
      // Rounds half up to a whole percent: 0.755 gives 75.5 + 0.5 = 76.0, so 76 is shown.
      int displayed = (int)(p * 100 + 0.5f);
      this.setPercent(displayed);
  }

  /**
   * Draws an unfilled arc on the square bounding box of the given radius, starting at fromAngle +
   * from and sweeping to - from degrees; a zero sweep draws nothing.
   */
  public final void drawProgressArc(Canvas canvas,
                               float center_x, float center_y,
                               float radius,
                               float fromAngle, float from, float to,
                               Paint paint) {
    float left = center_x - radius;
    float top = center_y - radius;
    float right = center_x + radius;
    float bottom = center_y + radius;
    float sweep = to - from;
    if (sweep == 0)
      return;
    RectF cont = new RectF();
    cont.set(left, top, right, bottom);
    canvas.drawArc(cont, fromAngle + from, sweep, false, paint);
  }

  private void setPercent(int p) {
      m_percent = p;
      // Locale.US keeps the digits ASCII whatever the device locale, for example 76 becomes "76%".
      m_percentText = String.format(Locale.US, "%d%%", m_percent);
      this.invalidate();
  }

  @Override
  public int getSuggestedMinimumHeight() {
    // Minimum height equals minimum width, keeping the gauge square.
    return this.getSuggestedMinimumWidth();
  }

  @Override
  public int getSuggestedMinimumWidth() {
    String percentStr = this.m_percentText;
    // Below 100 the width of "100%" is reserved, so the minimum stays the same for every value up
    // to 100; above that the real wider text is used.
    if (m_percent < 100)
      percentStr = "100%";
    // Text width plus, on each side, inner padding, the main stroke and the small stroke.
    int minimum = (int)(
        this.m_percentPaint.measureText(percentStr) +
            m_innerPadding * 2 +
            m_strokeWidth * 2 +
            m_smallStrokeWidth * 2);
    return minimum;
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Example: m_percent 150 gives mainProgress 1.5 and overlayProgress 0.5; 250 caps
    // overlayProgress at 1.
    float mainProgress = (float)m_percent / 100;
    float overlayProgress = 0;
    if (mainProgress < 1) {
      overlayProgress = 0;
    } else if (mainProgress > 2) {
      overlayProgress = 1;
    } else {
      overlayProgress = mainProgress - 1;
    }

    // Selects the complete colors for the progress arc and both texts.
    boolean full = m_fullAtOne ? (mainProgress >= 1) : (mainProgress > 1);
    boolean overlay = (overlayProgress > 0);

    // sizes are measured in dips, so we need to convert them into pixels to use them
    float dpi = getResources().getDisplayMetrics().density;
    // Padding values are multiplied by density before being subtracted from the view size.
    float paddingTop = this.getPaddingTop() * dpi;
    float paddingHorizontal = this.getPaddingLeft() * dpi + this.getPaddingRight() * dpi;
    float paddingVertical = this.getPaddingBottom() * dpi + paddingTop;
    float totalWidth = this.getWidth();
    totalWidth -= paddingHorizontal;
    float totalHeight = this.getHeight();
    totalHeight -= paddingVertical;
    float smallside = totalWidth;

    // The center comes from the padded width and height; onMeasure makes the view square.
    float center_x = smallside * 0.5f;
    float center_y = totalHeight * 0.5f;

    m_progressPaint.setColor(full ? m_completeColor : m_normalColor);
    m_overlayPaint.setColor(m_overlayColor);
    m_trackPaint.setColor(m_trackColor);
    m_overlayPaint.setStrokeWidth(m_smallStrokeWidth);
    m_progressPaint.setStrokeWidth(m_strokeWidth);
    m_trackPaint.setStrokeWidth(m_strokeWidth);
    m_percentPaint.setColor(full ? m_completeTextColor : m_normalTextColor);
    m_labelPaint.setColor(full ? m_completeTextColor : m_normalTextColor);
    // Example: center_x 100, stroke 32, small stroke 16 gives extRadius 100 - (16 + 16) = 68 and
    // intRadius 100 - 8 - 1 = 91, so the thin ring sits near the outer edge.
    float extRadius = center_x - ((float)m_strokeWidth * 0.5f + (float)m_smallStrokeWidth);
    float intRadius = (center_x - (float)m_smallStrokeWidth * 0.5f) - 1;

    if (mainProgress > 0) {
        // A sweep of 360 or more draws the whole circle, which covers every value from 100 up.
        drawProgressArc(canvas, center_x, center_y, extRadius, m_startAngle, 0, 360 * mainProgress, m_progressPaint);
    }

    if (mainProgress < 1) {
        // The track covers only the unfilled rest: at 0.76 progress spans 0 to 273.6 degrees and
        // the track 273.6 to 360.
        drawProgressArc(canvas, center_x, center_y, extRadius, m_startAngle, 360 * mainProgress, 360, m_trackPaint);
    }

    if (overlay) {
        // Thin ring for the amount above 100%, drawn with the small stroke.
        drawProgressArc(canvas, center_x, center_y, intRadius, m_startAngle, 0, 360 * overlayProgress, m_overlayPaint);
    }

    float percentOffset = m_percentPaint.getTextSize();
    float labelOffset = m_labelPaint.getTextSize();
    // The percent baseline sits at the center and the label baseline one label text size below it.
    canvas.drawText(m_percentText, center_x, center_y, m_percentPaint);
    canvas.drawText(m_label, center_x, center_y + labelOffset, m_labelPaint);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width;
    int height;

    //Measure Width
    int desiredWidth = getSuggestedMinimumWidth();
    // The desired size adds padding to the suggested minimum before the measure spec is applied.
    desiredWidth += this.getPaddingLeft() + this.getPaddingRight();
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    switch (widthMode){
      case MeasureSpec.EXACTLY:
        //Must be this size
        width = widthSize;
        break;
      case MeasureSpec.AT_MOST:
        //Can't be bigger than...
        width = Math.min(desiredWidth, widthSize);
        break;
      case MeasureSpec.UNSPECIFIED:
        //Be whatever you want
        width = desiredWidth;
        break;
      default:
        width = Math.min(desiredWidth, widthSize);
    }

    //Measure Height
    int desiredHeight = getSuggestedMinimumHeight();
    desiredHeight += this.getPaddingTop() + this.getPaddingBottom();
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    switch (heightMode){
      case MeasureSpec.EXACTLY:
        //Must be this size
        height = heightSize;
        break;
      case MeasureSpec.AT_MOST:
        //Can't be bigger than...
        height = Math.min(desiredHeight, heightSize);
        break;
      case MeasureSpec.UNSPECIFIED:
        //Be whatever you want
        height = desiredHeight;
        break;
      default:
        height = Math.min(desiredHeight, heightSize);
    }

    //Calculate the smallest side
    int smallside = Math.min(width, height);

    //MUST call this to store the measurements
    setMeasuredDimension(smallside, smallside);
  }

  @Override
  public void onSizeChanged (int xNew, int yNew, int xOld, int yOld){
    super.onSizeChanged(xNew, yNew, xOld, yOld);

    //Adjust percent font size
    int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
    int totalWidth = this.getWidth() - (paddingHorizontal);
    int textSize = m_percentTextSize;
    int textWidth = (int) this.m_percentPaint.measureText(m_percentText);
    // Subtracts inner padding, main stroke and small stroke once per side, matching
    // getSuggestedMinimumWidth.
    totalWidth -= (m_innerPadding + m_strokeWidth + m_smallStrokeWidth) * 2;
    while (textWidth > totalWidth && textSize > 0) {
      this.m_percentPaint.setTextSize(--textSize);
      textWidth = (int) this.m_percentPaint.measureText(m_percentText);
    }

    //Adjust label font size
    textSize = m_labelTextSize;
    textWidth = (int) this.m_labelPaint.measureText(m_label);
    while (textWidth > totalWidth && textSize > 0) {
      this.m_labelPaint.setTextSize(--textSize);
      textWidth = (int) this.m_labelPaint.measureText(m_label);
    }
  }
}
