package com.sylenia.tripod.fragments;

/**
 * A simple {@link BackboneBaseFragment} subclass.
 */
public class FeedbackFragment extends BackboneBaseFragment {

}
