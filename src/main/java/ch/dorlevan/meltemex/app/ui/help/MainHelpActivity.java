/*
 * Help menu: it builds a four-row, two-line list and opens the FAQ, error report, suggestion or
 * About screen for the tapped row. It is also where the send flow ends. A launch carrying a true
 * EXIT extra makes it finish at once, and SendResultHelpActivity sends such a launch on back
 * press. The form getters return null because this screen has no form.
 */
package ch.dorlevan.meltemex.app.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import pe.com.claro.qoe.selfcare.R;

public class MainHelpActivity extends BaseHelpActivity {

    @Override
    public CommentType getCommentType() {
        return null;
    }

    @Override
    public String getComments() {
        return null;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public String getReasonCode() {
        return null;
    }

    @Override
    public String getReasonTitle() {
        return null;
    }

    public class MenuClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent intent = new Intent();

            // Positions must follow the order rows are added in onCreate: 0 FAQ, 1 error report, 2
            // suggestions, 3 About. A position outside 0..3 leaves the intent with no target
            // class.
            switch(position) {
                case 0:
                    intent.setClass(view.getContext(), FAQHelpActivity.class);
                    break;
                case 1:
                    intent.setClass(view.getContext(), ErrorHelpActivity.class);
                    break;
                case 2:
                    intent.setClass(view.getContext(), SuggestionHelpActivity.class);
                    break;
                case 3:
                    intent.setClass(view.getContext(), AboutHelpActivity.class);
                    break;
            }

            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_help);
        setupToolbar(R.string.help);

        ListView lv = (ListView)findViewById(R.id.lvHelp);

        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        HashMap<String, String> map;

        // Each row map fills text1 from title and text2 from subtitle; the FAQ and About rows get
        // an empty subtitle.
        map = new HashMap<String, String>(2);
        map.put("title", getResources().getString(R.string.help_FAQ));
        map.put("subtitle", "");
        data.add(map);

        map = new HashMap<String, String>(2);
        map.put("title", getResources().getString(R.string.help_errorReport));
        map.put("subtitle", getResources().getString(R.string.help_errorReport_subtitle));
        data.add(map);

        map = new HashMap<String, String>(2);
        map.put("title", getResources().getString(R.string.help_suggestions));
        map.put("subtitle", getResources().getString(R.string.help_suggestions_subtitle));
        data.add(map);

        map = new HashMap<String, String>(2);
        map.put("title", getResources().getString(R.string.help_about));
        map.put("subtitle", "");
        data.add(map);


        lv.setAdapter(new SimpleAdapter(this,
               data,
               android.R.layout.simple_list_item_2,
               new String[]{"title", "subtitle"},
               new int[]{android.R.id.text1, android.R.id.text2}));

        lv.setOnItemClickListener(new MenuClickListener());

        // The check runs after the list is built; with the clear-top launch from the send-result
        // screen, the screens above this one are cleared and then this one finishes too.
        if(getIntent().getBooleanExtra("EXIT", false))
            finish();
    }
}
