/*
 * Shows a rate-this-app dialog whose three buttons share one click listener. The love button opens
 * the app's store page and the hate button opens an email draft, each then closing the dialog. The
 * no-thanks button closes the dialog and, if the exit flag was set, also finishes the host
 * activity. The flag is stored in the arguments bundle and read back in onCreateView.
 */
package com.valdario.conv.borderlands;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

public class RateItFragment extends DialogFragment {

	/**
	 * Stays false when no arguments were set, as with the no-argument constructor.
	 */
	private boolean exit = false;

	/**
	 * Android re-creates fragments through this constructor, so the flag is kept in the arguments
	 * and not only in a field.
	 */
	public RateItFragment() {
	}

	public RateItFragment(boolean exit) {
		Bundle args = new Bundle();
		args.putBoolean("exit", exit);
		setArguments(args);
	}

	private Button mLikeButton;
	private Button mHateButton;
	private Button mNoThanksButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getArguments() != null) {
			exit = getArguments().getBoolean("exit");
		}
		View v = inflater.inflate(R.layout.rate_it, null);

		mLikeButton = (Button) v.findViewById(R.id.loveit);
		mHateButton = (Button) v.findViewById(R.id.hate);
		mNoThanksButton = (Button) v.findViewById(R.id.nothanks);

		mLikeButton.setOnClickListener(mClickListener);
		mHateButton.setOnClickListener(mClickListener);
		mNoThanksButton.setOnClickListener(mClickListener);

		return v;
	}

	private OnClickListener mClickListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {

			case R.id.loveit:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://details?id=com.valdario.conv.borderlands"));
				// If no app can handle the intent, the error is ignored and the dialog still
				// closes.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				getDialog().dismiss();
				break;

			case R.id.hate:
				intent = new Intent(
						Intent.ACTION_SENDTO,
						Uri.parse("mailto:support@appmaker.example?subject=Borderlands I Hate It!"));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				getDialog().dismiss();
				break;

			case R.id.nothanks:
				getDialog().dismiss();
				if(exit) {
					getActivity().finish();
				}
				break;
			}
		}

	};

}
