/*
 * Loads a paged list into a shared ArrayList that backs either a RecyclerView adapter or a pager
 * adapter. Scrolling within mThreshold items of the end, or swiping out past the current pager
 * page, calls fetchNext. fetchNext starts at most one request at a time through the subclass's
 * doFetch for page mPage, then shows a placeholder progress item. onFetchEnd drops that
 * placeholder and, on success, merges results by key, advances mPage and marks the end when a page
 * comes back short. refresh resets to page 0, so the next successful result replaces the whole
 * list.
 */
package com.melmero.reflective;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * T must have a no-argument constructor reachable by Class.newInstance, because progress
 * placeholders are built from mClass.
 */
public abstract class ListFetcher<T extends BaseListItem>
{
    /**
     * Called with true when a fetch starts showing progress and with false whenever progress items
     * are removed, including after a cancelled or failed fetch.
     */
    public interface OnFetchListener
    {
        void onProgressStateChange( boolean active );
    }

    /**
     * Returns the task started for the given zero-based page; returning null means nothing
     * started, mTask stays null and a later fetchNext can retry.
     */
    @SuppressWarnings({"rawtypes"})
    public abstract AsyncTask doFetch( int page );

    /**
     * NEXT is set only by a pager swipe-out, so that the next data change moves the pager to the
     * item after mScrollId.
     */
    private enum ScrollDirection
    {
        NONE,
        NEXT
    }

    private final String TAG = getClass().getSimpleName();

    private Class<T>                                mClass;
    /**
     * Shared with the adapter and changed in place, so every change here must be followed by a
     * notify call.
     */
    private ArrayList<T>                            mList;
    private RecyclerView.Adapter                    mAdapter;
    @SuppressWarnings("FieldCanBeLocal")
    private RecyclerView.OnScrollListener           mScrollListener;
    private CustomViewPager                         mViewPager;
    private androidx.viewpager.widget.PagerAdapter  mPagerAdapter;
    @SuppressWarnings("FieldCanBeLocal")
    private ViewPager.OnPageChangeListener          mPageChangeListener;
    private int                                     mPageSize;
    private int                                     mThreshold;
    /**
     * Next page to request; while it is 0, a successful result clears the list first.
     */
    private int                                     mPage;
    private boolean                                 mEndOfList;
    @SuppressWarnings("rawtypes")
    private AsyncTask                               mTask;
    private OnFetchListener                         mListener;
    private boolean                                 mDisplayInitialProgress = true;
    private ScrollDirection                         mScrollDirection;
    private int                                     mScrollId;

    @SuppressWarnings("unused")
    public ListFetcher( Class<T> clazz, ArrayList<T> list, RecyclerView.Adapter adapter, RecyclerView rv, int pageSize, int threshold )
    {
        mClass     = clazz;
        mList      = list;
        mAdapter   = adapter;
        mPageSize  = pageSize;
        mThreshold = threshold;

        mScrollListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled( @NonNull RecyclerView recyclerView, int dx, int dy )
            {
                super.onScrolled( recyclerView, dx, dy );

                if ( !(recyclerView.getLayoutManager() instanceof LinearLayoutManager) ) return;
                // Ignores scrolls after the RecyclerView has been given a different adapter than
                // the one this fetcher fills.
                if ( recyclerView.getAdapter() != mAdapter ) return;

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                if ( lastVisibleItemPosition == RecyclerView.NO_POSITION ) return;

                // With 20 items, threshold 5 and last visible position 15, 20 <= 20 holds and the
                // next page is requested; at position 14 it does not.
                if ( layoutManager.getItemCount() <= lastVisibleItemPosition + mThreshold ) fetchNext();
            }
        };

        if ( rv != null ) initRecyclerView( rv );
    }

    public ListFetcher( Class<T> clazz, ArrayList<T> list, androidx.viewpager.widget.PagerAdapter adapter, CustomViewPager vp, int pageSize, int threshold )
    {
        mClass       = clazz;
        mList        = list;
        mPagerAdapter = adapter;
        mViewPager   = vp;
        mPageSize    = pageSize;
        mThreshold   = threshold;

        mPageChangeListener = new ViewPager.OnPageChangeListener()
        {
            // Last idle position handled; it keeps repeated idle events on the same page from
            // refetching, and -1 means none yet.
            private int mPosition = -1;

            @Override
            public void onPageScrolled( int i, float v, int i1 )
            {
            }

            @Override
            public void onPageSelected( int position )
            {
            }

            @Override
            public void onPageScrollStateChanged( int state )
            {
                if ( state != ViewPager.SCROLL_STATE_IDLE ) return;

                if ( mPagerAdapter == null ) return;

                int position = mViewPager.getPosition();
                if  ( mPosition == position ) return;

                mPosition = position;
                if ( position < 0 ) return;

                // With 10 pages and threshold 3, position 7 gives 10 > 10, which is false, so it
                // fetches; position 6 gives 10 > 9 and returns.
                if ( mPagerAdapter.getCount() > position + mThreshold ) return;

                // Clears any pending swipe-out move so a plain page settle doesn't jump the pager.
                mScrollDirection = ScrollDirection.NONE;
                fetchNext();
            }
        };

        initViewPager();
    }

    public void initRecyclerView( RecyclerView rv )
    {
        // Removing before adding lets this be called repeatedly without registering the listener
        // twice.
        rv.removeOnScrollListener( mScrollListener );
        rv.addOnScrollListener( mScrollListener );
    }

    public void initViewPager()
    {
        if ( mViewPager == null ) return;

        mViewPager.setOnSwipeOutListener( new CustomViewPager.OnSwipeOutListener()
        {
            @Override
            public void onSwipeOutStart()
            {
            }

            @Override
            public void onSwipeOutEnd()
            {
                int position = mViewPager.getPosition();
                if ( position < 0    ) return;
                if ( position >= mList.size() ) return;

                mScrollDirection = ScrollDirection.NEXT;
                // Remembers which item the user swiped out from; notifyDataSetChanged uses this id
                // to advance once new items arrive.
                mScrollId        = mList.get( position ).getItemId();

                fetchNext();
            }
        } );

        mViewPager.removeOnPageChangeListener( mPageChangeListener );
        mViewPager.addOnPageChangeListener   ( mPageChangeListener );
    }

    public void setListener( OnFetchListener listener )
    {
        mListener = listener;
    }

    @SuppressWarnings("unused")
    public void setAdapter( RecyclerView.Adapter adapter )
    {
        mAdapter = adapter;
    }

    @SuppressWarnings("unused")
    public void setDisplayInitialProgress( boolean active )
    {
        mDisplayInitialProgress = active;
    }

    public void fetchNext()
    {
        if ( mEndOfList       ) return;
        // Only one fetch at a time; calls made while one is running are dropped rather than
        // queued.
        if ( mTask != null    ) return;

        mTask = doFetch( mPage );
        if ( mTask == null ) return;

        // The placeholder is added later on the app handler, which is why addProgressItem must
        // check mTask again.
        App.getAppHandler().post( new Runnable()
        {
            @Override
            public void run()
            {
                addProgressItem();
            }
        } );
    }

    @SuppressWarnings("unused")
    public void refresh()
    {
        mPage            = 0;
        mEndOfList       = false;
        mScrollDirection = ScrollDirection.NONE;

        if ( mTask != null )
        {
            // The cancelled task may still report back; onFetchEnd then sees a task other than
            // mTask and marks the result CANCEL.
            mTask.cancel( true );
            mTask = null;

            removeProgressItem();
        }

        fetchNext();
    }

    public void onFetchEnd( RESTObject obj, T[] model )
    {
        if ( mTask != null )
        {
            // A result with no task attached is accepted; one whose task isn't the current mTask
            // belongs to an earlier request and is forced to CANCEL so it is ignored below.
            if ( !obj.hasAsyncTask() || obj.checkAsyncTask( mTask ) )
            {
                mTask = null;
            }
            else
            {
                obj.setResult( RESTClient.RESTResult.CANCEL );
            }
        }

        // Progress is removed for every result, so the spinner ends even on failure or
        // cancellation.
        removeProgressItem();

        if ( obj.getResult() != RESTClient.RESTResult.SUCCESS ) return;

        boolean listChanged = false;
        // First page after a refresh: the old contents are replaced rather than appended to.
        if ( mPage == 0  && mList.size() != 0 )
        {
            mList.clear();
            listChanged = true;
        }

        // With page size 20, a reply of 12 items marks the end; an empty reply does too whenever
        // the page size is positive.
        if ( model.length < mPageSize ) mEndOfList = true;

        if ( model.length != 0 )
        {
            for ( T m : model )
            {
                // Items with a matching key are replaced in place and new ones are appended, so
                // overlapping pages don't create duplicates.
                int i = findItem( m );
                if ( i == -1 )
                    mList.add( m );
                else
                    mList.set( i, m );
            }

            // The page advances only when items arrived, so an empty reply leaves mPage unchanged.
            ++mPage;
            listChanged = true;
        }

        if ( listChanged ) notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    public void setItem( T model )
    {
        // Updates only an item already present; an unknown key is ignored.
        int i = findItem( model );
        if  ( i == -1 ) return;

        mList.set( i, model );
        if ( mAdapter != null ) mAdapter.notifyItemChanged( i );
    }

    @SuppressWarnings("WeakerAccess")
    public int findItem( T model )
    {
        // Linear scan by key; returns the first match, or -1 when none matches.
        for ( int i = 0; i < mList.size(); ++i )
        {
            if ( mList.get( i ).isEqualKey( model ) ) return i;
        }

        return -1;
    }

    @SuppressWarnings("unused")
    public int getPage()
    {
        return mPage;
    }

    @SuppressWarnings("unused")
    public boolean getEndOfList()
    {
        return mEndOfList;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void notifyDataSetChanged()
    {
        if ( mAdapter != null ) mAdapter.notifyDataSetChanged();

        if ( mPagerAdapter == null ) return;
        mPagerAdapter.notifyDataSetChanged();

        // Only a swipe-out sets NEXT; it is cleared here so the move happens once.
        if ( mScrollDirection != ScrollDirection.NEXT )
        {
            return;
        }
        mScrollDirection = ScrollDirection.NONE;

        if ( mViewPager == null ) return;

        // Move to the item following the one the user swiped out from
        int i;
        for ( i = 0; i < mList.size(); ++i )
        {
            if ( mList.get( i ).getItemId() == mScrollId ) break;
        }
        // The swiped-from item is no longer in the list, so the pager stays put.
        if ( i == mList.size() ) return;

        ++i;
        // Stops when the swiped-from item is still the last one, for example when the fetch
        // returned nothing new.
        if ( i < 0 || i >= mList.size() ) return;

        mViewPager.setPosition( i, true );
    }

    private void addProgressItem()
    {
        // Posted when the fetch starts: an answer that came first has already ended it
        if ( mTask == null ) return;

        // Placeholders are added only in RecyclerView mode: on an empty list when initial progress
        // is enabled, or after a last item that isn't already a placeholder.
        if (mAdapter != null &&
            (( mList.size() == 0 && mDisplayInitialProgress ) ||
            ( mList.size() != 0 && !mList.get( mList.size() - 1 ).isProgress() )))
        {
            try
            {
                // If instantiation fails, the error is logged, no placeholder is added and the
                // listener is still told that progress is active.
                T model = mClass.newInstance();
                model.setProgress();
                mList.add( model );
                notifyDataSetChanged();
            }
            catch ( Exception e )
            {
                Log.e( TAG, e.toString(), e );
            }
        }

        if ( mListener != null ) mListener.onProgressStateChange( true );
    }

    private void removeProgressItem()
    {
        // Only RecyclerView mode ever adds placeholders, so only it needs them removed.
        if ( mAdapter != null )
        {
            boolean listChanged = false;

            // Walking backwards keeps each removal from shifting indices that are still to be
            // checked.
            for ( int i = mList.size() - 1; i >= 0; --i )
            {
                if ( !mList.get( i ).isProgress() ) continue;

                mList.remove( i );
                listChanged = true;
            }

            if ( listChanged ) notifyDataSetChanged();
        }

        if ( mListener != null ) mListener.onProgressStateChange( false );
    }
}
