package ru.torrobex.mobilelk.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ru.torrobex.mobilelk.R;

/**
 * Loading view that LauncherActivity shows while the permission requests and the history cleanup
 * run, before it opens the login or the main screen.
 */
public class InitFragment extends Fragment {

    public InitFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_init, container, false);
    }
}
