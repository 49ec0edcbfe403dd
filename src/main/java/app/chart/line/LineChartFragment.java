package app.chart.line;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chart.format.DecimalValueFormatter;
import app.chart.format.BitrateValueFormatter;
import app.chart.format.ByteValueFormatter;
import app.chart.format.DurationValueFormatter;

import ch.dorlevan.meltemex.fragments.plots.line.Configuration;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import pe.com.claro.qoe.selfcare.R;

/**
 * This fragment is a UI element that graphically shows values over time giving the possibility to change the values
 * present on that graph.
 *
 * To create a new instance of this fragment use {@link #newInstance(Configuration, app.chart.line.LineChartFragment.ChartReadyListener)}.
 * In the callback of the listener you will have the opportunity to add values.
 */
public class LineChartFragment extends Fragment implements OnChartGestureListener, OnChartValueSelectedListener {

	/**
	 * Only config is written to saved state. The listener and controller are not.
	 */
	public Configuration config;
	public LineChartController dataController;
	public ChartReadyListener listener;
	public Context context;

	public LineChartFragment() { /* required by the framework for re-creation */ }

	/**
	 * To create a new instance of this fragment use this static factory method, in the listener
	 * you will have the opportunity to save the reference of the {@link LineChartController}.
	 *
	 * @param configuration chart configuration.
	 * @param listener that will execute the callback.
	 * @return A new instance of {@link LineChartFragment}.
	 */
	public static LineChartFragment newInstance(Configuration configuration, ChartReadyListener listener) {
		// Listener and configuration are set as fields, not arguments. After recreation the config
		// comes from saved state and the listener is null.
		LineChartFragment fragment = new LineChartFragment();
		fragment.listener = listener;
        fragment.config = configuration;
        return fragment;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		boolean restored = false;
		if (savedInstanceState != null) {
			// Being restored skips the listener check and the onChartReady call, since the
			// listener isn't saved.
			config  = savedInstanceState.getParcelable("CONFIGURATION");
			restored = true;
		}

		context = getActivity().getApplicationContext();

		// Validation of labels
		if (config.valueList == null || config.valueList.size() == 0) {
			// Null or empty labels fail here, before any view is inflated.
			throw new IllegalStateException("It's mandatory define the x-labels of the chart.");
		}

		// A listener is required unless the fragment is being restored
		if (listener == null && !restored) throw new IllegalStateException("It's mandatory define a listener for LineChartFragment.");

		// Set view references and basic config
		// Resource inflation
		View view = inflater.inflate(R.layout.line_chart_fragment, container, false);

		// Chart initialization
		LineChart chart = (LineChart) view.findViewById(R.id.chart);
		chart.setOnChartGestureListener(this);
		chart.setOnChartValueSelectedListener(this);

		// Title textview
		TextView chartTitle = (TextView) view.findViewById(R.id.char_title);
		if (config.title == null) {
			chartTitle.setVisibility(View.GONE);
		} else {
			chartTitle.setText(config.title);
		}

		LineChart lineChart = (LineChart) view.findViewById(R.id.chart);  // Line chart
		// Controller to manage chart data
		dataController = new LineChartController(lineChart, config.minValue-1, config.valueList);
		// This must be set before updateChart, which builds LineData from this list. That call
		// also makes getData non-null for the casts below.
		dataController.dataSets = new ArrayList<>();
		dataController.updateChart();

		Configuration data = config;
		lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);  // place X axis at the bottom
		lineChart.getAxisRight().setEnabled(false);   // hide right axis

		// Axis settings
		lineChart.getAxisLeft().setStartAtZero(data.drawGridLines);
		lineChart.getAxisLeft().setDrawLabels(data.drawCircles);
		lineChart.getXAxis().setDrawLabels(data.drawHighlight);
		lineChart.setDrawBorders(data.drawAxisLines);

		// Data and interaction settings
		lineChart.getData().setHighlightEnabled(data.enabled);
		lineChart.getData().setDrawValues(data.drawBorders);
		lineChart.setTouchEnabled(data.animated);
		lineChart.setDragEnabled(data.roundedCorners);
		lineChart.setScaleEnabled(data.showLegend);
		lineChart.setDrawGridBackground(data.drawLabels);
		lineChart.getAxisLeft().setDrawGridLines(data.inverted);
		lineChart.getXAxis().setDrawGridLines(data.touchEnabled);
		lineChart.setPinchZoom(data.dragEnabled);
		if (data.spaceBetween != null)
			lineChart.setPadding(data.spaceBetween, 0, 0, 0);
		if (data.gridColumns != null)
			lineChart.getXAxis().setSpaceBetweenLabels(data.gridColumns);

		if (data.yAxisLabel != null)
			lineChart.setDescription(config.yAxisLabel);

		if (data.description != null)
			lineChart.setNoDataTextDescription(config.description);

		if (data.labelCount != null) // background color for the entire chart
			lineChart.setBackgroundColor(config.labelCount);


        if (data.legendYOffset != null)
            lineChart.getXAxis().setTextSize(config.legendYOffset);

        if (data.entrySpacing != null)
            lineChart.getXAxis().setTextColor(config.entrySpacing);


        if (data.formLineWidth != null)
            lineChart.getAxisLeft().setTextColor(config.formLineWidth);


        // The minimum is applied only when a maximum is also configured.
        if (data.maxValue != null) {
            // limit the value axis
            lineChart.getAxisLeft().setAxisMinValue(config.minValue);
            lineChart.getAxisLeft().setAxisMaxValue(config.maxValue);
        }


        // A null plotMode keeps the chart's default axis formatter. DEFAULT uses the "#" pattern,
        // so no fractional digits are shown.
        if (config.plotMode != null) {
            switch (config.plotMode) {
                case TIME:
                    lineChart.getAxisLeft().setValueFormatter(new DurationValueFormatter(context));
                    break;
                case MEMORY:
                    lineChart.getAxisLeft().setValueFormatter(new ByteValueFormatter(context));
                    break;
                case THROUGHPUT:
                    lineChart.getAxisLeft().setValueFormatter(new BitrateValueFormatter(context));
                    break;
                case DEFAULT:
                    lineChart.getAxisLeft().setValueFormatter(new DecimalValueFormatter(new DecimalFormat("#"), config.xAxisLabel, config.drawValues));
                    break;
            }
        }


		// text size and text color of chart paint 4
		Paint paint = null;
		// The paint is fetched at most once and written back once, after both changes.
		if (data.maxVisible != null) {
			paint = lineChart.getPaint(4);
			paint.setTextSize(config.maxVisible);
		}
		if (data.minVisible != null) {
			if (paint == null)
				paint = lineChart.getPaint(4);
			paint.setColor(config.minVisible);
		}

		if (paint != null)
			lineChart.setPaint(paint, 4);

		// Configure animations
		if (config.legendEnabled && config.gridLineCount != null && config.textSize != null)
			lineChart.animateXY(config.gridLineCount, config.textSize);
		else if (config.scaleEnabled && config.gridLineCount != null)
			lineChart.animateX(config.gridLineCount);
		else if (config.pinchZoom && config.textSize != null)
			lineChart.animateY(config.textSize);

		// Marker view shown above the selected value
		if (config.dashedLine){
			// The marker is shown only when dashedLine is set.
			ChartMarkerView mv = new ChartMarkerView(context, R.layout.custom_marker_view);
			lineChart.setMarkerView(mv);
		}

		// Legend configuration
		Configuration configuration = config;
		Legend legend = lineChart.getLegend();
		if (legend != null) {
			legend.setEnabled(configuration.clipValues);
			if (configuration.legendPosition != null)
				legend.setPosition(configuration.legendPosition);
			if (configuration.legendForm != null)
				legend.setForm(configuration.legendForm);
			if (configuration.legendXOffset != null)
				legend.setTextColor(configuration.legendXOffset);
		}

		// Hand the controller to the listener unless the fragment was restored
		if (!restored)
			listener.onChartReady(dataController, this);  // Executes the callback

		// When restored, no callback runs, so this new controller's data sets stay empty unless
		// values are added elsewhere.
		return view;
	}

    /**
     * Custom marker view class
     */
    public class ChartMarkerView extends MarkerView {

        public TextView contentView;

        public ChartMarkerView(Context context, int layoutId) {
            super(context, layoutId);
            contentView = (TextView) findViewById(R.id.tvContent);
        }

        @Override
        public int getXOffset(float xpos) {
            // Centers the marker horizontally on the touched point.
            return -(getMeasuredWidth()/2);
        }

        @Override
        public int getYOffset(float xpos) {
            // Raises the marker by its full height so it sits above the point.
            return -getMeasuredHeight();
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            if (e instanceof CandleEntry) {
                CandleEntry ce = (CandleEntry) e;
                // Candle entries show their high. All values are formatted with no decimals.
                contentView.setText(""+Utils.formatNumber(ce.getHigh(), 0, true));
            } else {
                contentView.setText(""+Utils.formatNumber(e.getVal(), 0, true));
            }
        }
    }


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Plotted data sets aren't saved, so a recreated chart starts empty.
		outState.putParcelable("CONFIGURATION", config);
	}

	/**
	 * Gesture and selection callbacks are required by the interfaces and do nothing here.
	 */
	@Override public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}

	@Override public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}

	@Override public void onChartLongPressed(MotionEvent me) {}

	@Override public void onChartDoubleTapped(MotionEvent me) {}

	@Override public void onChartSingleTapped(MotionEvent me) {}

	@Override public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {}

	@Override public void onChartScale(MotionEvent me, float scaleX, float scaleY) {}

	@Override public void onChartTranslate(MotionEvent me, float dX, float dY) {}

	@Override public void onValueSelected(Entry entry, int i, Highlight h) {}

	@Override public void onNothingSelected() {}

	// region Listeners types
	public interface ChartReadyListener {
		/**
		 * Called when chart has been setup in the {@link LineChartFragment}.
		 */
		void onChartReady(LineChartController dataController, LineChartFragment fragment);
	}
	// endregion

}
