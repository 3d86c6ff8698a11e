/*
 * Draws a horizontal divider bar under each RecyclerView item except the adapter's last one.
 * getItemOffsets reserves mHeight pixels below every item, the last included. onDraw paints the
 * divider color into that gap across the parent's width, inside its horizontal padding.
 */
package com.melmero.reflective;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private int mHeight;
	private Paint mPaint;

	public DividerItemDecoration(Context context) {
		mPaint = new Paint();

		mPaint.setAntiAlias(true);
		mPaint.setColor(ContextCompat.getColor(context, R.color.divider));

		// Thickness comes from the app context's resources, not from the passed context, and the
		// same value sizes both the offset and the painted bar.
		mHeight = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.divider_thickness);
	}

	@Override
	public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		if (parent.getAdapter() == null) {
			return;
		}

		ArrayList<View> views = new ArrayList<>();

		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View view = parent.getChildAt(i);
			RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);

			if (viewHolder == null) {
				continue;
			}

			int position = viewHolder.getBindingAdapterPosition();

			// skip drawing while any child has no resolved position
			if (position == -1) {
				return;
			}

			// Comparing the binding position with the adapter's item count, rather than using the
			// child index, finds the true last item even when only part of the list is on screen.
			if (position != parent.getAdapter().getItemCount() - 1) {
				views.add(view);
			}
		}

		for (View view : views) {
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();

			// The bar starts below the child's bottom margin, inside the space reserved by
			// getItemOffsets.
			int top = view.getBottom() + params.bottomMargin;
			int bottom = top + mHeight;

			canvas.drawRect(left, top, right, bottom, mPaint);
		}
	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		outRect.set(0, 0, 0, mHeight);
	}
}
