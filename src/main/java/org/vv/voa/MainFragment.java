/*
 * Builds the home screen from a layout holding four image views and gives each one a click
 * handler. The iv_voa handler only calls the listener's openMenu. Each of the other three builds a
 * fragment through its newInstance, puts it in the host activity's R.id.layout container with the
 * same left-slide animation pair, and then calls the listener's click. The handlers call the
 * listener without a null check, so setListener has to run before the first click.
 */
package org.vv.voa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Home screen with four image buttons. Three of them swap a new fragment into the host's content
 * container (R.id.layout), and one asks the host to open its menu.
 */
public class MainFragment extends Fragment {
    private static final String TAG = "MainFragment";
    ImageView ivVOA;
    ImageView ivCard;
    ImageView ivEveryDay;
    ImageView ivNewWords;

    /**
     * Set only through setListener and read only inside the click handlers at click time, so it
     * can be set or replaced after onCreateView has run.
     */
    private IMainFragmentListener listener;

    /**
     * openMenu serves the iv_voa image alone. click follows each of the three fragment swaps,
     * after that swap's transaction has been committed.
     */
    public interface IMainFragmentListener {
        void openMenu();
        void click();
    }

    public void setListener(IMainFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets no arguments Bundle, so the new fragment starts with no state of its own.
     */
    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the container only supplies layout params, and the
        // fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        ivVOA = view.findViewById(R.id.iv_voa);
        ivCard = view.findViewById(R.id.iv_card);
        ivEveryDay = view.findViewById(R.id.iv_every_day);
        ivNewWords = view.findViewById(R.id.iv_new_words);

        ivVOA.setOnClickListener(v -> {
            listener.openMenu();
        });

        ivCard.setOnClickListener(v -> {
            // replace removes whatever fragment currently fills the content container.
            // commitAllowingStateLoss lets this run after the activity has saved its state, but
            // then the change may not survive a restore.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            SignInFragment fragment = SignInFragment.newInstance();
            transaction.setCustomAnimations(R.anim.view_move_left_show, R.anim.view_move_left_hide);
            transaction.replace(R.id.layout, fragment);
            transaction.commitAllowingStateLoss();
            // commitAllowingStateLoss only schedules the transaction, so the new fragment may not
            // be attached yet when the host is notified here.
            listener.click();
        });

        // Same steps as the card handler, with EveryDayFragment as the new content.
        ivEveryDay.setOnClickListener(v -> {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            EveryDayFragment fragment = EveryDayFragment.newInstance();
            transaction.setCustomAnimations(R.anim.view_move_left_show, R.anim.view_move_left_hide);
            transaction.replace(R.id.layout, fragment);
            transaction.commitAllowingStateLoss();
            listener.click();
        });

        // Same steps again, with DictFragment as the new content.
        ivNewWords.setOnClickListener(v -> {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            DictFragment fragment = DictFragment.newInstance();
            transaction.setCustomAnimations(R.anim.view_move_left_show, R.anim.view_move_left_hide);
            transaction.replace(R.id.layout, fragment);
            transaction.commitAllowingStateLoss();
            listener.click();
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
