/*
 * Reads this process's log with logcat on a background thread and shows it, scrolled to the end,
 * on the main thread. The view shows a loading text until the read finishes and an empty-log text
 * when nothing came back.
 */
package ru.torrobex.mobilelk.Activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.R;

/**
 * Debug screen with this application's log, read once from logcat when the screen opens.
 */
public class LogsActivity extends AppCompatActivity {

    private TextView logsText;
    private ScrollView logsScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        logsText = findViewById(R.id.logsText);
        logsScroll = findViewById(R.id.logsScroll);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.lk_logs_title);
        }

        logsText.setText(R.string.lk_loading);
        // logcat runs as a child process whose output is read to the end, so this happens off the
        // main thread; runOnUiThread hands the text back to the views.
        new Thread(() -> {
            String log = readLog();
            runOnUiThread(() -> showLog(log));
        }).start();
    }

    private String readLog() {
        List<String> command = new ArrayList<>();
        command.add("logcat");
        // -d dumps the current buffer and exits, which lets the read loop reach the end of the
        // stream; threadtime adds date, time, pid and thread id to each line.
        command.add("-d");
        command.add("-v");
        command.add("threadtime");
        // The pid filter exists from Android 7; older systems give an app only its own log anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) command.add("--pid=" + Process.myPid());
        StringBuilder log = new StringBuilder();
        try {
            // logcat's error output is merged into the same stream, so its messages appear in the
            // shown text.
            java.lang.Process logcat = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            // A failure to start logcat is shown as the exception text rather than as an empty
            // log.
            log.append(e.toString());
        }
        return log.toString();
    }

    private void showLog(String log) {
        // The read may finish after the user has left the screen; then the views are not touched.
        if (isFinishing()) return;
        if (log.isEmpty()) logsText.setText(R.string.lk_logs_empty);
        else logsText.setText(log);
        // Posted so the scroll runs after the new text is laid out and its full height is known.
        logsScroll.post(() -> logsScroll.fullScroll(ScrollView.FOCUS_DOWN));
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
