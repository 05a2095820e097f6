package com.caltelin.driverapp.common.fragments;

import androidx.fragment.app.Fragment;

import com.caltelin.ApplicationClass;

/**
 * The parent of the app's fragments, with access to the application's state through the host.
 */
public abstract class BaseFragment extends Fragment {

    public ApplicationClass getApplicationInstance() {
        return (ApplicationClass) getActivity().getApplication();
    }
}
