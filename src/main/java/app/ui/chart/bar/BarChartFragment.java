/*
 * Hosts a bar chart inside a fragment whose look is driven by a Configuration object. onCreateView
 * checks the configuration, labels and listener, inflates the layout and hands the root view to
 * configureChart. configureChart builds a BarChartHelper, copies configuration fields onto the
 * chart, axes, legend and marker, and on first creation passes the helper to the
 * ChartAttachListener so the caller can add values. The configuration survives recreation through
 * the saved-instance bundle. The inner marker view reuses the fragment's axis formatter when one
 * was picked.
 */
package app.ui.chart.bar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chart.format.BitrateValueFormatter;
import app.chart.format.ByteValueFormatter;
import app.chart.format.DecimalValueFormatter;
import app.chart.format.DurationValueFormatter;

import ch.dorlevan.meltemex.fragments.plots.bar.Configuration;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BarChartFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BarChartFragment extends Fragment
        implements OnChartGestureListener,
        OnChartValueSelectedListener {

    /**
     * Must be set, through newInstance or the saved bundle, before onCreateView runs; it is
     * written to the bundle on save so it can be restored on recreation.
     */
    public Configuration configuration;
    /**
     * Application context taken in onCreateView before configureChart, which needs it for the
     * duration, byte and bitrate formatters and the marker view.
     */
    public Context context;
    public BarChartHelper chartHelper;
    /**
     * Has to be assigned to this public field before the first onCreateView; on recreation it may
     * be null because it is not called then.
     */
    public ChartAttachListener listener;
    /**
     * Picked from the plot mode; the marker view also reads it, so marker text matches the left
     * axis labels.
     */
    public YAxisValueFormatter valueFormatter;

    public BarChartFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of {@see BarChartFragment} with a simple configuration.
     * @return BarChartFragment
     */
    public static BarChartFragment newInstance(Configuration configuration) {

        // The configuration goes into a field, not the arguments bundle, so only
        // onSaveInstanceState keeps it across recreation.
        BarChartFragment fragment = new BarChartFragment();
        fragment.configuration = configuration;
        return fragment;
    }

    /**
     * Configures the bar chart.
     *
     * @param recreated boolean value to check if it is recreated.
     * @param rootView Root view of the calling chart.
     */
    public final void configureChart(boolean recreated, View rootView) {


        // Without a root view nothing is configured, no helper is built and the listener is not
        // called.
        if (rootView == null) {
            return;
        }

        // settings for the chart
        TextView title = (TextView) rootView.findViewById(R.id.char_title);
        // A null title hides the view with GONE so it takes no space; onCreateView applies the
        // same rule before calling here.
        if (configuration.title == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(configuration.title);
        }

        BarChart chart = (BarChart) rootView.findViewById(R.id.chart);

        // valueList becomes the helper's label list and gains an empty label if it holds fewer
        // than two; minValue doubles as the value the helper stores for a null addValue.
        chartHelper = new BarChartHelper(chart, configuration.minValue, configuration.valueList);
        // The helper does not create its data set list, and refreshChart builds BarData from it,
        // so it is set first; refreshChart then puts the BarData on the chart that the getData
        // calls below need.
        chartHelper.dataSets = new ArrayList<>();
        chartHelper.refreshChart();

        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.setDrawBarShadow(false);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setStartAtZero(configuration.startAtZero);
        chart.getAxisLeft().setDrawLabels(configuration.drawYLabels);
        chart.getXAxis().setDrawLabels(configuration.drawXLabels);
        chart.setDrawBorders(configuration.drawBorders);
        chart.getData().setDrawValues(configuration.drawBarValues);
        chart.getData().setHighlightEnabled(configuration.highlightEnabled);
        chart.setTouchEnabled(configuration.touchEnabled);
        chart.setDragEnabled(configuration.dragEnabled);
        chart.setScaleEnabled(configuration.scalingEnabled);
        chart.setDrawGridBackground(configuration.drawGridBackground);
        chart.getAxisLeft().setDrawGridLines(configuration.drawYGridLines);
        chart.getXAxis().setDrawGridLines(configuration.drawXGridLines);
        chart.setPinchZoom(configuration.pinchZoomEnabled);


        if (configuration.spaceBetween != null) {
            // Only the left padding is set; top, right and bottom are reset to zero.
            chart.setPadding(configuration.spaceBetween,0,0,0);
        }

        if (configuration.gridColumns != null) {
            chart.getXAxis().setSpaceBetweenLabels(configuration.gridColumns);
        }

        if (configuration.yAxisLabel != null) {
            chart.setDescription(configuration.yAxisLabel);
        }

        if (configuration.description != null) {
            // chart text when no data is set
            chart.setNoDataTextDescription(configuration.description);
        }

        // labelCount is applied as the chart background colour, entrySpacing and formLineWidth as
        // X and left axis text colours, and legendYOffset as the X axis text size.
        if (configuration.labelCount != null) {
            chart.setBackgroundColor(configuration.labelCount);
        }

        if (configuration.entrySpacing != null) {
            chart.getXAxis().setTextColor(configuration.entrySpacing);
        }

        if (configuration.legendYOffset != null) {
            chart.getXAxis().setTextSize(configuration.legendYOffset);
        }

        if (configuration.formLineWidth != null) {
            chart.getAxisLeft().setTextColor(configuration.formLineWidth);
        }

        //Set max and min value to the chart
        if(configuration.minValue != null && configuration.maxValue != null){
            // The axis range is fixed only when both bounds are given; a single bound is ignored
            // and the range is left to the chart.
            chart.getAxisLeft().setAxisMinValue(configuration.minValue);
            chart.getAxisLeft().setAxisMaxValue(configuration.maxValue);
        }

        if (configuration.plotMode != null) {

            // Ordinals 0 to 3 pick decimal, duration, byte and bitrate formatting; any other
            // ordinal keeps whatever formatter the field already held, possibly null, and that is
            // what the axis receives.
            switch (configuration.plotMode.ordinal()) {
                case 0:
                    // #.## gives only 2 digits after .
                    valueFormatter = new DecimalValueFormatter(new DecimalFormat("#.##"), configuration.xAxisLabel, configuration.drawValues);
                    break;
                case 1:
                    valueFormatter = new DurationValueFormatter(context);
                    break;
                case 2:
                    valueFormatter = new ByteValueFormatter(context);
                    break;
                case 3:
                    valueFormatter = new BitrateValueFormatter(context);
                    break;
            }

            // Apply the value formatter to the left axis
            chart.getAxisLeft().setValueFormatter(valueFormatter);
        }
        // Paint slot 4 is fetched, given the maxVisible text size in white and written back;
        // without maxVisible the chart's paints stay untouched.
        Paint mPaint = null;
        //Set the paint
        if(configuration.maxVisible != null ){
            mPaint = chart.getPaint(4);
            mPaint.setTextSize(configuration.maxVisible);
            mPaint.setColor(Color.WHITE);
        }
        if(mPaint != null){
            chart.setPaint(mPaint,4);
        }

        // At most one animation runs, checked in this order: legendEnabled with both durations
        // gives animateXY, else scaleEnabled with gridLineCount gives animateX, else pinchZoom
        // with textSize gives animateY. For example legendEnabled true, textSize null,
        // scaleEnabled true and gridLineCount 1000 gives animateX(1000).
        if(configuration.legendEnabled && configuration.gridLineCount != null && configuration.textSize != null){
            chart.animateXY(configuration.gridLineCount, configuration.textSize);
        }else if(configuration.scaleEnabled && configuration.gridLineCount != null){
            chart.animateX(configuration.gridLineCount);
        }else if(configuration.pinchZoom && configuration.textSize != null){
            chart.animateY(configuration.textSize);
        }

        // set a MarkerView on the chart
        if(configuration.dashedLine){
            // The marker is built only when dashedLine is set and gets configuration.labels as
            // names for stack segments.
            BarMarkerView mv = new BarMarkerView(context, R.layout.custom_marker_view,configuration.labels);
            chart.setMarkerView(mv);
        }


        //Set up the legend
        Legend legend = chart.getLegend();
        if (legend!= null) {
            // clipValues decides whether the legend shows; position, form and legendXOffset as
            // text colour are applied only when non-null.
            legend.setEnabled(configuration.clipValues);

            if (configuration.legendPosition != null)
                legend.setPosition(configuration.legendPosition);

            if(configuration.legendForm != null)
                legend.setForm(configuration.legendForm);

            if(configuration.legendXOffset != null)
                legend.setTextColor(configuration.legendXOffset);
        }




        // On recreation the listener is not called, so a helper built after a configuration change
        // is not passed to it.
        if (!recreated) {
            this.listener.onChartReady(chartHelper, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A non-null saved state marks recreation; the configuration is then read back under the
        // key onSaveInstanceState writes, replacing any set by newInstance.
        boolean recreated = savedInstanceState != null;
        if (recreated) {
            configuration = savedInstanceState.getParcelable("CONFIGURATION");
        }

        if (configuration == null) {
            throw new IllegalStateException("A configuration object is not defined for the chart.");
        }

        this.context = getActivity().getApplicationContext();

        // An absent or empty label list is rejected, so the helper starts with at least one label.
        if (configuration.valueList == null || configuration.valueList.size() == 0) {
            throw new IllegalStateException("It's mandatory define the x-labels of the chart.");
        }

        if (this.listener == null && !recreated) {
            throw new IllegalStateException("It's mandatory define a listener for BarChartFragment.");
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.bar_chart_fragment, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.char_title);
        if (configuration.title == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(configuration.title);
        }

        this.configureChart(recreated, rootView);

        return rootView;
    }

    //save the config
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a Parcelable so onCreateView can restore it when the fragment is recreated.
        outState.putParcelable("CONFIGURATION", configuration);
    }

    /**
     * Gesture and selection callbacks are left empty, so these events cause no action in this
     * fragment.
     */
    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    @Override
    public void onNothingSelected() {

    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

    }



    /**
     * Listener that is called by {@link BarChartFragment} when the chart was loaded.
     */
    public interface ChartAttachListener {

        /**
         * Called when it finish the loading of the chart. Receives the {@see BarChartHelper} to manipulate the bar chart
         */
        void onChartReady(BarChartHelper helper, BarChartFragment fragment);

    }

    /**
     * Custom Marker
     */
    public class BarMarkerView extends MarkerView {

        // Shows the selected value
        public TextView contentText;
        // Labels of the stack entries
        public List<String> labels;



        /**
         * The content TextView is looked up in the inflated marker layout; labels may be null, in
         * which case no segment header is shown.
         */
        public BarMarkerView(Context context, int layoutResource, List<String> labels) {
            super(context, layoutResource);
            contentText = (TextView) findViewById(R.id.tvContent);
            this.labels = labels;
        }
        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            float v;
            boolean mTotalAvailable = false;
            String mHeader = "";

            //Distinguish required behaviour, depending of the chart kind.
            if (e instanceof CandleEntry) {
                // For candle entries the high value is shown
                CandleEntry candleEntry = (CandleEntry) e;
                v = candleEntry.getHigh();
            } else {
                // In the other cases, start to analyse which value are we refreshing
                BarEntry barEntry = (BarEntry) e;
                float[] values = barEntry.getVals();
                // A valid stack index picks that segment; a negative index, a non-stacked entry or
                // an index past the array falls back to the entry's value.
                if (highlight.getStackIndex() >= 0 && values != null && values.length > highlight.getStackIndex()) {
                    v = values[highlight.getStackIndex()];
                } else {
                    v = e.getVal();
                }
                // A zero segment is replaced by the entry's value, which for a stacked BarEntry is
                // the sum of its stack, and headed with the total string alone. For values {3, 0,
                // 5} touched at index 1 the marker shows the total header and 8; at index 2 with
                // labels A, B, C it shows C: followed by 5.
                if (v == 0) {
                    v = e.getVal();
                    mTotalAvailable = true;
                }
            }

            if (!mTotalAvailable) {
                if (highlight.getStackIndex() >= 0 && labels != null && labels.size() > highlight.getStackIndex()) {
                    mHeader = labels.get(highlight.getStackIndex()) + ": ";
                }
            } else {
                mHeader = getContext().getString(R.string.chart_total);
            }

            String text;

            // Without an axis formatter the value is formatted with no decimal places and
            // thousands grouped.
            if(valueFormatter != null){
                text = mHeader+ valueFormatter.getFormattedValue(v,null);
            }else {
                // set the line to the textview
                text = mHeader + Utils.formatNumber(v, 0, true);
            }

            contentText.setText(text);
        }

        @Override
        public int getXOffset(float xpos) {
            // this will center the marker-view horizontally
            return -(getMeasuredWidth() / 2);
        }

        @Override
        public int getYOffset(float ypos) {
            // this will cause the marker-view to be above the selected value
            return -getMeasuredHeight();
        }
    }

}
