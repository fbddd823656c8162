/*
 * Shows a DatePickerDialog that opens on the year, month and day taken from the arguments bundle,
 * and reports the chosen date to the listener set beforehand. setArguments must receive a non-null
 * bundle before the dialog is created, and missing keys read as 0.
 */
package com.dornetix.footPoint.ui.widget;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * 日期選擇器
 */
public class DatePickerFragment extends android.support.v4.app.DialogFragment  {

	private int year;
	private int month;
	private int day;
	DatePickerDialog.OnDateSetListener dateSetListener; 
	
	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
		this.dateSetListener = dateSetListener;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
		
		
		// Read as soon as arguments are set. Month follows the 0-based convention DatePickerDialog
		// uses.
		year = bundle.getInt("year");
		month = bundle.getInt("month");
		day = bundle.getInt("day");
	}
	
	

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// If no listener was set, the dialog still opens but nothing is told of the chosen date.
		return new DatePickerDialog(this.getActivity(), dateSetListener, year, month,
				day);
	}

}
