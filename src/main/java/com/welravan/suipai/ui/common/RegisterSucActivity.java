/*
 * Activity that only calls the superclass onCreate and sets no layout of its own.
 */
package com.welravan.suipai.ui.common;

import android.os.Bundle;

import com.welravan.suipai.SuperActivity;

public class RegisterSucActivity extends SuperActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
