/*
 * Shows and edits a single call-redirection record (target number, contact type, priority,
 * duration, on/off state and an optional schedule) and sends it through WebApiRedirection.
 * onCreate wires the views, then either fills them from a JSON record passed in the Intent through
 * setupData, or starts a blank record with one placeholder schedule group. The schedule lives in
 * arrayData as a list of groups. Each group is a JSONArray whose first entry is a day-0 header
 * period. sortJson builds these groups, TimeTableAdapter shows and edits them and hands changes
 * back through gangeJsonArray. saveData validates the form, drops the day-0 headers, and calls
 * editRecords for an existing record or saveNewRecords for a new one.
 */
package ru.torrobex.mobilelk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.TimeTableAdapter;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.mobilelk.helper.http.WebApiRedirection;

public class RedirectionDetalyActivity extends BaseActivity {
    private static final String TAG = "RedirectionDetalyActivity";
    /**
     * The record received from the Intent. setupData, the delete button and saveData read it,
     * saveData for the id and the schedule id. It stays null when isData is false.
     */
    private JSONObject object;
    /**
     * True when the Intent carried an existing record. saveData uses it to choose between
     * editRecords and saveNewRecords.
     */
    private boolean isData;
    /**
     * Copied from the record's "isDefault" and sent back unchanged. For a new record it keeps the
     * field default of false.
     */
    private boolean isDefault;
    private TextView onNumberText;
    private Switch numberOnAndOff;
    private Button saveBtn;
    private Button deleteBtn;
    private Button addPeriod;
    private Spinner typeNumber;
    /**
     * Display text of the selected spinner entry. Only the spinner listener sets it, and
     * gangeContactType maps it to an API value.
     */
    private String contactType;
    private TextInputEditText numberText;
    private TextInputEditText priorityText;
    private TextInputEditText durationText;
    private Switch timeTableSwich;
    private TextView timeTableText;
    private RecyclerView recyclerView;
    private TimeTableAdapter timeTableAdapter;
    /**
     * Schedule groups shown in the list, each a JSONArray of period objects. Indices match adapter
     * rows, so onDeleteItem can remove by the adapter's position.
     */
    private JSONArray arrayData;
    private TimeTableAdapter.OnDeleteItemListener onDeleteItemListener;
    private TimeTableAdapter.OnGangeListener onGangeListener;
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redirection_detaly);
        setupActionBar();

        onNumberText = findViewById(R.id.textView8);
        numberOnAndOff = findViewById(R.id.favoriteSwitch3);
        saveBtn = findViewById(R.id.button13);
        deleteBtn = findViewById(R.id.buttonLayoutID);
        addPeriod = findViewById(R.id.button14);
        // set spinner
        typeNumber = findViewById(R.id.spinner);
        // The order of type_numbers must match the indices used in setupData (0 ip, 1 mobile, 2
        // other) and the display strings tested in gangeContactType.
        String []list = getResources().getStringArray(R.array.type_numbers);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this ,R.layout.spinner_item, list);
        adapter.setDropDownViewResource(R.layout.spinner_style);
        typeNumber.setAdapter(adapter);
        //textField
        numberText = findViewById(R.id.textNumberID);
        priorityText = findViewById(R.id.textPriorityID);
        durationText = findViewById(R.id.textDurationID);
        //schedule
        timeTableSwich =  findViewById(R.id.favoriteSwitch4);
        timeTableText = findViewById(R.id.textView12);
        // Add Period starts hidden. setupData or the schedule switch shows it when a schedule is
        // in use.
        addPeriod.setVisibility(View.INVISIBLE);

        recyclerView = findViewById(R.id.timeTableRecyclerID);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter hands back the whole edited array, so arrayData is replaced rather than
        // patched.
        onGangeListener = arrayData -> gangeJsonArray(arrayData);

        onDeleteItemListener = position -> {
            onDeleteItem(position);
        };

        // Both listeners are attached before any setData call, so edits made in the list reach
        // this activity.
        timeTableAdapter = new TimeTableAdapter();
        timeTableAdapter.setOnGangeListener(onGangeListener);
        timeTableAdapter.setOnDeleteItemListener(onDeleteItemListener);



        Intent intent = getIntent();
        isData = intent.getBooleanExtra("isData", false);
        if(isData){
            // если данные есть
            try {
                //кидаем данные в рабочую переменную
                String jsonObjectString = intent.getStringExtra("data");
                // The "data" extra must be a JSON object string. A parse failure goes to the
                // catch, which leaves the views unfilled and arrayData unset.
                object = new JSONObject(jsonObjectString);
                Log.d("detaly"," "+object.toString());
                setupData();
                // setupData checks the switch only when the record has a schedule, so an unchecked
                // switch here means no schedule, or a setupData failure before that point. A
                // hidden placeholder group is still built so the list has a row if the user turns
                // the schedule on.
                if(!timeTableSwich.isChecked()){
                    // Placeholder period: day 0 with a 10:00:00 to 18:59:59 range, wrapped in its
                    // own group array. saveData skips day-0 entries, so this header is never sent.
                    JSONObject createPeriod = new JSONObject();
                    createPeriod.put("day", 0);
                    createPeriod.put("startTime", "10:00:00");
                    createPeriod.put("endTime","18:59:59");
                    JSONArray arrPeriod = new JSONArray();
                    arrPeriod.put(createPeriod);

                    arrayData = new JSONArray();
                    arrayData.put(arrPeriod);
                    timeTableAdapter.setData(RedirectionDetalyActivity.this, arrayData);
                    recyclerView.setAdapter(timeTableAdapter);
                    // The list stays hidden until the schedule switch is turned on.
                    recyclerView.setVisibility(View.INVISIBLE);
                }

            } catch (JSONException e) {



                e.printStackTrace();
            }

        }else {
            // если данных нет
            Log.d("detaly","No data ");
            // Same hidden placeholder group as on the edit path, so a new record starts with one
            // schedule group.
            JSONObject createPeriod = new JSONObject();
            try {
                createPeriod.put("day", 0);
                createPeriod.put("startTime", "10:00:00");
                createPeriod.put("endTime","18:59:59");
                JSONArray arrPeriod = new JSONArray();
                arrPeriod.put(createPeriod);

                arrayData = new JSONArray();
                arrayData.put(arrPeriod);
                timeTableAdapter.setData(RedirectionDetalyActivity.this, arrayData);
                recyclerView.setAdapter(timeTableAdapter);
                recyclerView.setVisibility(View.INVISIBLE);

                // A record that has not been saved yet has nothing to delete.
                deleteBtn.setVisibility(View.INVISIBLE);

                // New records start active. The switch listener is attached further down, so
                // onNumberText keeps its layout text at this point.
                numberOnAndOff.setChecked(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block repeat submits. saveData re-enables it only when a validation
                // check fails, so once a request is sent it stays disabled within this class.
                saveBtn.setEnabled(false);
                saveData();
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteBtn.setEnabled(false);
                // Sends the record exactly as received from the Intent, id included. The button is
                // hidden for new records and for default records.
                WebApiRedirection webApiRedirection = new WebApiRedirection();
                webApiRedirection.deleteRecords(RedirectionDetalyActivity.this,object);
            }
        });

        typeNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
            {
                String[] choose = getResources().getStringArray(R.array.type_numbers);
                contactType = choose[selectedItemPosition];
                // Index 1 is the mobile entry, and an empty number field is prefilled with the
                // "+7" prefix. A number already typed is kept for every entry.
                if(selectedItemPosition == 1){
                    if(numberText.getText().equals("") || numberText.getText().length() == 0){
                        numberText.setText("+7");
                    }
                }
                else if (numberText.getText().length() == 0){
                    numberText.setText("");
                }
            }
            public void onNothingSelected(AdapterView<?> parent)
            {
            };
        });

        numberOnAndOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the off_number string and unchecked shows on_number. This matches
                // what setupData sets for active 1 and 0.
                if(isChecked){
                    onNumberText.setText(getResources().getText(R.string.off_number));
                }else {
                    onNumberText.setText(getResources().getText(R.string.on_number));
                }
            }
        });

        // Toggling changes only visibility and keeps arrayData. saveData reads this switch to
        // decide whether a schedule is sent.
        timeTableSwich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    recyclerView.setVisibility(View.VISIBLE);
                    timeTableText.setVisibility(View.INVISIBLE);
                    addPeriod.setVisibility(View.VISIBLE);
                }else{
                    timeTableText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    addPeriod.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The new group goes at index 0, ahead of the existing ones, so it shows at the top of the
        // list. It holds only a day-0 header, which saveData skips, so it sends nothing until days
        // are set through the adapter.
        addPeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject createPeriod = new JSONObject();
                    createPeriod.put("day", 0);
                    createPeriod.put("startTime", "10:00:00");
                    createPeriod.put("endTime","18:59:59");
                    JSONArray arrPeriod = new JSONArray();
                    arrPeriod.put(createPeriod);

                    JSONArray sortArray = new JSONArray();
                    sortArray.put(arrPeriod);

                    // The old groups are copied after the new one into a fresh array. For example,
                    // groups [A, B] become [new, A, B].
                    for (int i = 0 ; arrayData.length()>i;i++){
                        sortArray.put(arrayData.getJSONArray(i));
                    }
                    arrayData = sortArray;

                    // The adapter is given the new array and set on the list again so the list
                    // redraws from it.
                    timeTableAdapter.setData(RedirectionDetalyActivity.this, arrayData);
                    recyclerView.setAdapter(timeTableAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Fills the views from object. A missing or mistyped key throws JSONException, which is logged
     * and stops filling at that point, so later views keep their defaults.
     */
    private void setupData(){
        try {
            int isActive = object.getInt("active");
            String numberPhone = object.getString("number");
            String priority = object.getString("priority");
            String duration = object.getString("duration");
            String contactType = object.getString("contactType");
            isDefault = object.getBoolean("isDefault");

            // A default record cannot be deleted, and its number cannot be edited.
            if(isDefault){
                deleteBtn.setVisibility(View.INVISIBLE);
                numberText.setEnabled(false);
            }

            numberText.setText(numberPhone);
            priorityText.setText(priority);
            durationText.setText(duration);

            // Maps the API contact type to a spinner index. Any value other than "ip" or "mobile"
            // selects index 2.
            if(contactType.equals("ip")){
                typeNumber.setSelection(0);
            }else {
                if (contactType.equals("mobile")){
                    typeNumber.setSelection(1);
                }else {
                    typeNumber.setSelection(2);
                }
            }
            // Only an active value of exactly 1 counts as on. 0 or any other number turns the
            // switch off.
            if (isActive == 1){
                numberOnAndOff.setChecked(true);
                onNumberText.setText(getResources().getText(R.string.off_number));
            }else {
                numberOnAndOff.setChecked(false);
                onNumberText.setText(getResources().getText(R.string.on_number));
            }

            // A JSON null or missing "schedule" means no schedule, so the switch is off and the
            // list is hidden.
            if(object.isNull("schedule")){
                    timeTableSwich.setChecked(false);
                    timeTableText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    addPeriod.setVisibility(View.INVISIBLE);

            }else {
                timeTableSwich.setChecked(true);
                timeTableText.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                addPeriod.setVisibility(View.VISIBLE);
                // sortJson turns the server's flat workHours list into time-range groups before
                // the adapter sees it.
                JSONArray myJson = object.getJSONObject("schedule").getJSONArray("workHours");
                arrayData = sortJson(myJson);
                timeTableAdapter.setData(RedirectionDetalyActivity.this, arrayData);
                recyclerView.setAdapter(timeTableAdapter);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    // удаление элемента
    private void onDeleteItem(int position){
        // Deleting the only remaining group is ignored, so the list keeps at least one row.
        // JSONArray.remove shifts later groups down by one, so indices stay in step with adapter
        // positions once the adapter is reset below.
        if (arrayData.length()>1){
            arrayData.remove(position);

            timeTableAdapter.setData(RedirectionDetalyActivity.this, arrayData);
            recyclerView.setAdapter(timeTableAdapter);
        }

    }
    //принемаем измененый массив
    private void gangeJsonArray (JSONArray jsonArray){
        // saveData reads arrayData, so edits made in the list reach the request through this
        // assignment.
        arrayData = jsonArray;
        Log.d(TAG,jsonArray.toString());
    }
    // сортировка времени
    private JSONArray sortJson(JSONArray jsonArray){
        // Groups periods that share the same start and end time. Each output element is a
        // JSONArray: first a synthetic day-0 period carrying the range, then the original periods
        // with that range. Output order follows the sort.
        JSONArray mySorArray = new JSONArray();

        JSONArray sortJson = new JSONArray();
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsons.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(jsons, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // Sorted by start and then end time, so equal ranges end up next to each other and
                // form one group. A period without times sorts ahead of all others.
                String valA = new String();
                String valB = new String();

                try {
                    valA = (String) a.get("startTime") + a.get("endTime");
                    valB = (String) b.get("startTime") + b.get("endTime");
                }
                catch (JSONException e) {
                }

                return valA.compareTo(valB);
            }
        });

        // Copies the sorted list into a JSONArray for the grouping pass.
        for (int i = 0; i < jsonArray.length(); i++) {
            sortJson.put(jsons.get(i));
        }

         String startTime;
         String endTime;
         // sortDuration holds the key of the group being filled. It starts as "0-0", which
         // HH:MM:SS times never produce, so the first period opens a new group.
         String duration = "0";
         String sortDuration = "0";
         sortDuration = duration +"-"+ sortDuration;
         JSONObject jsonObject = new JSONObject();
         JSONObject jsonParent = new JSONObject();
         JSONArray arrayKey = new JSONArray();
         JSONArray sortArray = null ;


        // Example: periods (day 1, 09:00:00 to 18:00:00), (day 2, same range) and (day 6, 10:00:00
        // to 14:00:00) give keys "09:00:00-18:00:00" and "10:00:00-14:00:00". The groups are
        // [header, day 1, day 2] and [header, day 6].
        for (int i =0 ; sortJson.length()>i; i++){
            try {
                JSONObject object = sortJson.getJSONObject(i);
                startTime = object.getString("startTime");
                endTime = object.getString("endTime");

                String Time = startTime +"-"+ endTime;


                // Same range as the previous period, so the period is appended to the current
                // group and the group is stored again under its key.
                if(sortDuration.equals(Time)){
                    sortArray.put(object);
                    jsonObject.put(sortDuration,sortArray);

                }else {
                    // A new range. Its key is recorded in arrayKey to keep first-seen order,
                    // because org.json gives no key order for JSONObject. A new group is then
                    // opened, starting with its header period.
                    sortDuration = Time;
                    arrayKey.put(sortDuration);

                    sortArray = new JSONArray();
                    JSONObject createPeriod = new JSONObject();
                    createPeriod.put("day", 0);
                    createPeriod.put("startTime", startTime);
                    createPeriod.put("endTime",endTime);

                    sortArray.put(createPeriod);

                    sortArray.put(object);
                    jsonObject.put(sortDuration,sortArray);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG,jsonObject.toString());
        // Groups come out in the order their keys were first met, which follows the time sort.
        for (int i = 0;arrayKey.length()>i;i++){
            try {
                JSONArray array = jsonObject.getJSONArray(arrayKey.getString(i));
                mySorArray.put(array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mySorArray;
    }


    // проверка числовые ли данные
    public static boolean isNumeric(String str)
    {
        // Example: "+79001234567" and "123" match, while "+7 900", "+" and "" do not.
        return str.matches("[-+]?\\d+");  //digits with an optional leading sign
    }

    /**
     * Checks run in this order: schedule periods, empty number, empty duration, empty priority,
     * mobile length, leading "+", digits only. Each failure shows a Toast, re-enables saveBtn and
     * returns before any request is built.
     */
    private void saveData(){

        JSONArray sendSchedule = new JSONArray();
        if(timeTableSwich.isChecked()){
            for (int i = 0 ; arrayData.length()>i; i++){
                try {
                    JSONArray arrSchedule = arrayData.getJSONArray(i);
                    for(int n = 0 ; arrSchedule.length()>n; n++){
                        JSONObject setSchedule = arrSchedule.getJSONObject(n);
                        int d = setSchedule.getInt("day");
                        // Day-0 entries are the group headers made by sortJson, onCreate and
                        // addPeriod. They are skipped, so only periods with a real day are sent.
                        if (d == 0){
                        }else {
                            String startT = setSchedule.getString("startTime");
                            // Times are compared as integers after the colons are removed, so
                            // "10:00:00" becomes 100000 and "18:59:59" becomes 185959. The order
                            // holds when both strings use the same HH:MM:SS width.
                            startT = startT.replace(":","");
                            String endT = setSchedule.getString("endTime");
                            endT = endT.replace(":","");
                            int startTime = Integer.parseInt(startT);
                            int endTime = Integer.parseInt(endT);
                            // A period must start strictly before it ends, so equal times are
                            // rejected. The first bad period stops the whole save.
                            if (startTime < endTime){
                            }else {
                                Toast toast = Toast.makeText(this, getResources().getString(R.string.time_of_a_period_precedes) , Toast.LENGTH_LONG);
                                toast.show();
                                saveBtn.setEnabled(true);
                                return;
                            }

                            // The period object from arrayData is added as it is, day included.
                            sendSchedule.put(setSchedule);
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // These field checks run whether or not the schedule switch is on. When it is off,
        // sendSchedule stays empty.
        if (numberText.getText().toString().isEmpty()){
            Toast toast = Toast.makeText(this, getResources().getString(R.string.number_field_cannot_be_empty) , Toast.LENGTH_SHORT);
            toast.show();
            saveBtn.setEnabled(true);
            return;
        }else if(durationText.getText().toString().isEmpty()) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.field_cannot_be_empty) , Toast.LENGTH_SHORT);
            toast.show();
            saveBtn.setEnabled(true);
            return;
        }else if (priorityText.getText().toString().isEmpty()){
            Toast toast = Toast.makeText(this, getResources().getString(R.string.field_cannot_be_empty) , Toast.LENGTH_SHORT);
            toast.show();
            saveBtn.setEnabled(true);
            return;
        } else {
            // Turns the spinner's display text into the API value "ip", "mobile" or "other".
            String contactType = gangeContactType(this.contactType);
            // отправляем не пустые данные
            String sendNumber = numberText.getText().toString();

            // A mobile number longer than 16 characters, counting the "+", is rejected. For
            // example, "+7" plus 15 digits is 17 characters and fails.
            if (contactType.equals("mobile") && numberText.getText().length() > 16){
                Toast toast = Toast.makeText(this, getResources().getString(R.string.number_must_contain_15_2) , Toast.LENGTH_LONG);
                toast.show();
                saveBtn.setEnabled(true);
                return;
            }

            // Mobile and other numbers need a leading "+". IP numbers skip this check and the
            // digit check below.
            if (contactType.equals("mobile") || contactType.equals("other")){
                if(!sendNumber.startsWith("+")){
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.number_must_contain_15) , Toast.LENGTH_LONG);
                    toast.show();
                    saveBtn.setEnabled(true);
                    return;
                }
            }

            // With the "+" already required, only "+" followed by digits passes here. Spaces or
            // dashes fail.
            if (contactType.equals("mobile") || contactType.equals("other")){
                if(isNumeric(sendNumber)){
                    Log.d("num","yes");
                }else {
                    Log.d("num","no");
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.number_must_contain_15) , Toast.LENGTH_SHORT);
                    toast.show();
                    saveBtn.setEnabled(true);
                    return;
                }
            }

            // String to int
            int sendPriority = 0;
            int sendDuration = 0;
            // The fields are non-empty here but may hold non-digits. If a parse fails, the value
            // stays 0. If priority fails, duration is never parsed, so both are sent as 0.
            try {
                sendPriority = Integer.parseInt(priorityText.getText().toString());
                sendDuration = Integer.parseInt(durationText.getText().toString());
            } catch (NumberFormatException nfe) {
                System.out.println("Could not parse " + nfe);
            }
            // bool to int
            int sendActive;
            // The API takes active as 1 or 0.
            if(numberOnAndOff.isChecked()){
                sendActive = 1;
            }else {
                sendActive = 0;
            }

            //generate JSONObject
            JSONObject sendObject = new JSONObject();

            // Editing keeps the record's id, while a new record is sent with id 0.
            if(isData){
                int sendID = 0;
                try {
                    // A record without a readable "id" is sent with id 0.
                    sendID = object.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (timeTableSwich.isChecked()){
                    try {
                        JSONObject sendCchedule = new JSONObject();
                        // The schedule name is the same fixed text in every case. When the record
                        // already had a schedule, that schedule's id is carried over; otherwise no
                        // id is put.
                        if (object.isNull("schedule")){
                            sendCchedule.put("name","ср-пт: 10:00-19:00");
                            sendCchedule.put("workHours",sendSchedule);
                        }else {
                            JSONObject oldSchedule = object.getJSONObject("schedule");
                            int scheduleID = oldSchedule.getInt("id");
                            sendCchedule.put("id", scheduleID);
                            sendCchedule.put("name","ср-пт: 10:00-19:00");
                            sendCchedule.put("workHours",sendSchedule);
                        }


                        sendObject.put("id",sendID);
                        sendObject.put("active",sendActive);
                        sendObject.put("contactType",contactType);
                        sendObject.put("duration",sendDuration);
                        sendObject.put("priority",sendPriority);
                        sendObject.put("number",sendNumber);
                        sendObject.put("isDefault",isDefault);
                        sendObject.put("fmcState",0);
                        sendObject.put("openRedirectionDisabled", 0);
                        sendObject.put("schedule", sendCchedule);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    // With the schedule switch off, the "schedule" key is left out entirely.
                    try {
                        sendObject.put("id",sendID);
                        sendObject.put("active",sendActive);
                        sendObject.put("contactType",contactType);
                        sendObject.put("duration",sendDuration);
                        sendObject.put("priority",sendPriority);
                        sendObject.put("number",sendNumber);
                        sendObject.put("isDefault",isDefault);
                        sendObject.put("fmcState",0);
                        sendObject.put("openRedirectionDisabled", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // editRecords receives the rebuilt sendObject, not the original object.
                WebApiRedirection webApiRedirection = new WebApiRedirection();
                webApiRedirection.editRecords(RedirectionDetalyActivity.this,sendObject);
                // изменение существующего объекта
            }else {
                // Builds the same fields as the edit branch. Only the id (0) and the missing
                // schedule id differ.
                if(timeTableSwich.isChecked()){
                    try {
                        JSONObject sendCchedule = new JSONObject();
                        sendCchedule.put("name","ср-пт: 10:00-19:00");
                        sendCchedule.put("workHours",sendSchedule);

                        sendObject.put("id",0);
                        sendObject.put("active",sendActive);
                        sendObject.put("contactType",contactType);
                        sendObject.put("duration",sendDuration);
                        sendObject.put("priority",sendPriority);
                        sendObject.put("number",sendNumber);
                        sendObject.put("isDefault",isDefault);
                        sendObject.put("fmcState",0);
                        sendObject.put("openRedirectionDisabled", 0);
                        sendObject.put("schedule", sendCchedule);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        sendObject.put("id",0);
                        sendObject.put("active",sendActive);
                        sendObject.put("contactType",contactType);
                        sendObject.put("duration",sendDuration);
                        sendObject.put("priority",sendPriority);
                        sendObject.put("number",sendNumber);
                        sendObject.put("isDefault",isDefault);
                        sendObject.put("fmcState",0);
                        sendObject.put("openRedirectionDisabled", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // добавление нового объекта
                WebApiRedirection webApiRedirection = new WebApiRedirection();
                // New records go to saveNewRecords.
                webApiRedirection.saveNewRecords(this, sendObject);
            }
        }
    }

    /**
     * Any text other than the two exact spinner strings maps to "other", so this must stay in step
     * with type_numbers.
     */
    private String gangeContactType(String vanContactType){
       String curentContactType ;
       if(vanContactType.equals("IP-телефон")){
           curentContactType = "ip";
       }else {
           if(vanContactType.equals("Мобильный")){
               curentContactType = "mobile";
           }else {
               curentContactType = "other";
           }
       }
       return curentContactType;
    }

    /**
     * Public wrapper that runs the same Back handling as the system button.
     */
    public void onBack(){
        onBackPressed();
    }
    /**
     * Shows the Up arrow and sets the redirection title when an action bar is present.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.redirection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button behaves like Back here.
            onBackPressed();
            return true;
        }
        // Other menu items fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
