/*
 * Single-method callback that delivers a call state as a bare int.
 */
package ru.torrobex.mobilelk.Engine;

public interface OnCallStateListener{
    void callState(int state);
}
