/*
 * Callback pair, notified when the camera starts and when it stops.
 */
package ru.torrobex.mobilelk.Engine;

public interface OnCameraStateListener {
    void onStartCamera();
    void onStopCamera();
}
