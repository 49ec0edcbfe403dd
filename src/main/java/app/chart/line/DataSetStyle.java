/*
 * Holds optional, nullable style settings for one chart data set, compared by color alone.
 */
package app.chart.line;

public class DataSetStyle {
	public Integer color;
	public Integer fillColor;
	public Float lineWidth;
	public Float pointSize;

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DataSetStyle)) return false;
		DataSetStyle that = (DataSetStyle) o;

		// Styles that differ only in fill color, line width or point size count as equal.
		return color == null ? that.color == null : color.equals(that.color);
	}
}
