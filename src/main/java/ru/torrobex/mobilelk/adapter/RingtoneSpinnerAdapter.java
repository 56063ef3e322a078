/*
 * Drives a spinner of ringtone names in which each row can be chosen and previewed. The
 * constructor wraps each name in a Ringtone that tracks selected and playing flags, and marks the
 * given index as selected. Row taps and play-button taps both go to click, which stops current
 * playback, updates the flags and redraws. Starting a preview also schedules a timer that, after
 * the sound's duration, clears every play flag and redraws on the UI thread. stopMedia and
 * stopChangeIcons let the owner halt the sound and the pending timer.
 */
package ru.torrobex.mobilelk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.Ringtone;
import ru.torrobex.mobilelk.helper.SoundPlayer;

public class RingtoneSpinnerAdapter extends ArrayAdapter<String> {
    private SoundPlayer soundPlayer;
    /**
     * Kept parallel to the String array given to the superclass, so indexes match spinner
     * positions.
     */
    private List<Ringtone> data = new ArrayList<>();
    private Context context;
    private LayoutInflater layoutInflater;
    private int resource;
    /**
     * These view fields hold the children of whichever row was bound last; each bind overwrites
     * them.
     */
    private RelativeLayout ringtoneLayout;
    private ImageView choseStatusImg;
    private TextView ringtoneNameText;
    private ImageButton playStatusBtn;
    private OnItemChoseListener onItemChoseListener;
    private Timer timer;
    /**
     * Index of the ringtone being previewed, or -1 when none is playing.
     */
    private int playedRington = -1;

    public RingtoneSpinnerAdapter(Context context, LayoutInflater layoutInflater, int resource, String[] objects, int selectedRingtone) {
        super(context, resource, objects);
        this.layoutInflater = layoutInflater;
        this.resource = resource;
        prepareRingtonesData(objects);
        // selectedRingtone must be a valid index into objects, or this call throws.
        data.get(selectedRingtone).setIsSelected(true);
        soundPlayer = new SoundPlayer(context);
    }

    private void prepareRingtonesData(String[] objects) {
        for (String object : objects) {
            data.add(new Ringtone(object));
        }
    }

    public interface OnItemChoseListener {
        void onSelect(int index);
    }

    public void setOnItemChoseListener(OnItemChoseListener onItemChoseListener) {
        this.onItemChoseListener = onItemChoseListener;
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }


    /**
     * The same layout serves both the closed spinner and its drop-down list. Listeners are
     * attached again on each call, capturing the current position.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.ringtone_spinner_layout, parent, false);
        }
        ringtoneLayout = convertView.findViewById(R.id.ringtoneLayout);
        ringtoneLayout.setOnClickListener((view) -> {
            click(view, position);
        });

        choseStatusImg = convertView.findViewById(R.id.choseStatusImg);
        ringtoneNameText = convertView.findViewById(R.id.ringtoneNameText);
        playStatusBtn = convertView.findViewById(R.id.playStatusBtn);
        Ringtone ringtone = data.get(position);

        if (ringtone.getIsSelected()) {
            choseStatusImg.setVisibility(View.VISIBLE);
        } else {
            choseStatusImg.setVisibility(View.GONE);
        }

        ringtoneNameText.setText(ringtone.getName());
        if (ringtone.getIsPlay()) {
            playStatusBtn.setImageResource(R.drawable.ic_pause);
        } else {
            playStatusBtn.setImageResource(R.drawable.ic_play);
        }

        playStatusBtn.setOnClickListener((view) -> {
            click(view, position);
        });

        return convertView;
    }

    private void click(View view, int position) {
        // Any tap halts the current sound first, so choosing a row also ends a preview.
        soundPlayer.stop();
        switch (view.getId()) {
            case R.id.playStatusBtn:
                // Switching from ringtone 2 to 4 clears the play flag of 2, then starts 4 and sets
                // playedRington to 4. Tapping 4 again stops it and resets playedRington to -1.
                if (playedRington != -1 && playedRington != position) {
                    data.get(playedRington).setIsPlay(false);
                }
                if (data.get(position).getIsPlay()) {
                    soundPlayer.stop();
                    data.get(position).setIsPlay(false);
                    playedRington = -1;
                } else {
                    // SoundPlayer.parseIntRingtoneType chooses the sound to play from the
                    // position.
                    soundPlayer.playRingtone(soundPlayer.parseIntRingtoneType(position));
                    startChangeIcons();
                    data.get(position).setIsPlay(true);
                    playedRington = position;
                }
                break;
            case R.id.ringtoneLayout:
                // Selection is exclusive: all flags are cleared before the tapped one is set, and
                // the listener then receives its index.
                unselectAllRingtons();
                data.get(position).setIsSelected(true);
                if (onItemChoseListener != null) {
                    onItemChoseListener.onSelect(position);
                }
                break;
        }
        notifyDataSetChanged();
    }

    public void stopMedia() {
        soundPlayer.stop();
    }

    public void stopChangeIcons() {
        // Does nothing when no timer is pending, so it can be called before every new schedule.
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer.purge();
        timer = null;
    }

    public void startChangeIcons() {
        stopChangeIcons();
        // Reset the play icons once the ringtone has finished playing
        timer = new Timer();
        // TimerTask runs on the timer's own thread, which is why changeIcons posts the redraw to
        // the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                changeIcons();
            }
        }, soundPlayer.getDuration());

    }

    public void disableAllPlay() {
        for (Ringtone ringtone : data) {
            ringtone.setIsPlay(false);
        }
    }

    public void changeIcons() {
        // The flags are cleared on the calling thread; only the redraw is posted to the UI thread.
        disableAllPlay();
        Application.getInstance().runOnUiThread(() -> {
            notifyDataSetChanged();
        });
    }

    private void unselectAllRingtons() {
        for (Ringtone ringtone : data) {
            ringtone.setIsSelected(false);
        }
    }
}
