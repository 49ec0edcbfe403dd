/*
 * One result tile with an optional header, image and footer. Values set before the view exists are
 * stored and applied in `onCreateView`. Once the view exists, showing an image hides the footer
 * and showing footer text hides the image, so the tile shows one or the other.
 */
package app.jobs.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pe.com.claro.qoe.selfcare.R;

public class ResultBoxFragment extends Fragment {
    public String header;
    public String footerText;
    public TextView headerView;
    public ImageView imageView;
    public TextView footerView;
    /**
     * -1 means no image, and `onCreateView` hides the image view for any negative value.
     */
    public int imageResId = -1;
    public View view;
    public int width;
    /**
     * The width is later applied as the view's layout width, with the height wrapping its content.
     */
    public static ResultBoxFragment newInstance(String header, int width) {
        ResultBoxFragment fragment = new ResultBoxFragment();
        fragment.header = header;
        fragment.width = width;
        return fragment;
    }

    /**
     * A null text hides the footer. A non-null text shows it and calls `setImage(-1, null)` to
     * hide the image; that branch does not call back here.
     */
    public void setFooterText(String footerText) {
        View view = getView();
        if (view == null)
            this.footerText = footerText;
        else if (footerText == null)
            footerView.setVisibility(View.GONE);
        else {
            footerView.setText(footerText);
            footerView.setVisibility(View.VISIBLE);
            setImage(-1, null);
        }
    }

    /**
     * A resource id of 0 or less stops any animation and hides the image. A positive id shows it,
     * hides the footer through `setFooterText(null)` and starts the optional animation.
     */
    public void setImage(int resourceId, Animation animation)
    {
        View view = getView();
        if (view == null)
        {
            this.imageResId = resourceId;
        }
        else
        if (resourceId <= 0) {
            imageView.clearAnimation();
            imageView.setVisibility(View.GONE);
        }
        else {
            imageView.setImageResource(resourceId);
            imageView.setVisibility(View.VISIBLE);
            setFooterText(null);
            if (animation != null)
                imageView.startAnimation(animation);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.job_result_box_fragment, container, false);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(param);
        headerView = (TextView) view.findViewById(R.id.Header);
        imageView = (ImageView) view.findViewById(R.id.Image);
        footerView = (TextView) view.findViewById(R.id.Footer);
        if (header == null)
            headerView.setVisibility(View.GONE);
        else
            headerView.setText(header);
        if (imageResId < 0)
            imageView.setVisibility(View.GONE);
        else
            imageView.setImageResource(imageResId);
        if (footerText == null)
            footerView.setVisibility(View.GONE);
        else {
            footerView.setText(footerText);
        }
        return view;
    }
}
