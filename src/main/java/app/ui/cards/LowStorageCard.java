/*
 * Shows a storage card from a LowStorageCardItem. Its button carries the system internal storage
 * settings action, and its description gives free space, the free percentage and the total. The
 * content area shows the used percentage, the used and total sizes, and a gauge image picked from
 * a resource array by how full storage is. The constructor looks up the three content views in
 * itemView once, and bind refills them for each item it receives. The Factory inflates the custom
 * card layout.
 */
package app.ui.cards;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.loader.ByteFormatter;
import app.wall.CardAdapter;
import app.wall.CardViewFactories;
import ch.dorlevan.meltemex.wall.report.CardItem;
import ch.dorlevan.meltemex.wall.report.LowStorageCardItem;

import pe.com.claro.qoe.selfcare.R;

public class LowStorageCard extends ContainerCardHolder {

    public TextView capacityText;
    public TextView consumedText;
    public ImageView centralImage;

    public LowStorageCard(View itemView, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(itemView, fragmentManager, inflater);
        this.capacityText = (TextView) itemView.findViewById(R.id.capacity_percentage);
        this.consumedText = (TextView) itemView.findViewById(R.id.consumed);
        this.centralImage = (ImageView) itemView.findViewById(R.id.central_image);
    }

    @Override
    public Bundle getActionBundle() {
        final Bundle bundle = new Bundle();
        // The button action is passed as the settings intent action string under the bundle_intent
        // key, not as an activity class name.
        bundle.putString("ch.dorlevan.meltemex.app.bundle_intent", Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        return bundle;
    }

    @Override
    public CharSequence getUnderstoodText() {
        return this.resources.getString(R.string.low_storage_button_text);
    }

    @Override
    public CharSequence getDescription() {
        final LowStorageCardItem lowStorage = (LowStorageCardItem) this.cardItem;
        // The item's sizes are multiplied by 1024 before they reach ByteFormatter, and the same
        // scaling is repeated in bind. For example, 2,000,000 becomes 2,048,000,000.
        final long freeStorage = lowStorage.getFreeStorage() * 1024L;
        final long totalStorage = lowStorage.getTotalStorage() * 1024L;
        final String freeStr = ByteFormatter.format((float) freeStorage);
        final String totalStr = ByteFormatter.format((float) totalStorage);
        // Gives the free share of the total as a float for the template. For example, 8 free out
        // of 64 gives 12.5.
        final float percent = 100.0f * (float) freeStorage / (float) totalStorage;
        return formatText(this.resources.getString(R.string.low_storage_description_card, freeStr, percent, totalStr));
    }

    @Override
    public CharSequence getTitle() {
        return this.resources.getString(R.string.low_storage_title);
    }

    @Override
    public Boolean isButtonVisible() {
        return true;
    }

    @Override
    public void bind(CardItem cardItem, CardAdapter cardAdapter) {
        super.bind(cardItem, cardAdapter);
        final LowStorageCardItem lowStorage = (LowStorageCardItem) this.cardItem;
        final long freeStorage = lowStorage.getFreeStorage() * 1024L;
        final long totalStorage = lowStorage.getTotalStorage() * 1024L;
        // Used space is the gap between the total and the free amount, and Math.abs keeps it
        // positive whichever value is larger.
        final long usedStorage = Math.abs(freeStorage - totalStorage);
        final float percent;
        // A total of zero or less shows 0 percent used instead of computing a ratio.
        if(totalStorage > 0) {
            percent = usedStorage * 100.0f / totalStorage;
        } else {
            percent = 0;
        }
        this.capacityText.setText(formatText(this.resources.getString(R.string.low_storage_capacity_used, percent)));
        final String usedStr = ByteFormatter.format((float) usedStorage);
        final String totalStr = ByteFormatter.format((float) totalStorage);
        final String text = this.resources.getString(R.string.low_storage_consumed, usedStr, totalStr);
        this.consumedText.setText(text);
        final float consumptionRatio =usedStorage / (float) totalStorage;
        // The ratio is clamped to the range 0 to 1 so that the rounded index below falls inside
        // the image array.
        final float ratio = Math.min(1.0f, Math.max(0, consumptionRatio));
        final TypedArray images = this.resources.obtainTypedArray(R.array.storage_percentage);
        // Rounds to the nearest image slot. With 11 images and a ratio of 0.73, the index is 0.73
        // * 10 + 0.5 = 7.8, which truncates to image 7.
        final int index = (int) (ratio * (images.length()-1) + 0.5f);
        if(index >= 0 && index < images.length()) {
            this.centralImage.setImageDrawable(images.getDrawable(index));
        }
        // The TypedArray is recycled once it is no longer needed, whether or not an image was set.
        images.recycle();
    }

    /**
     * The default icon and the regular icon are the same device drawable.
     */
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
        return R.layout.card_widget_low_storage;
    }


    public static class Factory implements CardViewFactories.CardViewFactory {

        @Override
        public WallCardHolder createView(ViewGroup parent, LayoutInflater inflater, FragmentManager fragmentManager) {
            // Inflates the shared custom card layout and passes the fragment manager and inflater
            // on to the container holder.
            final View itemView = inflater.inflate(R.layout.card_custom_layout, parent, false);
            return new LowStorageCard(itemView, fragmentManager, inflater);
        }

    }
}
