/*
 * Abstract support-library activity that TripodSensor extends; its onCreate adds nothing beyond
 * calling the superclass.
 */
package com.sylenia.tripod.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public abstract class TripodBaseActivity extends FragmentActivity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	

}
