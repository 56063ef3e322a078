/*
 * Callback through which a host is asked to switch fragments by tag.
 */
package ru.torrobex.mobilelk.Fragments.CallFragments;

public interface CallFragmentChangeListener {
    void changeFragment(String tag);
}
