/*
 * Shows reflections in a swipeable pager, in one of several modes chosen in onCreate from intent
 * extras: a news list, a glance list of per-ray news groups, a gallery list, a chat history, or
 * one ray's reflection list. ReflectionPagerAdapter and init read whichever list is non-null, in
 * the fixed order news, gallery, chat, then ray, so each mode must leave the lists of the earlier
 * modes null. News and glance modes ask for more data with local DATA_REQUEST broadcasts and merge
 * DATA_RESPONSE broadcasts through a receiver that onCreate registers and onDestroy unregisters.
 * Chat mode pages through a ListFetcher instead. Toolbar and overlay visibility follows mShow, and
 * a Handler runnable hides them after a configured interval.
 */
package com.melmero.reflective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also receives item clicks and order changes from the ray navigator shown in ray mode.
 */
public class ReflectionActivity extends AppCompatActivity implements RayNavigatorAdapter.OnItemClickListener, RayNavigatorFragment.OnModeChangeListener
{
  /**
   * Result extra set with RESULT_OK by reflectionDeleted, alongside the deleted REFLECTION_ID.
   */
  public static final String ARG_REFLECTION_DELETED = "REFLECTION_DELETED";

  private ReflectionPagerAdapter mAdapter;

  private Toolbar mToolbar;
  private View mProgress;
  private CustomViewPager mPager;
  private View mTopUILayout;
  private CustomTextView mDescription;
  private View mRayNavigatorLayout;
  private TextView mNoReflections;

  /**
   * Hides the UI when it runs; showUI posts it whenever the UI is shown and removes it when
   * hidden.
   */
  private Runnable mRunnable;

  private Ray mRay;
  private String mReflectionId;
  private ArrayList<NewsItem> mNewsItemList;
  private ArrayList<NewsGlanceItem> mNewsGlanceItemList;
  private NewsItem mNewsItem;
  private ArrayList<GalleryItem> mGalleryItemList;
  private GalleryItem mGalleryItem;
  private String mChatId;
  private ChatItem mChatItem;
  private ArrayList<ChatItem> mChatItemList;
  private ListFetcher<ChatItem> mChatItemFetcher;

  /**
   * True only when a ray with a non-empty id was passed or requested; it selects ray mode in init,
   * the navigator and back handling.
   */
  private boolean mIsRay;

  private Handler mHandler;
  private BroadcastReceiver mNotificationReceiver;

  /**
   * Gallery selection mode: swaps the menu for the select menu whose submit action returns the
   * current gallery item.
   */
  private boolean mShowSelect;
  /**
   * News mode opened with a REFLECTION_ID: data comes through type 2 requests, and the adapter is
   * attached only after the first response.
   */
  private boolean mMapPreview;
  /**
   * Current visibility state of the toolbar and overlays, applied by showUI.
   */
  private boolean mShow;
  /**
   * Ray id of the last primary page; when it changes, setPrimaryItem makes the new fragment glow
   * its controls.
   */
  private String mLastId;
  /**
   * Reflections modified in this screen, returned to the caller under "ITEMS" by
   * setupResultIntent.
   */
  private ArrayList<Reflection> mViewedReflections = new ArrayList<>();
  /**
   * Pending auto-scroll: after a swipe past an edge, processScrollPosition moves one page from
   * mScrollId once new data arrives, then resets this to NONE.
   */
  private ScrollDirection mScrollDirection = ScrollDirection.NONE;
  private String mScrollId;
  /**
   * Latest reflection per id from news responses and modifications, so fragments created later can
   * pick it up through getUpdatedReflection.
   */
  private HashMap<String, Reflection> mUpdatedReflections = new HashMap<>();
  /**
   * Ray id of the glance group that was opened before it was ready; rebuildNewsItemList ends its
   * range at that group.
   */
  private String mNotReadyItemId;
  /**
   * Set when a glance response is empty; fetchDataIfNeeded then makes no more forward requests.
   */
  private boolean mEndOfList;
  /**
   * Last reported progress state, rechecked by setPrimaryItem whenever the page changes.
   */
  private boolean mInProgress;

  /**
   * Request code for the login started from the sign-in dialog; onActivityResult matches on it.
   */
  private static final int REQ_SIGNIN = 9001;
  private SignInHelper.EventListener mSignInHelperListener;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reflection);

    mToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    Utils.setupToolbar(this);

    // While the overflow menu is open the auto-hide timer is stopped, and closing it restarts the
    // timer; the setting is multiplied by 1000 because postDelayed takes milliseconds.
    getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener()
    {
      @Override
      public void onMenuVisibilityChanged(boolean visible)
      {
        if (visible)
          mHandler.removeCallbacks(mRunnable);
        else
          mHandler.postDelayed(mRunnable, 1000 * Settings.getInt("UI.uiHideInterval"));
      }
    });

    mProgress = findViewById(R.id.progress);

    mPager = findViewById(R.id.pager);
    mTopUILayout = findViewById(R.id.top_ui_layout);
    mDescription = findViewById(R.id.description);
    mRayNavigatorLayout = findViewById(R.id.ray_navigator_layout);
    mNoReflections = findViewById(R.id.no_reflections);

    mHandler = new Handler();
    mRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        mShow = false;
        showUI();
      }
    };

    // Registered in onResume and removed in onPause, so the sign-in dialog can only appear while
    // this screen is in front.
    mSignInHelperListener = new SignInHelper.EventListener()
    {
      @Override
      public void onThresholdReached()
      {
        SignInDialog.show(ReflectionActivity.this, 1,
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              Utils.login(ReflectionActivity.this, REQ_SIGNIN);
            }
          });
      }
    };

    mAdapter = new ReflectionPagerAdapter(getSupportFragmentManager());

    Intent intent = getIntent();

    // Every extra is read here, but only the first non-null list in the chain below decides the
    // mode.
    mRay = (Ray)intent.getSerializableExtra("RAY");
    mReflectionId = intent.getStringExtra("REFLECTION_ID");
    mNewsItemList = (ArrayList<NewsItem>)BundleHelper.getSerializableExtra(intent, "NEWS_ITEM_LIST");
    mNewsGlanceItemList = (ArrayList<NewsGlanceItem>)BundleHelper.getSerializableExtra(intent, "NEWS_GLANCE_ITEM_LIST");
    mNewsItem = (NewsItem)intent.getSerializableExtra("NEWS_ITEM");
    mGalleryItemList = (ArrayList<GalleryItem>)BundleHelper.getSerializableExtra(intent, "GALLERY_ITEM_LIST");
    mGalleryItem = (GalleryItem)intent.getSerializableExtra("GALLERY_ITEM");
    mChatId = intent.getStringExtra("CHAT_ID");
    mChatItem = (ChatItem)intent.getSerializableExtra("CHAT_ITEM");
    mShowSelect = intent.getBooleanExtra("SHOW_SELECT", false);

    // Without a passed Ray, a Ray is built from RAY_ID and fetched; in that case init and
    // displayUI run from the fetch callback, and on error only a snackbar shows and the pager
    // keeps no adapter.
    if (mRay != null)
      mIsRay = !TextUtils.isEmpty(mRay.id);
    else
    {
      mRay = new Ray();
      mRay.id = intent.getStringExtra("RAY_ID");
      mIsRay = !TextUtils.isEmpty(mRay.id);
      if (mIsRay)
      {
        mProgress.setVisibility(View.VISIBLE);
        mRay.get(this, new RESTClient.OnResultListener()
        {
          @Override
          public void onFinish(RESTObject obj)
          {
            mProgress.setVisibility(View.GONE);
            switch (obj.getResult())
            {
              case SUCCESS:
                init();
                displayUI();
                break;
              case ERROR:
                Utils.showSnackbar(mProgress, obj.getError());
                break;
            }
          }
        });
      }
    }

    if (mNewsItemList != null)
    {
      // A placeholder NewsItem holding only the reflection id lets init, run after the first
      // response, find the starting page with findNewsItem.
      mMapPreview = !TextUtils.isEmpty(mReflectionId);
      if (mMapPreview)
      {
        mNewsItem = new NewsItem();
        mNewsItem.reflection.id = mReflectionId;
      }
      else
        init();

      // Swiping past the last page records the current reflection with NEXT, so once the requested
      // data arrives processScrollPosition moves one page forward.
      mPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener()
      {
        @Override
        public void onSwipeOutStart()
        {
        }

        @Override
        public void onSwipeOutEnd()
        {
          int position = mPager.getPosition();
          if (position >= 0 && position < mNewsItemList.size())
          {
            mScrollDirection = ScrollDirection.NEXT;
            mScrollId = mNewsItemList.get(position).reflection.id;
            if (mMapPreview)
              broadcastDataRequestMapPreview(false);
            else
              broadcastDataRequest();
          }
        }
      });
      // Prefetch when the pager settles within six pages of the end; for example, with 10 items,
      // settling on position 4 gives 10 <= 10 and sends a request. The direction is set to NONE so
      // the response does not move the pager.
      mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
      {
        // Starts at -1 so the first settle always counts as a new position.
        int mPosition = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
          if (state == ViewPager.SCROLL_STATE_IDLE)
          {
            int position = mPager.getPosition();
            if (mPosition != position)
            {
              mPosition = position;
              if (position >= 0)
              {
                if (mAdapter.getCount() <= position + 6)
                {
                  mScrollDirection = ScrollDirection.NONE;
                  if (mMapPreview)
                    broadcastDataRequestMapPreview(false);
                  else
                    broadcastDataRequest();
                }
              }
            }
          }
        }
      });

      mNotificationReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          // Only responses of type 2 in map preview, or type 0 otherwise, are handled; any other
          // type is ignored.
          if (intent.getIntExtra("DATA_RESPONSE_TYPE", -1) != (mMapPreview ? 2 : 0))
            return;

          String action = intent.getAction();
          if ("com.melmero.reflective.DATA_RESPONSE".equals(action))
          {
            ArrayList<NewsItem> list = (ArrayList<NewsItem>)BundleHelper.getSerializableExtra(intent, "NEWS_ITEM_LIST");
            // Items already present by key are replaced and their reflection is pushed to live
            // fragments; new keys are appended. Then the adapter is refreshed and any pending
            // scroll is applied.
            if (list != null && list.size() != 0)
            {
              for (NewsItem item : list)
              {
                int index = findNewsItem(item);
                if (index == -1)
                  mNewsItemList.add(item);
                else
                {
                  mNewsItemList.set(index, item);
                  updateFragmentViews(item.reflection);
                }
              }
              notifyDataSetChanged();
              processScrollPosition();
            }
            // In map preview the adapter is still detached after the first response, so init and
            // displayUI run once here; afterwards getAdapter is non-null and this block is
            // skipped.
            if (mMapPreview && mPager.getAdapter() == null)
            {
              init();
              displayUI();
            }
          }
          else if ("com.melmero.reflective.PROGRESS_STATE_CHANGE".equals(action))
            doOnProgressStateChange(intent.getBooleanExtra("IN_PROGRESS", false));
        }
      };
      IntentFilter intentFilter = new IntentFilter("com.melmero.reflective.DATA_RESPONSE");
      intentFilter.addAction("com.melmero.reflective.PROGRESS_STATE_CHANGE");
      LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, intentFilter);

      // Map preview starts loading with an initial type 2 request; until it is answered the screen
      // has no pages.
      if (mMapPreview)
        broadcastDataRequestMapPreview(true);
    }
    else if (mNewsGlanceItemList != null)
    {
      // Glance mode turns the opened ray's group and its ready neighbours into a flat news list;
      // mNewsItem must be non-null because its ray id is read below.
      mNewsItemList = new ArrayList<>();

      // If the opened group is not ready yet, its ray id is remembered so that rebuildNewsItemList
      // keeps it in the range.
      for (NewsGlanceItem glanceItem : mNewsGlanceItemList)
      {
        if (TextUtils.equals(glanceItem.ray.id, mNewsItem.ray.id))
        {
          if (!glanceItem.ready)
            mNotReadyItemId = glanceItem.ray.id;
          break;
        }
      }

      // The opened item seeds the list because rebuildNewsItemList anchors on the ray of the first
      // item; no notify is done because the adapter is attached only by init below.
      mNewsItemList.add(mNewsItem);
      rebuildNewsItemList(false);

      init();

      // Swiping before the first page fetches backwards, and swiping past the last page fetches
      // forwards, each remembering the current reflection for the auto-scroll.
      mPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener()
      {
        @Override
        public void onSwipeOutStart()
        {
          int position = mPager.getPosition();
          if (position >= 0 && position < mNewsItemList.size())
          {
            mScrollDirection = ScrollDirection.PREVIOUS;
            mScrollId = mNewsItemList.get(position).reflection.id;
            fetchDataIfNeeded(false);
          }
        }

        @Override
        public void onSwipeOutEnd()
        {
          int position = mPager.getPosition();
          if (position >= 0 && position < mNewsItemList.size())
          {
            mScrollDirection = ScrollDirection.NEXT;
            mScrollId = mNewsItemList.get(position).reflection.id;
            fetchDataIfNeeded(true);
          }
        }
      });
      mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
      {
        int mPosition = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
          // The direction comes from comparing the settled position with the previous one; the
          // first settle, with mPosition -1, counts as neither direction.
          if (state == ViewPager.SCROLL_STATE_IDLE)
          {
            boolean forward = false;
            boolean backward = false;

            int position = mPager.getPosition();
            int lastPosition = mPosition;
            if (lastPosition != -1 && position > lastPosition)
            {
              forward = true;
              backward = false;
            }
            else if (lastPosition != -1 && position < lastPosition)
            {
              backward = true;
              forward = false;
            }
            if (mPosition != position)
            {
              mPosition = position;
              if (position >= 0)
              {
                // Forward prefetch within six pages of the end; backward prefetch when within the
                // first six pages, for example position 3 gives 4 <= 6.
                if (forward && mAdapter.getCount() <= position + 6)
                {
                  mScrollDirection = ScrollDirection.NONE;
                  fetchDataIfNeeded(true);
                }

                if (backward && position + 1 <= 6)
                {
                  mScrollDirection = ScrollDirection.NONE;
                  fetchDataIfNeeded(false);
                }
              }
            }
          }
        }
      });

      mNotificationReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          // Glance mode handles only responses of type 1.
          if (intent.getIntExtra("DATA_RESPONSE_TYPE", -1) != 1)
            return;

          String action = intent.getAction();
          if ("com.melmero.reflective.DATA_RESPONSE".equals(action))
          {
            // A glance list response merges groups by key. An empty list marks the end, so no more
            // forward requests are made.
            if (BundleHelper.hasExtra(intent, "NEWS_GLANCE_ITEM_LIST"))
            {
              ArrayList<NewsGlanceItem> list = (ArrayList<NewsGlanceItem>)BundleHelper.getSerializableExtra(intent, "NEWS_GLANCE_ITEM_LIST");
              if (list.size() != 0)
              {
                for (NewsGlanceItem item : list)
                {
                  int index = findNewsGlanceItem(item);
                  if (index == -1)
                    mNewsGlanceItemList.add(item);
                  else
                    mNewsGlanceItemList.set(index, item);
                }

                // Rebuilding with the direction set to NONE keeps processScrollPosition from
                // consuming the pending scroll now; it is restored so the later news response for
                // the next group can still apply it.
                ScrollDirection scrollDirection = mScrollDirection;
                mScrollDirection = ScrollDirection.NONE;
                rebuildNewsItemList(true);
                mScrollDirection = scrollDirection;

                // After new groups arrive, the first group that is not ready after the current one
                // is requested.
                fetchDataIfNeeded(true);
              }
              else
                mEndOfList = true;
            }
            else if (BundleHelper.hasExtra(intent, "NEWS_ITEM_LIST"))
            {
              // A news response holds one ray's items: its glance group becomes ready with exactly
              // these items, and the not-ready marker is cleared if it was that ray.
              ArrayList<NewsItem> newsItemList = (ArrayList<NewsItem>)BundleHelper.getSerializableExtra(intent, "NEWS_ITEM_LIST");
              if (newsItemList.size() != 0)
              {
                String rayId = newsItemList.get(0).ray.id;
                if (TextUtils.equals(rayId, mNotReadyItemId))
                  mNotReadyItemId = null;

                for (NewsGlanceItem glanceItem : mNewsGlanceItemList)
                {
                  if (TextUtils.equals(glanceItem.ray.id, rayId))
                  {
                    glanceItem.ready = true;
                    glanceItem.list.clear();
                    for (NewsItem item : newsItemList)
                      glanceItem.list.add(item);
                    break;
                  }
                }

                rebuildNewsItemList(true);
              }
            }
          }
          else if ("com.melmero.reflective.PROGRESS_STATE_CHANGE".equals(action))
            doOnProgressStateChange(intent.getBooleanExtra("IN_PROGRESS", false));
        }
      };
      IntentFilter intentFilter = new IntentFilter("com.melmero.reflective.DATA_RESPONSE");
      intentFilter.addAction("com.melmero.reflective.PROGRESS_STATE_CHANGE");
      LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, intentFilter);
    }
    else if (mGalleryItemList != null)
      init();
    else  if (mChatItem != null)
    {
      // Chat mode lays pages out in reverse, and ListFetcher fills mChatItemList in pages and
      // refreshes the adapter.
      mPager.setReverseLayout(true);

      mChatItemList = new ArrayList<>();

      mChatItemFetcher = (new ListFetcher<ChatItem>(ChatItem.class, mChatItemList, mAdapter, mPager, 20, 6)
      {
        @Override
        public AsyncTask doFetch(int offset)
        {
          return App.getDbClient().chatList(ReflectionActivity.this, mChatId, true, offset,
            new DbClient.OnChatListListener()
            {
              @Override
              public void onFinish(RESTObject obj, ChatItem[] items)
              {
                // onFetchEnd runs first so that the fetcher's item list and end-of-list state are
                // current before the checks below.
                mChatItemFetcher.onFetchEnd(obj, items);
                switch (obj.getResult())
                {
                  case SUCCESS:
                    if (mPager.getAdapter() == null)
                    {
                      // keep fetching until the requested chat item is loaded or the list ends
                      if (!mChatItemFetcher.getEndOfList() &&
                        mChatItemFetcher.findItem(mChatItem) == -1)
                        mChatItemFetcher.fetchNext();
                      else
                      {
                        init();
                        displayUI();
                      }
                    }
                    break;

                  case ERROR:
                    Utils.showSnackbar(mProgress, obj.getError());
                    break;
                }
              }
            });
        }
      });
      mChatItemFetcher.setListener(new ListFetcher.OnFetchListener()
      {
        @Override
        public void onProgressStateChange(boolean inProgress)
        {
          doOnProgressStateChange(inProgress);
        }
      });
      // Starts the first fetch; init runs from the callback above.
      mChatItemFetcher.refresh();
    }
    else if (mIsRay && mRay.creator_id != 0)
      init();

    mDescription.setTypes(0);
    // Tags tapped in the ray description are handled by Utils.performTagClick.
    mDescription.setOnTagClickListener(new CustomTextView.OnTagClickListener()
    {
      @Override
      public void onClick(View view, TextTag tag)
      {
        Utils.performTagClick(ReflectionActivity.this, tag);
      }
    });

    // Toggles the UI only when the pager has no adapter or no pages; returning false lets the
    // pager still handle the touch.
    mPager.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent event)
      {
        PagerAdapter adapter = mPager.getAdapter();
        if (adapter != null && adapter.getCount() != 0)
          return false;

        toggleUI();
        return false;
      }
    });

    // The navigator is shown only in ray mode, where an interaction inside it shows the UI again
    // and restarts the auto-hide timer.
    mRayNavigatorLayout.setVisibility(mIsRay ? View.VISIBLE : View.GONE);

    if(mIsRay)
    {
      RayNavigatorFragment fragment = (RayNavigatorFragment)getSupportFragmentManager().findFragmentById(R.id.ray_navigator_container);
      fragment.setOnInteractionListener(new RayNavigatorFragment.OnInteractionListener()
      {
        @Override
        public void onInteraction()
        {
          displayUI();
        }
      });
    }
  }

  @Override
  public void onDestroy()
  {
    // Removes the pending hide runnable so it cannot touch views after destruction; only the news
    // and glance modes registered a receiver.
    mHandler.removeCallbacksAndMessages(null);

    if (mNotificationReceiver != null)
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);

    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The select menu replaces the normal actions only for gallery selection mode.
    if (mGalleryItemList != null && mShowSelect)
      getMenuInflater().inflate(R.menu.select, menu);
    else
    {
      getMenuInflater().inflate(R.menu.reflection_actions, menu);

      getMenuInflater().inflate(R.menu.reflection_edit_actions,
        menu.findItem(R.id.action_edit_menu).getSubMenu());

      getMenuInflater().inflate(R.menu.inappropriate_content,
        menu.findItem(R.id.action_new_complaint).getSubMenu());

      // The current fragment enables the actions that apply to its reflection; with no fragment
      // yet, the actions are hidden.
      ReflectionFragment fragment = (ReflectionFragment)mAdapter.getCurrentFragment();
      if (fragment == null)
        ReflectionFragment.menuHide(menu);
      else
        fragment.menuUpdate(menu);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        onBackPressed();
        return true;

      case R.id.action_submit:
      {
        int position = mPager.getPosition();
        // Returns the gallery item on the current page; if the position is out of range the action
        // is consumed and nothing happens.
        if (position >= 0 && position < mGalleryItemList.size())
        {
          Intent intent = new Intent();
          intent.putExtra("GALLERY_ITEM", mGalleryItemList.get(position));
          setResult(RESULT_OK, intent);
          finish();
        }
        return true;
      }

      // Reflection actions and complaint categories are forwarded to the current fragment and
      // consumed even when there is none.
      case R.id.action_edit:
      case R.id.action_voice_notes:
      case R.id.action_save_to_gallery:
      case R.id.action_can_share:
      case R.id.action_send_to_application:
      case R.id.action_delete:
      case R.id.action_content_child:
      case R.id.action_content_sexual:
      case R.id.action_content_rights:
      case R.id.action_content_violent:
      case R.id.action_content_animal:
      case R.id.action_content_hateful:
      case R.id.action_content_terrorism:
      case R.id.action_content_illegal:
      case R.id.action_content_harmful:
      case R.id.action_content_spam:
      {
        ReflectionFragment fragment = (ReflectionFragment)mAdapter.getCurrentFragment();
        if (fragment != null)
          fragment.menuAction(item.getItemId());
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed()
  {
    // Announces which reflection was open when closing: close type 0 with the navigator's order
    // for a ray, or type 1 with the news item's ray and reflection. The ray case sends only when
    // the navigator is initialized, with an empty id if the position is out of range.
    if (mIsRay)
    {
      RayNavigatorFragment fragment = (RayNavigatorFragment)getSupportFragmentManager().findFragmentById(R.id.ray_navigator_container);
      if(fragment != null && fragment.isInitialized())
      {
        int position = mPager.getPosition();
        String reflectionId = position >= 0 && position < mRay.reflections_list.length ? mRay.reflections_list[position].reflection_id : "";

        Intent intent = new Intent("com.melmero.reflective.REFLECTION_CLOSED");
        intent.putExtra("RAY_ID", mRay.id);
        intent.putExtra("REFLECTION_ID", reflectionId);
        intent.putExtra("ASCENDING", fragment.getAscending());
        intent.putExtra("REFLECTION_CLOSE_TYPE", 0);
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
      }
    }
    else if (mNewsItemList != null)
    {
      int position = mPager.getPosition();
      if (position >= 0 && position < mNewsItemList.size())
      {
        NewsItem newsItem = mNewsItemList.get(position);
        Intent intent = new Intent("com.melmero.reflective.REFLECTION_CLOSED");
        intent.putExtra("RAY_ID", newsItem.ray.id);
        intent.putExtra("REFLECTION_ID", newsItem.reflection.id);
        intent.putExtra("REFLECTION_CLOSE_TYPE", 1);
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
      }
    }

    // Back always ends with RESULT_CANCELED, still carrying the ascending order and the modified
    // reflections.
    Intent intent = new Intent();
    setupResultIntent(intent);
    setResult(RESULT_CANCELED, intent);
    super.onBackPressed();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Refreshes the voice note state and shows the UI, which restarts the hide timer.
    updateVoiceNoteUI();
    displayUI();

    SignInHelper.addListener(mSignInHelperListener);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    SignInHelper.removeListener(mSignInHelperListener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQ_SIGNIN)
    {
      // Only a successful login with non-empty extras restarts MainActivity in a fresh task with
      // SIGNED_IN set.
      if (resultCode == RESULT_OK && data != null && data.getExtras().size() != 0)
      {
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.putExtra("SIGNED_IN", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    // On each touch-down, if the current fragment closes its payout layout, the event is consumed
    // so the same tap does not also act on the views below.
    if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
    {
      ReflectionFragment fragment = (ReflectionFragment)mAdapter.getCurrentFragment();
      if (fragment != null && fragment.hidePayoutLayout())
        return true;
    }

    return super.dispatchTouchEvent(ev);
  }

  /**
   * Removes the runnable before showUI posts it again, so there is only one pending hide.
   */
  public void displayUI()
  {
    mHandler.removeCallbacks(mRunnable);
    mShow = true;
    showUI();
  }

  /**
   * Reapplies the current state; when shown, the hide timer restarts.
   */
  public void updateUI()
  {
    if (mShow)
      displayUI();
    else
      showUI();
  }

  public void toggleUI()
  {
    mShow = !mShow;
    showUI();
  }

  public boolean isCurrentFragment(Fragment fragment)
  {
    return mAdapter.getCurrentFragment() == fragment;
  }

  /**
   * Applies mShow to the toolbar, the top layout and every fragment the adapter holds, then
   * schedules or cancels the hide.
   */
  private void showUI()
  {
    Utils.animateView(mToolbar, mShow);
    Utils.animateView(mTopUILayout, mShow);

    for (Fragment fragment : mAdapter.getFragments())
      ((ReflectionFragment)fragment).showUI(mShow);

    if (mShow)
      mHandler.postDelayed(mRunnable, 1000 * Settings.getInt("UI.uiHideInterval"));
    else
      mHandler.removeCallbacks(mRunnable);
  }

  /**
   * Linear search by isEqualKey; returns -1 when absent. The three methods below work the same way
   * on their own lists.
   */
  private int findNewsItem(NewsItem item)
  {
    for (int i = 0; i < mNewsItemList.size(); i++)
    {
      NewsItem cmp = mNewsItemList.get(i);
      if (cmp.isEqualKey(item))
        return i;
    }

    return -1;
  }

  private int findNewsGlanceItem(NewsGlanceItem item)
  {
    for (int i = 0; i < mNewsGlanceItemList.size(); i++)
    {
      NewsGlanceItem cmp = mNewsGlanceItemList.get(i);
      if (cmp.isEqualKey(item))
        return i;
    }

    return -1;
  }

  private int findGalleryItem(GalleryItem item)
  {
    for (int i = 0; i < mGalleryItemList.size(); i++)
    {
      GalleryItem cmp = mGalleryItemList.get(i);
      if (cmp.isEqualKey(item))
        return i;
    }

    return -1;
  }

  private int findChatItem(ChatItem item)
  {
    for (int i = 0; i < mChatItemList.size(); i++)
    {
      ChatItem cmp = mChatItemList.get(i);
      if (cmp.isEqualKey(item))
        return i;
    }

    return -1;
  }

  /**
   * Attaches the adapter for the active mode, jumps to the opened item when it is found, and shows
   * the empty label for an empty list; only ray mode shows a description.
   */
  private void init()
  {
    if (mNewsItemList != null)
    {
      mPager.setAdapter(mAdapter);

      int position = findNewsItem(mNewsItem);
      if (position != -1)
        mPager.setPosition(position);

      mDescription.setVisibility(View.GONE);
      mNoReflections.setVisibility(mNewsItemList.size() == 0 ? View.VISIBLE : View.GONE);
    }
    else if (mGalleryItemList != null)
    {
      mPager.setAdapter(mAdapter);

      int position = findGalleryItem(mGalleryItem);
      if (position != -1)
        mPager.setPosition(position);

      mDescription.setVisibility(View.GONE);
      mNoReflections.setVisibility(mGalleryItemList.size() == 0 ? View.VISIBLE : View.GONE);
    }
    else if (mChatItemList != null)
    {
      mPager.setAdapter(mAdapter);

      int position = findChatItem(mChatItem);
      if (position != -1)
        mPager.setPosition(position);

      mDescription.setVisibility(View.GONE);
      mNoReflections.setVisibility(mChatItemList.size() == 0 ? View.VISIBLE : View.GONE);
    }
    else if (mIsRay)
    {
      RayNavigatorFragment fragment = (RayNavigatorFragment)getSupportFragmentManager().findFragmentById(R.id.ray_navigator_container);
      // Uses the navigator's order once it is initialized, otherwise the ray's stored order.
      boolean ascending = fragment != null && fragment.isInitialized() ? fragment.getAscending() : mRay.ascending;

      mPager.setAdapter(mAdapter, ascending);

      if (fragment != null)
      {
        fragment.setAdapter(mRay, ascending);
        // The ASCENDING extra is applied once and then removed, so later init calls keep the
        // navigator's current order.
        if (getIntent().hasExtra("ASCENDING"))
        {
          fragment.setAscending(getIntent().getBooleanExtra("ASCENDING", false));
          getIntent().removeExtra("ASCENDING");
        }
      }

      int position = mRay.reflectionIdToIndex(mReflectionId);
      if (position != -1)
        mPager.setPosition(position);

      mDescription.setText(mRay.description);
      mDescription.setVisibility(TextUtils.isEmpty(mRay.description) ? View.INVISIBLE : View.VISIBLE);
      mNoReflections.setVisibility(mRay.reflections_list.length == 0 ? View.VISIBLE : View.GONE);
    }
  }

  public Ray getRay()
  {
    return mRay;
  }

  /**
   * Adds the navigator's order only in ray mode, plus the modified reflections in every case.
   */
  private void setupResultIntent(Intent intent)
  {
    RayNavigatorFragment fragment = (RayNavigatorFragment)getSupportFragmentManager().findFragmentById(R.id.ray_navigator_container);
    if(fragment != null && fragment.isInitialized() && mIsRay)
      intent.putExtra("ASCENDING", fragment.getAscending());

    intent.putExtra("ITEMS", mViewedReflections);
  }

  /**
   * Caches the reflection and updates only the first live fragment showing it; fragments created
   * later can read the cache.
   */
  private void updateFragmentViews(Reflection reflection)
  {
    mUpdatedReflections.put(reflection.id, reflection);

    for (Fragment fragment : mAdapter.getFragments())
    {
      ReflectionFragment reflectionFragment = (ReflectionFragment)fragment;
      if (reflectionFragment.getReflectionItem() != null && TextUtils.equals(reflectionFragment.getReflectionItem().getReflectionId(), reflection.id))
      {
        reflectionFragment.update(reflection);
        break;
      }
    }
  }

  public Reflection getUpdatedReflection(String reflectionId)
  {
    return mUpdatedReflections.get(reflectionId);
  }

  public void removeUpdatedReflection(String reflectionId)
  {
    mUpdatedReflections.remove(reflectionId);
  }

  /**
   * Replaces the reflection in the news list when present, records it for the result and refreshes
   * any fragment showing it.
   */
  public void reflectionModified(Reflection reflection)
  {
    if (mNewsItemList != null)
    {
      for (int i = 0; i < mNewsItemList.size(); i++)
      {
        NewsItem newsItem = mNewsItemList.get(i);
        if (TextUtils.equals(newsItem.reflection.id, reflection.id))
        {
          newsItem.reflection = reflection;
          mNewsItemList.set(i, newsItem);
          break;
        }
      }
    }

    putViewedReflection(reflection);

    updateFragmentViews(reflection);
  }

  /**
   * Finishes at once with RESULT_OK, the deleted flag and the id, plus the usual order and
   * modified items.
   */
  public void reflectionDeleted(String reflectionId)
  {
    Intent intent = new Intent();
    intent.putExtra(ARG_REFLECTION_DELETED, true);
    intent.putExtra("REFLECTION_ID", reflectionId);
    setupResultIntent(intent);
    setResult(RESULT_OK, intent);
    finish();
  }

  public void notifyDataSetChanged()
  {
    mAdapter.notifyDataSetChanged();
  }

  public void updateVoiceNoteUI()
  {
    ReflectionFragment fragment = (ReflectionFragment)mAdapter.getCurrentFragment();
    if (fragment != null)
      fragment.updateVoiceNoteUI();
  }

  public void glowDescription()
  {
    Utils.animateGlow(mDescription,
      ContextCompat.getColor(this, R.color.colorAccent),
      ContextCompat.getColor(this, R.color.red));
  }

  /**
   * Inserts by reflection id or replaces in place, so each id appears once and keeps its first
   * position.
   */
  public void putViewedReflection(Reflection reflection)
  {
    int index = -1;
    for (int i = 0; i < mViewedReflections.size(); i++)
    {
      if (TextUtils.equals(mViewedReflections.get(i).id, reflection.id))
      {
        index = i;
        break;
      }
    }
    if (index == -1)
      mViewedReflections.add(reflection);
    else
      mViewedReflections.set(index, reflection);
  }

  /**
   * Smooth-scrolls to the clicked navigator item if the ray contains it, then shows the UI.
   */
  @Override
  public void onClick(ReflectionId item)
  {
    int position = mRay.reflectionIdToIndex(item.reflection_id);
    if(position != -1)
      mPager.setPosition(position, true);
    displayUI();
  }

  @Override
  public void onAscendingChange(boolean ascending)
  {
    // Flips the page order to match the navigator's new ascending order.
    mPager.setReverseLayout(ascending);
  }

  private void doOnProgressStateChange(boolean inProgress)
  {
    mInProgress = inProgress;
    if (inProgress)
      showProgressIfNeeded();
    else
      mProgress.setVisibility(View.GONE);
  }

  /**
   * Shows the spinner only while nothing is attached or on the first or last page, where new data
   * appears; for example, with 5 pages that is positions 0 and 4.
   */
  private void showProgressIfNeeded()
  {
    PagerAdapter adapter = mPager.getAdapter();
    if (adapter == null)
      mProgress.setVisibility(View.VISIBLE);
    else
    {
      int position = mPager.getPosition();
      if (position == 0 || position == (adapter.getCount() - 1))
        mProgress.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Rebuilds the flat news list from the run of glance groups around the ray of its first item; if
   * the list is empty or that ray has no group, the list is left unchanged.
   */
  private void rebuildNewsItemList(boolean notifyDataSetChanged)
  {
    if (mNewsItemList.size() == 0)
      return;

    NewsItem newsItem = mNewsItemList.get(0);

    int start = -1;
    for (int i = 0; i < mNewsGlanceItemList.size(); i++)
    {
      if (TextUtils.equals(mNewsGlanceItemList.get(i).ray.id, newsItem.ray.id))
      {
        start = i;
        break;
      }
    }
    if (start == -1)
      return;
    // extend the range backwards over the ready glance items
    while (true)
    {
      start--;
      if (start < 0 || !mNewsGlanceItemList.get(start).ready)
        break;
    }
    start++;

    // extend the range forwards over the ready glance items, up to and including the not-ready one
    int end = start;
    for (int i = start + 1; i < mNewsGlanceItemList.size(); i++)
    {
      NewsGlanceItem glanceItem = mNewsGlanceItemList.get(i);

      if (TextUtils.equals(glanceItem.ray.id, mNotReadyItemId))
      {
        end = i;
        break;
      }

      if (!glanceItem.ready)
        break;

      end = i;
    }

    // Group items are copied in group order, so the pager position stays meaningful only if the
    // range did not shift before the current page.
    mNewsItemList.clear();
    for (int i = start; i <= end; i++)
    {
      NewsGlanceItem glanceItem = mNewsGlanceItemList.get(i);
      for (NewsItem item : glanceItem.list)
        mNewsItemList.add(item);
    }

    if (notifyDataSetChanged)
    {
      notifyDataSetChanged();
      processScrollPosition();
    }
  }

  /**
   * Finds the group of the current page and requests data in the given direction. Forward: a ready
   * group requests the first later group that is not ready, or more groups with a type 0 request
   * if every later group is ready; a group that is not ready requests itself. Backward: requests
   * the nearest earlier group that is not ready, or nothing if all are ready.
   */
  private void fetchDataIfNeeded(boolean forward)
  {
    if (forward && mEndOfList)
      return;

    int position = mPager.getPosition();
    if (position < 0 || position >= mNewsItemList.size())
      return;

    NewsItem newsItem = mNewsItemList.get(position);

    int index = -1;
    for (int i = 0; i < mNewsGlanceItemList.size(); i++)
    {
      if (TextUtils.equals(mNewsGlanceItemList.get(i).ray.id, newsItem.ray.id))
      {
        index = i;
        break;
      }
    }
    if (index == -1)
      return;

    if (forward)
    {
      NewsGlanceItem glanceItem = mNewsGlanceItemList.get(index);
      if (glanceItem.ready)
      {
        for (int i = index + 1; i < mNewsGlanceItemList.size(); i++)
        {
          NewsGlanceItem item = mNewsGlanceItemList.get(i);
          if (!item.ready)
          {
            broadcastDataRequest(item.ray);
            return;
          }
        }
        broadcastDataRequest();
      }
      else
        broadcastDataRequest(glanceItem.ray);
      return;
    }

    for (int i = index - 1; i >= 0; i--)
    {
      NewsGlanceItem glanceItem = mNewsGlanceItemList.get(i);
      if (!glanceItem.ready)
      {
        broadcastDataRequest(glanceItem.ray);
        break;
      }
    }
  }

  /**
   * Without an adapter this returns before resetting, so the pending scroll survives until data is
   * attached; otherwise it steps one page from mScrollId and always clears the direction, even
   * when the id is not found or the step leaves the list.
   */
  private void processScrollPosition()
  {
    if (mPager.getAdapter() == null)
      return;

    if (mScrollDirection != ScrollDirection.NONE)
    {
      int index = -1;
      for (int i = 0; i < mNewsItemList.size(); i++)
      {
        if (TextUtils.equals(mNewsItemList.get(i).reflection.id, mScrollId))
        {
          index = i;
          break;
        }
      }
      if (index != -1)
      {
        index += mScrollDirection == ScrollDirection.NEXT ? 1 : -1;
        if (index >= 0 && index < mNewsItemList.size())
          mPager.setPosition(index, true);
      }

      mScrollDirection = ScrollDirection.NONE;
    }
  }

  /**
   * Type 0 asks for the next batch in general.
   */
  private void broadcastDataRequest()
  {
    Intent intent = new Intent("com.melmero.reflective.DATA_REQUEST");
    intent.putExtra("DATA_REQUEST_TYPE", 0);
    LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
  }

  /**
   * Type 1 asks for the items of one given ray.
   */
  private void broadcastDataRequest(Ray ray)
  {
    Intent intent = new Intent("com.melmero.reflective.DATA_REQUEST");
    intent.putExtra("DATA_REQUEST_TYPE", 1);
    intent.putExtra("RAY", ray);
    LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
  }

  /**
   * Type 2 is the map preview request; INITIAL is true only for the first request sent from
   * onCreate.
   */
  public void broadcastDataRequestMapPreview(boolean init)
  {
    Intent intent = new Intent("com.melmero.reflective.DATA_REQUEST");
    intent.putExtra("DATA_REQUEST_TYPE", 2);
    intent.putExtra("INITIAL", init);
    LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
  }

  private enum ScrollDirection
  {
    NONE,
    NEXT,
    PREVIOUS
  }

  /**
   * Pages come from whichever list is active in the mode order; returning null from saveState
   * means no page state is kept for restoration.
   */
  private class ReflectionPagerAdapter extends CustomFragmentStatePagerAdapter
  {
    private ReflectionFragment mCurrentFragment = null;
    private HashMap<String, Integer> mPositions = new HashMap<>();

    public ReflectionPagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public int getCount()
    {
      if (mNewsItemList != null)
        return mNewsItemList.size();
      if (mGalleryItemList != null)
        return mGalleryItemList.size();
      if (mChatItemList != null)
        return  mChatItemList.size();
      return mRay.reflections_list.length;
    }

    @Override
    public Parcelable saveState()
    {
      return null;
    }

    /**
     * The type tells the fragment which field holds its item: 1 news, 2 gallery, 3 chat and 0 a
     * ray reflection id.
     */
    private ReflectionItem getReflectionItem(int position)
    {
      ReflectionItem item = new ReflectionItem();
      if (mNewsItemList != null)
      {
        item.type = 1;
        item.news_item = mNewsItemList.get(position);
      }
      else if (mGalleryItemList != null)
      {
        item.type = 2;
        item.gallery_item = mGalleryItemList.get(position);
      }
      else if (mChatItemList != null)
      {
        item.type = 3;
        item.chat_item = mChatItemList.get(position);
      }
      else
      {
        item.type = 0;
        item.reflection_id = mRay.reflections_list[position].reflection_id;
      }

      return item;
    }

    /**
     * Gallery mode falls through to the last line and yields an empty id, since mIsRay is false
     * there; chat items take their ray id from the item's info.
     */
    private String getRayId(int position)
    {
      if (mNewsItemList != null)
        return mNewsItemList.get(position).ray.id;
      if (mChatItemList != null)
        return AppUri.parseReflection(mChatItemList.get(position).info).rayId;
      return mIsRay ? mRay.id : "";
    }

    @Override
    public Fragment getItem(int position)
    {
      return ReflectionFragment.newInstance(getReflectionItem(position));
    }

    /**
     * Hashing the item id keeps a page's identity tied to its item and not to its index, so
     * inserts before it do not recycle the wrong fragment.
     */
    @Override
    public long getItemId(int position)
    {
      return getReflectionItem(position).getId().hashCode();
    }

    /**
     * Looks up the fragment's item id in the active list. A missing id returns POSITION_NONE so
     * the fragment is removed; the same index as last time returns POSITION_UNCHANGED; otherwise
     * the new index is returned and remembered in mPositions.
     */
    @Override
    public int getItemPosition(Object object)
    {
      ReflectionItem item = new ReflectionItem();
      ReflectionFragment fragment = (ReflectionFragment)object;
      String id = fragment.getReflectionItem().getId();

      int position = -1;
      if (mNewsItemList != null)
      {
        item.type = 1;
        for (int i = 0; i < mNewsItemList.size(); i++)
        {
          item.news_item = mNewsItemList.get(i);
          if (!TextUtils.equals(item.getId(), id))
            continue;

          position = i;
          break;
        }
      }
      else if (mGalleryItemList != null)
      {
        item.type = 2;
        for (int i = 0; i < mGalleryItemList.size(); i++)
        {
          item.gallery_item = mGalleryItemList.get(i);
          if (!TextUtils.equals(item.getId(), id))
            continue;

          position = i;
          break;
        }
      }
      else if (mChatItemList != null)
      {
        item.type = 3;
        for (int i = 0; i < mChatItemList.size(); i++)
        {
          item.chat_item = mChatItemList.get(i);
          if (!TextUtils.equals(item.getId(), id))
            continue;

          position = i;
          break;
        }
      }
      else
      {
        item.type = 0;
        for (int i = 0; i < mRay.reflections_list.length; i++)
        {
          item.reflection_id = mRay.reflections_list[i].reflection_id;
          if (!TextUtils.equals(item.getId(), id))
            continue;

          position = i;
          break;
        }
      }

      if (position == -1)
        return POSITION_NONE;

      Integer value = mPositions.get(id);
      int result = position;
      if (value != null && value == position)
        result = POSITION_UNCHANGED;
      mPositions.put(id, position);

      return result;
    }

    /**
     * Runs only when the primary page changes: it hides the old fragment, glows the new one's
     * controls when the ray changes, and posts doOnShow so it runs after the pager finishes this
     * pass.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, final int position, Object object)
    {
      final ReflectionFragment fragment = (ReflectionFragment)object;
      if (mCurrentFragment != fragment)
      {
        if (mCurrentFragment != null)
          mCurrentFragment.doOnHide();

        mCurrentFragment = fragment;

        String rayId = getRayId(position);
        if (!TextUtils.equals(mLastId, rayId))
        {
          mLastId = rayId;
          fragment.glowControls();
        }

        App.getAppHandler().post(new Runnable()
        {
          @Override
          public void run()
          {
            fragment.doOnShow(true);
          }
        });

        // In ray mode the voice note UI and the navigator's highlighted position follow the page,
        // also posted to run after the pager updates.
        if (mIsRay)
          App.getAppHandler().post(new Runnable()
          {
            @Override
            public void run()
            {
              fragment.updateVoiceNoteUI();
              RayNavigatorFragment rayNavigatorFragment = (RayNavigatorFragment)getSupportFragmentManager().findFragmentById(R.id.ray_navigator_container);
              if (rayNavigatorFragment != null)
                rayNavigatorFragment.setPosition(position);
            }
          });

        // Rechecks the spinner, since being on the first or last page decides whether it shows.
        if (mInProgress)
          showProgressIfNeeded();
      }
    }

    public ReflectionFragment getCurrentFragment()
    {
      return mCurrentFragment;
    }
  }
}
