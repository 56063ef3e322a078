/*
 * Binds an editable weekly schedule held in a JSONArray to RecyclerView rows: each outer element
 * is one row, and each row is itself an array of objects carrying a day number 1 to 7 plus start
 * and end time strings. setData supplies the activity and the array, and it must run before the
 * list asks for a count or binds a row. onBindViewHolder checks the row's day toggles and selects
 * spinner items from the stored times, then attaches handlers that edit that same shared array in
 * place and pass it to OnGangeListener after each day or time change. The delete button only
 * reports the row index to OnDeleteItemListener.
 */
package ru.torrobex.mobilelk.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.torrobex.mobilelk.Activity.RedirectionDetalyActivity;
import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.R;

public class TimeTableAdapter extends RecyclerView.Adapter<TimeTableAdapter.ViewHolder>{
    private static final String TAG = "TimeTableAdapter";
    /**
     * Used only for its resources, to read the time arrays inside the spinner handlers; it is set
     * by setData and is not checked for null there.
     */
    private RedirectionDetalyActivity activity;
    /**
     * Public and possibly null; the delete handler checks it before each call, so a missing
     * listener makes the button do nothing.
     */
    public OnDeleteItemListener onDeleteItemListener;
    /**
     * Public and possibly null; every day and time handler checks it before reporting the edited
     * array.
     */
    public OnGangeListener onGangeListener;
    /**
     * Outer array of rows, shared by all bound rows and their handlers; edits made in the handlers
     * change this instance directly, and getItemCount reads its length.
     */
    private JSONArray jsonArray;

    public void setOnDeleteItemListener(OnDeleteItemListener onDeleteItemListener){
        this.onDeleteItemListener=onDeleteItemListener;
    }


    public void setOnGangeListener(OnGangeListener onGangeListener){
        this.onGangeListener=onGangeListener;
    }


    /**
     * Holds no data until setData runs; getItemCount would throw on the null array before then.
     */
    public TimeTableAdapter() {
    }

    /**
     * Does not call any notify method itself, so a caller that replaces the data of a list already
     * on screen has to trigger the refresh.
     */
    public void setData(RedirectionDetalyActivity activity,JSONArray jsonArray){
        this.activity=activity;
        this.jsonArray=jsonArray;
        // Calling toString here means a null array fails at once, inside setData, instead of later
        // during layout.
        Log.d(TAG,"sort "+ this.jsonArray.toString());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the row view to the parent
        // itself.
        View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_table_item, parent, false);
        return new ViewHolder(holderView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Keep these initial values if the row has no entries, because the loop below then never
        // assigns them.
        String startTime="";
        String endTime="";
        // A recycled holder still carries the previous row's day listeners and checked days, so
        // the listeners are dropped (they are set again below) and every day starts unchecked.
        for (ToggleButton dayToggle : new ToggleButton[]{holder.dayToggle1, holder.dayToggle2, holder.dayToggle3,
                holder.dayToggle4, holder.dayToggle5, holder.dayToggle6, holder.dayToggle7}) {
            dayToggle.setOnCheckedChangeListener(null);
            dayToggle.setChecked(false);
        }
        try {
            // The loop overwrites startTime and endTime on every pass, so the times shown come
            // from the last object in the row. Only the row's own days are checked here.
            JSONArray sJsonArray = jsonArray.getJSONArray(position);
            for (int i=0;sJsonArray.length()>i;i++) {
                JSONObject jsonObject = sJsonArray.getJSONObject(i);
                int dey=jsonObject.getInt("day");
                startTime = jsonObject.getString("startTime");
                endTime = jsonObject.getString("endTime");
                // Day values outside 1 to 7 match no case and check nothing. The change handlers
                // were cleared above and are attached again only after this try block, so these
                // setChecked calls do not write back into the array or add duplicate entries.
                switch (dey) {
                    case 1:
                        holder.dayToggle1.setChecked(true);
                        break;
                    case 2:
                        holder.dayToggle2.setChecked(true);
                        break;
                    case 3:
                        holder.dayToggle3.setChecked(true);
                        break;
                    case 4:
                        holder.dayToggle4.setChecked(true);
                        break;
                    case 5:
                        holder.dayToggle5.setChecked(true);
                        break;
                    case 6:
                        holder.dayToggle6.setChecked(true);
                        break;
                    case 7:
                        holder.dayToggle7.setChecked(true);
                        break;

                }

            }

            // A stored time such as 08:30:00 has 8 characters and loses its last 3, which leaves
            // 08:30, the form the spinner lists show; strings of any other length pass through
            // unchanged.
            if (startTime.length()==8){
                startTime=startTime.substring(0,startTime.length()-3);
            }
            if (endTime.length()==8){
                endTime=endTime.substring(0,endTime.length()-3);
            }

            // Only the end time is rounded. For example, 09:59:00 is trimmed to 09:59 and becomes
            // 10:00, and 10:29:00 becomes 10:30. The start time is used as trimmed.
            endTime = formatTime(endTime);

            Log.d(TAG,startTime+" "+endTime);

            // The cast holds because every ViewHolder gives both spinners an ArrayAdapter in its
            // constructor; getPosition returns -1 when the string is not among the listed labels.
            ArrayAdapter startTimeAdapter = (ArrayAdapter) holder.startTime.getAdapter();
            int indexStartTime=startTimeAdapter.getPosition(startTime);
            holder.startTime.setSelection(indexStartTime);

            ArrayAdapter endTimeAdapter = (ArrayAdapter) holder.endTime.getAdapter();
            int indexEndTime=endTimeAdapter.getPosition(endTime);
            holder.endTime.setSelection(indexEndTime);


            // Each control carries the row index as its tag, and the handlers read it back when
            // they fire. The tags are set only when the row parsed without a JSONException.
            holder.dayToggle1.setTag(position);
            holder.dayToggle2.setTag(position);
            holder.dayToggle3.setTag(position);
            holder.dayToggle4.setTag(position);
            holder.dayToggle5.setTag(position);
            holder.dayToggle6.setTag(position);
            holder.dayToggle7.setTag(position);
            holder.startTime.setTag(position);
            holder.endTime.setTag(position);
            holder.delete.setTag(position);

        } catch (JSONException e) {
            // A row that fails to parse, such as one missing its day key, stops binding at that
            // entry; toggles already checked stay checked, and the spinners keep their previous
            // selection.
            e.printStackTrace();
        }

        // Set again on every bind, so a recycled holder never keeps a previous row's click
        // handler.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index comes from the tag written at bind time, not from the captured
                // position parameter.
                int position=(Integer)holder.delete.getTag();
                // The adapter leaves jsonArray untouched on delete; removing the row and
                // refreshing the list are left to the listener.
                if (onDeleteItemListener != null){

                    onDeleteItemListener.delete(position);
                }
            }
        });






        // Day 1 handler, attached only after the row's days were checked above, so it reacts only
        // to user changes and later programmatic toggles.
        holder.dayToggle1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isToggle) {
                int position = (int) holder.dayToggle1.getTag();
                String sTime="";
                String eTime="";
                // Checking day 1 appends a new entry that copies the times from the row's last
                // entry, so the new day shares the row's times. For example, a row holding {day 3,
                // 08:30:00, 10:00:00} gains {day 1, 08:30:00, 10:00:00}.
                if (isToggle){
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            sTime = jsonObject.getString("startTime");
                            eTime = jsonObject.getString("endTime");
                        }
                        JSONObject setObject=new JSONObject();
                        setObject.put("day",1);
                        setObject.put("startTime",sTime);
                        setObject.put("endTime",eTime);

                        // The new entry is appended as is; no check is made for an existing day 1
                        // entry in the row.
                        sJsonArray.put(setObject);

                        // Stores the row at its own index in the outer array, so later reads of
                        // that index see the edited row.
                        jsonArray.put(position,sJsonArray);



                        // Only the day 1 handler logs the full array after a change.
                        Log.d(TAG," "+ jsonArray.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            int day = jsonObject.getInt("day");
                            if (day==1){
                                sJsonArray.remove(i);
                            }
                        }

                        jsonArray.put(position,sJsonArray);

                        Log.d(TAG," "+ jsonArray.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // Runs after either branch, even when a JSONException was caught, and hands over
                // the whole outer array rather than just the edited row.
                if (onGangeListener != null){
                    onGangeListener.gange(jsonArray);
                }

            }
        });

        // Works like the day 1 handler but adds or removes entries with day value 2, and it does
        // not log.
        holder.dayToggle2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isToggle) {
                int position = (int) holder.dayToggle2.getTag();
                String sTime="";
                String eTime="";
                if (isToggle){
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            sTime = jsonObject.getString("startTime");
                            eTime = jsonObject.getString("endTime");
                        }
                        JSONObject setObject=new JSONObject();
                        // The new entry takes the row's current times, which are the last entry's
                        // times, so a row keeps a single start and end pair.
                        setObject.put("day",2);
                        setObject.put("startTime",sTime);
                        setObject.put("endTime",eTime);

                        sJsonArray.put(setObject);

                        jsonArray.put(position,sJsonArray);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            int day = jsonObject.getInt("day");
                            if (day==2){
                                sJsonArray.remove(i);
                            }
                        }

                        jsonArray.put(position,sJsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                if (onGangeListener != null){
                    onGangeListener.gange(jsonArray);
                }

            }
        });

        // Works like the day 1 handler for day value 3, reading the row index from dayToggle3's
        // tag.
        holder.dayToggle3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isToggle) {
                int position = (int) holder.dayToggle3.getTag();
                String sTime="";
                String eTime="";
                if (isToggle){
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            sTime = jsonObject.getString("startTime");
                            eTime = jsonObject.getString("endTime");
                        }
                        JSONObject setObject=new JSONObject();
                        setObject.put("day",3);
                        setObject.put("startTime",sTime);
                        setObject.put("endTime",eTime);

                        sJsonArray.put(setObject);

                        jsonArray.put(position,sJsonArray);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            int day = jsonObject.getInt("day");
                            if (day==3){
                                sJsonArray.remove(i);
                            }
                        }

                        jsonArray.put(position,sJsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                if (onGangeListener != null){
                    onGangeListener.gange(jsonArray);
                }

            }
        });

        // Works like the day 1 handler for day value 4, reading the row index from dayToggle4's
        // tag.
        holder.dayToggle4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isToggle) {
                int position = (int) holder.dayToggle4.getTag();
                String sTime="";
                String eTime="";
                if (isToggle){
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            sTime = jsonObject.getString("startTime");
                            eTime = jsonObject.getString("endTime");
                        }
                        JSONObject setObject=new JSONObject();
                        setObject.put("day",4);
                        setObject.put("startTime",sTime);
                        setObject.put("endTime",eTime);

                        sJsonArray.put(setObject);

                        jsonArray.put(position,sJsonArray);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            int day = jsonObject.getInt("day");
                            if (day==4){
                                sJsonArray.remove(i);
                            }
                        }

                        jsonArray.put(position,sJsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                if (onGangeListener != null){
                    onGangeListener.gange(jsonArray);
                }

            }
        });

        // Works like the day 1 handler for day value 5, reading the row index from dayToggle5's
        // tag.
        holder.dayToggle5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isToggle) {
                int position = (int) holder.dayToggle5.getTag();
                String sTime="";
                String eTime="";
                if (isToggle){
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            sTime = jsonObject.getString("startTime");
                            eTime = jsonObject.getString("endTime");
                        }
                        JSONObject setObject=new JSONObject();
                        setObject.put("day",5);
                        setObject.put("startTime",sTime);
                        setObject.put("endTime",eTime);

                        sJsonArray.put(setObject);

                        jsonArray.put(position,sJsonArray);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            int day = jsonObject.getInt("day");
                            if (day==5){
                                sJsonArray.remove(i);
                            }
                        }

                        jsonArray.put(position,sJsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                if (onGangeListener != null){
                    onGangeListener.gange(jsonArray);
                }

            }
        });

        // Works like the day 1 handler for day value 6, reading the row index from dayToggle6's
        // tag.
        holder.dayToggle6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isToggle) {
                int position = (int) holder.dayToggle6.getTag();
                String sTime="";
                String eTime="";
                if (isToggle){
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            sTime = jsonObject.getString("startTime");
                            eTime = jsonObject.getString("endTime");
                        }
                        JSONObject setObject=new JSONObject();
                        setObject.put("day",6);
                        setObject.put("startTime",sTime);
                        setObject.put("endTime",eTime);

                        sJsonArray.put(setObject);

                        jsonArray.put(position,sJsonArray);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            int day = jsonObject.getInt("day");
                            if (day==6){
                                sJsonArray.remove(i);
                            }
                        }

                        jsonArray.put(position,sJsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                if (onGangeListener != null){
                    onGangeListener.gange(jsonArray);
                }

            }
        });

        // Works like the day 1 handler for day value 7, the last toggle in the row.
        holder.dayToggle7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isToggle) {
                int position = (int) holder.dayToggle7.getTag();
                String sTime="";
                String eTime="";
                if (isToggle){
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            sTime = jsonObject.getString("startTime");
                            eTime = jsonObject.getString("endTime");
                        }
                        JSONObject setObject=new JSONObject();
                        setObject.put("day",7);
                        setObject.put("startTime",sTime);
                        setObject.put("endTime",eTime);

                        sJsonArray.put(setObject);

                        jsonArray.put(position,sJsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        JSONArray sJsonArray=jsonArray.getJSONArray(position);
                        for (int i=0;sJsonArray.length()>i;i++) {
                            JSONObject jsonObject = sJsonArray.getJSONObject(i);
                            int day = jsonObject.getInt("day");
                            if (day==7){
                                sJsonArray.remove(i);
                            }
                        }

                        jsonArray.put(position,sJsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


                // As in the other day handlers, the listener gets the shared array whether or not
                // the JSON edit succeeded.
                if (onGangeListener != null){
                    onGangeListener.gange(jsonArray);
                }

            }
        });


        // Attached after setSelection in bind, and it writes the chosen start time into every
        // entry of the row.
        holder.startTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Reads from R.array.times, the same array the ViewHolder gave this spinner, so
                // the selected index and the label match.
                String[] stringArray = activity.getResources().getStringArray(R.array.times);

                int position = (int) holder.startTime.getTag();
                String sTime=stringArray[selectedItemPosition];
                // Appending :00 restores the eight-character form that binding trims; for example,
                // 08:30 is stored as 08:30:00.
                sTime=sTime+":00";

                try {
                    JSONArray sJsonArray=jsonArray.getJSONArray(position);
                    // Every entry in the row gets the new start time, so all checked days of a row
                    // share one start time.
                    for (int i=0;sJsonArray.length()>i;i++) {
                        JSONObject jsonObject = sJsonArray.getJSONObject(i);
                        jsonObject.put("startTime",sTime);
                        sJsonArray.put(i,jsonObject);
                    }

                    jsonArray.put(position,sJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reports the whole outer array after each selection, including one made while the
                // row was being bound.
                if (onGangeListener != null){
                    onGangeListener.gange(jsonArray);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Mirrors the start-time handler but writes endTime into every entry of the row.
        holder.endTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {

                // The index selects from R.array.times_end while the spinner shows R.array.times,
                // so entry i of one array stands for entry i of the other.
                String[] stringArray = activity.getResources().getStringArray(R.array.times_end);
                int position = (int) holder.endTime.getTag();
                // Unlike the start time, no :00 is appended; the string is stored exactly as it
                // appears in times_end.
                String sTime=stringArray[selectedItemPosition];

                try {
                    JSONArray sJsonArray=jsonArray.getJSONArray(position);
                    // An empty row has no entries, so a time chosen there is not stored anywhere.
                    for (int i=0;sJsonArray.length()>i;i++) {
                        JSONObject jsonObject = sJsonArray.getJSONObject(i);
                        jsonObject.put("endTime",sTime);
                        sJsonArray.put(i,jsonObject);
                    }
                    jsonArray.put(position,sJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (onGangeListener != null){
                    onGangeListener.gange(jsonArray);
                }

            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public int getItemCount() {
        // One list row per outer element; a row whose inner array is empty still counts and shows
        // with no day checked.
        return jsonArray.length();
    }


    // Rounds a stored end time up to the spinner value: "hh:29" -> "hh:30", "hh:59" -> next full hour.
    private String formatTime(String endTime){
        // Only strings ending in 29 and exact hh:59 values from 00:59 to 23:59 change; any other
        // input, such as 10:15 or an empty string, is returned as is.
        String curentTime =endTime;
        // Tested first, so any string ending in 29 is handled by this branch; 14:29 gives 14:30.
        if (endTime.endsWith("29")) {
            curentTime = endTime.substring(0,endTime.length()-2)+"30";
        }else
            if (endTime.equals("00:59")){
                // From here on each hh:59 maps to the next full hour, such as 00:59 to 01:00.
                curentTime = "01:00";
            }else
                if (endTime.equals("01:59")){
                    curentTime = "02:00";
                }else
                    if (endTime.equals("02:59")){
                        curentTime = "03:00";
                    }else
                        if (endTime.equals("03:59")){
                            curentTime = "04:00";
                        }else
                            if (endTime.equals("04:59")){
                                curentTime = "05:00";
                            }else
                                if (endTime.equals("05:59")){
                                    curentTime = "06:00";
                                }else
                                    if (endTime.equals("06:59")){
                                        curentTime = "07:00";
                                    }else
                                        if (endTime.equals("07:59")){
                                            curentTime = "08:00";
                                        }else
                                            if (endTime.equals("08:59")){
                                                curentTime = "09:00";
                                            }else
                                                if (endTime.equals("09:59")){
                                                    // 09:59 rolls over to 10:00, crossing from a leading
                                                    // zero to two digits.
                                                    curentTime = "10:00";
                                                }else
                                                    if (endTime.equals("10:59")){
                                                        curentTime = "11:00";
                                                    }else
                                                        if (endTime.equals("11:59")){
                                                            curentTime = "12:00";
                                                        }else
                                                            if (endTime.equals("12:59")){
                                                                curentTime = "13:00";
                                                            }else
                                                                if (endTime.equals("13:59")){
                                                                    curentTime = "14:00";
                                                                }else
                                                                    if (endTime.equals("14:59")){
                                                                        curentTime = "15:00";
                                                                    }else
                                                                        if (endTime.equals("15:59")){
                                                                            curentTime = "16:00";
                                                                        }else
                                                                            if (endTime.equals("16:59")){
                                                                                curentTime = "17:00";
                                                                            }else
                                                                                if (endTime.equals("17:59")){
                                                                                    curentTime = "18:00";
                                                                                }else
                                                                                    if (endTime.equals("18:59")){
                                                                                        curentTime = "19:00";
                                                                                    }else
                                                                                        if (endTime.equals("19:59")){
                                                                                            curentTime = "20:00";
                                                                                        }else
                                                                                            if (endTime.equals("20:59")){
                                                                                                curentTime = "21:00";
                                                                                            }else
                                                                                                if (endTime.equals("21:59")){
                                                                                                    curentTime = "22:00";
                                                                                                }else
                                                                                                    if (endTime.equals("22:59")){
                                                                                                        curentTime = "23:00";
                                                                                                    }else
                                                                                                        if (endTime.equals("23:59")){
                                                                                                            // 23:59 wraps to 00:00 rather than 24:00.
                                                                                                            curentTime = "00:00";
                                                                                                        }
        // The result is matched against the end spinner's labels in onBindViewHolder to choose its
        // selection.
        return   curentTime;
    }

    /**
     * Finds the row's controls once per inflated view and gives both spinners their adapters, so
     * binding only changes checks, selections and tags.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ToggleButton dayToggle1;
        private ToggleButton dayToggle2;
        private ToggleButton dayToggle3;
        private ToggleButton dayToggle4;
        private ToggleButton dayToggle5;
        private ToggleButton dayToggle6;
        private ToggleButton dayToggle7;
        private Spinner startTime;
        private Spinner endTime;
        private ImageButton delete;
        public ViewHolder(View itemView) {
            super(itemView);
            delete = itemView.findViewById(R.id.button15);
            // dayToggle1 through dayToggle7 correspond to day values 1 through 7 in the JSON
            // entries.
            dayToggle1 = itemView.findViewById(R.id.toggleButton);
            dayToggle2 = itemView.findViewById(R.id.toggleButton2);
            dayToggle3 = itemView.findViewById(R.id.toggleButton3);
            dayToggle4 = itemView.findViewById(R.id.toggleButton4);
            dayToggle5 = itemView.findViewById(R.id.toggleButton5);
            dayToggle6 = itemView.findViewById(R.id.toggleButton6);
            dayToggle7 = itemView.findViewById(R.id.toggleButton7);
            startTime = itemView.findViewById(R.id.spinner2);
            // The holder is static and has no activity reference, so the labels are loaded through
            // Application.getInstance().
            String[]  stringArray = Application.getInstance().getApplicationContext().getResources().getStringArray(R.array.times);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>
                    (Application.getInstance().getApplicationContext(),R.layout.spinner_item, stringArray);
            arrayAdapter.setDropDownViewResource(R.layout.spinner_style);
            startTime.setAdapter(arrayAdapter);

            endTime = itemView.findViewById(R.id.spinner3);

            // The end spinner shows the same times labels as the start spinner; its handler maps
            // the chosen index into times_end.
            ArrayAdapter<String> arrayAdapter2 = new ArrayAdapter<String>
                    (Application.getInstance().getApplicationContext(),R.layout.spinner_item, stringArray);
            arrayAdapter2.setDropDownViewResource(R.layout.spinner_style);
            endTime.setAdapter(arrayAdapter2);


        }
    }

    /**
     * Receives the row index read from the delete button's tag.
     */
    public interface OnDeleteItemListener{
        void delete(int position);
    }


    /**
     * Called after every day or time edit with the adapter's own outer array, already changed in
     * place.
     */
    public interface OnGangeListener{
        void gange(JSONArray jsonArray);
    }
}
