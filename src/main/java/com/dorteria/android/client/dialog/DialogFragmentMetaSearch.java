/*
 * Dialog with a one-line text field filled in from the query argument. OK sends the trimmed text
 * as a web search intent. The static opener stores the query in the fragment arguments, so
 * onCreateDialog can read it again whenever the dialog is created.
 */
package com.dorteria.android.client.dialog;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.gamebox.v3.android.seduce.R;

/** Holds a search query and hands it to the system's web search. */
public class DialogFragmentMetaSearch
	extends DialogFragment
{
	public static final String TAG = "MetaSearchDialog";

	public static void openOpenTorrentDialog(FragmentManager fm, String profileID, String query) {
		DialogFragmentMetaSearch dialog = new DialogFragmentMetaSearch();
		Bundle args = new Bundle();
		args.putString(SearchManager.QUERY, query);
		dialog.setArguments(args);
		dialog.show(fm, TAG);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText editText = new EditText(requireContext());
		editText.setSingleLine();
		// Comes from the arguments, which the opener set before show.
		editText.setText(requireArguments().getString(SearchManager.QUERY));
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.dialog_search_title)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					String text = editText.getText().toString().trim();
					// A blank query closes the dialog without starting any search.
					if (text.isEmpty()) {
						return;
					}
					Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY, text);
					// The device may have no app that handles ACTION_WEB_SEARCH. In that case the
					// exception is only logged and the dialog simply closes.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
