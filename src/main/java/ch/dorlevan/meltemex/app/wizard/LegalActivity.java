package ch.dorlevan.meltemex.app.wizard;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pe.com.claro.qoe.selfcare.R;

/**
 * Shows a legal text: the raw resource whose id comes in the extra
 * "ch.dorlevan.meltemex.app.bundle_extras". It opens before the SDK starts (from the wizard),
 * so it is no SectionActivity.
 */
public class LegalActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_activity);
        int rawId = getIntent().getIntExtra("ch.dorlevan.meltemex.app.bundle_extras", R.raw.eula);
        TextView text = (TextView) findViewById(R.id.legal_text);
        text.setText(readRaw(rawId));
    }

    public String readRaw(int rawId) {
        InputStream in = getResources().openRawResource(rawId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        } finally {
            try { in.close(); } catch (IOException e) { }
        }
    }
}
