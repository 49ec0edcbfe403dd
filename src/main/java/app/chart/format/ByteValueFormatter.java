/*
 * Formats chart Y-axis values as byte sizes, scaling by powers of 1024 and appending the matching
 * unit string from resources.
 */
package app.chart.format;

import android.content.Context;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

import pe.com.claro.qoe.selfcare.R;

public class ByteValueFormatter implements YAxisValueFormatter{

    public DecimalFormat mFormat;
    public Context mCtx;

    public ByteValueFormatter(Context c){
        mFormat = new DecimalFormat("#.##");
        this.mCtx = c;
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {

        String result = "";

        if(value == 0){
            result = String.valueOf(0) + mCtx.getResources().getString(R.string.bytes);

        }else if(value<1024){
            result = mFormat.format(value) + mCtx.getResources().getString(R.string.bytes);

        }else if(value>=1024 && value<1048576){
            // 1536 / 1024 gives 1.5, printed as "1.5" with the kbytes string; at most two decimals
            // are kept.
            result = mFormat.format(value/1024) + mCtx.getResources().getString(R.string.kbytes);

        }else if(value>=1048576 && value<1073741824){
            result = mFormat.format(value/1048576) + mCtx.getResources().getString(R.string.mbytes);

        }else{//value>=1073741824
            // Every value from 1073741824 (1024^3) up stays in gigabytes, however large.
            result = mFormat.format(value/1073741824) + mCtx.getResources().getString(R.string.gbytes);
        }
        return result;
    }
}
