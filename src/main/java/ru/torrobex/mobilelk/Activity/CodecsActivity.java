/*
 * Shows the OPUS, PCMA and PCMU audio codecs, each with a priority read from AppSettings, in a
 * RecyclerView the user can reorder by dragging. onCreate builds and sorts the list, hands it to
 * CodecsAdapter and attaches an ItemTouchHelper driven by SimpleItemTouchHelperCallback. The
 * adapter reports drag starts back through onDragStarted. onPause asks a running EngineService to
 * set up audio codecs again.
 */
package ru.torrobex.mobilelk.Activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.torrobex.mobilelk.Engine.EngineService;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.CoddecAdapterListView;
import ru.torrobex.mobilelk.adapter.CodecsAdapter;
import ru.torrobex.mobilelk.adapter.SimpleItemTouchHelperCallback;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.mobilelk.helper.CodecsInfo;

public class CodecsActivity extends BaseActivity implements CodecsAdapter.OnDragStartListener {

    private CoddecAdapterListView coddecAdapterListView;
    private ListView listView;
    private AppSettings appSettings;
    private CodecsAdapter codecsAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codecs);
        setupActionBar();
        recyclerView = findViewById(R.id.codecsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        appSettings = new AppSettings(this);
        // Each codec gets a fresh CodecsInfo instance; reusing one object would put the same entry
        // in the list three times.
        List<CodecsInfo> codecsList = new ArrayList<>();
        CodecsInfo codecsInfo = new CodecsInfo();
        codecsInfo.setNameCodec("OPUS");
        codecsInfo.setPriority(appSettings.getOpusPriority());
        codecsList.add(codecsInfo);
        codecsInfo = new CodecsInfo();
        codecsInfo.setNameCodec("PCMA");
        codecsInfo.setPriority(appSettings.getPcmaPriority());
        codecsList.add(codecsInfo);
        codecsInfo = new CodecsInfo();
        codecsInfo.setNameCodec("PCMU");
        codecsInfo.setPriority(appSettings.getPcmuPriority());

        codecsList.add(codecsInfo);
        // Sorts by the reverse of CodecsInfo's natural ordering, so the first display order
        // follows that comparison rather than insertion order.
        Collections.sort(codecsList, Collections.<CodecsInfo>reverseOrder());
        // The activity is passed twice, as the context and as the drag listener that hands view
        // holders to mItemTouchHelper.
        codecsAdapter = new CodecsAdapter(this,this);
        codecsAdapter.setData(codecsList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(codecsAdapter);
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(codecsAdapter);
        // mItemTouchHelper is only assigned here, so onDragStarted depends on onCreate having
        // completed.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs whenever the screen leaves the foreground, including via Back, so the engine sets
        // up codecs after any reordering. Without a running engine the account picks the order up
        // when it is created.
        if (EngineService.getInstance() != null) EngineService.getInstance().setupAudioCodecs();
    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    private void setupActionBar() {
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, in which case the Up
        // button and title are skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.codecs_settings);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in setupActionBar arrives as android.R.id.home and is handled
        // exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
