/*
 * Second step of the feedback survey, built on the same layout and the same toggle logic as the
 * first step. One toggle button is shown per entry of a second string array, with the index of
 * each selected button kept in answersTwo. The last entry becomes a free-text field whose text is
 * added when Send is pressed. Send opens LauncherActivity and finishes this screen only if
 * answersTwo is non-empty; Back and the up arrow return.
 */
package ru.torrobex.mobilelk.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.helper.BaseActivity;

public class FeedbackActivityTwo extends BaseActivity implements View.OnClickListener
{
    private LinearLayout button_layout;
    private String[] answers_two_list;
    private TextView question;
    private Button nextBtn;
    private Button cancelBtn;

    /**
     * Null until the last answer is tapped; the Send handler checks it before reading it.
     */
    private EditText editText;
    /**
     * Indices of the selected buttons as strings, plus free text added on Send.
     */
    private ArrayList<String> answersTwo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_settings);
        setupActionBar();

        String quest = this.getResources().getString(R.string.second_question);
        question = findViewById(R.id.questionID);
        question.setText(quest);

        answersTwo = new ArrayList<>();
        answers_two_list = this.getResources().getStringArray(R.array.answers_two);

        button_layout = findViewById(R.id.buttonLayoutID);

        nextBtn = findViewById(R.id.btnSendID);
        nextBtn.setText("Отправить");
        nextBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The text is added on every press of Send, so a press rejected below followed by
                // another press adds the same text twice.
                if (editText != null)
                {
                    answersTwo.add(editText.getText().toString());
                }
                openLanch();
            }
        });

        cancelBtn = findViewById(R.id.btnCancelID);
        cancelBtn.setText("назад");
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Tags are array indices, so for an array of four entries only tag 3 opens the free-text
        // field.
        for (int i = 0; i < answers_two_list.length; i++)
        {
            String answer = answers_two_list[i];
            Button btn = new Button(this);
            btn.setText(answer);
            btn.setBackground(getDrawable(R.color.transparent));
            btn.setTag(i);
            btn.setOnClickListener(this);
            button_layout.addView(btn);
        }
    }

    /**
     * Refuses to continue with a toast when nothing was chosen; otherwise starts the launcher and
     * finishes this screen.
     */
    public void openLanch()
    {
        if (answersTwo.isEmpty())
        {
            Toast.makeText(this, "Необходимо выбрать один из вариантов", Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent intent = new Intent(this, LauncherActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.feedback_settings);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        Log.d("onClick", "btn tag - "+v.getTag() + " ");
        Button btn = (Button) v;
        int tag = (int) btn.getTag();
        // The last answer opens a free-text field
        if(tag == answers_two_list.length - 1)
        {
            btn.setVisibility(View.GONE);
            editText = new EditText(this);
            button_layout.addView(editText);
        }
        else
        {
            // Toggles selection: a found index is removed and unhighlighted, and a missing one is
            // added and highlighted.
            if(isAmswer(v.getTag().toString(), answersTwo))
            {
                btn.setBackground(getDrawable(R.color.transparent));
            }
            else
            {
                btn.setBackground(getDrawable(R.drawable.backgraund_btn_violet));
                answersTwo.add(v.getTag().toString());
            }
        }
    }

    /**
     * Removes the first entry equal to the tag from answersTwo and returns true, or returns false
     * when there is no match.
     */
    private boolean isAmswer(String tag, ArrayList<String> answersArray)
    {
        for(int i = 0; i <answersArray.size(); i++)
        {
            if(answersArray.get(i).equals(tag))
            {
                answersTwo.remove(i);
                return true;
            }
        }
        return false;
    }
}
