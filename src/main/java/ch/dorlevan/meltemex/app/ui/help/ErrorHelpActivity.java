/*
 * Error report screen: it lists five fixed failure motives, records the tapped one, and exposes
 * the motive plus the two text fields through the base getters. The base send button then
 * validates and forwards them as a failure comment. onCreate sets the layout before any view
 * lookup, then fills the list, the hints and the send button.
 */
package ch.dorlevan.meltemex.app.ui.help;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import pe.com.claro.qoe.selfcare.R;

public class ErrorHelpActivity extends BaseHelpActivity {

    /**
     * Both stay null until a motive is tapped; the base send check then rejects the form, because
     * failure reports require a title.
     */
    public String selectedMotiveTitle;
    public String selectedMotiveCode;

    @Override
    public CommentType getCommentType() {
        return CommentType.failure;
    }

    @Override
    public String getComments() {
        return ((EditText)findViewById(R.id.txtMoreInfo)).getText().toString();
    }

    @Override
    public String getEmail() {
        return ((EditText)findViewById(R.id.txteMail)).getText().toString();
    }

    @Override
    public String getReasonCode() {
        return selectedMotiveCode;
    }

    @Override
    public String getReasonTitle() {
        return selectedMotiveTitle;
    }

    public class MotiveClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedMotiveTitle = ((CheckedTextView)view).getText().toString();
            // The code is built from the 1-based list position; for example, the third motive
            // (position 2) gives C03*. The list has five rows, so codes run from C01* to C05*.
            selectedMotiveCode = new StringBuilder("C0").append(position + 1).append("*").toString();
        }
    }

    /**
     * Each row is a single-key map that SimpleAdapter shows in the text1 view of the checked
     * list-item layout. The order of the adds fixes the motive codes, so reordering or inserting
     * rows changes which code each motive sends.
     */
    public final void populateMotives() {
        ListView lv = (ListView) findViewById(R.id.lvMotives);

        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        HashMap<String, String> map;

        map = new HashMap<String, String>(2);
        map.put("title", getResources().getString(R.string.help_error_cant_open));
        data.add(map);

        map = new HashMap<String, String>(2);
        map.put("title", getResources().getString(R.string.help_error_cant_update));
        data.add(map);

        map = new HashMap<String, String>(2);
        map.put("title", getResources().getString(R.string.help_error_fails_on_phone));
        data.add(map);

        map = new HashMap<String, String>(2);
        map.put("title", getResources().getString(R.string.help_error_app_hangs));
        data.add(map);

        map = new HashMap<String, String>(2);
        map.put("title", getResources().getString(R.string.help_error_app_crashes));
        data.add(map);


        lv.setAdapter(new SimpleAdapter(this,
                data,
                android.R.layout.simple_list_item_checked,
                new String[]{"title"},
                new int[]{android.R.id.text1}));

        ((TextView)findViewById(R.id.lblListTitle)).setText(getResources().getString(R.string.help_error_list_title));

        lv.setOnItemClickListener(new MotiveClickListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error_help);

        setupToolbar(R.string.help_errorReport);

        populateMotives();

        setHintText(R.id.txtMoreInfo, R.string.help_error_detail);

        setHintText(R.id.txteMail, R.string.help_email);

        setupSendButton(R.id.btnSend);
    }
}
