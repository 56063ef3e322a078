/*
 * Screen that shows the application's version under a titled action bar; its only action is the up
 * arrow, which behaves like the back button.
 */
package ru.torrobex.mobilelk.Activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.torrobex.mobilelk.BuildConfig;
import ru.torrobex.mobilelk.R;

/**
 * Shows the application's name and version, with a back arrow to the settings.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The action bar is null when the theme has none, so the title and the up arrow are set
        // only when it exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.lk_about);
        }

        TextView version = findViewById(R.id.aboutVersion);
        // The build's version name is put into the lk_version format string, so the surrounding
        // wording comes from the resources.
        version.setText(getString(R.string.lk_version, BuildConfig.VERSION_NAME));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
