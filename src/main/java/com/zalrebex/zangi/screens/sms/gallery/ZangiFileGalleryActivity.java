/*
 * Runs a picker screen for photos, videos, documents and audio files. In onCreate it reads the
 * destination type, number, group flag and any items already chosen from the launching intent,
 * then opens one fragment screen for that type. The fragments call back through the
 * GalleryScreenManager methods to add or remove selections, move between screens with show, and
 * register listeners. Selected photos and videos are kept in two lists plus an insertion-ordered
 * map keyed by media id, capped at a maximum count that drives a "count/max" label and the Done
 * button. Done copies the selection into the shared static list on ChatGalleryView, then either
 * returns a result or opens the image edit screen, and finishes.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.bottomPanel.ChatGalleryView;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.utils.MediaEntry;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.SelectionChangeListener;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.sms.gallery.DestinationType;
import com.zalrebex.zangi.screens.sms.gallery.GalleryDataKey;
import com.zalrebex.zangi.screens.sms.gallery.GalleryScreen;
import com.zalrebex.zangi.screens.utils.ImageCache;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.ProgressDialogHelper;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.zalrebex.zangi.utils.TextMeasureUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ZangiFileGalleryActivity extends AppModeNotifierActivity implements GalleryScreenManager {

    /**
     * Keys for the intent extras read in onCreate. DESTINATION_ENUM_KEY must hold a serializable
     * DestinationType, or the activity finishes at once. TAKEN_MEDIA_PATH is read only for the two
     * ADD_DESCRIPTION destination types.
     */
    public static final String DESTINATION_ENUM_KEY = "DESTINATION_ENUM_KEY";
    public static final String DESTINATION_NUMBER_KEY = "DESTINATION_NUMBER_KEY";
    public static final String TAKEN_MEDIA_PATH = "TAKEN_MEDIA_PATH";
    public static final String HAVE_SELECTED_LIST = "HAVE_SELECTED_LIST";
    public static final String IS_FOR_GROUP = "IS_FOR_GROUP";
    public static final String IMAGE_EDIT_ARRAY_LIST = "imageArrayList";
    public static final String Video_EDIT_ARRAY_LIST = "videoArrayList";
    public static boolean imgAndVideoSelectedFlag;

    // Matches photo entries by path instead of identity.
    public static class PhotoSelectionList extends ArrayList<PhotoEntry> {

        /**
         * Matches by path using equals, so two distinct PhotoEntry objects with the same path
         * count as equal. A null argument finds only a null element. A non-null argument needs a
         * non-null path, and so does every stored element.
         */
        @Override
        public int indexOf(Object object) {
            if (object == null) {
                for (int i = 0; i < size(); i++)
                    if (get(i) == null)
                        return i;
            } else {
                for (int i = 0; i < size(); i++) {
                    if (((PhotoEntry) object).path.equals(get(i).path))
                        return i;
                }
            }
            return -1;
        }

        /**
         * Removes only the first entry whose path matches, then stops. Because index is an int,
         * remove(index) resolves to ArrayList.remove(int) rather than back to this method.
         * Example: [a.jpg, b.jpg, a.jpg] with an entry for a.jpg becomes [b.jpg, a.jpg].
         */
        @Override
        public boolean remove(Object object) {
            if (object == null) {
                for (int index = 0; index < size(); index++)
                    if (get(index) == null) {
                        remove(index);
                        return true;
                    }
            } else {
                for (int index = 0; index < size(); index++) {
                    if (((PhotoEntry) object).path.equals(get(index).path)) {
                        remove(index);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * A static nested class, so it holds no reference to the activity. In the background it makes
     * a thumbnail for one path and stores it in the shared image cache under that same path.
     */
    private static class ThumbnailLoadTask extends AsyncTask<Void, Void, Void> {
        private ImageCache thumbnailCache = BaseImageLoader.getInstance();
        private String path;
        private Boolean isVideo;

        public ThumbnailLoadTask(String path, Boolean isVideo) {
            this.path = path;
            this.isVideo = isVideo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Builds a thumbnail only when the cache has nothing under the path, so a preview that
            // is opened again reuses the earlier bitmap.
            if (thumbnailCache.get(path) == null) {
                Bitmap thumb = TextMeasureUtils.createThumbnail(path, isVideo);
                thumbnailCache.put(path, thumb);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    public static final String TAG = "ZangiFileGalleryActivity";
    /**
     * A weak reference, so finishInstance can close the newest instance without keeping a
     * destroyed activity alive.
     */
    private static WeakReference<AppCompatActivity> sInstance;

    public ZangiFileGalleryActivity() {
        // Assigned in the constructor, so a newly created instance replaces the reference to any
        // older one before that older one is destroyed.
        sInstance = new WeakReference<AppCompatActivity>(this);
    }

    /**
     * Appends without checking the limit, without updating mSelectedMap and without notifying
     * listeners, unlike addSelectedImage.
     */
    public void setSelectedImages(List<PhotoEntry> paths) {
        if (paths != null) {
            for (PhotoEntry entry : paths) {
                mSelectedImages.add(entry);
            }
        }
    }

    public void setSelectedVideos(List<VideoEntry> paths) {
        if (paths != null) {
            for (VideoEntry entry : paths) {
                mSelectedVideos.add(entry);
            }
        }
    }

    private List<SelectionChangeListener> selectionChangeListeners = new ArrayList<>();

    private PhotoSelectionList mSelectedImages = new PhotoSelectionList();
    private List<VideoEntry> mSelectedVideos = new ArrayList<>();
    /**
     * Holds the items handed over from ChatGalleryView at creation. Its size seeds the count label
     * before any fragment changes the selection.
     */
    private List<MediaEntry> mSelectedItems = new ArrayList<>();
    /**
     * Keyed by imageId or videoId. Insertion order is kept, and it becomes the order in which
     * startZangiImageEditActivity hands items to ChatGalleryView.
     */
    private Map<Integer, MediaEntry> mSelectedMap = new LinkedHashMap<>();
    private String mDestinationNumber;
    private DestinationType mDestinationType;
    private View mBottomSelectionView;
    private TextView mDoneTv;
    private TextView cancel_tv;
    private TextView mCountTv;
    private boolean isFroGroup = false;
    /**
     * Stays false for the first fragment, so that fragment is never put on the back stack and
     * pressing back from it finishes the activity. Every later fragment is put on the back stack.
     */
    private boolean mAddToStack = false;

    /**
     * Does nothing when no instance was created or the instance has already been collected or
     * destroyed.
     */
    public static void finishInstance() {
        if(sInstance != null && sInstance.get() != null) {
            sInstance.get().finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_gllery_activity);
        // On API 21 and above the separate toolbar shadow view is hidden.
        if (Build.VERSION.SDK_INT >= 21) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null)
                view.setVisibility(View.GONE);
        }
        mBottomSelectionView = findViewById(R.id.gallery_selection_view);
        cancel_tv = (TextView) findViewById(R.id.cancel_btn);
        mDoneTv = (TextView) findViewById(R.id.done_btn);
        mCountTv = (TextView) findViewById(R.id.count);
        // Disables Done and shows "0/max" until the intent is read. This must run after mDoneTv
        // and mCountTv are looked up.
        onSelectionChangeFunctional(0);
        DestinationType type = null;
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            type = (DestinationType) incomingIntent.getSerializableExtra(DESTINATION_ENUM_KEY);
            Bundle bundle = incomingIntent.getExtras();
            if(bundle != null) {
                setDestinationNumber(bundle.getString(DESTINATION_NUMBER_KEY));
                setForGroup(bundle.getBoolean(IS_FOR_GROUP, false));
                // The shared static list is copied and then cleared, so the hand-over items now
                // belong to this activity. setSelectedAllItems then splits them into photos and
                // videos.
                if(bundle.getBoolean(HAVE_SELECTED_LIST,false)){
                    mSelectedItems.addAll(ChatGalleryView.Companion.getSelectedItems());
                    ChatGalleryView.Companion.getSelectedItems().clear();
                    setSelectedAllItems(mSelectedItems);
                }
            }
        }

        // Without a destination type no start screen can be chosen, so the activity closes before
        // the toolbar or listeners are set up.
        if (type == null) {
            finish();
            return;
        }
        setDestinationType(type);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setShowHideAnimationEnabled(false);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
        }

        // Shows a progress dialog, runs SEND_FILE, which synchronously runs
        // startZangiImageEditActivity and finishes the activity, and then dismisses the dialog.
        mDoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ProgressDialogHelper.show(ZangiFileGalleryActivity.this, "", getString(R.string.please_wait), true);
                ZangiFileGalleryActivity.this.show(GalleryScreen.SEND_FILE, null);
                ProgressDialogHelper.dismiss();
            }
        });
        if (cancel_tv != null) {
            cancel_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Recomputes the total from both lists on every change, so the label and Done stay correct
        // for additions and removals made by any fragment.
        registerUpdateEvent(new SelectionChangeListener() {
            @Override
            public void onSelectionChange(Object item, boolean newState) {
                int photoCount = getSelectedImagesCount();
                int videoCount = getSelectedVideosCount();
                int count = photoCount + videoCount;
                onSelectionChangeFunctional(count);
            }
        });
        // Refreshes the label for the preselected items. For example, 3 items handed over with a
        // maximum of 10 show "3/10" and enable Done.
        onSelectionChangeFunctional(mSelectedItems.size());
        setBottomSelectionViewVisibility(true);


        // Maps the destination type to its start screen. A type with no case leaves screen null,
        // and show(null) finishes the activity.
        GalleryScreen screen = null;
        switch (getDestinationType()) {
            case SELECT_IMAGE_AND_VIDEO:
                screen = GalleryScreen.IMAGE_AND_VIDEO_TABS;
                break;
            case SELECT_IMAGE:
                screen = GalleryScreen.IMAGE_FOLDERS;
                break;

            case SELECT_VIDEO:
                screen = GalleryScreen.VIDEO_FOLDERS;
                break;

            case SELECT_DOCUMENT:
                screen = GalleryScreen.FILES_DOCUMENTS;
                break;

            case SELECT_MEDIA_FILE:
                screen = GalleryScreen.FILES_MEDIA;
                break;

            case SELECT_IMAGE_FOR_PROFILE:
                screen = GalleryScreen.IMAGE_FOLDERS;
                break;
            // Wraps the taken photo's path in a PhotoEntry with its default imageId and adds it,
            // subject to the limit. It then goes straight to SEND_FILE, so the single image is
            // handed on and the activity finishes.
            case ADD_DESCRIPTION_TO_IMAGE:
                Bundle extras = getIntent().getExtras();
                String filePath = null;
                if(extras != null)
                   filePath = extras.getString(TAKEN_MEDIA_PATH);
                PhotoEntry entry = new PhotoEntry();
                entry.path = filePath;
                addSelectedImage(entry);
                screen = GalleryScreen.SEND_FILE;
                break;
            // Builds a VideoEntry from the taken path and the "videoId" extra, which defaults to
            // 0. VIDEO_PREVIEW is then shown with null data, so the preview uses the first
            // selected video.
            case ADD_DESCRIPTION_TO_VIDEO:
                Bundle extras2 = getIntent().getExtras();
                String filePath2 = null;
                if(extras2 != null)
                    filePath2 = extras2.getString(TAKEN_MEDIA_PATH);
                VideoEntry entry2 = new VideoEntry(filePath2);
                entry2.videoId = getIntent().getExtras().getInt("videoId",0);
                entry2.path = filePath2;
                addSelectedVideo(entry2);
                screen = GalleryScreen.VIDEO_PREVIEW;
                break;
            default:
                break;
        }
        show(screen, null);

        // Replaces the navigator's activity reference with this instance only when the navigator
        // already holds one.
        if (ChatNavigator.Navigator.getFileGalleryActivity() != null) {
            ChatNavigator.Navigator.setFileGalleryActivity(new WeakReference<>(this));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points at this instance, so a newer
        // instance that has already replaced it keeps its reference.
        if (sInstance != null && sInstance.get() == this) {
            sInstance = null;
        }
    }

    /**
     * Replaces the contents of ChatGalleryView's shared list with the map values in insertion
     * order; that list carries the selection in both branches. If ZangiImageEditActivity started
     * this activity, it gets RESULT_OK with an empty bundle. Otherwise the image edit screen
     * opens, given the current conversation's jid and group flag when there is a conversation.
     * Every path ends in finish.
     */
    private void startZangiImageEditActivity() {
        final Bundle b = new Bundle();
        if (ChatGalleryView.Companion.getSelectedItems().size() > 0) {
            ChatGalleryView.Companion.getSelectedItems().clear();
        }
        for(Map.Entry<Integer,MediaEntry> entry : mSelectedMap.entrySet()){
            ChatGalleryView.Companion.getSelectedItems().add(entry.getValue());
        }

        if ((getCallingActivity() != null) && (getCallingActivity().getClassName().equals(ZangiImageEditActivity.class.getName()))) {
            Intent i = new Intent();
            i.putExtras(b);
            setResult(RESULT_OK, i);
        } else {
            if(ZangiEngine.getInstance().getMessagingService().getCurrentConversation() != null) {
                b.putString(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY, ZangiEngine.getInstance().getMessagingService().getCurrentConversation().getConversationJid());
                b.putBoolean(ZangiFileGalleryActivity.IS_FOR_GROUP,ZangiEngine.getInstance().getMessagingService().getCurrentConversation().isGroup());
            }
            getScreenService().openImageEditScreen(ZangiFileGalleryActivity.this, b);
        }
        finish();
    }

    /**
     * Uses a strict less-than. With a maximum of 10, nine selected items allow one more, and ten
     * allow none.
     */
    private boolean canAddFile() {
        int maxSelectionCount = getMaxSelectionCount();
        int selectionCount = getAllSelectedItemsCount();
        return selectionCount < maxSelectionCount;
    }

    /**
     * Bypasses the limit and the listeners. Every entry whose type is not PHOTO_ENTRY must be a
     * VideoEntry for the cast to succeed.
     */
    private void setSelectedAllItems(List<MediaEntry> mSelectedAllItems) {
        if(mSelectedAllItems != null) {
            for (MediaEntry i : mSelectedAllItems) {
                if (i.getType() == MediaType.PHOTO_ENTRY) {
                    PhotoEntry entry = (PhotoEntry) i;
                    mSelectedImages.add(entry);
                    mSelectedMap.put(entry.imageId, i);
                } else {
                    VideoEntry entry = (VideoEntry) i;
                    mSelectedVideos.add(entry);
                    mSelectedMap.put(entry.videoId, i);
                }
            }
        }
    }

    /**
     * Listeners are told newState true only when the entry passes the limit check. At the limit
     * nothing changes, false is returned and a toast names the maximum.
     */
    @Override
    public boolean addSelectedImage(PhotoEntry entry) {
        boolean result = false;
        if (canAddFile()) {
            result = mSelectedImages.add(entry);
            mSelectedMap.put(entry.imageId,entry);
            for (SelectionChangeListener listener : selectionChangeListeners) {
                listener.onSelectionChange(entry, true);
            }
        } else {
            // The localized message is filled with the maximum count, formatted in the default
            // locale.
            BaseScreenFragment.showToast(this, String.format(Locale.getDefault(), getString(R.string.gallery_selected_items_limit), getMaxSelectionCount()));
        }
        return result;
    }

    /**
     * The map entry is removed by imageId and the list entry by path through
     * PhotoSelectionList.remove. Listeners are notified even when nothing matched.
     */
    @Override
    public void removeSelectedImage(PhotoEntry entry) {
        mSelectedMap.remove(entry.imageId);
        mSelectedImages.remove(entry);
        for (SelectionChangeListener listener : selectionChangeListeners) {
            listener.onSelectionChange(entry, false);
        }
    }

    @Override
    public boolean addSelectedVideo(VideoEntry entry) {
        boolean result = false;
        if (canAddFile()) {
            result = mSelectedVideos.add(entry);
            mSelectedMap.put(entry.videoId,entry);
            for (SelectionChangeListener listener : selectionChangeListeners) {
                listener.onSelectionChange(entry, true);
            }
        } else {
            BaseScreenFragment.showToast(this, String.format(Locale.getDefault(), getString(R.string.gallery_selected_items_limit), getMaxSelectionCount()));
        }
        return result;
    }

    /**
     * First tries List.remove with the entry itself. If that finds nothing, the list is serialized
     * with Gson and searched for the id text, and any match removes every entry whose videoId is
     * equal. Example: id 42 also matches the text "videoId":421, but the exact comparison in the
     * iterator keeps id 421.
     */
    @Override
    public void removeSelectedVideo(VideoEntry entry) {
        mSelectedMap.remove(entry.videoId);
        boolean removed = mSelectedVideos.remove(entry);
        if(!removed){
            Gson gson = new Gson();
            String json = gson.toJson(mSelectedVideos);
            if(json.contains("\"videoId\":" + String.valueOf(entry.videoId))){
                Iterator<VideoEntry> itr = mSelectedVideos.iterator();
                while(itr.hasNext())
                {
                    VideoEntry v = itr.next();
                    if(v.videoId == entry.videoId)
                        itr.remove();
                }
            }
        }
        for (SelectionChangeListener listener : selectionChangeListeners) {
            listener.onSelectionChange(entry, false);
        }
    }

    @Override
    public void back() {
        onBackPressed();
    }

    /**
     * Listeners are not notified here, so the count label keeps its old value until the next
     * selection change.
     */
    @Override
    public void clearAllSelectedItems() {
        clearSelectedImages();
        clearSelectedVideos();
        mSelectedMap.clear();
    }

    @Override
    public void clearSelectedImages() {
        mSelectedImages.clear();
    }
    @Override
    public void clearSelectedVideos() {
        // Swaps in a new list instead of clearing the old one, so a list obtained earlier from
        // getSelectedVideos keeps its old contents.
        mSelectedVideos = new ArrayList<>();
    }

    @Override
    public int getAllSelectedItemsCount() {
        return getSelectedImagesCount() + getSelectedVideosCount();
    }

    @Override
    public String getDestinationNumber() {
        return mDestinationNumber;
    }

    @Override
    public DestinationType getDestinationType() {
        return mDestinationType;
    }

    @Override
    public int getMaxSelectionCount() {
        return ScreenUtils.getMaxCount();
    }

    /**
     * Returns the live list itself, so callers see later changes and can change it directly.
     */
    @Override
    public List<PhotoEntry> getSelectedImages() {
        return mSelectedImages;
    }

    @Override
    public int getSelectedImagesCount() {
        return mSelectedImages.size();
    }

    @Override
    public List<VideoEntry> getSelectedVideos() {
        return mSelectedVideos;
    }

    @Override
    public int getSelectedVideosCount() {
        return mSelectedVideos.size();
    }

    /**
     * Pops everything down to and including the first back-stack entry, leaving the first
     * fragment, which was never put on the stack. The back stack must not be empty, because
     * getBackStackEntryAt(0) needs an entry.
     */
    @Override
    public void goBackFirstScreen() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentManager.BackStackEntry firstEntry = manager.getBackStackEntryAt(0);
        if (firstEntry != null) {
            String name = firstEntry.getName();
            manager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Plays the close sound and stops any incoming sound before the default back handling pops a
     * fragment or finishes.
     */
    @Override
    public void onBackPressed() {
        NotificationHelper.getInstance().getSoundService().playSound(R.raw.close_panel);
        NotificationHelper.getInstance().getSoundService().stopIncomingSound();
        super.onBackPressed();
    }

    @Override
    public void setActionBarTitle(int titleResId) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleResId);
        }
    }

    @Override
    public void setActionBarTitle(CharSequence title) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    /**
     * The bar is always hidden for documents, media files and profile-image selection, whatever
     * the caller asks.
     */
    @Override
    public void setBottomSelectionViewVisibility(boolean show) {
        switch (getDestinationType()) {
            case SELECT_DOCUMENT:
            case SELECT_MEDIA_FILE:
            case SELECT_IMAGE_FOR_PROFILE:
                show = false;
                break;
            default:
                break;
        }
        if (show) {
            mBottomSelectionView.setVisibility(View.VISIBLE);
        } else {
            mBottomSelectionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setDestinationNumber(String destinationNumber) {
        mDestinationNumber = destinationNumber;
    }

    @Override
    public void setDestinationType(DestinationType type) {
        mDestinationType = type;
    }

    /**
     * Done is enabled only for a positive count. The label is "count/max" in the default locale,
     * for example "2/10".
     */
    private void onSelectionChangeFunctional(int count) {
        if (count > 0) {
            mDoneTv.setEnabled(true);
        } else {
            mDoneTv.setEnabled(false);
        }
        int maxSelectionCount = getMaxSelectionCount();
        String countText = String.format(Locale.getDefault(), "%d/%d", count, maxSelectionCount);
        mCountTv.setText(countText);
    }

    @Override
    public void registerUpdateEvent(SelectionChangeListener listener) {
        selectionChangeListeners.add(listener);
    }

    /**
     * The toolbar home button is handled as back. The item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the holder's fragment and tags it with the screen name. The back-stack entry gets
     * the same name, so show can find it later. commitAllowingStateLoss lets the change go through
     * even after the state has been saved.
     */
    private void showFragment(GalleryScreen screen, Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_holder, fragment, screen.name());
        if (mAddToStack) {
            transaction.addToBackStack(screen.name());
        }
        mAddToStack = true;
        transaction.commitAllowingStateLoss();
    }

    /**
     * A null screen finishes the activity. If a fragment for the screen already exists, nothing
     * new is created: the back stack is popped to and including the oldest entry with that name.
     * If there is no such entry, for example for the unstacked first screen, it pops back to and
     * including the first entry. Example: folders (first screen), then thumbnails, then preview;
     * show(IMAGE_FOLDERS) pops thumbnails and everything above it.
     */
    @Override
    public void show(GalleryScreen screen, HashMap<GalleryDataKey, Object> data) {
        if (screen == null) {
            finish();
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        Fragment existingFragment = manager.findFragmentByTag(screen.name());
        if (existingFragment != null) {
            int backStackEntryCount = manager.getBackStackEntryCount();
            String name = null;
            for (int i = 0; i < backStackEntryCount; i++) {
                FragmentManager.BackStackEntry backStackEntry = manager.getBackStackEntryAt(i);
                if (screen.name().equals(backStackEntry.getName())) {
                    name = backStackEntry.getName();
                    break;
                }
            }
            if (name == null && manager.getBackStackEntryCount() > 0 && manager.getBackStackEntryAt(0) != null) {
                name = manager.getBackStackEntryAt(0).getName();
            }
            manager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        switch (screen) {
            case IMAGE_FOLDERS: {
                GalleryFoldersFragment fragment = new GalleryFoldersFragment();
                fragment.setScreenManager(this);
                showFragment(screen, fragment);
                setActionBarTitle(R.string.albums_title);
            }
            break;
            case VIDEO_FOLDERS: {
                VideoFilesFoldersFragment fragment = new VideoFilesFoldersFragment();
                fragment.setScreenManager(this);
                showFragment(screen, fragment);
                setActionBarTitle(R.string.albums_title);
            }
            break;
            case IMAGE_THUMBNAILS: {
                PhotoThumbnailsFragment fragment = new PhotoThumbnailsFragment();

                // For this screen, data must be non-null and hold a PHOTOS list.
                fragment.setPhotos((ArrayList<PhotoEntry>) data.get(GalleryDataKey.PHOTOS));
                fragment.setScreenManager(this);
                showFragment(screen, fragment);
            }
            break;
            case VIDEO_THUMBNAILS: {
                VideoThumbnailsFragment fragment = new VideoThumbnailsFragment();
                fragment.setVideos((ArrayList<VideoEntry>) data.get(GalleryDataKey.VIDEOS));
                fragment.setScreenManager(this);
                showFragment(screen, fragment);
            }
            break;
            // With data, the preview uses the VIDEO_ITEM entry. Without data, it uses the first
            // selected video, so at least one video must be selected. A bitmap cached under the
            // entry's string form is copied under its path; otherwise a background task builds one
            // under the path.
            case VIDEO_PREVIEW: {
                VideoPreviewFragment fragment = new VideoPreviewFragment();
                if (data != null) {
                    VideoEntry el = (VideoEntry) data.get(GalleryDataKey.VIDEO_ITEM);
                    Bitmap cover = BaseImageLoader.getInstance().get(String.valueOf(el));
                    if (null != cover) {
                        BaseImageLoader.getInstance().put(el.path, cover);
                    } else {
                        new ThumbnailLoadTask(el.path, true).execute();
                    }
                    fragment.setVideo(el);
                } else {
                    fragment.setVideo(getSelectedVideos().get(0));

                    Bitmap cover = BaseImageLoader.getInstance().get(String.valueOf(getSelectedVideos().get(0)));
                    if (null != cover) {
                        BaseImageLoader.getInstance().put(getSelectedVideos().get(0).path, cover);
                    } else {
                        new ThumbnailLoadTask(getSelectedVideos().get(0).path, true).execute();
                    }
                }
                fragment.setScreenManager(this);
                showFragment(screen, fragment);
            }
            break;
            case IMAGE_AND_VIDEO_TABS: {
                GalleryTabsFragment fragment = new GalleryTabsFragment();
                fragment.setScreenManager(this);
                showFragment(screen, fragment);
            }
            break;
            case FILES_DOCUMENTS: {
                DocumentListFragment fragment = new DocumentListFragment();
                fragment.setScreenManager(this);
                showFragment(screen, fragment);
            }
            break;
            case FILES_MEDIA: {
                AudioFileListFragment fragment = new AudioFileListFragment();
                fragment.setScreenManager(this);
                showFragment(screen, fragment);
            }
            break;
            // The image path from data is returned both as a string extra and as the result
            // intent's data URI, with RESULT_OK, and the activity finishes.
            case SET_RESULT_FOR_PROFILE: {
                String imagePath = (String) data.get(GalleryDataKey.IMAGE_PATH);
                Intent result = new Intent();
                result.putExtra("com.atomcall.atom.PHOTO_URI", imagePath);
                Uri uri = Uri.parse(imagePath);
                result.setData(uri);
                setResult(RESULT_OK, result);
                finish();
            }
            break;
            case SEND_FILE: {
                startZangiImageEditActivity();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void unregisterUpdateEvent(SelectionChangeListener listener) {
        selectionChangeListeners.remove(listener);
    }

    @Override
    public boolean isForGroup() {
        return isFroGroup;
    }

    @Override
    public void setForGroup(boolean isGroup) {
        isFroGroup = isGroup;
    }
}
