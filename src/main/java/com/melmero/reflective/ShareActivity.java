/*
 * Runs a multi-step wizard that collects gallery media or a text reflection, picks ray and chat
 * targets, and then uploads everything on a background task. onCreate reads the intent extras and
 * opens the first page. Each press of the submit menu item calls getNextPage, which copies the
 * current fragment's input into the activity's shared lists and returns the next page tag, or null
 * when the page is the last one. Pages are kept as a stack of tags in mFragmentList, and
 * SharePagerAdapter turns each tag into a fragment built from those same lists. submit hands the
 * lists to the static publish, which serves every ray target and then every chat target and
 * reports back through a listener.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;

public class ShareActivity extends AppCompatActivity
{
  private static final String TAG = ShareActivity.class.getSimpleName();

  /**
   * Bit flags recording why media was left out of a list. Each is a distinct power of two, so they
   * combine with OR; an old photo plus an unsupported file gives 4 | 2 = 6 in mFlagsRay.
   */
  public static final int FLAG_UNKNOWN_MEDIA = 1;
  public static final int FLAG_NOT_SUPPORTED_MEDIA = 2;
  public static final int FLAG_OLD_MEDIA = 4;
  public static final int FLAG_LONG_VIDEO = 8;
  public static final int FLAG_BIG_FILE = 16;

  /**
   * Extra keys under which submit returns the final media and target lists in the result intent.
   */
  public static final String ARG_RAY_MEDIA_LIST = "RAY_MEDIA_LIST";
  public static final String ARG_CHAT_MEDIA_LIST = "CHAT_MEDIA_LIST";
  public static final String ARG_TARGET_RAY_LIST = "TARGET_RAY_LIST";
  public static final String ARG_TARGET_CHAT_LIST = "TARGET_CHAT_LIST";

  /**
   * Static so isPublishing() can be read without an instance. submit sets it and the publish
   * listener clears it; while it is set, back closes the activity instead of stepping to the
   * previous page.
   */
  private static boolean mIsPublishing;

  /**
   * Comes from the "ITEMS" extra, or is rebuilt from the gallery or text page's selection by
   * getNextPage.
   */
  private ArrayList<ShareItem> mShareList;
  private Ray mRay;
  private Chat mChat;
  private boolean mValidateMedia;
  private boolean mNoPublishTarget;
  private boolean mCreateText;
  private Reflection mTextReflection;

  /**
   * OR of the per-item flags from initMediaLists, handed to PublishTargetFragment so it can
   * describe excluded media.
   */
  private int mFlagsRay;
  private int mFlagsChat;
  /**
   * Set when no items came in the intent, which makes the wizard start on the gallery page.
   */
  private boolean mNoShareList;

  /**
   * Options read from PublishTargetFragment: mNewSpotlight adds a new ray target, mSendToChat adds
   * the user list page, and mFullSize is passed on to publish.
   */
  private boolean mNewSpotlight;
  private boolean mSendToChat;
  private boolean mFullSize;

  /**
   * Filled by initMediaLists and the pages, read by the fragments and by publish; mRayMediaList
   * can be replaced by PublishFragment's own list.
   */
  private ArrayList<GalleryItem> mRayMediaList = new ArrayList<>();
  private ArrayList<ShareItem> mChatMediaList = new ArrayList<>();
  private ArrayList<TargetRay> mTargetRayList = new ArrayList<>();
  private ArrayList<TargetChat> mTargetChatList = new ArrayList<>();

  private View mProgress;
  private TextView mRecordingHint;
  private WizardPager mPager;
  private SharePagerAdapter mAdapter;
  /**
   * Stack of page tags. Its size is the adapter count, and the last entry is the page on screen.
   */
  private ArrayList<String> mFragmentList = new ArrayList<>();

  /**
   * The new-spotlight target added at the PublishFragment step, kept so a repeated call can remove
   * it before adding a fresh one.
   */
  private TargetRay mNewSpotlightItem;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_share);
    Utils.setupToolbar(this);

    mRecordingHint = findViewById(R.id.recording_hint);
    mPager = findViewById(R.id.pager);
    mProgress = findViewById(R.id.progress);

    // If the extra is absent the cast yields null, which is handled just below.
    mShareList = (ArrayList<ShareItem>)getIntent().getSerializableExtra("ITEMS");
    mRay = (Ray)getIntent().getSerializableExtra("RAY");
    mChat = (Chat)getIntent().getSerializableExtra("CHAT");
    mValidateMedia = getIntent().getBooleanExtra("VALIDATE_MEDIA", false);
    mNoPublishTarget = getIntent().getBooleanExtra("NO_PUBLISH_TARGET", false);
    mCreateText = getIntent().getBooleanExtra("CREATE_TEXT", false);
    if (mShareList == null)
    {
      mShareList = new ArrayList<>();
      mNoShareList = true;
    }
    else
    {
      // A lone gallery item of media type 4 switches the wizard to text editing, seeded with a
      // reflection built from that item.
      if (mShareList.size() == 1 && mShareList.get(0).type == 0 &&
          mShareList.get(0).gallery_item.media_type == 4)
      {
        mCreateText = true;
        mTextReflection = Reflection.fromGalleryItem(mShareList.get(0).gallery_item);
      }
    }

    mAdapter = new SharePagerAdapter(getSupportFragmentManager());
    mPager.setAdapter(mAdapter);
    // Keeps fragments up to ten pages away from the current one attached rather than letting the
    // pager release them.
    mPager.setOffscreenPageLimit(10);

    // No fragment is current yet, so getNextPage chooses the first page from the intent flags
    // alone.
    setPage(getNextPage());
  }

  @Override
  public void onDestroy()
  {
    // Clears the recorder's finished state only when that state belongs to this activity's ray.
    if (mRay != null && AudioRecorderService.isFinished(mRay.id)) AudioRecorderService.resetFinished();

    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // getNextPage is called here for its result, but it also refreshes the activity's lists from
    // the current page. A null result means this is the last step, so the submit menu is shown
    // instead of proceed.
    getMenuInflater().inflate((getNextPage() == null ? R.menu.submit : R.menu.proceed), menu);

    Fragment currentFragment = mAdapter.getCurrentFragment();
    boolean enabled = false;
    if (currentFragment instanceof GalleryFragment)
    {
      GalleryFragment fragment = (GalleryFragment)currentFragment;
      enabled = fragment.getSelected().size() > 0;
    }
    else if (currentFragment instanceof ReflectionTextEditFragment)
    {
      ReflectionTextEditFragment fragment = (ReflectionTextEditFragment)currentFragment;
      enabled = fragment.canSubmit();
    }
    else if (currentFragment instanceof PublishTargetFragment)
    {
      PublishTargetFragment fragment = (PublishTargetFragment)currentFragment;
      enabled = fragment.canSubmit();
    }
    else if (currentFragment instanceof PublishFragment)
    {
      PublishFragment fragment = (PublishFragment)currentFragment;
      enabled = fragment.getList().size() > 0;
    }
    else if (currentFragment instanceof UserListFragment)
    {
      UserListFragment fragment = (UserListFragment) currentFragment;
      enabled = fragment.getSelected().size() > 0;
    }

    // The button stays hidden until the current page has a usable selection; an unmatched or null
    // fragment leaves it hidden.
    menu.findItem(R.id.action_submit).setVisible(enabled);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();

    if (id == android.R.id.home)
    {
      onBackPressed();
      return true;
    }
    else if (id == R.id.action_submit)
    {
      // getNextPage stores this page's input; a null result means no page follows, so the wizard
      // publishes.
      String page = getNextPage();
      if (page == null) submit();
      else setPage(page);

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed()
  {
    // While publishing, back closes the activity directly without popping pages.
    if (mIsPublishing)
    {
      super.onBackPressed();
    }
    else
    {
      int count = mFragmentList.size();
      if (count > 1)
      {
        // Pops the last tag. notifyDataSetChanged makes getItemPosition return POSITION_NONE for
        // the popped fragment so it is destroyed. With three pages, index 2 is removed and index 1
        // is shown.
        mFragmentList.remove(count - 1);
        mAdapter.notifyDataSetChanged();
        mPager.setCurrentItem(count - 2);
      }
      else
      {
        // Leaving from the first page deletes the local files of items marked shared before
        // closing.
        cleanup();
        super.onBackPressed();
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    updateUI();
  }

  /**
   * Collects the uris of gallery items flagged shared on the UI thread, then deletes their files
   * on a background task.
   */
  private void cleanup()
  {
    if (mShareList != null)
    {
      final ArrayList<String> list = new ArrayList<>();
      for (ShareItem item : mShareList)
      {
        if (item.type == 0 && item.gallery_item.shared)
          list.add(item.gallery_item.uri);
      }

      Utils.execute(new AsyncTask<Void, Void, Void>()
      {
        @Override
        protected Void doInBackground(Void... params)
        {
          // The try wraps the whole loop, so an exception on one file stops the remaining
          // deletions and is only logged.
          try
          {
            for (String path : list)
              new File(Uri.parse(path).getPath()).delete();
          }
          catch (Exception e)
          {
            Log.e(TAG, e.toString(), e);
          }
          return null;
        }
      });
    }
  }

  /**
   * Rebuilds both media lists and both flag sets from mShareList. With validation off, every
   * gallery item goes to both lists.
   */
  private void initMediaLists()
  {
    mFlagsRay = 0;
    mFlagsChat = 0;
    mRayMediaList.clear();
    mChatMediaList.clear();

    for (ShareItem item : mShareList)
    {
      if (item.type == 0)
      {
        if (mValidateMedia)
        {
          int flagRay = 0;
          int flagChat = 0;

          // Empty non-text items are kept out of both lists. Media types other than 0, 1 and 4 are
          // kept out of the ray list only, and age and length are checked only for rays. For
          // example, a too-old photo sets FLAG_OLD_MEDIA in mFlagsRay and is left out of
          // mRayMediaList, but it still goes into mChatMediaList.
          if (item.gallery_item.isEmpty() && item.gallery_item.media_type != 4)
          {
            flagRay |= FLAG_UNKNOWN_MEDIA;
            flagChat |= FLAG_UNKNOWN_MEDIA;
          }
          else if (item.gallery_item.media_type != 0 &&
              item.gallery_item.media_type != 1 &&
              item.gallery_item.media_type != 4)
          {
            flagRay |= FLAG_NOT_SUPPORTED_MEDIA;
          }
          else
          {
            // The else-if means an item that is too old is not also checked for length, so at most
            // one of these two flags is set per item.
            if (item.gallery_item.isTooOld()) flagRay |= FLAG_OLD_MEDIA;
            else if (item.gallery_item.isTooLong(false)) flagRay |= FLAG_LONG_VIDEO;
          }

          mFlagsRay |= flagRay;
          mFlagsChat |= flagChat;

          if (flagRay == 0) mRayMediaList.add(item.gallery_item);
          if (flagChat == 0) mChatMediaList.add(item);
        }
        else
        {
          mRayMediaList.add(item.gallery_item);
          mChatMediaList.add(item);
        }
      }
      else if (item.type == 1)
      {
        // Type 1 items go only to the chat list; the ray upload loop never sees them.
        mChatMediaList.add(item);
      }
    }
  }

  /**
   * Picks the next page from the current fragment and stores that fragment's input into the shared
   * lists on the way. It returns null when the current page is last. It runs on every menu refresh
   * as well as on submit, so each branch must stay safe to repeat.
   */
  private String getNextPage()
  {
    String next = null;

    Fragment currentFragment = mAdapter.getCurrentFragment();
    if (currentFragment == null)
    {
      if (mNoShareList || mCreateText)
      {
        // When both flags are set, text creation takes priority over the gallery.
        next = (mCreateText ? ReflectionTextEditFragment.TAG : GalleryFragment.TAG);
      }
      else if (mNoPublishTarget)
      {
        initMediaLists();

        next = UserListFragment.TAG;
      }
      else
      {
        // With a ray given in the intent, target selection is skipped and the wizard goes straight
        // to the describe page.
        if (mRay != null)
        {
          initMediaLists();
          mTargetRayList.clear();
          mTargetRayList.add(new TargetRay(mRay));

          next = PublishFragment.TAG;
        }
        else
        {
          initMediaLists();

          next = PublishTargetFragment.TAG;
        }
      }
    }
    else if (currentFragment instanceof GalleryFragment || currentFragment instanceof ReflectionTextEditFragment)
    {
      // The page's selection replaces the share list entirely rather than adding to it.
      mShareList.clear();

      if (currentFragment instanceof GalleryFragment)
      {
        GalleryFragment fragment = (GalleryFragment)currentFragment;
        for (GalleryItem item : fragment.getSelected()) mShareList.add(ShareItem.itemGalleryItem(item));
      }
      else if (currentFragment instanceof ReflectionTextEditFragment)
      {
        ReflectionTextEditFragment fragment = (ReflectionTextEditFragment)currentFragment;
        mTextReflection = fragment.getReflection();
        mShareList.add(ShareItem.itemGalleryItem(mTextReflection.getGalleryItem()));
      }

      initMediaLists();

      // If chat is requested, then send to chat instead
      if (mChat != null)
      {
        mTargetChatList.clear();
        mTargetChatList.add(new TargetChat(mChat));
      }
      else
      {
        if (mRay == null)
        {
          next = PublishTargetFragment.TAG;
        }
        else
        {
          mTargetRayList.clear();
          mTargetRayList.add(new TargetRay(mRay));

          // If text reflection is created, then nothing next
          if (!mCreateText) next = PublishFragment.TAG;
        }
      }
    }
    else if (currentFragment instanceof PublishTargetFragment)
    {
      PublishTargetFragment fragment = (PublishTargetFragment)currentFragment;

      mTargetRayList.clear();
      // Target rays are rebuilt from the selection on each call, so earlier picks do not pile up.
      for (RayListItem item : fragment.getSelected()) mTargetRayList.add(new TargetRay(item.getRay()));
      mNewSpotlight = fragment.getNewSpotlight();
      mSendToChat = fragment.getSendToChat();
      mFullSize = fragment.getFullSize();

      // If spotlight is requested, then open spotlight page
      if (mNewSpotlight || (mTargetRayList.size() > 0 && !mCreateText)) next = PublishFragment.TAG;

      // If chat is requested, then pick chat members
      if (next == null && mSendToChat)
      {
        next = UserListFragment.TAG;
      }
    }
    else if (currentFragment instanceof PublishFragment)
    {
      // Removing the previous new-spotlight target stops repeated calls, such as menu refreshes
      // followed by submit, from adding it twice.
      if (mNewSpotlightItem != null)
      {
        mTargetRayList.remove(mNewSpotlightItem);
        mNewSpotlightItem = null;
      }

      PublishFragment fragment = (PublishFragment)currentFragment;

      if (mNewSpotlight)
      {
        mNewSpotlightItem = new TargetRay(fragment.getRay());
        mNewSpotlightItem.is_new = true;
        mTargetRayList.add(mNewSpotlightItem);
      }
      // Replaces the list reference with the fragment's own list, so edits made on that page are
      // what gets published.
      mRayMediaList = fragment.getList();

      // If chat is requested, then pick chat members
      if (mSendToChat)
      {
        next = UserListFragment.TAG;
      }
    }
    else if (currentFragment instanceof UserListFragment)
    {
      UserListFragment fragment = (UserListFragment)currentFragment;
      // The user list page is always last; the selected users become one chat target each.
      mTargetChatList.clear();
      for (UserInfoLite item : fragment.getSelected()) mTargetChatList.add(new TargetChat(Chat.newUser(item.id, item.username, item.avatar)));
    }

    return next;
  }

  /**
   * Pushes the tag, refreshes the adapter so the count grows, and shows the new last page.
   */
  private void setPageInternal(String tag)
  {
    mFragmentList.add(tag);
    mAdapter.notifyDataSetChanged();
    mPager.setCurrentItem(mFragmentList.size() - 1);
  }

  /**
   * Leaving the gallery page first fetches the location of the first selected item that has none;
   * the page only advances if that succeeds.
   */
  private void setPage(final String tag)
  {
    Fragment currentFragment = mAdapter.getCurrentFragment();
    boolean hideKeyboard = false;

    if (currentFragment instanceof GalleryFragment)
    {
      ArrayList<GalleryItem> itemList = new ArrayList<>();
      for (ShareItem item : mShareList)
      {
        if (item.type == 0 && !item.gallery_item.location_set)
        {
          itemList.add(item.gallery_item);
          // The break means only the first item without a location is looked up.
          break;
        }
      }

      if (itemList.size() > 0)
      {
        // A visible progress bar means a lookup is already running, so repeated taps are ignored.
        if (mProgress.getVisibility() == View.VISIBLE) return;
        mProgress.setVisibility(View.VISIBLE);
        App.getMediaObserver().getMediaLocation(this, false, itemList, new MediaObserver.OnMediaLocationListener()
        {
          @Override
          public void onFinish(Utils.ProcessResult result)
          {
            mProgress.setVisibility(View.GONE);
            // Any result other than success leaves the user on the current page.
            if (result == Utils.ProcessResult.SUCCESS) setPageInternal(tag);
          }

          @Override
          public void onItemReady(GalleryItem item)
          {
          }
        });
        return;
      }
    }
    else if (currentFragment instanceof ReflectionTextEditFragment)
    {
      hideKeyboard = true;
    }

    if (hideKeyboard) Utils.hideKeyboard(this);

    setPageInternal(tag);
  }

  public void updateTitle()
  {
    // Stays empty when no fragment is current.
    String title = "";
    Fragment currentFragment = mAdapter.getCurrentFragment();
    if (currentFragment instanceof GalleryFragment)
    {
      GalleryFragment fragment = (GalleryFragment)currentFragment;
      int numsel = fragment.getSelected().size();
      // With nothing selected, the gallery title depends on whether there is a ray and whether its
      // type is 2.
      if (numsel > 0)
        title = getString(R.string.text_selected_number, numsel);
      else
        title = (mRay == null ? getString(R.string.title_activity_publish_from_gallery) : (mRay.type == 2 ? getString(R.string.title_activity_select_media) : getString(R.string.title_activity_reflect_from_gallery)));
    }
    else if (currentFragment instanceof ReflectionTextEditFragment)
    {
      title = getString(R.string.title_activity_reflection_text_create);
    }
    else if (currentFragment instanceof PublishTargetFragment)
    {
      title = getString(R.string.title_activity_select_to_publish);
    }
    else if (currentFragment instanceof PublishFragment)
    {
      if (mRay != null && mRay.type == 2)
        title = getString(R.string.title_activity_describe_media);
      else
        title = getString(R.string.title_activity_describe_reflections);
    }
    else if (currentFragment instanceof UserListFragment)
    {
      title = getString(R.string.title_activity_select_friends_multiple);
    }

    setTitle(title);
  }

  private void submit()
  {
    // Progress visibility also guards against starting a second publish.
    if (mProgress.getVisibility() == View.VISIBLE) return;

    mIsPublishing = true;
    mProgress.setVisibility(View.VISIBLE);
    publish(mRayMediaList, mChatMediaList, mTargetRayList, mTargetChatList, mFullSize, new Utils.OnProcessListener()
    {
      @Override
      public void onFinish(Utils.ProcessResult result, String fileName, String message)
      {
        mIsPublishing = false;
        mProgress.setVisibility(View.GONE);
        if (result == Utils.ProcessResult.SUCCESS)
        {
          SyncService.start();

          Intent data = new Intent();
          // The result intent carries the final lists, including any ray ids that publish assigned
          // to new targets.
          data.putExtra(ARG_RAY_MEDIA_LIST, mRayMediaList);
          data.putExtra(ARG_CHAT_MEDIA_LIST, mChatMediaList);
          data.putExtra(ARG_TARGET_RAY_LIST, mTargetRayList);
          data.putExtra(ARG_TARGET_CHAT_LIST, mTargetChatList);
          setResult(RESULT_OK, data);

          // Only the first new target's id is saved, because of the break.
          for (TargetRay targetRay : mTargetRayList)
          {
            if (targetRay.is_new)
            {
              PublishTargetFragment.saveNewSpotlightId(targetRay.ray.id);
              break;
            }
          }

          finish();
        }
        else if (result == Utils.ProcessResult.ERROR)
        {
          // On error the message is shown and the activity stays open; on cancel only the flag and
          // progress are reset.
          Utils.showSnackbar(mProgress, message);
        }
      }
    });
  }

  /**
   * Sends items to a single chat with no ray targets; the empty ray media list means only the chat
   * loop does any work.
   */
  public static void publish(Chat chat, ArrayList<ShareItem> shareList, boolean fullSize, Utils.OnProcessListener listener)
  {
    ArrayList<TargetChat> chatList = new ArrayList<>();
    chatList.add(new TargetChat(chat));
    publish(new ArrayList<GalleryItem>(), shareList, new ArrayList<TargetRay>(), chatList, fullSize, listener);
  }

  /**
   * Background task that uploads every ray media item to each ray target, then sends every chat
   * item to each chat target. Any exception aborts the rest and becomes the error message passed
   * to the listener.
   */
  private static void publish(final ArrayList<GalleryItem> rayMediaList, final ArrayList<ShareItem> chatMediaList,
      final ArrayList<TargetRay> rayTargetList, final ArrayList<TargetChat> chatTargetList, final boolean fullSize, final Utils.OnProcessListener listener)
  {
    Utils.executeNetwork(new AsyncTask<Void, Void, String>()
    {
      private ArrayList<TargetRay> mNewItems = new ArrayList<>();

      @Override
      protected String doInBackground(Void... params)
      {
        try
        {
          // Publish to spotlight or host
          boolean useReverseOrder = Settings.getBoolean("Core.useReverseOrderWhenPublishing");
          for (TargetRay item : rayTargetList)
          {
            // Clears uris so that a retry on the same target does not add to earlier results.
            item.uris.clear();

            // An empty id marks a new ray. It gets an id from the cache here and is remembered so
            // that a failure can reset it.
            if (TextUtils.isEmpty(item.ray.id))
            {
              // If spotlight doesn't exist, then create first
              item.ray.id = App.getCache().getId();
              mNewItems.add(item);
            }

            String reflectionId = null;
            // One reflection id per target groups that target's items; each target gets its own.
            if (rayMediaList.size() > 0)
            {
              // If reflection is from multiple gallery items, then generate same reflection id
              reflectionId = App.getCache().getId();
            }

            for (int i = 0; i < rayMediaList.size(); ++i)
            {
              // If the item is in reverse order, then upload takes in normal order, otherwise takes in reverse order
              GalleryItem galleryItem = rayMediaList.get(useReverseOrder ? i : rayMediaList.size() - 1 - i);
              // With three items and reverse order off, indices 2, 1, 0 are uploaded; waitParent
              // is true for the first two iterations and false for the last.
              upload(item, galleryItem, reflectionId, i != rayMediaList.size() - 1);
            }
          }

          for (TargetChat item : chatTargetList)
          {
            item.uris.clear();

            for (ShareItem shareItem : chatMediaList)
            {
              if (shareItem.type == 0)
              {
                upload(item, shareItem.gallery_item);
              }
              else if (shareItem.type == 1)
              {
                // Type 1 items are re-sent as new chat messages with the original type, info and
                // extra info.
                RESTObject obj = Utils.sendChatMessageSync(item.chat, shareItem.chat_item.media_type, shareItem.chat_item.info, shareItem.chat_item.add_info);
                if (obj.getResult() == RESTClient.RESTResult.SUCCESS)
                {
                  ChatItem chatItem = (ChatItem)obj.opt("chat_item");
                  if (chatItem != null && !TextUtils.isEmpty(chatItem.id))
                  {
                    // Reuses an existing preview file under the new message id, taken from the
                    // original chat item or else from its reflection.
                    if (!TextUtils.isEmpty(shareItem.chat_item.id))
                    {
                      // Copy existing preview image to new message
                      copyPreviewFile(ChatItem.getPreviewFileName(shareItem.chat_item.id), ChatItem.getPreviewFileName(chatItem.id));
                    }
                    else if (shareItem.chat_item.reflection != null)
                    {
                      copyPreviewFile(shareItem.chat_item.reflection.getReflectionPreview(), ChatItem.getPreviewFileName(chatItem.id));
                    }
                  }
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          Log.e(TAG, e.toString(), e);
          return Utils.getErrorMessage(e);
        }

        return null;
      }

      // Uploads one gallery item into the target ray under a fresh cache id path and records the
      // resulting reflection uri in the target.
      private void upload(TargetRay targetRay, GalleryItem item, String reflectionId, boolean waitParent) throws Exception
      {
        Ray ray = targetRay.ray;
        String path = App.getCache().getId();

        ray.reflect(null, item.media_type, item.uri, item.getLatLng(), item.description, false, reflectionId, item.taken_at,
            item.remark, waitParent, true,
            ((ray.type == 1 || ray.type == 2) && ray.creator_id == Utils.getUser().id),
            path, null, item.style_id, null);

        targetRay.uris.add(AppUri.makeReflection(ray.id, path, item.media_type));
      }

      private void upload(TargetChat chat, GalleryItem item) throws Exception
      {
        PublishMediaType mediaType = item.getPublishMediaType(fullSize);

        // Items whose publish type carries any flags are skipped without error.
        if (mediaType.flags != 0) return;

        // Media type 4 is sent as a type 0 message carrying the item's remark, with no upload.
        if (item.media_type == 4)
        {
          Utils.sendChatMessageSync(chat.chat, 0, item.remark, null);
          return;
        }

        String path = App.getCache().getId();
        // The media is uploaded first, then referenced by uri in a type 1 message; for media type
        // 3 the file name is sent along with it.
        App.getREST().rayReflectMedia(null, mediaType.media_type, item.uri, true, path, null);
        String uri = AppUri.makeMedia(path, mediaType.media_type);
        chat.uris.add(uri);

        RESTObject obj = Utils.sendChatMessageSync(chat.chat, 1, uri, (mediaType.media_type == 3 ? UriUtils.getName(item.uri) : null));
        if (obj.getResult() == RESTClient.RESTResult.SUCCESS)
        {
          ChatItem chatItem = (ChatItem)obj.opt("chat_item");
          if (chatItem != null && !TextUtils.isEmpty(chatItem.id))
          {
            // Copies the local upload preview to the new message's preview name.
            copyPreviewFile(Reflection.getLocalPreviewFileName(path), ChatItem.getPreviewFileName(chatItem.id));
          }
        }
      }

      private void copyPreviewFile(String fromFile, String toFile)
      {
        // Copies only when the source exists and the target does not, so an existing preview is
        // never overwritten.
        if (Utils.fileExists(fromFile) && !Utils.fileExists(toFile))
          Utils.copyFileEx(fromFile, toFile);
      }

      // After failure or cancel, resets the ids given to new rays so they are treated as new again
      // by the empty-id check on a retry.
      private void clearNewItemIds()
      {
        for (TargetRay item : mNewItems)
          item.ray.id = null;
      }

      @Override
      protected void onPostExecute(String errorMsg)
      {
        // A null or empty error message counts as success.
        boolean success = TextUtils.isEmpty(errorMsg);
        if (!success) clearNewItemIds();
        if (listener != null) listener.onFinish((success ? Utils.ProcessResult.SUCCESS : Utils.ProcessResult.ERROR), null, errorMsg);
      }

      @Override
      protected void onCancelled()
      {
        clearNewItemIds();
        if (listener != null) listener.onFinish(Utils.ProcessResult.CANCEL, null, null);
      }
    });
  }

  /**
   * Maps the tag stack to fragments built from the activity's current lists. It removes fragments
   * completely when they are destroyed and tracks which fragment is primary.
   */
  private class SharePagerAdapter extends FragmentPagerAdapter
  {
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentFragment = null;

    public SharePagerAdapter(FragmentManager fm)
    {
      super(fm);
      mFragmentManager = fm;
    }

    @Override
    public int getCount()
    {
      return mFragmentList.size();
    }

    @Override
    public int getItemPosition(Object object)
    {
      String tag = null;
      if (object instanceof GalleryFragment)
        tag = GalleryFragment.TAG;
      else if (object instanceof ReflectionTextEditFragment)
        tag = ReflectionTextEditFragment.TAG;
      else if (object instanceof PublishTargetFragment)
        tag = PublishTargetFragment.TAG;
      else if (object instanceof PublishFragment)
        tag = PublishFragment.TAG;
      else if (object instanceof UserListFragment)
        tag = UserListFragment.TAG;

      // Only the fragment's kind is checked. A kind no longer in the stack returns POSITION_NONE,
      // so the pager destroys that fragment.
      return (mFragmentList.contains(tag) ? POSITION_UNCHANGED : POSITION_NONE);
    }

    @Override
    public Fragment getItem(int position)
    {
      // Fragments receive the lists as they are at creation time.
      String item = mFragmentList.get(position);
      if (GalleryFragment.TAG.equals(item))
        return GalleryFragment.newInstance(mRay);
      else if (ReflectionTextEditFragment.TAG.equals(item))
        return ReflectionTextEditFragment.newInstance(mTextReflection);
      else if (PublishTargetFragment.TAG.equals(item))
        return PublishTargetFragment.newInstance(mShareList, mRayMediaList, mChatMediaList, mFlagsRay, mFlagsChat);
      else if (PublishFragment.TAG.equals(item))
        return PublishFragment.newInstance(mNewSpotlight, mRayMediaList);
      else if (UserListFragment.TAG.equals(item))
        return UserListFragment.newInstance("SELECT_FRIENDS_MULTIPLE", null, null, false, true);
      else
        return null;
    }

    @Override
    public long getItemId(int position)
    {
      // Ids come from the tag's hash, so each page kind keeps the same id in the fragment manager.
      return mFragmentList.get(position).hashCode();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      super.destroyItem(container, position, object);

      if (mCurTransaction == null)
      {
        mCurTransaction = mFragmentManager.beginTransaction();
      }

      // Removes the fragment instead of detaching it, so a page opened again later is rebuilt from
      // the current lists instead of reusing the old fragment with the same id.
      mCurTransaction.remove((Fragment)object);
    }

    @Override
    public void finishUpdate(ViewGroup container)
    {
      super.finishUpdate(container);

      if (mCurTransaction != null)
      {
        // Commits synchronously after the superclass's own transaction, even if state has already
        // been saved.
        mCurTransaction.commitNowAllowingStateLoss();
        mCurTransaction = null;
      }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
      Fragment fragment = (Fragment)object;
      if (mCurrentFragment != fragment)
      {
        mCurrentFragment = fragment;

        // The new primary fragment may not be added yet, so this retries every 100 ms until
        // getCurrentFragment returns it, then refreshes the title and menu.
        mPager.post(new Runnable()
        {
          @Override
          public void run()
          {
            if (getCurrentFragment() == null)
            {
              // Wait for current fragment initialized and added
              mPager.postDelayed(this, 100);
            }
            else
            {
              updateTitle();
              invalidateOptionsMenu();
            }
          }
        });
      }
    }

    public Fragment getCurrentFragment()
    {
      // If current fragment is not created or removed, then return null
      if (mCurrentFragment == null || !mCurrentFragment.isAdded() || mCurrentFragment.isRemoving()) return null;
      return mCurrentFragment;
    }
  }

  public boolean isThisRay(String rayId)
  {
    // False without a ray; two empty ids count as a match.
    return mRay != null && ((TextUtils.isEmpty(mRay.id) && TextUtils.isEmpty(rayId)) || TextUtils.equals(mRay.id, rayId));
  }

  public void updateUI()
  {
    if (mRay == null)
    {
      mRecordingHint.setText(null);
      mRecordingHint.setVisibility(View.GONE);
    }
    else
    {
      boolean recording = AudioRecorderService.isRecording(mRay.id);
      boolean finished = AudioRecorderService.isFinished(mRay.id);
      boolean isRay = AudioRecorderService.isForRay();
      mRecordingHint.setText(recording ? getString(R.string.text_recording_hint) : (finished ? getString(R.string.text_recording_hint_finished) : null));
      // The hint appears only while this ray is recording or finished and the recorder is working
      // for a ray.
      mRecordingHint.setVisibility((recording || finished) && isRay ? View.VISIBLE : View.GONE);
    }
  }

  public static boolean isPublishing() { return mIsPublishing; }
}
