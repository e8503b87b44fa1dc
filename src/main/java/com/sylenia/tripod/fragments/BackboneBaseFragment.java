package com.sylenia.tripod.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.text.Html;

/**
 * This is the base fragment class for all the fragments in Backbone
 */
public class BackboneBaseFragment extends Fragment {

    public ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * Sets the title in the actionbar
     *
     * @param title - actionBar title text
     */
    public void setActionBarTitle(String title) {
        ActionBar ab = getActionBar();
        if (ab != null) {
            String text = "<font color='#F8F8FF'>" + title + "</font>";
            ab.setTitle(Html.fromHtml(text));
        }
    }
}
