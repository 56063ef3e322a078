package ru.torrobex.mobilelk.Fragments.WelcomeFragments;

import androidx.fragment.app.Fragment;

/**
 * Intro page 4 of the welcome pager. WelcomeFragment only declares a field of this type and adds
 * no such page.
 */
public class FourthWelcomeFragment extends Fragment {
}
