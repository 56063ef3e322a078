/*
 * Single-method callback that delivers a call type as a bare int.
 */
package ru.torrobex.mobilelk.Engine;

public interface OnCallTypeListener{
    void callType(int type);
}
