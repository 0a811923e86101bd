/*
 * Shows the book introduction passed in the "introduce" argument, and shows a placeholder text
 * when it is absent.
 */
package com.obrerio.book.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrerio.book.R;

public class DetailAboutFragment extends Fragment {
	
	private View view;
	private TextView tv_about;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing the container with false uses its layout params without attaching the view,
		// which the framework does itself.
		view=inflater.inflate(R.layout.fragment_detail_about, container, false);
		tv_about=(TextView) view.findViewById(R.id.tv_about);
		
		String introduceString=getArguments().getString("introduce");
		// A missing value, an empty string or the literal text "null" all count as having no
		// introduction.
		if(introduceString==null||introduceString.equals("")||introduceString.equals("null")){
			introduceString="暂无简介";
		}
		tv_about.setText(introduceString);
		
		return view;
	}

	
}
