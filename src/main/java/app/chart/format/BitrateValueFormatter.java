/*
 * Formats chart Y-axis values as bit rates, scaling by powers of 1000 and appending the matching
 * unit string from resources.
 */
package app.chart.format;

import android.content.Context;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

import pe.com.claro.qoe.selfcare.R;

public class BitrateValueFormatter implements YAxisValueFormatter{

    public DecimalFormat mFormat;
    public Context mCtx;

    public BitrateValueFormatter(Context c){
        mFormat = new DecimalFormat("#.##");
        mCtx = c;
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {

        String result = "";

        // Zero prints as a plain "0"; negative values fall into the next branch and stay in bps.
        if(value == 0){
            result = String.valueOf(0) + mCtx.getResources().getString(R.string.chart_bps);

        }else if(value<1000){
            result = mFormat.format(value) + mCtx.getResources().getString(R.string.chart_bps);

        }else if(value>=1000 && value<1000000){
            // Example: 2500 divides to 2.5 and prints as "2.5" with the chart_kbps string, keeping
            // at most two decimals.
            result = mFormat.format(value/1000.0) + mCtx.getResources().getString(R.string.chart_kbps);

        }else if(value>=1000000 && value<1000000000){
            result = mFormat.format(value/1000000.0) + mCtx.getResources().getString(R.string.chart_mbps);

        }else{//value>=1000000000
            result = mFormat.format(value/1000000000.0) + mCtx.getResources().getString(R.string.chart_gbps);

        }

        return result;
    }
}
