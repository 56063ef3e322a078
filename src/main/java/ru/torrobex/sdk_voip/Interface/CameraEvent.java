/*
 * Pair of callbacks fired when the camera turns on or off.
 */
package ru.torrobex.sdk_voip.Interface;

public interface CameraEvent {
    void onCamera();

    void offCamera();
}
