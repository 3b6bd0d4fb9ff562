/*
 * Dialog with a one-line URI-style field. OK hands the trimmed text to the session of the profile
 * stored in the arguments. The profile ID travels under "RemoteProfileID", the same key
 * SessionActivity reads from its intent.
 */
package com.dorteria.android.client.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dorteria.android.client.session.Session;
import com.gamebox.v3.android.seduce.R;

/** Asks for a magnet link, info hash or URL and opens it in the profile's session. */
public class DialogFragmentOpenTorrent
	extends DialogFragment
{
	public static final String TAG = "OpenTorrentDialog";

	public static void openOpenTorrentDialog(FragmentManager fm, String profileID) {
		DialogFragmentOpenTorrent dialog = new DialogFragmentOpenTorrent();
		Bundle args = new Bundle();
		args.putString("RemoteProfileID", profileID);
		dialog.setArguments(args);
		dialog.show(fm, TAG);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String profileID = requireArguments().getString("RemoteProfileID");
		final EditText editText = new EditText(requireContext());
		editText.setSingleLine();
		// The URI variation gives a keyboard suited to links, but any text can still be entered.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.dialog_open_torrent_title)
				.setView(editText)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					String text = editText.getText().toString().trim();
					if (!text.isEmpty()) {
						// The session is looked up, or made, at click time. openTorrent only
						// queues the add on the session thread, so the click returns at once. A
						// null downloadDir means no download-dir is sent, so the core chooses the
						// folder.
						Session.getSession(profileID).torrent.openTorrent(getActivity(), text, null);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
