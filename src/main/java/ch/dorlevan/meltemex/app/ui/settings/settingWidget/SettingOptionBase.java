/*
 * Abstract settings row that inflates itself. A constructor inflates the outer row layout into
 * this view. initViews then inflates the subclass layout from getLayout into the selectable_row
 * container, routes that row's clicks to notifyRowClick, and fills the title and description from
 * XML attributes. Finally initChildViews lets the subclass find its own views. Both calls run
 * inside the base constructor, before the subclass's own field initializers.
 */
package ch.dorlevan.meltemex.app.ui.settings.settingWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import pe.com.claro.qoe.selfcare.R;

public abstract class SettingOptionBase extends LinearLayout {
    public Context context;
    public AttributeSet attributeSet;
    public LayoutInflater inflater;
    public LinearLayout rootView;
    public LinearLayout selectableRow;
    public LinearLayout secondRow;
    public TextView titleView;
    public TextView descriptionView;

    public List<RowClickListener> rowClickListeners = new LinkedList<RowClickListener>();

    /**
     * Rows built in code get match-parent width and wrap-content height because no XML supplies
     * layout params. secondRow picks the second-row outer layout, and attributeSet stays null, so
     * initViews reads no XML text.
     */
    public SettingOptionBase(Context context, boolean secondRow) {
        super(context, null, 0);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.attributeSet = null;
        this.rootView = (LinearLayout) inflater.inflate(secondRow?R.layout.setting_second_option:R.layout.setting_option, this, true);
        initViews();
        initChildViews();
    }

    public SettingOptionBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.attributeSet = attrs;
        this.rootView = (LinearLayout) inflater.inflate(R.layout.setting_option, this, true);
        initViews();
        initChildViews();
    }

    public final void initViews() {
        // With a parent given, inflate attaches the layout to that parent and returns the parent.
        // So selectableRow is the selectable_row container itself, and the lookups below search
        // the subclass views inside it.
        selectableRow = (LinearLayout) this.inflater.inflate(getLayout(), (LinearLayout) rootView.findViewById(R.id.selectable_row));
        selectableRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyRowClick(view);
            }
        });
        titleView = (TextView) selectableRow.findViewById(R.id.setting_option_title);
        descriptionView = (TextView) selectableRow.findViewById(R.id.setting_option_description);

        // The subclass supplies both the styleable array and the indices into it. The description
        // becomes visible only when the XML gives non-empty text.
        if (attributeSet != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, getStyleable(), 0, 0);
            try{
                titleView.setText(a.getString(getStyleableTitle()));
                descriptionView.setText(a.getString(getStyleableDescription()));
                if (!descriptionView.getText().toString().isEmpty()) {
                    descriptionView.setVisibility(VISIBLE);
                }
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Calls every registered listener in the order it was added; subclasses that override this
     * call it first and then add their own steps.
     */
    public void notifyRowClick(View viewClicked) {
        for (RowClickListener rowClickListener : rowClickListeners) {
            rowClickListener.onRowClicked(viewClicked);
        }
    }

    public interface RowClickListener {
        void onRowClicked(View viewClicked);
    }

    /**
     * Adds rather than replaces, so a row can have several listeners, including any that a
     * subclass registered during construction.
     */
    public void setOnRowClickListener(RowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void setSettingDescription(String text) {
        descriptionView.setText(text);
        descriptionView.setVisibility(VISIBLE);
    }
    public void setSettingTitle(String text) {
        titleView.setText(text);
    }

    abstract public void initChildViews();
    abstract public int[] getStyleable();
    abstract public int getLayout();

    abstract public int getStyleableTitle();
    abstract public int getStyleableDescription();
}
