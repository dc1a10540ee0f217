/*
 * Shows the about screen, inflated from the about layout once the activity is created.
 */
package com.calroren.deformerplus;

import android.app.Activity;
import android.os.Bundle;

public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
