package com.sylenia.tripod.fragments;

/**
 * A simple {@link BackboneBaseFragment} subclass.
 */
public class BackboneAuthFragment extends BackboneBaseFragment {

}
