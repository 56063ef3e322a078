package ru.torrobex.mobilelk.Fragments.WelcomeFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.torrobex.mobilelk.R;

/**
 * Intro page 3 of the welcome pager.
 */
public class ThirdWelcomeFragment extends Fragment {

    public ThirdWelcomeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_page, container, false);
        ((TextView) view.findViewById(R.id.welcomeTitle)).setText(R.string.lk_welcome_3_title);
        ((TextView) view.findViewById(R.id.welcomeText)).setText(R.string.lk_welcome_3_text);
        return view;
    }
}
