/*
 * First step of a two-step feedback survey. It shows a question and one toggle button per entry of
 * a string array, and answers holds the index of each selected button as a string. The last entry
 * instead hides its button and adds a free-text field, whose text is added to answers when Next is
 * pressed. Next opens FeedbackActivityTwo only if answers is non-empty; Cancel and the up arrow go
 * back.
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

public class FeedbackActivity extends BaseActivity implements View.OnClickListener
{
    private LinearLayout button_layout;
    private String[] answers_one_list;
    private TextView question;
    private Button nextBtn;
    private Button cancelBtn;
    /**
     * Null until the last answer is tapped; Next checks it before reading the text.
     */
    private EditText editText = null;

    /**
     * Holds selected button indices as strings, e.g. "0" and "2", plus any free text.
     */
    private ArrayList<String> answers;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_settings);
        setupActionBar();

        String quest = this.getResources().getString(R.string.first_question);

        answers = new ArrayList<>();
        answers_one_list = this.getResources().getStringArray(R.array.answers_one);

        question = findViewById(R.id.questionID);
        question.setText(quest);

        button_layout = findViewById(R.id.buttonLayoutID);

        nextBtn = findViewById(R.id.btnSendID);
        nextBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openFeedbackActivityTwo();
            }
        });
        cancelBtn = findViewById(R.id.btnCancelID);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Each button's tag is its array index, which onClick uses to tell the free-text entry
        // from the others.
        for (int i = 0; i < answers_one_list.length; i++)
        {
            String answer = answers_one_list[i];
            Button btn = new Button(this);
            btn.setText(answer);
            btn.setBackground(getDrawable(R.color.transparent));
            btn.setTag(i);
            btn.setOnClickListener(this);
            button_layout.addView(btn);
        }
    }

    private void openFeedbackActivityTwo()
    {
        // Once the free-text field exists its text is added even if empty, so the emptiness check
        // below then passes.
        if (editText != null)
        {
            answers.add(editText.getText().toString());
        }

        if (answers.isEmpty())
        {
            Toast.makeText(this, "Необходимо выбрать один из вариантов", Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent intent = new Intent(this, FeedbackActivityTwo.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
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
        // Tags are boxed Integers set in onCreate, so the cast unboxes the index.
        int tag = (int) btn.getTag();
        // The last answer opens a free-text field
        if(tag == answers_one_list.length - 1)
        {
            btn.setVisibility(View.GONE);
            editText = new EditText(this);
            button_layout.addView(editText);
        }
        else
        {
            // A second tap on a selected button removes its index and clears the highlight; a
            // first tap adds it and highlights it.
            if(isAmswer(v.getTag().toString(), answers))
            {
                btn.setBackground(getDrawable(R.color.transparent));
            }
            else
            {
                btn.setBackground(getDrawable(R.drawable.backgraund_btn_violet));
                answers.add(v.getTag().toString());
            }
        }
    }

    /**
     * Removes the first entry equal to the tag from answers (the same list passed in) and reports
     * whether one was found.
     */
    private boolean isAmswer(String tag, ArrayList<String> answersArray)
    {
        for(int i = 0; i <answersArray.size(); i++)
        {
            if(answersArray.get(i).equals(tag))
            {
                answers.remove(i);
                return true;
            }
        }
        return false;
    }
}
