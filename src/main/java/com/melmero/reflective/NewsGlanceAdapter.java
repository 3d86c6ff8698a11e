/*
 * Adapter for a vertical list of news-glance rows, each showing a description, a ray button and a
 * horizontally paged inner list of reflections with previous and next buttons. Touching the inner
 * list shows the buttons, and a single shared Handler fades them out one second after the touch
 * ends or the page settles. The mNavigationButtonsVisible flag keeps them shown on every bound row
 * and makes rebinding refresh them. When a page settles while audio of type 0 plays a different
 * voice note, playback is paused.
 */
package com.melmero.reflective;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class NewsGlanceAdapter extends ProgressAdapter {

	public static final boolean SHOW_ASCENDING_BUTTON = false;
	
	public interface OnItemClickListener {
		void onRayTitleClick(NewsGlanceItem item);
		void onTagClick(TextTag textTag);
		void onAscendingClick(NewsGlanceItem item);
	}

	/**
	 * The same list handed to the superclass; bind positions index straight into it.
	 */
	private List<NewsGlanceItem> mList;
	private OnItemClickListener mListener;
    private NewsGlanceGalleryAdapter.OnItemClickListener mGalleryListener;
	private Handler mHandler = new Handler();
    private boolean mNavigationButtonsVisible;
    /**
     * Static, so the value is shared by every adapter instance rather than held per list.
     */
    private static boolean mReflectButtonVisible;
    
    public NewsGlanceAdapter(List<NewsGlanceItem> list, OnItemClickListener listener, NewsGlanceGalleryAdapter.OnItemClickListener galleryListener) {
    	super(list);
		this.mList = list;
		this.mListener = listener;
		this.mGalleryListener = galleryListener;
	}

	/**
	 * Acts only when the flag actually changes; a null list view is ignored and leaves the flag
	 * untouched. Showing cancels any pending fade and refreshes each bound row, while hiding is
	 * deferred through delayedHideNavigationButtons instead of happening at once.
	 */
	public void setNavigationButtonsVisible(RecyclerView rv, boolean visible) {
		
		if (rv == null) {
			return;
		}
		
		if (mNavigationButtonsVisible != visible) {
			mNavigationButtonsVisible = visible;
			if (mNavigationButtonsVisible) {
				mHandler.removeCallbacksAndMessages(null);
				for (NewsGlanceItem item : mList) {
					// Rows that are not currently bound yield no holder and are skipped.
					RecyclerView.ViewHolder vh = rv.findViewHolderForItemId(item.getItemId());
					if (vh instanceof NewsGlanceAdapter.ViewHolder) {
						((NewsGlanceAdapter.ViewHolder)vh).updateNavigationButtons();
					}
				}
			} else {
				delayedHideNavigationButtons(rv);
			}
		}
	}
	
	/**
	 * Clearing the handler first means only the latest request counts, so repeated touches keep
	 * pushing the fade back by another 1000 ms. The fade does not reset mNavigationButtonsVisible.
	 */
	public void delayedHideNavigationButtons(final RecyclerView rv) {
		
		if (rv == null) {
			return;
		}
		
		mHandler.removeCallbacksAndMessages(null);
		
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				for (NewsGlanceItem item : NewsGlanceAdapter.this.mList) {
					RecyclerView.ViewHolder vh = rv.findViewHolderForItemId(item.getItemId());
					if (vh instanceof NewsGlanceAdapter.ViewHolder) {
						ViewHolder holder = (ViewHolder)vh;
						Utils.animateView(holder.btnPrevious, false);
						Utils.animateView(holder.btnNext, false);
					}
				}
			}
		}, 1000);
	}
	
	public static void setReflectButtonVisible(boolean reflectButtonVisible) {
		mReflectButtonVisible = reflectButtonVisible;
	}
	
	public static boolean getReflectButtonVisible() {
		return mReflectButtonVisible;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The superclass gets the first chance to build a holder; only when it returns null is a
		// regular row inflated.
		RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
		if (holder == null) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_glance_list_item, parent, false);
			holder = new ViewHolder(view);
		}
		
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The superclass bind runs for every holder, and the row logic below only for this
		// adapter's own holder type.
		super.onBindViewHolder(holder, position);
		
		if (holder instanceof ViewHolder) {

			ViewHolder vh = (ViewHolder)holder;
			
			NewsGlanceItem item = mList.get(position);

			// Text and button state are reset only when the holder receives a different item, so
			// rebinding the same item keeps any running button animation.
			boolean keyChanged = !item.isEqualKey(vh.item);
			
			vh.item = item;

			if (keyChanged) {
				vh.description.setText(item.ray.description);
				vh.description.setVisibility(TextUtils.isEmpty(item.ray.description) ? View.INVISIBLE : View.VISIBLE);

				// Any fade left over from the previous item is cancelled and alpha restored, so
				// the new item starts from fully opaque, hidden buttons.
				vh.btnPrevious.animate().cancel();
				vh.btnNext.animate().cancel();
				vh.btnPrevious.setAlpha(1);
				vh.btnNext.setAlpha(1);
				vh.btnPrevious.setVisibility(View.GONE);
				vh.btnNext.setVisibility(View.GONE);
			}
			
			if (mNavigationButtonsVisible) {
				vh.updateNavigationButtons();
			}
			
			// Each bind hands the inner list and gallery listener to the item, so the item drives
			// the reflection pages.
			vh.item.init(vh.reflections, mGalleryListener);

			vh.btnShowRay.setImageDrawable(Utils.getRayDrawable(vh.item.ray));

			vh.btnAscending.setImageResource(item.ray.ascending ? R.drawable.ic_clock_ccw : R.drawable.ic_clock_cw);
			
			// Hidden on every bind, whatever icon was set above.
			vh.btnAscending.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A non-static inner class, so its listeners reach the adapter's listener, handler and
	 * visibility flag.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		public NewsGlanceItem item;
		
		public CustomTextView description;
		public ImageButton btnShowRay;
		public ImageButton btnAscending;
		public View reflectionsLayout;
		public RecyclerView reflections;
		public ImageButton btnPrevious;
		public ImageButton btnNext;
		
		public ViewHolder(View itemView) {
			super(itemView);
			
			description = (CustomTextView)itemView.findViewById(R.id.description);
			btnShowRay = (ImageButton)itemView.findViewById(R.id.show_ray);
			btnAscending = (ImageButton)itemView.findViewById(R.id.ascending);
			reflectionsLayout = itemView.findViewById(R.id.reflections_layout);
			reflections = (RecyclerView)itemView.findViewById(R.id.reflections);
			btnPrevious = (ImageButton)itemView.findViewById(R.id.previous);
			btnNext = (ImageButton)itemView.findViewById(R.id.next);
			
			// The reflection area is as tall as the shorter screen side, for example 1080 on a
			// 1080x1920 display.
			Utils.setViewHeight(reflectionsLayout, Math.min(App.getAppContext().getResources().getDisplayMetrics().widthPixels,
					App.getAppContext().getResources().getDisplayMetrics().heightPixels));
			
			final LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false) {
				@Override
				protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
					
					// Default spacing is used only while a scroll is heading for a target
					// position.
					if (state.hasTargetScrollPosition()) {
						super.calculateExtraLayoutSpace(state, extraLayoutSpace);
					} else {
						// lay out one screen width ahead so the next page is ready
						extraLayoutSpace[0] = 0;
						// Index 1 is the end side of a horizontal layout, so the page to the right
						// gets laid out in advance.
						extraLayoutSpace[1] = App.getAppContext().getResources().getDisplayMetrics().widthPixels;
					}
				}
			};
			
			reflections.setLayoutManager(layoutManager);
			
			final PagerSnapHelper snapHelper = new PagerSnapHelper();
			snapHelper.attachToRecyclerView(reflections);
			
			reflections.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
				
				@Override
				public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
				
				@Override
				public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
				
				// Returning false only observes touches, so swipes and taps still reach the pager
				// and its children. If no parent list is found, the delayed hide is skipped and
				// the buttons stay shown.
				@Override
				public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
					
					switch (e.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
							showNavigationButtons();
							break;
						case MotionEvent.ACTION_UP:
							delayedHideNavigationButtons(getParentRecyclerView());
							break;
					}

					return false;
				}
			});
			
			reflections.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					
					// Once the pager settles, item.position is updated only when it moves to a
					// real, non-progress page, and then the buttons flash.
					if (newState == RecyclerView.SCROLL_STATE_IDLE) {
						
						View snapView = snapHelper.findSnapView(layoutManager);
						if (snapView == null) {
							return;
						}

						int position = layoutManager.getPosition(snapView);
						
						if (item != null && position >= 0 && position < item.list.size()
								&& !item.list.get(position).isProgress()) {
							if (item.position != position) {
								item.position = position;
								showNavigationButtons();
								delayedHideNavigationButtons(getParentRecyclerView());
							}
						}
						
						
						if (item != null && position >= 0 && position < item.list.size()) {
							Reflection reflection = item.list.get(position).reflection;

							if (AudioPlayerService.isPlaying()
									&& AudioPlayerService.getAudioType() == 0) {
								// A reflection with a zero created_at never pauses playback, and
								// neither does one without a voice note id.
								if (reflection.created_at != 0) {
									if (!TextUtils.isEmpty(reflection.voice_note_id) && !TextUtils.equals(AudioPlayerService.getVoiceNoteId(), reflection.voice_note_id)) {
										AudioPlayerService.pause();
									}
								}
							}
						}
					}
				}
			});
			
			description.setTypes(0);
			description.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (mListener == null || item == null) {
						return;
					}
					
					mListener.onRayTitleClick(item);
				}
			});
			description.setOnTagClickListener(new CustomTextView.OnTagClickListener() {
				
				@Override
				public void onClick(View view, TextTag tag) {
					if (mListener == null) {
						return;
					}
					
					mListener.onTagClick(tag);
				}
			});
			btnShowRay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (mListener == null || item == null) {
						return;
					}
					
					mListener.onRayTitleClick(item);
				}
			});
			btnAscending.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener == null || item == null) {
						return;
					}
					
					mListener.onAscendingClick(item);
				}
			});
			btnPrevious.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					if (item == null) {
						return;
					}
					
					// With snapping, the first visible position is normally the current page; at
					// page 0 the target is -1, which fails the range check, so nothing scrolls.
					int firstPosition = layoutManager.findFirstVisibleItemPosition();
					int position = firstPosition - 1;
					if (position >= 0 && position < item.list.size()) {
						reflections.smoothScrollToPosition(position);
					}
				}
			});
			btnNext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (item == null) {
						return;
					}

					// On the last page the target equals the list size and is ignored.
					int firstPosition = layoutManager.findFirstVisibleItemPosition();
					int position = firstPosition + 1;
					if (position >= 0 && position < item.list.size()) {
						reflections.smoothScrollToPosition(position);
					}
				}
			});
		}
	
		/**
		 * Walks up the view parents to the nearest enclosing RecyclerView, the outer list, which
		 * is the target of the delayed hide; returns null when the row is detached.
		 */
		private RecyclerView getParentRecyclerView() {
			ViewParent viewParent = reflections.getParent();
			while (viewParent != null) {
				if (viewParent instanceof RecyclerView) {
					return (RecyclerView)viewParent;
				}
				viewParent = viewParent.getParent();
			}
			return null;
		}
		
		/**
		 * Because the handler is shared, this cancels a pending fade for all rows, not just this
		 * one.
		 */
		public void showNavigationButtons() {
			mHandler.removeCallbacksAndMessages(null);
			updateNavigationButtons();
		}
		
		public void updateNavigationButtons() {
			LinearLayoutManager layoutManager = (LinearLayoutManager)reflections.getLayoutManager();
			if (layoutManager != null) {
				int index = layoutManager.findFirstVisibleItemPosition();
				// With five entries, "previous" shows for pages 1 to 4, and "next" shows for pages
				// 0 to 3 and for page 4 only while item.ready is false; neither shows on a
				// progress entry.
				Utils.animateView(btnPrevious, item != null && index > 0 && index < item.list.size() && !item.list.get(index).isProgress());
				// on the last page "next" stays visible while more items can still be loaded
				Utils.animateView(btnNext, item != null && index >= 0 && (index < item.list.size() - 1 && !item.list.get(index).isProgress() || index == item.list.size() - 1 && !item.list.get(index).isProgress() && !item.ready));
			}
		}
	}
}
