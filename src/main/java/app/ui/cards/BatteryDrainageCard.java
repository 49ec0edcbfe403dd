/*
 * Shows a battery drain report inside a container card. bind stores the BatteryDrainageCardItem,
 * fills the level and duration labels, and picks a battery picture from a resource array using the
 * final charge. getDescription reads the same stored item to build a time range that ends at the
 * report's creation time, so it needs bind to have run first. The action uses the system power
 * usage summary intent action rather than an activity class. The factory inflates the
 * custom-layout shell, whose content comes from getContentLayoutResId.
 */
package app.ui.cards;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.wall.report.BatteryDrainageCardItem;
import ch.dorlevan.meltemex.wall.report.CardItem;

import java.text.SimpleDateFormat;
import java.util.Date;

import pe.com.claro.qoe.selfcare.R;

public class BatteryDrainageCard extends ContainerCardHolder {
    public TextView levelText;
    public TextView durationText;
    public ImageView batteryImage;

    /**
     * Set by bind and read by getDescription; it is null until the first bind.
     */
    public BatteryDrainageCardItem batteryItem;

    public BatteryDrainageCard(View view, FragmentManager fragmentManager, LayoutInflater layoutInflater) {
        super(view, fragmentManager, layoutInflater);

        levelText = (TextView) view.findViewById(R.id.battery_drainage_text_level);
        durationText = (TextView) view.findViewById(R.id.battery_drainage_text_duration);
        batteryImage = (ImageView) view.findViewById(R.id.battery_drainage_image);
    }

    @Override
    public Bundle getActionBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("ch.dorlevan.meltemex.app.bundle_intent", Intent.ACTION_POWER_USAGE_SUMMARY);
        return bundle;
    }

    @Override
    public CharSequence getUnderstoodText() {
        return resources.getString(R.string.battery_drainage_card_button_text);
    }

    @Override
    public CharSequence getDescription() {
        // The window starts period minutes before createdAt, with period converted from minutes to
        // milliseconds. For example, a period of 90 with createdAt at 10:00 gives a start of 8:30,
        // shown in the default locale's short time style.
        String start = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                .format(new Date(batteryItem.getCreatedAt() - (batteryItem.getPeriod() * 60 * 1000)));
        String end = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
                .format(new Date(batteryItem.getCreatedAt()));
        return resources.getString(R.string.battery_drainage_card_description,
                batteryItem.getInitialBatteryLevel(), batteryItem.getFinalBatteryLevel(),
                start, end);
    }

    @Override
    public CharSequence getTitle() {
        return resources.getString(R.string.battery_drainage_card_title);
    }

    @Override
    public Boolean isButtonVisible() {
        return true;
    }

    @Override
    public void bind(CardItem cardItem, CardAdapter adapter) {
        // The item is stored before the parent's bind, so the field already holds the new item for
        // anything that runs after this line.
        batteryItem = (BatteryDrainageCardItem) cardItem;
        super.bind(cardItem, adapter);

        // Percentage points lost. For example, 80 initial and 65 final gives 15; a charge gain
        // shows as a negative number.
        int diffLevel = batteryItem.getInitialBatteryLevel() - batteryItem.getFinalBatteryLevel();
        levelText.setText(resources.getString(R.string.battery_drainage_card_widget_level, diffLevel));
        // Rounds the period in minutes to the nearest hour. 90 minutes gives 1.5 + 0.5, which
        // truncates to 2 and selects the plural text. 80 minutes gives 1.33 + 0.5, which truncates
        // to 1. Anything under 90 minutes, including zero, gets the singular text.
        int duration = (int) (((float) batteryItem.getPeriod() / 60) + .5f);
        if (duration > 1) {
            durationText.setText(resources.getString(R.string.battery_drainage_card_widget_duration_plural, duration));
        } else {
            durationText.setText(resources.getString(R.string.battery_drainage_card_widget_duration_singular));
        }

        // update image
        float batteryLevelInPercentage = ((float) batteryItem.getFinalBatteryLevel() / 100f);
        // Clamping to 0..1 means an out-of-range level still maps to the first or last picture in
        // the array.
        batteryLevelInPercentage = Math.min(1.0f, batteryLevelInPercentage);
        batteryLevelInPercentage = Math.max(0.0f, batteryLevelInPercentage);

        TypedArray typedArray = resources.obtainTypedArray(R.array.battery_percentage);
        // Rounds the fraction to the nearest slot of battery_percentage. With 6 drawables and a
        // final level of 65, 0.65 × 5 + 0.5 = 3.75, which truncates to index 3.
        int imageIndex = (int) (batteryLevelInPercentage * ((float) typedArray.length() - 1) + 0.5f);
        // With an empty array the computed index is 0, which this check rejects, so the previous
        // image stays in place.
        if (imageIndex >= 0 && imageIndex < typedArray.length()) {
            batteryImage.setImageDrawable(typedArray.getDrawable(imageIndex));
        }
        // The drawable has already been taken out, so the TypedArray can be returned to the system
        // here.
        typedArray.recycle();
    }

    @Override
    public int getDefaultIconResId() {
        return R.drawable.ic_device_40dp;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_device_40dp;
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.card_widget_battery_drainage;
    }

    public static class BatteryDrainageCardFactory implements CardViewFactories.CardViewFactory {
        @Override
        public WallCardHolder createView(ViewGroup parent, LayoutInflater layoutInflater, FragmentManager fragmentManager) {
            View view = layoutInflater.inflate(R.layout.card_custom_layout, parent, false);
            return new BatteryDrainageCard(view, fragmentManager, layoutInflater);
        }
    }
}
