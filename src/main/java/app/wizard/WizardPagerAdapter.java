/*
 * Pager adapter with one page per WizardStep constant, in declaration order. Each page inflates
 * the wizard step layout and fills its image and text from that step's resources. The page title
 * comes from the step's title string.
 */
package app.wizard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import pe.com.claro.qoe.selfcare.R;

public class WizardPagerAdapter extends PagerAdapter {

    public Context context;

    public WizardPagerAdapter(final Context context) {
        this.context = context;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // position indexes values() directly, so it must be from 0 to getCount() - 1; position 2
        // gives STEP_2's title.
        final WizardStep wizardStep = WizardStep.values()[position];
        return this.context.getString(wizardStep.titleRes);
    }

    @Override
    public int getCount() {
        return WizardStep.values().length;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final WizardStep wizardStep = WizardStep.values()[position];

        final ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.wizard_step, container, false);
        final ImageView imgView = (ImageView) view.findViewById(R.id.wizard_img);
        final TextView txtView = (TextView) view.findViewById(R.id.wizard_text);
        txtView.setText(wizardStep.textRes);
        imgView.setImageResource(wizardStep.iconRes);

        // The inflated view is both added to the container and returned as the page key.
        // isViewFromObject matches that key by identity, and destroyItem removes it.
        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
    }

}
