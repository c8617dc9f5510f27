package pl.bramevex.myconf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import pl.bramevex.interspeech2022.R;

/**
 * Asks for the stand search filters (stand name, stand number, institution). Search sends them to
 * the stands list as the "search_stand" broadcast (an empty field is sent as no filter); Cancel
 * sends "search_cancelled", which shows all stands again. Both close the screen.
 */
public class ExhibitionSearchCategories extends AppCompatActivity {

    private EditText nameField;
    private EditText numberField;
    private EditText institutionField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exhibition_search_categories);
        nameField = (EditText) findViewById(R.id.exhibition_search_name);
        numberField = (EditText) findViewById(R.id.exhibition_search_number);
        institutionField = (EditText) findViewById(R.id.exhibition_search_institution);
        findViewById(R.id.exhibition_search_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setPackage keeps the broadcast inside this app, so only its own receivers get
                // the filters.
                Intent search = new Intent("search_stand").setPackage(getPackageName());
                // These extra keys must match the ones the stands list reads.
                search.putExtra("standName", text(nameField));
                search.putExtra("standNo", text(numberField));
                search.putExtra("institutionName", text(institutionField));
                sendBroadcast(search);
                // The filters travel only in the broadcast; the result carries no data.
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.exhibition_search_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast(new Intent("search_cancelled").setPackage(getPackageName()));
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Trims the text and turns blank into null: "  " gives null and " 12 " gives "12".
     */
    private static String text(EditText field) {
        String text = field.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }
}
