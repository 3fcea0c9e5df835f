/*
 * Binds AdapterPiece items to list rows, each showing the item's title and a drawable chosen by
 * its resource id.
 */
package ua.a5.antichess.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ua.a5.antichess.R;

public class ChoosePieceAdapter extends ArrayAdapter<AdapterPiece> {
	public ChoosePieceAdapter(Context context,
			int textViewResourceId, AdapterPiece[] objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AdapterPiece piece = this.getItem(position);
		// Reuses the recycled row when one is given and inflates ad_choose only when it is null;
		// for a null item the recycled view is returned untouched, and it may itself be null.
		if (piece != null) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.ad_choose, null);
			((TextView) convertView.findViewById(R.id.title)).setText(piece
					.getTitle());
			((ImageView) convertView.findViewById(R.id.icon))
					.setImageDrawable(getContext().getResources().getDrawable(
							piece.getDrawableId()));
		}
		return convertView;
	}
}
