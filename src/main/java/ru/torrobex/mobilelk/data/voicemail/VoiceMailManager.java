/*
 * Keeps a process-wide voicemail counter. Each set or reset hands a notification to
 * Application.runOnUiThread, which passes the new count to every registered
 * OnVoiceMailChangedListener.
 */
package ru.torrobex.mobilelk.data.voicemail;

import ru.torrobex.mobilelk.Application;

public class VoiceMailManager {
    /**
     * Eagerly created singleton. The private constructor prevents other instances.
     */
    private static final VoiceMailManager instance = new VoiceMailManager();
    private int voiceMailCnt = 0;

    private VoiceMailManager(){
    }

    public static VoiceMailManager getInstance(){
        return instance;
    }

    public void setVoiceMailCnt(int voiceMailCnt) {
        this.voiceMailCnt = voiceMailCnt;
        onVoiceMailChanged(voiceMailCnt);
    }

    public int getVoiceMailCnt() {
        return voiceMailCnt;
    }

    public void getVoiceMailReset(){
        voiceMailCnt = 0;
        onVoiceMailChanged(0);
    }

    public void onVoiceMailChanged(int voiceMailCnt){
        // The count is copied into a final local so the anonymous Runnable can capture it. It is
        // the value passed in, not a later read of the field.
        final int count = voiceMailCnt;
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(OnVoiceMailChangedListener listener : Application.getInstance().getUIListeners(OnVoiceMailChangedListener.class)){
                    listener.onVoiceMailChanged(count);
                }
            }
        });
    }
}
