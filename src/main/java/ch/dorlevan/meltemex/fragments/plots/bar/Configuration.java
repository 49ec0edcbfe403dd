/*
 * Holds the settings of a bar chart (axes, grid, labels, bars, legend, gestures) and flattens them
 * into an Android Parcel so the object can be handed between components. writeToParcel writes the
 * fields in one fixed sequence, and the Parcel constructor reads them back in exactly that
 * sequence, so the two must always be changed together. Nullable Integers travel through the
 * writeNullableInt/readNullableInt pair. Booleans travel as single bytes. Enums travel as an
 * ordinal, and legendForm and legendPosition each get a presence flag first. The no-argument
 * constructor gives an empty configuration to be filled in field by field.
 */
package ch.dorlevan.meltemex.fragments.plots.bar;

import android.os.Parcel;
import android.os.Parcelable;

import app.chart.format.ChartLineStyle;

import com.github.mikephil.charting.components.Legend;

import java.util.ArrayList;

public class Configuration implements Parcelable {

	/**
	 * Written by ordinal with no null check, so it must be set before writeToParcel runs; the
	 * reader turns the ordinal back into a constant by indexing ChartLineStyle.values().
	 */
	public ChartLineStyle plotMode;
	public String title;
	public ArrayList<String> labels = new ArrayList<>();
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
	 * Starts at DEFAULT_GRID_COLUMNS (4) only for objects from the no-argument constructor; the
	 * Parcel constructor overwrites it with whatever was stored, which may be null.
	 */
	public Integer gridColumns = DEFAULT_GRID_COLUMNS;
	// Labels
	public boolean drawLabels;
	public Integer labelCount;
	// Bar layout
	public boolean stacked;
	public boolean drawValues;
	public Integer textSize;
	public boolean roundedCorners;

	// Legend
	public boolean legendEnabled;
	public Legend.LegendForm legendForm;
	public Integer legendXOffset;
	public Integer legendYOffset;
	public Integer entrySpacing;
	public Integer formLineWidth;
	public boolean wordWrap;
	public Legend.LegendPosition legendPosition;
	public boolean drawBarShadow;
	public boolean drawHighlight;
	public boolean dashedLine;
	public boolean clipValues;
	/**
	 * Raw list written with writeList and read with readArrayList using String's class loader, so
	 * its elements should be values Parcel writes by itself, such as strings or boxed numbers.
	 */
	public ArrayList valueList = new ArrayList<>();
	public Integer maxVisible;
	public Integer minVisible;
	public Integer spaceBetween;
	// General
	public boolean enabled;
	public boolean animated;
	public boolean inverted;
	public boolean touchEnabled;
	public boolean dragEnabled;
	public boolean scaleEnabled;
	public boolean pinchZoom;
	public boolean drawBorders;
	public boolean showLegend;
	// Axes, values and gestures
	public boolean startAtZero;
	public boolean drawYLabels;
	public boolean drawXLabels;
	public boolean drawBarValues;
	public boolean highlightEnabled;
	public boolean scalingEnabled;
	public boolean drawGridBackground;
	public boolean drawYGridLines;
	public boolean drawXGridLines;
	public boolean pinchZoomEnabled;

	/**
	 * Reads one int and maps the sentinel Integer.MIN_VALUE back to null; any other value is boxed
	 * unchanged.
	 */
	public Integer readNullableInt(Parcel in) {
		int readData = in.readInt();
		return ((readData == Integer.MIN_VALUE) ? null : readData);
	}

	/**
	 * Every nullable Integer takes one int slot: null becomes Integer.MIN_VALUE (-2147483648), 12
	 * stays 12. A real Integer.MIN_VALUE therefore reads back as null.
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
	 * Adding, removing or moving any write without the matching read in the Parcel constructor
	 * shifts every later field; flags is not consulted.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.title);

		writeNullableInt(out, this.maxValue);
		writeNullableInt(out, this.minValue);

		out.writeString(this.xAxisLabel);

		// Each boolean is one byte, 1 for true and 0 for false.
		out.writeByte((byte)(this.drawValues ? 1 : 0));
		out.writeByte((byte)(this.drawGridLines ? 1 : 0));
		out.writeByte((byte)(this.drawBorders ? 1 : 0));
		out.writeByte((byte)(this.drawBarShadow ? 1 : 0));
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

		// An int flag of 1 or 0 comes before the ordinal so that a null legendForm reads back as
		// null and not as the first constant.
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

		// Same flag-then-ordinal layout as legendForm; the condition is written the other way
		// round but still stores 1 when a position is present.
		out.writeInt(this.legendPosition == null ? 0 : 1);
		if (this.legendPosition != null) {
			out.writeInt(this.legendPosition.ordinal());
		}

		// Goes through the nullable helper although an ordinal is never Integer.MIN_VALUE, so the
		// reader always gets a real index.
		writeNullableInt(out, this.plotMode.ordinal());

		out.writeList(this.valueList);

		// In this layout stacked sits between valueList and gridColumns, unlike the line chart
		// configuration, where it is written last.
		out.writeByte((byte)(this.stacked ? 1 : 0));

		writeNullableInt(out, this.gridColumns);
		writeNullableInt(out, this.maxVisible);
		writeNullableInt(out, this.minVisible);
		writeNullableInt(out, this.spaceBetween);

		out.writeByte((byte)(this.startAtZero ? 1 : 0));
		out.writeByte((byte)(this.drawYLabels ? 1 : 0));
		out.writeByte((byte)(this.drawXLabels ? 1 : 0));
		out.writeByte((byte)(this.drawBarValues ? 1 : 0));
		out.writeByte((byte)(this.highlightEnabled ? 1 : 0));
		out.writeByte((byte)(this.scalingEnabled ? 1 : 0));
		out.writeByte((byte)(this.drawGridBackground ? 1 : 0));
		out.writeByte((byte)(this.drawYGridLines ? 1 : 0));
		out.writeByte((byte)(this.drawXGridLines ? 1 : 0));
		out.writeByte((byte)(this.pinchZoomEnabled ? 1 : 0));
	}

	/**
	 * Android reads this static field to rebuild instances: createFromParcel delegates to the
	 * Parcel constructor and newArray supplies a typed array of the requested length.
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
	 * 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the fields in the exact order writeToParcel wrote them; a parcel from another writer
	 * layout would put values into the wrong fields.
	 */
	public Configuration(Parcel source) {
		this.title = source.readString();

		this.maxValue = readNullableInt(source);
		this.minValue = readNullableInt(source);

		this.xAxisLabel = source.readString();

		// Only a byte equal to 1 counts as true; any other value reads as false.
		this.drawValues = source.readByte() == 1;
		this.drawGridLines = source.readByte() == 1;
		this.drawBorders = source.readByte() == 1;
		this.drawBarShadow = source.readByte() == 1;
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

		// Presence flag for legendForm; the same variable is reused below for legendPosition's
		// flag.
		boolean hasLegend = (source.readInt() == 1);
		if (hasLegend) {
			// An ordinal outside values() throws ArrayIndexOutOfBoundsException, and reordering
			// the enum's constants would change which one is restored.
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

		// Unboxing the helper's result is only valid because the writer always stores a real
		// ordinal here.
		this.plotMode = ChartLineStyle.values()[readNullableInt(source)];

		// Replaces the initial empty list with the list read from the parcel.
		this.valueList = source.readArrayList(String.class.getClassLoader());

		this.stacked = source.readByte() == 1;

		this.gridColumns = readNullableInt(source);
		this.maxVisible = readNullableInt(source);
		this.minVisible = readNullableInt(source);
		this.spaceBetween = readNullableInt(source);

		this.startAtZero = source.readByte() == 1;
		this.drawYLabels = source.readByte() == 1;
		this.drawXLabels = source.readByte() == 1;
		this.drawBarValues = source.readByte() == 1;
		this.highlightEnabled = source.readByte() == 1;
		this.scalingEnabled = source.readByte() == 1;
		this.drawGridBackground = source.readByte() == 1;
		this.drawYGridLines = source.readByte() == 1;
		this.drawXGridLines = source.readByte() == 1;
		this.pinchZoomEnabled = source.readByte() == 1;
	}

	/**
	 * Leaves every Integer and enum null, every boolean false and both lists empty, except
	 * gridColumns, which is 4; plotMode must be assigned before parceling.
	 */
	public Configuration() {
	}

	/**
	 * Static, so it is set when the class loads, before any instance initializer reads it for
	 * gridColumns.
	 */
	private static final Integer DEFAULT_GRID_COLUMNS = 4;
}
