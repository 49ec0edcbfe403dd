package ch.dorlevan.meltemex.app.wall.highlights.appusageaccess;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import app.wall.highlight.HighlightType;

import ch.dorlevan.meltemex.app.wall.highlights.HighlightBase;

import pe.com.claro.qoe.selfcare.R;

/**
 * Highlight shown while usage access is required and not granted; its button opens the how-to
 * screen.
 */
public class UsageStatsAccessView extends HighlightBase {

    public UsageStatsAccessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.highlight_usage_access, this, true);
        Button button = (Button) findViewById(R.id.highlight_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UsageStatsAccessHowToActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
    }

    @Override
    public HighlightType getHighlightType() {
        return HighlightType.AppUsageAccessWarning;
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public Object load() {
        return null;
    }

    @Override
    public void onLoadFinished(Object result) {
    }
}
