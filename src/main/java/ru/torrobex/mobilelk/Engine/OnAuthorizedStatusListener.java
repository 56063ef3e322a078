/*
 * Callback that receives an authorization status as a bare int.
 */
package ru.torrobex.mobilelk.Engine;

import ru.torrobex.mobilelk.data.BaseUIListener;

public interface OnAuthorizedStatusListener extends BaseUIListener {
    public void authorizedStatus(int authorized);
}
