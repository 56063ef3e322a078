/*
 * Callback pair, notified when the engine cycle runs and when it stops.
 */
package ru.torrobex.mobilelk.Engine;

import ru.torrobex.mobilelk.data.BaseUIListener;

public interface OnEngineCycleListener extends BaseUIListener {
    void running();
    void stoped();
}
