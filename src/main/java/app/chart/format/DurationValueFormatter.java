/*
 * Formats Y-axis values given in seconds as readable durations, moving from milliseconds to
 * seconds, minutes, hours and days as the value grows.
 */
package app.chart.format;

import android.content.Context;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

import pe.com.claro.qoe.selfcare.R;

public class DurationValueFormatter implements YAxisValueFormatter{

    public DecimalFormat mFormat;
    public Context mCtx;

    public DurationValueFormatter(Context c){
        mFormat = new DecimalFormat("#.#");
        mCtx = c;
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {

        String result = "";

        // Below one second the value is shown in milliseconds, so 0.25 gives "250"; negative
        // values also land here.
        if(value < 1) {//milliseconds
            result = mFormat.format(value * 1000) + mCtx.getResources().getString(R.string.chart_milliseconds);

        }else if(value<60) {//seconds
            result = mFormat.format(value) + mCtx.getResources().getString(R.string.chart_seconds);

        }else if(value>=60 && value<3600) {//min + seconds
            // From here on parts are truncated to ints rather than passed through mFormat: 125
            // gives 2 min 5 s.
            int min = (int) (value / 60);
            int seconds = (int) (value - (60 * min));
            result = min + mCtx.getResources().getString(R.string.chart_min) + " " + seconds + mCtx.getResources().getString(R.string.chart_seconds);

        }else if(value>=3600 && value<86400) { //hours + min
            // 3725 gives 1 hour 2 min; leftover seconds are dropped.
            int hours = (int) (value / 3600);
            int min = (int) ((value - (3600 * hours)) / 60);
            result = hours +  mCtx.getResources().getString(R.string.chart_hours)+" "+min +  mCtx.getResources().getString(R.string.chart_min);

        }else{ //days + hours
            // 90000 gives 1 day 1 hour; minutes are dropped.
            int days = (int) (value / 86400);
            int hours = (int) ((value - (3600 * 24 * days)) / 3600);
            result = days +  mCtx.getResources().getString(R.string.chart_days)+" "+hours +  mCtx.getResources().getString(R.string.chart_hours);
        }

        return result;
    }
}
