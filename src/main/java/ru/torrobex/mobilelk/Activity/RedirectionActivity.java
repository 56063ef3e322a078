/*
 * Lists call redirections fetched from the server and opens a detail screen for viewing or
 * creating one. onCreate sets up the RecyclerView and RedirectionAdapter but supplies no data;
 * each onResume starts a new WebApiRedirection request with this activity, and the result arrives
 * through setData. Tapping a row opens RedirectionDetalyActivity with that row's JSON, and the
 * floating button opens the same screen empty.
 */
package ru.torrobex.mobilelk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.RedirectionAdapter;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.mobilelk.helper.http.WebApiRedirection;

public class RedirectionActivity extends BaseActivity implements View.OnClickListener {

    private RedirectionAdapter redirectionAdapter;
    private RecyclerView recyclerView;
    private WebApiRedirection webApiRedirection;
    private JSONArray jsonArray;
    private RedirectionAdapter.OnClickItemListener onClickItemListener;


    /**
     * Needs onCreate to have run, since it uses redirectionAdapter and recyclerView; the adapter
     * is attached again on each call so the list shows the new array.
     */
    public void setData(JSONArray array){
        jsonArray = array;
        redirectionAdapter.setData(this, array);
        recyclerView.setAdapter(redirectionAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redirection);

        setupActionBar();

        // The adapter hands back the tapped row's JSONObject, which clickItem passes on as a
        // string extra.
        onClickItemListener = jsonObject -> clickItem(jsonObject);

        recyclerView = findViewById(R.id.recyclerViewID);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        redirectionAdapter = new RedirectionAdapter();
        redirectionAdapter.setOnClickItemListener(onClickItemListener);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRedirectionDetaly();
            }
        });

    }


    private void clickItem(JSONObject jsonObject){

        Intent intent = new Intent(this, RedirectionDetalyActivity.class);
        intent.putExtra("isData", true);
        intent.putExtra("data", jsonObject.toString());
        // CLEAR_TOP removes any activities above an existing instance of the detail screen instead
        // of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the detail screen reloads the list with any
        // changes.
        webApiRedirection = new WebApiRedirection();
        webApiRedirection.getRedirectionList(this);

    }

    /**
     * Настроить верхнюю панель навигации.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.redirection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openRedirectionDetaly(){

        Intent intent = new Intent(this, RedirectionDetalyActivity.class);
        // isData=false and no "data" extra tell the detail screen to start without an existing
        // entry.
        intent.putExtra("isData", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }


    @Override
    public void onClick(View v) {

        int itemPosition = recyclerView.getChildLayoutPosition(v);



    }

}
