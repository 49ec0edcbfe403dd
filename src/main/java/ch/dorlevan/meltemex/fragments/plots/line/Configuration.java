/*
 * Holds the settings of a line chart (axes, grid, labels, circles, legend, gestures) and flattens
 * them into an Android Parcel. writeToParcel writes the fields in a fixed sequence, and the Parcel
 * constructor reads them back in that same sequence, so both must change together. Nullable
 * Integers use an Integer.MIN_VALUE sentinel through a helper pair. Booleans go as single bytes,
 * and enums go as ordinals behind presence flags. The layout starts like the bar chart's, but its
 * field set and its position of stacked differ, so the two parcels cannot be read with each
 * other's constructor.
 */
package ch.dorlevan.meltemex.fragments.plots.line;

import android.os.Parcel;
import android.os.Parcelable;

import app.chart.format.ChartLineStyle;

import com.github.mikephil.charting.components.Legend;

import java.util.ArrayList;

public class Configuration implements Parcelable {
	/**
	 * Written by ordinal with no null check, so it must be set before writeToParcel; read back by
	 * indexing ChartLineStyle.values().
	 */
	public ChartLineStyle plotMode;
	public String title;
	public String description;
	// X-Axis
	public String xAxisLabel;
	public boolean drawAxisLines;
	// Y-Axis
	public String yAxisLabel;
	public Integer maxValue;
	public Integer minValue;
	// Grid lines
	public boolean drawGridLines;
	public Integer gridLineCount;
	/**
	 * 4 for objects from the no-argument constructor; replaced by the stored value, possibly null,
	 * when read from a parcel.
	 */
	public Integer gridColumns = DEFAULT_GRID_COLUMNS;
	// Labels
	public boolean drawLabels;
	public Integer labelCount;
	// Line layout
	public boolean drawValues;
	public Integer textSize;
	public boolean drawCircles;

	// Legend
	public boolean legendEnabled;
	public Legend.LegendForm legendForm;
	public Integer legendXOffset;
	public Integer legendYOffset;
	public Integer entrySpacing;
	public Integer formLineWidth;
	public boolean wordWrap;
	public Legend.LegendPosition legendPosition;
	public boolean drawHighlight;
	public boolean dashedLine;
	public boolean clipValues;
	/**
	 * Raw list written with writeList and read with String's class loader, so its elements should
	 * be values Parcel writes natively.
	 */
	public ArrayList valueList = new ArrayList<>();
	public Integer maxVisible;
	public Integer minVisible;
	public Integer spaceBetween;
	// General
	public boolean enabled;
	public boolean animated;
	public boolean roundedCorners;
	public boolean inverted;
	public boolean touchEnabled;
	public boolean dragEnabled;
	public boolean scaleEnabled;
	public boolean pinchZoom;
	public boolean drawBorders;
	public boolean showLegend;

	/**
	 * Kept in the parcel as its last byte; false unless a caller sets it.
	 */
	public boolean stacked = false;

	/**
	 * Maps the sentinel Integer.MIN_VALUE back to null and boxes every other int.
	 */
	public Integer readNullableInt(Parcel in) {
		int readData = in.readInt();
		return ((readData == Integer.MIN_VALUE) ? null : readData);
	}

	/**
	 * null is stored as Integer.MIN_VALUE, so a real Integer.MIN_VALUE reads back as null; 7 is
	 * stored and read as 7.
	 */
	public void writeNullableInt(Parcel out, Integer data) {
		if (data == null) {
			out.writeInt(Integer.MIN_VALUE);
		}
		else {
			out.writeInt(data);
		}
	}

	/**
	 * Each write here has a matching read at the same position in the Parcel constructor; changing
	 * one side alone shifts all later fields.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.title);

		writeNullableInt(out, this.maxValue);
		writeNullableInt(out, this.minValue);

		out.writeString(this.xAxisLabel);

		out.writeByte((byte)(this.drawValues ? 1 : 0));
		out.writeByte((byte)(this.drawGridLines ? 1 : 0));
		out.writeByte((byte)(this.drawBorders ? 1 : 0));
		// drawCircles fills the byte slot that holds drawBarShadow in the bar layout.
		out.writeByte((byte)(this.drawCircles ? 1 : 0));
		out.writeByte((byte)(this.drawHighlight ? 1 : 0));
		out.writeByte((byte)(this.drawAxisLines ? 1 : 0));

		out.writeString(this.yAxisLabel);
		out.writeString(this.description);

		out.writeByte((byte)(this.enabled ? 1 : 0));
		out.writeByte((byte)(this.animated ? 1 : 0));
		out.writeByte((byte)(this.roundedCorners ? 1 : 0));
		out.writeByte((byte)(this.showLegend ? 1 : 0));
		out.writeByte((byte)(this.drawLabels ? 1 : 0));
		out.writeByte((byte)(this.inverted ? 1 : 0));
		out.writeByte((byte)(this.touchEnabled ? 1 : 0));
		out.writeByte((byte)(this.dragEnabled ? 1 : 0));

		writeNullableInt(out, this.labelCount);

		out.writeByte((byte)(this.scaleEnabled ? 1 : 0));

		writeNullableInt(out, this.gridLineCount);

		out.writeByte((byte)(this.pinchZoom ? 1 : 0));

		writeNullableInt(out, this.textSize);

		out.writeByte((byte)(this.legendEnabled ? 1 : 0));

		// Flag 1 or 0 first, so a null legendForm survives the round trip as null.
		out.writeInt(this.legendForm != null ? 1 : 0);
		if (this.legendForm != null) {
			out.writeInt(this.legendForm.ordinal());
		}

		writeNullableInt(out, this.legendXOffset);
		writeNullableInt(out, this.legendYOffset);
		writeNullableInt(out, this.entrySpacing);
		writeNullableInt(out, this.formLineWidth);

		out.writeByte((byte)(this.wordWrap ? 1 : 0));
		out.writeByte((byte)(this.dashedLine ? 1 : 0));
		out.writeByte((byte)(this.clipValues ? 1 : 0));

		// Stores 1 when a position is present and 0 when it is null, followed by the ordinal only
		// in the first case.
		out.writeInt(this.legendPosition == null ? 0 : 1);
		if (this.legendPosition != null) {
			out.writeInt(this.legendPosition.ordinal());
		}

		// An ordinal is never Integer.MIN_VALUE, so the reader always gets an index back from the
		// helper.
		writeNullableInt(out, this.plotMode.ordinal());

		out.writeList(this.valueList);

		writeNullableInt(out, this.gridColumns);
		writeNullableInt(out, this.maxVisible);
		writeNullableInt(out, this.minVisible);
		writeNullableInt(out, this.spaceBetween);

		// Written last in this layout, after spaceBetween.
		out.writeByte((byte)(this.stacked ? 1 : 0));
	}

	/**
	 * Android uses this field to rebuild instances and typed arrays from parcels.
	 */
	public static final Creator<Configuration> CREATOR = new Creator() {
		@Override
		public Object createFromParcel(Parcel parcel) {
			return new Configuration(parcel);
		}

		@Override
		public Object[] newArray(int length) {
			return new Configuration[length];
		}
	};

	/**
	 * 0 because the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Mirrors writeToParcel order field by field; only a byte of 1 reads as true.
	 */
	public Configuration(Parcel source) {
		this.title = source.readString();

		this.maxValue = readNullableInt(source);
		this.minValue = readNullableInt(source);

		this.xAxisLabel = source.readString();

		this.drawValues = source.readByte() == 1;
		this.drawGridLines = source.readByte() == 1;
		this.drawBorders = source.readByte() == 1;
		this.drawCircles = source.readByte() == 1;
		this.drawHighlight = source.readByte() == 1;
		this.drawAxisLines = source.readByte() == 1;

		this.yAxisLabel = source.readString();
		this.description = source.readString();

		this.enabled = source.readByte() == 1;
		this.animated = source.readByte() == 1;
		this.roundedCorners = source.readByte() == 1;
		this.showLegend = source.readByte() == 1;
		this.drawLabels = source.readByte() == 1;
		this.inverted = source.readByte() == 1;
		this.touchEnabled = source.readByte() == 1;
		this.dragEnabled = source.readByte() == 1;

		this.labelCount = readNullableInt(source);

		this.scaleEnabled = source.readByte() == 1;

		this.gridLineCount = readNullableInt(source);

		this.pinchZoom = source.readByte() == 1;

		this.textSize = readNullableInt(source);

		this.legendEnabled = source.readByte() == 1;

		boolean hasLegend = (source.readInt() == 1);
		if (hasLegend) {
			// An ordinal outside Legend.LegendForm.values() throws ArrayIndexOutOfBoundsException.
			this.legendForm = Legend.LegendForm.values()[source.readInt()];
		}

		this.legendXOffset = readNullableInt(source);
		this.legendYOffset = readNullableInt(source);
		this.entrySpacing = readNullableInt(source);
		this.formLineWidth = readNullableInt(source);

		this.wordWrap = source.readByte() == 1;
		this.dashedLine = source.readByte() == 1;
		this.clipValues = source.readByte() == 1;

		hasLegend = (source.readInt() == 1);
		if (hasLegend) {
			this.legendPosition = Legend.LegendPosition.values()[source.readInt()];
		}

		// Unboxing is valid only because the writer always stores a real ordinal here.
		this.plotMode = ChartLineStyle.values()[readNullableInt(source)];

		this.valueList = source.readArrayList(String.class.getClassLoader());

		this.gridColumns = readNullableInt(source);
		this.maxVisible = readNullableInt(source);
		this.minVisible = readNullableInt(source);
		this.spaceBetween = readNullableInt(source);

		this.stacked = source.readByte() == 1;
	}

	/**
	 * Leaves Integers and enums null and booleans false, except gridColumns (4) and stacked
	 * (false); plotMode must be set before parceling.
	 */
	public Configuration() {
	}

	/**
	 * Static, so it is initialized at class load before any instance initializer reads it.
	 */
	private static final Integer DEFAULT_GRID_COLUMNS = 4;
}
