/*
 * Takes the picked items from ChatGalleryView's shared selection list, and hands them back there
 * when more are added. One list of entries is shared by the page adapter and the thumbnail strip,
 * so each change to it is followed by refreshPages. A photo edit writes a new JPEG to the temp
 * directory and only repoints that entry's path, leaving the earlier file in place. While drawing
 * is on, removing, rotating and adding more are blocked. Cropping runs as a separate activity
 * whose result comes back in onActivityResult. Sending hands a snapshot to a background executor
 * and closes the screen at once.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.atomcall.atom.R;
import com.soundcloud.android.crop.Crop;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.bottomPanel.ChatGalleryView;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.MediaEntry;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.CropImageView;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingAction;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingImageView;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.EditPagerAdapter;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.ImageEditRecyclerAdapter;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits the picked photos and videos before they are sent: one page per item with its caption,
 * a strip of thumbnails to move between them and to remove one, crop, rotate and draw on a photo,
 * add more from the gallery, and send them all to the destination chat.
 */
public class ZangiImageEditActivity extends AppModeNotifierActivity {

    /** Tag prefix of a photo page; the page position follows it. */
    public static final String VIEW_PAGE = "VIEW_PAGE";
    /**
     * Tells the add-more result apart from the crop result, which arrives with Crop.REQUEST_CROP.
     */
    private static final int ADD_MORE_REQUEST_CODE = 1950;

    /**
     * The same list object goes to both adapters, so a removal or replacement here is what they
     * show after they are notified.
     */
    private final List<MediaEntry> entries = new ArrayList<>();
    /**
     * Holds the strokes of the current drawing session. It is also given to the page adapter and
     * is cleared after the strokes are burned in.
     */
    private final List<DrawingAction> drawingActions = new ArrayList<>();
    private ViewPager viewPager;
    private RecyclerView recyclerView;
    private EditPagerAdapter viewPagerAdapter;
    private ImageEditRecyclerAdapter recyclerAdapter;
    private String destinationNumber;
    private boolean isForGroup;
    private boolean isInDrawState;
    private DrawingAction currentAction;
    private DrawingImageView currentDrawing;
    /**
     * Set while a crop is under way and cleared when its result arrives. startCropping(false)
     * checks it.
     */
    private File cropOutput;

    /** The remove button of the selected thumbnail: drops the page shown. */
    public View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Blocked while drawing, because the pending strokes belong to the page shown.
            if (isInDrawState || entries.isEmpty()) return;
            int position = viewPager.getCurrentItem();
            entries.remove(position);
            if (entries.isEmpty()) {
                finish();
                return;
            }
            // The new page index is clamped. With three items, removing index 2 shows index 1;
            // removing index 0 shows the new index 0.
            refreshPages(Math.min(position, entries.size() - 1));
        }
    };

    /** Strokes drawn on the photo page while drawing is on. */
    private final View.OnTouchListener drawingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false outside draw mode leaves touches to the pager, so pages can still be
            // swiped.
            if (!isInDrawState) return false;
            ViewGroup layout = (ViewGroup) v;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the pager from taking the gesture as a swipe partway through a stroke.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Each finger-down starts a new red stroke 4 dp wide, recording the page
                    // width, with its own overlay view sized to the page.
                    currentAction = new DrawingAction(Color.RED, ScreenUtils.dpToPx(4), layout.getWidth());
                    currentAction.getPath().moveTo(event.getX(), event.getY());
                    currentDrawing = new DrawingImageView(ZangiImageEditActivity.this, currentAction.color,
                            currentAction.strokeWidth, new ViewGroup.LayoutParams(layout.getWidth(), layout.getHeight()));
                    layout.addView(currentDrawing);
                    drawingActions.add(currentAction);
                    break;
                case MotionEvent.ACTION_MOVE:
                // Move and up both extend the path and redraw it. Without a preceding down,
                // currentAction is null and the event is ignored.
                case MotionEvent.ACTION_UP:
                    if (currentAction != null) {
                        currentAction.getPath().lineTo(event.getX(), event.getY());
                        currentDrawing.drawByPath(currentAction.getPath(), 1f);
                    }
                    break;
            }
            // In draw mode every event is consumed, including those this switch does not handle.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zangi_image_edit_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle("");
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The intent extras give the destination first. The conversation now open is used only
            // when they name none.
            destinationNumber = extras.getString(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY);
            isForGroup = extras.getBoolean(ZangiFileGalleryActivity.IS_FOR_GROUP, false);
        }
        Conversation current = ChatNavigator.Navigator.getCurrentConversation();
        if (destinationNumber == null && current != null) {
            destinationNumber = current.getConversationJid();
            isForGroup = current.isGroup();
        }
        // The picked items come through the chat gallery's shared list, which is emptied once read.
        entries.addAll(ChatGalleryView.Companion.getSelectedItems());
        ChatGalleryView.Companion.getSelectedItems().clear();
        // With nothing to edit, the screen closes before any view is set up.
        if (entries.isEmpty()) {
            finish();
            return;
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPagerAdapter = new EditPagerAdapter(entries, this, drawingTouchListener);
        viewPagerAdapter.setDrawingActions(drawingActions);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the page's selection, the strip highlight and the strip scroll position on
                // the same item.
                viewPagerAdapter.setSelectedPosition(position);
                recyclerAdapter.setSelectedPosition(position);
                recyclerView.scrollToPosition(position);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The strip starts with item 0 selected, matching the pager's first page.
        recyclerAdapter = new ImageEditRecyclerAdapter(this, entries, 0);
        recyclerView.setAdapter(recyclerAdapter);

        // A tap on the button passes true and so passes the in-progress check that stops a page
        // rebuilt during a crop from starting a second one.
        findViewById(R.id.crop_button).setOnClickListener(v -> startCropping(true));
        findViewById(R.id.rotate_button).setOnClickListener(v -> rotateCurrentPhoto());
        findViewById(R.id.draw_button).setOnClickListener(v -> toggleDrawing());
        findViewById(R.id.add_button).setOnClickListener(v -> addMore());
        findViewById(R.id.send_button).setOnClickListener(v -> send());
    }

    public ViewPager getMyViewPager() {
        return viewPager;
    }

    public RecyclerView getMyRecyclerView() {
        return recyclerView;
    }

    public EditPagerAdapter getViewParAdapter() {
        return viewPagerAdapter;
    }

    public ImageEditRecyclerAdapter getImageEditRecyclerAdapter() {
        return recyclerAdapter;
    }

    public boolean getIsInDrawState() {
        return isInDrawState;
    }

    /**
     * Returns null for a video, or for a photo whose file is missing. Every photo tool goes
     * through it and so does nothing on such pages.
     */
    private PhotoEntry currentPhoto() {
        if (entries.isEmpty()) return null;
        MediaEntry entry = entries.get(viewPager.getCurrentItem());
        return entry instanceof PhotoEntry && ((PhotoEntry) entry).isFileExist() ? (PhotoEntry) entry : null;
    }

    /**
     * Crops the photo shown in the crop screen; its result replaces the photo's file. Asked again
     * by a page rebuilt while cropping, it does nothing until that crop has ended.
     */
    public void startCropping(boolean fromUser) {
        PhotoEntry photo = currentPhoto();
        if (photo == null || (!fromUser && cropOutput != null)) return;
        // Each crop gets a new output file. The photo's path changes only after a successful
        // result.
        cropOutput = newEditFile();
        viewPagerAdapter.setInCropState(true);
        viewPagerAdapter.setSelectedPosition(viewPager.getCurrentItem());
        Crop.of(Uri.fromFile(new File(photo.path)), Uri.fromFile(cropOutput)).start(this);
    }

    private void rotateCurrentPhoto() {
        PhotoEntry photo = currentPhoto();
        if (photo == null || isInDrawState) return;
        // Each tap turns the photo by a further 90 degrees, so four taps bring it back to its
        // first orientation.
        Bitmap bitmap = MediaUtils.decodeBitmapWithExif(photo.path, 1920);
        if (bitmap == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File file = newEditFile();
        try {
            // The path moves to the new file only if the save succeeds. On failure or IOException
            // the photo is left as it was.
            if (MediaUtils.saveBitmap(file.getPath(), rotated)) {
                photo.path = file.getPath();
                refreshPages(viewPager.getCurrentItem());
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * The first tap starts drawing on the photo shown; the second burns the strokes into it.
     */
    private void toggleDrawing() {
        if (!isInDrawState) {
            if (currentPhoto() == null) return;
            // The selected position is set before draw mode is switched on, so the adapter knows
            // which page takes the strokes.
            isInDrawState = true;
            viewPagerAdapter.setSelectedPosition(viewPager.getCurrentItem());
            viewPagerAdapter.setInDrawState(true);
            return;
        }
        isInDrawState = false;
        viewPagerAdapter.setInDrawState(false);
        PhotoEntry photo = currentPhoto();
        // Page views are tagged with the prefix and their position, e.g. "VIEW_PAGE2" for the
        // third page.
        View page = viewPager.findViewWithTag(VIEW_PAGE + viewPager.getCurrentItem());
        if (photo != null && page != null && !drawingActions.isEmpty()) {
            CropImageView imageView = (CropImageView) page.findViewById(R.id.image_view);
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                // A mutable copy is needed, because a Canvas can draw only into a mutable bitmap.
                Bitmap result = ((BitmapDrawable) imageView.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(result);
                // The strokes are in page coordinates; the inverse of the fitting matrix takes
                // them to the bitmap's.
                Matrix toBitmap = new Matrix();
                imageView.getImageMatrix().invert(toBitmap);
                // The inverse also scales the stroke widths, so lines keep their on-screen
                // thickness relative to the photo.
                canvas.concat(toBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                // Each stroke keeps its own colour and width.
                for (DrawingAction action : drawingActions) {
                    paint.setColor(action.color);
                    paint.setStrokeWidth(action.strokeWidth);
                    canvas.drawPath(action.getPath(), paint);
                }
                File file = newEditFile();
                try {
                    if (MediaUtils.saveBitmap(file.getPath(), result)) {
                        photo.path = file.getPath();
                    }
                } catch (IOException ignored) {
                }
            }
        }
        // Strokes are dropped whether or not they were saved, e.g. when the page or its bitmap was
        // not found.
        drawingActions.clear();
        refreshPages(viewPager.getCurrentItem());
    }

    /** Opens the gallery with the items picked so far; it hands the new selection back. */
    private void addMore() {
        if (isInDrawState) return;
        // The gallery receives the current entries through the shared list, and HAVE_SELECTED_LIST
        // tells it to start from them.
        ChatGalleryView.Companion.getSelectedItems().clear();
        ChatGalleryView.Companion.getSelectedItems().addAll(entries);
        Intent intent = new Intent(this, ZangiFileGalleryActivity.class);
        intent.putExtra(ZangiFileGalleryActivity.DESTINATION_ENUM_KEY, DestinationType.SELECT_IMAGE_AND_VIDEO);
        intent.putExtra(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY, destinationNumber);
        intent.putExtra(ZangiFileGalleryActivity.IS_FOR_GROUP, isForGroup);
        intent.putExtra(ZangiFileGalleryActivity.HAVE_SELECTED_LIST, true);
        startActivityForResult(intent, ADD_MORE_REQUEST_CODE);
    }

    /** Sends every item whose file exists, each with its caption, then closes. */
    private void send() {
        if (destinationNumber == null) {
            finish();
            return;
        }
        // The entries and fields are copied first, so the background loop is not affected by later
        // changes or by finish.
        final List<MediaEntry> toSend = new ArrayList<>(entries);
        final String jid = destinationNumber;
        final boolean group = isForGroup;
        final String userId = UserSettings.NetworkStateHolder.getUserId();
        MainApplication.Companion.getExecutor().execute(() -> {
            for (MediaEntry entry : toSend) {
                ZangiMessage message = null;
                // Photos go through createDescribedFileMessage and videos through
                // createFileMessage. Items whose file no longer exists are skipped.
                if (entry instanceof PhotoEntry && ((PhotoEntry) entry).isFileExist()) {
                    PhotoEntry photo = (PhotoEntry) entry;
                    message = ChatMessageService.createDescribedFileMessage(jid, userId, photo.path, textOf(photo.getDescription()), group);
                } else if (entry instanceof VideoEntry && ((VideoEntry) entry).isFileExist()) {
                    VideoEntry video = (VideoEntry) entry;
                    message = ChatMessageService.createFileMessage(jid, userId, video.path, textOf(video.getDescription()), group);
                }
                if (message != null) {
                    ZangiEngine.getInstance().getMessagingService().sendMediaMessage(message, null);
                }
            }
        });
        finish();
    }

    /**
     * Turns a missing caption into an empty string.
     */
    private static String textOf(String description) {
        return description == null ? "" : description;
    }

    private File newEditFile() {
        File dir = new File(CoreServiceImpl.tempDir);
        dir.mkdirs();
        // Files are named by the current millisecond in the temp directory, which is created if
        // absent.
        return new File(dir, "edit_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Both adapters are notified before the pager moves, so the target position exists in the new
     * count. The selection marks are then set again.
     */
    private void refreshPages(int position) {
        viewPagerAdapter.notifyDataSetChanged();
        recyclerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(position, false);
        viewPagerAdapter.setSelectedPosition(position);
        recyclerAdapter.setSelectedPosition(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop state is cleared on any result. The path is replaced only on RESULT_OK with an
        // existing output file. Resetting cropOutput lets startCropping(false) run again.
        if (requestCode == Crop.REQUEST_CROP) {
            viewPagerAdapter.setInCropState(false);
            PhotoEntry photo = currentPhoto();
            if (resultCode == RESULT_OK && photo != null && cropOutput != null && cropOutput.exists()) {
                photo.path = cropOutput.getPath();
            }
            cropOutput = null;
            refreshPages(viewPager.getCurrentItem());
        } else if (requestCode == ADD_MORE_REQUEST_CODE && resultCode == RESULT_OK) {
            List<MediaEntry> picked = new ArrayList<>(ChatGalleryView.Companion.getSelectedItems());
            ChatGalleryView.Companion.getSelectedItems().clear();
            if (!picked.isEmpty()) {
                entries.clear();
                entries.addAll(picked);
                refreshPages(0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow does the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
