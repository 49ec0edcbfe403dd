/*
 * Card holder that inflates a subclass content layout into a shared frame, card_container_data,
 * before the common views are looked up.
 */
package app.ui.cards;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import pe.com.claro.qoe.selfcare.R;

public abstract class ContainerCardHolder extends WallCardHolder {
    public FrameLayout containerLayout;

    public ContainerCardHolder(View view, FragmentManager fragmentManager, LayoutInflater inflater) {
        super(view, fragmentManager, inflater);
    }

    public abstract int getContentLayoutResId();

    @Override
    public void findViews() {
        // This runs from the base constructor. Inflation is skipped when no inflater was passed,
        // when the frame is absent or when the layout id is not positive.
        this.containerLayout = view.findViewById(R.id.card_container_data);
        if (this.inflater != null && this.containerLayout != null) {
            int resid = getContentLayoutResId();
            if (resid > 0) {
                this.inflater.inflate(resid, this.containerLayout, true);
            }
        }

        // The base lookup runs last, so views from the inflated content can be found too.
        super.findViews();
    }
}
