/*
 * Builds the pages of a ViewPager for a list of photo and video entries being edited.
 * instantiateItem inflates a video page or a photo page for each entry, checks whether its file
 * exists on disk, and swaps in a not-found container when it does not. Photo bitmaps are decoded
 * on the application executor, then set on the main handler together with the EXIF rotation; for
 * the selected page, stored drawing actions are then replayed or cropping is restarted. The draw
 * state, crop state, selected position and drawing actions are read when a page is built, so they
 * must be set before pages are rebuilt. Video holders are kept by position so
 * pauseVideoOnPageSelected can pause the current one, and text typed into either page's
 * description is written straight back to its entry.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaEntry;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditPagerAdapter extends PagerAdapter {
    /**
     * Drawing actions replayed onto the selected photo page when it is rebuilt in draw state; each
     * one is scaled from its originalWidth to the current view width.
     */
    private List<DrawingAction> drawingActions;
    /**
     * Page index that the draw and crop modes apply to; instantiateItem hides the description and
     * restores drawing or cropping only on this page.
     */
    private int selectedPosition;
    private boolean inDrawState, inCropState;
    private ZangiImageEditActivity activity;
    private List<MediaEntry> entries;
    /**
     * Description field of the most recently instantiated photo page; ViewPager also builds
     * neighbouring pages, so this need not be the visible page.
     */
    public EditText descriptionEditText;
    private View.OnTouchListener touchListener;
    /**
     * Last video holder created or looked up; both instantiateItem and pauseVideoOnPageSelected
     * reassign it.
     */
    private VideoPageHolder currentVideoHolder;
    /**
     * Video holders keyed by page position; instantiateItem puts entries and destroyItem does not
     * remove them, so a rebuilt page replaces the earlier holder for that position.
     */
    private Map<Integer, VideoPageHolder> videoHolders = new HashMap<>();
    /**
     * One controller shared by video pages and replaced each time a video page is instantiated;
     * the play button attaches it, and completion or pause detaches it.
     */
    private MediaController mediaController;
    private View currentView;
    private LinearLayout fileNotFoundContainer;

    /**
     * Replaces the list without notifying the pager; after notifyDataSetChanged, POSITION_NONE
     * makes every page rebuild from the new list.
     */
    public void setEntries(List<MediaEntry> entries) {
        this.entries = entries;
    }

    // Forces every page to be recreated when the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public EditPagerAdapter(List<MediaEntry> entries, ZangiImageEditActivity activity, View.OnTouchListener touchListener) {
        this.entries = entries;
        this.activity = activity;
        this.touchListener = touchListener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires each page object returned by instantiateItem to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are identified by their root view, because instantiateItem returns currentView
        // itself as the key object.
        return o == view;
    }

    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Entry types other than video or photo add no view and return whatever currentView held
        // from the previous call.
        final MediaEntry mediaEntry = (MediaEntry) getItem(position);
        if (mediaEntry.getType() == MediaType.VIDEO_ENTRY) {
            currentView = LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_video_layout, container, false);
            final VideoEntry videoEntry = (VideoEntry) mediaEntry;
            mediaController = new MediaController(activity);
            currentVideoHolder = new VideoPageHolder(currentView, videoEntry.path);
            // A missing video file hides the description and the player, shows the not-found
            // container, and records fileExist on the entry.
            if (new File(videoEntry.path).exists()) {
                videoEntry.setFileExist(true);
                currentVideoHolder.bindDescription(videoEntry);
                // The newly created VideoView is not playing yet, so the play button is shown.
                if (!currentVideoHolder.videoView.isPlaying()) {
                    currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                }
                currentVideoHolder.videoView.setVideoPath(videoEntry.path);
                currentVideoHolder.setPlayOnClick(videoEntry.path);
                // The preview comes from the MediaStore thumbnail for videoId first; if that
                // returns null, a frame is decoded from the file path instead.
                Bitmap preview = null;
                if (videoEntry != null) {
                    preview = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoEntry.videoId,
                            MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
                if (preview == null) {
                    preview = ThumbnailUtils.createVideoThumbnail(videoEntry.path, MediaStore.Images.Thumbnails.MINI_KIND);
                }
                // The preview is set as the VideoView background until play is pressed, and
                // setOnCompletion restores it when playback ends.
                currentVideoHolder.setPreviewBackground(preview);
                currentVideoHolder.setOnCompletion(preview);
            } else {
                videoEntry.setFileExist(false);
                currentVideoHolder.videoDescriptionEditText.setVisibility(View.GONE);
                currentVideoHolder.fileExistContainer.setVisibility(View.GONE);
                currentVideoHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
            }
            videoHolders.put(position, currentVideoHolder);

            container.addView(currentView);
        } else if (mediaEntry.getType() == MediaType.PHOTO_ENTRY) {
            currentView = LayoutInflater.from(activity).inflate(R.layout.selected_to_edit_image_layout, container, false);
            final CropImageView imageView = currentView.findViewById(R.id.image_view);
            // These shared fields are overwritten by each photo page that is built, not only by
            // the visible one.
            descriptionEditText = currentView.findViewById(R.id.description_edit_text);
            fileNotFoundContainer = currentView.findViewById(R.id.file_not_found_container);
            final RelativeLayout drawingLayout = currentView.findViewById(R.id.drawing_layout);
            drawingLayout.setOnTouchListener(touchListener);
            final PhotoEntry photoEntry = (PhotoEntry) mediaEntry;
            // setText runs before the watcher is added, so restoring the saved description does
            // not write it back to the entry.
            descriptionEditText.setText(photoEntry.getDescription());
            descriptionEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    photoEntry.setDescription(s.toString());
                }
            });
            // While drawing or cropping, only the selected page hides its description; the other
            // pages keep theirs.
            if (inDrawState || inCropState) {
                if (selectedPosition == position) {
                    descriptionEditText.setVisibility(View.INVISIBLE);
                }
            }
            if (!new File(photoEntry.path).exists()) {
                photoEntry.setFileExist(false);
                descriptionEditText.setVisibility(View.GONE);
                fileNotFoundContainer.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            } else {
                photoEntry.setFileExist(true);
                imageView.setVisibility(View.VISIBLE);
                // Applies the same draw/crop rule again, because this branch sets visibility
                // explicitly for an existing file.
                descriptionEditText.setVisibility((inDrawState || inCropState) && selectedPosition == position
                        ? View.INVISIBLE : View.VISIBLE);
                fileNotFoundContainer.setVisibility(View.GONE);
                // Decoding runs on the background executor, and the result is applied through the
                // main handler because views may only be touched on the UI thread.
                MainApplication.Companion.getExecutor().execute(() -> {
                    try {
                        Bitmap bitmap = MediaUtils.decodeBitmapWithExif(photoEntry.path, 1920);
                        MainApplication.Companion.getMainHandler().post(() -> {
                            // Rotation is read from EXIF on the main thread after decoding and
                            // handed to the view together with the bitmap.
                            int rotation = getExifRotation(photoEntry.path);
                            imageView.setRotatedBitmap(bitmap, rotation);
                            if (inDrawState && selectedPosition == position) {
                                if (drawingActions != null && !drawingActions.isEmpty()) {
                                    // Each stored action becomes its own DrawingImageView sized to
                                    // the image view; the ratio rescales paths recorded at
                                    // originalWidth, e.g. a path drawn at 540 px wide and replayed
                                    // on a 1080 px view gets ratio 2.0.
                                    int height = imageView.getHeight();
                                    int width = imageView.getWidth();
                                    for (DrawingAction action : drawingActions) {
                                        DrawingImageView drawingImageView = new DrawingImageView(activity,
                                                action.color,
                                                action.strokeWidth,
                                                new ViewGroup.LayoutParams(width, height));
                                        drawingLayout.addView(drawingImageView);
                                        float currentRatio = (float) width / action.originalWidth;
                                        drawingImageView.drawByPath(action.getPath(), currentRatio);
                                    }
                                    // Returning here skips the crop check below, so draw state
                                    // with stored actions takes precedence over restarting
                                    // cropping.
                                    return;
                                }
                            }
                            if (inCropState && selectedPosition == position) {
                                // In crop state the activity restarts cropping once the selected
                                // page's bitmap is in place.
                                activity.startCropping(false);
                            }
                        });
                    } catch (Exception e) {
                        // Decode failures are only printed, and the image view is left without a
                        // bitmap.
                        e.printStackTrace();
                    }
                });
            }
            container.addView(currentView);
            // Photo pages are tagged with VIEW_PAGE plus their position; video pages get no tag.
            currentView.setTag(ZangiImageEditActivity.VIEW_PAGE + position);
        }
        return currentView;
    }

    public void setInDrawState(boolean state) {
        this.inDrawState = state;
    }

    /**
     * Maps the EXIF orientation tag to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180 and
     * ROTATE_270 gives 270. Every other value, including a missing tag (which defaults to NORMAL),
     * yields 0, as does any read failure.
     */
    public int getExifRotation(String path) {

        int orientation = 0;
        try {
            File file = new File(path);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
            Logger.log("RotateImage", "Exif orientation: " + exifOrientation);
            Logger.log("RotateImage", "Rotate value: " + orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orientation;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setDrawingActions(List<DrawingAction> drawingActions) {
        this.drawingActions = drawingActions;
    }

    public void setInCropState(boolean state) {
        this.inCropState = state;
    }

    /**
     * Holds the views of one video page and wires its play, completion and description listeners
     * to them.
     */
    public class VideoPageHolder {
        VideoView videoView;
        Button playButton;
        EditText videoDescriptionEditText;
        RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;

        public VideoPageHolder(View view, String path) {
            videoView = view.findViewById(R.id.video_view);
            playButton = view.findViewById(R.id.play_button_video_view);
            videoDescriptionEditText = view.findViewById(R.id.description_edit_text_video);
            fileExistContainer = view.findViewById(R.id.file_exist_container);
            fileNotFoundContainer = view.findViewById(R.id.file_not_found_container);
        }

        /**
         * When playback ends, the preview is restored, the controller is detached and the play
         * button is shown, returning the page to how it looked before play.
         */
        public void setOnCompletion(final Bitmap previewBitmap) {
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    setPreviewBackground(previewBitmap);
                    videoView.setMediaController(null);
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        }

        public void bindDescription(final VideoEntry entry) {
            videoDescriptionEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    entry.setDescription(editable.toString());
                }
            });
        }

        /**
         * A null preview clears the background so it no longer covers the video. API 16 and above
         * use setBackground; earlier versions use setBackgroundDrawable.
         */
        public void setPreviewBackground(Bitmap preview) {
            if (preview != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    videoView.setBackground(new BitmapDrawable(preview));
                    videoView.requestLayout();
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(preview));
                    videoView.requestLayout();
                }
            } else {
                if (Build.VERSION.SDK_INT >= 16) {
                    videoView.setBackground(null);
                    videoView.requestLayout();
                } else {
                    videoView.setBackgroundDrawable(null);
                    videoView.requestLayout();
                }
            }
        }

        /**
         * Play clears the preview, attaches the shared controller, hides the button and starts the
         * VideoView.
         */
        public void setPlayOnClick(final String videoPath) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPreviewBackground(null);
                    videoView.setMediaController(mediaController);
                    playButton.setVisibility(View.GONE);
                    if (!new File(videoPath).exists()) {
                        videoView.setVideoPath(videoPath);
                    }
                    videoView.start();
                }
            });
        }
    }

    /**
     * Works on the pager's current item. It hides the shared controller and, if the holder can
     * pause or is playing, pauses it, shows play again and detaches the controller.
     */
    public void pauseVideoOnPageSelected(int position, ViewPager container) {
        // Returns early when there is no pager or no entry list.
        if (container == null || entries == null) return;
        MediaEntry mediaEntry = entries.get(container.getCurrentItem());
        if (mediaEntry.getType() == MediaType.VIDEO_ENTRY) {
            currentVideoHolder = videoHolders.get(container.getCurrentItem());
            if (mediaController.isShowing())
                mediaController.hide();
            if (currentVideoHolder != null) {
                if (currentVideoHolder.videoView.canPause()) {
                    currentVideoHolder.videoView.pause();
                    currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                    currentVideoHolder.videoView.setMediaController(null);
                } else if (currentVideoHolder.videoView.isPlaying()) {
                    currentVideoHolder.videoView.pause();
                    currentVideoHolder.playButton.setVisibility(View.VISIBLE);
                    currentVideoHolder.videoView.setMediaController(null);
                }

            }

        }
    }
}
