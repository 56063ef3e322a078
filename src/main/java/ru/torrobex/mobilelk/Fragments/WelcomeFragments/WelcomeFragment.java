/*
 * Runs a paged welcome flow with five radio indicators, a next button and a skip button, and
 * remembers how far the user got. onCreateView builds the pager on the child fragment manager,
 * adds the pages, then restores the saved page from AppSettings. Page changes, from swiping or
 * from the next button, go through switchBtnFocuse, which checks the matching indicator, relabels
 * the next button on the last page and records progress. Progress only moves forward and is saved
 * on each advance. Skipping, or pressing next on the last page, saves the last index and calls the
 * listener's doneWelcome.
 */
package ru.torrobex.mobilelk.Fragments.WelcomeFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.FragmentsPagesAdapter;
import ru.torrobex.mobilelk.data.AppSettings;

public class WelcomeFragment extends Fragment {

    private View mainView;
    private ViewPager viewPager;

    private RadioButton firstWelcomeBtn;
    private RadioButton secondWelcomeBtn;
    private RadioButton thirdWelcomeBtn;
    private RadioButton fourthWelcomeBtn;
    private RadioButton fifthWelcomeBtn;

    private Button nextBtn;
    private Button skipBtn;

    private FragmentManager fragmentManager;
    private FragmentsPagesAdapter fragmentsPagesAdapter;

    private FirstWelcomeFragment firstWelcomeFragment;
    private SecondWelcomeFragment secondWelcomeFragment;
    private ThirdWelcomeFragment thirdWelcomeFragment;
    private FourthWelcomeFragment fourthWelcomeFragment;

    private View.OnClickListener onClickListener;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    private AppSettings appSettings;
    /**
     * Furthest page index reached, loaded from AppSettings and written back to it.
     */
    private int welcomeProgress = 0;

    private OnWelcomeProgressListener onWelcomeProgressListener;

    public WelcomeFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_welcome, container, false);
        // The pager adapter in initViewComponents needs this child manager and prepareLastVisit
        // needs appSettings, so both are set first. initFragments must also run before fillPages,
        // which adds the page it creates.
        fragmentManager = getChildFragmentManager();
        appSettings = new AppSettings(getContext());
        initViewComponents();
        initFragments();
        fillPages();
        prepareLastVisit();
        return mainView;
    }

    private void initViewComponents() {
        viewPager = mainView.findViewById(R.id.viewPager);
        fragmentsPagesAdapter = new FragmentsPagesAdapter(fragmentManager);
        viewPager.setAdapter(fragmentsPagesAdapter);

        firstWelcomeBtn = mainView.findViewById(R.id.firstWelcomeBtn);
        secondWelcomeBtn = mainView.findViewById(R.id.secondWelcomeBtn);
        thirdWelcomeBtn = mainView.findViewById(R.id.thirdWelcomeBtn);
        fourthWelcomeBtn = mainView.findViewById(R.id.fourthWelcomeBtn);
        fifthWelcomeBtn = mainView.findViewById(R.id.fifthWelcomeBtn);

        nextBtn = mainView.findViewById(R.id.nextBtn);
        skipBtn = mainView.findViewById(R.id.skipBtnID);

        onClickListener = view -> click(view);

        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switchBtnFocuse(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        nextBtn.setOnClickListener(onClickListener);
        skipBtn.setOnClickListener(onClickListener);
        // onPageSelected fires for swipes and for setCurrentItem changes alike, so every page move
        // refreshes the indicators.
        viewPager.setOnPageChangeListener(onPageChangeListener);
    }

    private void initFragments() {
        firstWelcomeFragment = new FirstWelcomeFragment();
    }

    private void fillPages() {
        // Skips adding when the adapter already has pages, so the first page is never added twice.
        if (fragmentsPagesAdapter.getCount() > 0) return;
        fragmentsPagesAdapter.addFragment(firstWelcomeFragment);
        fragmentsPagesAdapter.notifyDataSetChanged();
    }

    private void click(View view) {
        switch (view.getId()) {
            case R.id.nextBtn: {
                nextWelcome();
                // Runs even when nextWelcome finished the flow instead of moving, in which case
                // doneWelcome has already been called.
                switchBtnFocuse(viewPager.getCurrentItem());
                break;
            }
            case R.id.skipBtnID: {
                skipWelcome();
                break;
            }
        }
    }

    /**
     * Positions 0 to 4 map to the five indicators, and other positions check none. The label and
     * progress updates then use the pager's current item rather than position.
     */
    private void switchBtnFocuse(int position) {
        switch (position) {
            case 0: {
                firstWelcomeBtn.setChecked(true);
                break;
            }
            case 1: {
                secondWelcomeBtn.setChecked(true);
                break;
            }
            case 2: {
                thirdWelcomeBtn.setChecked(true);
                break;
            }
            case 3: {
                fourthWelcomeBtn.setChecked(true);
                break;
            }
            case 4: {
                fifthWelcomeBtn.setChecked(true);
                break;
            }
        }
        switchNextBtnState();
        updateWelcomeProgress(viewPager.getCurrentItem());
    }

    private void skipWelcome() {
        // Saves the last page index as progress, for example 0 with one page; the listener is told
        // only if one is set.
        updateWelcomeProgress(fragmentsPagesAdapter.getCount() - 1);
        if (onWelcomeProgressListener != null) {
            onWelcomeProgressListener.doneWelcome();
        }
    }

    private void nextWelcome() {
        final int currentPage = viewPager.getCurrentItem();
        // With one page, current page 0 gives 0 + 1 < 1, which is false, so next finishes the
        // flow.
        if (currentPage + 1 < fragmentsPagesAdapter.getCount()) {
            viewPager.setCurrentItem(currentPage + 1);
        } else {
            skipWelcome();
        }
    }

    private void switchNextBtnState() {
        final int currentPage = viewPager.getCurrentItem();
        // On the last page the button shows the start label instead of next.
        if (currentPage + 1 != fragmentsPagesAdapter.getCount()) {
            nextBtn.setText(R.string.next_btn);
        } else {
            nextBtn.setText(R.string.start_btn);
        }
    }

    private void prepareLastVisit() {
        welcomeProgress = appSettings.getWelcomeProgress();
        // ViewPager clamps the index to its pages, so a saved value past the end shows the last
        // page. Progress does not drop, because updateWelcomeProgress ignores smaller values.
        viewPager.setCurrentItem(welcomeProgress);
        switchBtnFocuse(welcomeProgress);
    }

    private void updateWelcomeProgress(int updateProgress) {
        // Progress never goes back: with 2 saved, a call with 1 neither moves the pager nor saves
        // anything.
        if (welcomeProgress > updateProgress) return;
        viewPager.setCurrentItem(updateProgress);
        welcomeProgress = updateProgress;
        appSettings.setWelcomeProgress(welcomeProgress);
    }

    public void setOnWelcomeProgressListener(OnWelcomeProgressListener onWelcomeProgressListener) {
        this.onWelcomeProgressListener = onWelcomeProgressListener;
    }

    /**
     * Called from skipWelcome when the user skips or presses next on the last page.
     */
    public interface OnWelcomeProgressListener {
        void doneWelcome();
    }
}
