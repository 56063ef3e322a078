/*
 * A compound dialing keypad that inflates the numpad layout into itself. It listens to every
 * Button inside that layout and to the button11 container, and reports each press as a
 * one-character string to the OnNumpadClickListener. Key tones come from a SoundPool that exists
 * only while the view is attached: it is created and loaded on attach and released on detach. A
 * long press on button11 reports "+" instead of "0".
 */
package ru.torrobex.mobilelk.Views;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;

import ru.torrobex.mobilelk.R;

public class NumPad extends LinearLayout  implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Null until onAttachedToWindow runs; onClick and onDetachedFromWindow both use it.
     */
    private SoundPool mSoundPool;
    private Context context;
    /**
     * Sound IDs returned by SoundPool.load, one per key including star and hash; they are
     * reassigned on each attach.
     */
    private int sound_key0;
    private int sound_key1;
    private int sound_key2;
    private int sound_key3;
    private int sound_key4;
    private int sound_key5;
    private int sound_key6;
    private int sound_key7;
    private int sound_key8;
    private int sound_key9;
    private int sound_keys;
    private int sound_keyh;

    /**
     * Receives "0" to "9", "*", "#" or "+", or an empty string for a view id the switch does not
     * map.
     */
    public interface OnNumpadClickListener	{
        public void OnNumpadClick(String val);
    }
    private OnNumpadClickListener numpadClickListener = null;

    public NumPad(Context tContext)	{
        super(tContext);
        LayoutInflater.from(tContext).inflate(R.layout.numpad, this);
        onFinishInflate();
        // Buttons anywhere in the inflated tree get this view as their click listener. button11 is
        // a LinearLayout, so it is not among them and is wired separately with click and long
        // click.
        Collection<Button> views=retrieveChildren(this, Button.class);

        for (Button button : views){
            button.setOnClickListener(this);
        };
        LinearLayout ll_button11 = findViewById(R.id.button11);
        ll_button11.setOnClickListener(this);
        ll_button11.setOnLongClickListener(this);
        // Stored after the wiring; it is first read by onAttachedToWindow and onClick, which run
        // later.
        context = tContext;
    }
    /**
     * Same setup as the one-argument constructor, used when the view is inflated from XML with
     * attributes.
     */
    public NumPad (Context tContext, AttributeSet atrs) {
        super(tContext, atrs);
        LayoutInflater.from(tContext).inflate(R.layout.numpad, this);
        onFinishInflate();
        Collection<Button> views=retrieveChildren(this, Button.class);

        for (Button button : views){
            button.setOnClickListener(this);
        };
        LinearLayout ll_button11 = findViewById(R.id.button11);
        ll_button11.setOnClickListener(this);
        ll_button11.setOnLongClickListener(this);
        context = tContext;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // autoPause stops any tone still playing before release frees the pool; a later attach
        // builds a new pool.
        mSoundPool.autoPause();
        mSoundPool.release();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // With a single stream and equal priority 1 on every play, a new key tone stops the one
        // still sounding instead of layering on it.
        mSoundPool = new SoundPool.Builder()
               .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build();

        // load returns an ID at once and decodes in the background, so a press right after
        // attaching may play no tone while the digit is still reported.
        sound_key0 = mSoundPool.load(context, R.raw.key0, 1);
        sound_key1 = mSoundPool.load(context, R.raw.key1, 1);
        sound_key2 = mSoundPool.load(context, R.raw.key2, 1);
        sound_key3 = mSoundPool.load(context, R.raw.key3, 1);
        sound_key4 = mSoundPool.load(context, R.raw.key4, 1);
        sound_key5 = mSoundPool.load(context, R.raw.key5, 1);
        sound_key6 = mSoundPool.load(context, R.raw.key6, 1);
        sound_key7 = mSoundPool.load(context, R.raw.key7, 1);
        sound_key8 = mSoundPool.load(context, R.raw.key8, 1);
        sound_key9 = mSoundPool.load(context, R.raw.key9, 1);
        sound_keys = mSoundPool.load(context, R.raw.keystar, 1);
        sound_keyh = mSoundPool.load(context, R.raw.keyhash, 1);
    }

    public void setNumpadClickListener(OnNumpadClickListener l)	{
        numpadClickListener = l;
    }

    @Override
    public void onClick(View v) {
        // val stays empty for an id not in the switch, and the listener still receives that empty
        // string.
        String val = "";
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Tone volume follows the system stream: the current level as a fraction of its maximum,
        // divided by 6. Example: level 3 of 7 gives about 0.43, then about 0.071; level 7 of 7
        // gives 1.0, then about 0.167.
        float volume = (float) am.getStreamVolume(AudioManager.STREAM_SYSTEM) / am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        volume = (float) (volume/6.0);
        switch (v.getId())	{
            case R.id.button1:
                val = "1";
                // The play arguments are left and right volume, priority 1, loop 0 for a single
                // play, and rate 1 for normal speed.
                mSoundPool.play(sound_key1, volume, volume, 1, 0, 1);
                break;
            case R.id.button2:
                val = "2";
                mSoundPool.play(sound_key2, volume, volume, 1, 0, 1);
                break;
            case R.id.button3:
                val = "3";
                mSoundPool.play(sound_key3, volume, volume, 1, 0, 1);
                break;
            case R.id.button4:
                val = "4";
                mSoundPool.play(sound_key4, volume, volume, 1, 0, 1);
                break;
            case R.id.button5:
                val = "5";
                mSoundPool.play(sound_key5, volume, volume, 1, 0, 1);
                break;
            case R.id.button6:
                val = "6";
                mSoundPool.play(sound_key6, volume, volume, 1, 0, 1);
                break;
            case R.id.button7:
                val = "7";
                mSoundPool.play(sound_key7, volume, volume, 1, 0, 1);
                break;
            case R.id.button8:
                val = "8";
                mSoundPool.play(sound_key8, volume, volume, 1, 0, 1);
                break;
            case R.id.button9:
                val = "9";
                mSoundPool.play(sound_key9, volume, volume, 1, 0, 1);
                break;
            // button10 is hash, button11 is zero and button12 is star, so the ids do not follow
            // keypad order past 9.
            case R.id.button10:
                val = "#";
                mSoundPool.play(sound_keyh, volume, volume, 1, 0, 1);
                break;
            case R.id.button11:
                val = "0";
                mSoundPool.play(sound_key0, volume, volume, 1, 0, 1);
                break;
            case R.id.button12:
                val = "*";
                mSoundPool.play(sound_keys, volume, volume, 1, 0, 1);
                break;
        }
        if (numpadClickListener != null) {
            numpadClickListener.OnNumpadClick(val);
        }
    }

    /**
     * Returning true consumes the long press, so no click follows and "0" is not sent as well.
     * Only button11 has this listener; any other id would send an empty string.
     */
    @Override
    public boolean onLongClick(View v) {
        String val = "";
        switch (v.getId()) {
            case R.id.button11: {
                val = "+";
            }break;
        }
        if (numpadClickListener != null) {
            numpadClickListener.OnNumpadClick(val);
        }
        return true;
    }
    /**
     * Walks the view tree depth first and collects the leaf views that match filter. A ViewGroup
     * is only descended into and never added, even if it matches; a group without children yields
     * an empty collection.
     */
    private final <T> Collection<T> retrieveChildren(ViewGroup viewGroup, Class<T> filter) {
        Collection<T> views = new ArrayList<T>();
        T view;

        for (int index = 0; index < viewGroup.getChildCount(); index++) {
            Object child = viewGroup.getChildAt(index);

            if (child instanceof ViewGroup) {
                views.addAll(retrieveChildren((ViewGroup) child, filter));
            } else if (filter.isInstance(child)) {
                view = filter.cast(child);
                views.add(view);
            }
        }

        return views;
    }
}
