/*
 * Callback that receives a SIP event as an int event_type code.
 */
package ru.torrobex.mobilelk.Engine;

import ru.torrobex.mobilelk.data.BaseUIListener;

public interface OnSipEventListener extends BaseUIListener {
    public void sipEvent(int event_type);
}
