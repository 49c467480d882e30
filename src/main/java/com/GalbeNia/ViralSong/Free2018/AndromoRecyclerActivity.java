/*
 * A list screen over a database cursor: subclasses feed rows through swapCursor and handle taps
 * through the two listener methods. The adapter reads the shared cursor field each time it counts
 * or binds, so the cursor must stay open while it is shown.
 */
package com.GalbeNia.ViralSong.Free2018;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List screen base: R.id.list shows the rows of the cursor given to swapCursor. A tap on a row, or on
 * its share button, moves the cursor to that row and calls onItemClick / onItemShare.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity implements ListListeners.ItemClickListener,
		ListListeners.ItemShareListener {
	/**
	 * Null until the first swapCursor; swapCursor does not close the cursor it replaces.
	 */
	private Cursor cursor;

	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each row comes from rss_list_row, which must hold R.id.share and R.id.title for the
			// listeners and the binding below.
			View row = getLayoutInflater().inflate(R.layout.rss_list_row, parent, false);
			final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {};
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at tap time, so it stays right after rows move, and the
					// cursor is moved there before the handler reads it.
					cursor.moveToPosition(holder.getAdapterPosition());
					onItemClick(cursor, holder.getAdapterPosition());
				}
			});
			row.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cursor.moveToPosition(holder.getAdapterPosition());
					onItemShare(cursor, holder.getAdapterPosition());
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Moved first because the title is read from the cursor's current row; a missing title
			// column throws.
			cursor.moveToPosition(position);
			((TextView) holder.itemView.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		}

		@Override
		public int getItemCount() {
			return cursor == null ? 0 : cursor.getCount();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate calls setContentView, so R.id.list is already in the layout here.
		super.onCreate(savedInstanceState);
		RecyclerView list = (RecyclerView)findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);
	}

	public void swapCursor(Cursor cur) {
		cursor = cur;
		adapter.notifyDataSetChanged();
	}
}
