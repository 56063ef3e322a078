/*
 * UI callback that receives the current voicemail count after each change.
 */
package ru.torrobex.mobilelk.data.voicemail;

import ru.torrobex.mobilelk.data.BaseUIListener;

public interface OnVoiceMailChangedListener extends BaseUIListener {
    public void onVoiceMailChanged(int voiceMailCnt);
}
