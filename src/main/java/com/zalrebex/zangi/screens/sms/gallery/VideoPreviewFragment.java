/*
 * Previews one chosen video and sends it as a file message. setVideo and setScreenManager must be
 * called before the view is created. onCreateView wires the views and calls setupVideoPlayer,
 * which shows a thumbnail as the video view's background until play is pressed and restores it
 * when playback ends. The send menu item calls sendVideo, which starts a background task that
 * checks the file size, builds the message, attaches the cached thumbnail and sends it. The
 * activity is closed without waiting for that task.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.VideoView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.utils.ImageCache;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;

import java.io.File;

public class VideoPreviewFragment extends BaseScreenFragment {

    private VideoEntry video;
    private GalleryScreenManager screenManager;


    private VideoView videoView;
    private MediaController mediaController;
    private Button playButton;
    private EditText descriptionInput;

    /**
     * The description is read on the UI thread before the task starts, since the background task
     * must not touch views.
     */
    private void sendVideo() {
        final String description = descriptionInput.getText().toString();


        // Runs on the application's executor. The destination number is read from the screen
        // manager on the UI thread, when the task is launched.
        new AsyncTask<String, String, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                File file = new File(video.path);
                // The limit is 300 * 1024 * 1024 = 314,572,800 bytes; a file of that size or
                // larger is not sent, and a toast is posted to the UI thread instead.
                // File.length() returns 0 for a missing file, so a missing file passes this check.
                if (file.length() >= 300 * 1024 * 1024) {
                    // sendVideo finishes the activity right after launching the task, so by now
                    // there may be no activity and the toast is skipped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToastMessage(MainApplication.Companion.getMainContext().getString(R.string.file_size_is_too_big));
                            }
                        });
                    }
                    return null;
                }

                // The parameter order is fixed by the launch call: destination number first,
                // description second.
                String number = params[0];
                String initialMessage = params[1];

                // The group flag comes from the screen manager and the sender id from
                // UserSettings. getScreenManager is called here without a null check.
                ZangiMessage msg = ChatMessageService.createFileMessage(number, UserSettings.NetworkStateHolder.getUserId(), video.path, initialMessage, getScreenManager().isForGroup());


                ImageCache cache = BaseImageLoader.getInstance();

                // The cached thumbnail is attached before the message is sent.
                msg.setCachedThumb(cache.get(video.path));

                NotificationHelper.getInstance().getMessagingService().sendMediaMessage(msg, null);
                
                cache.release();
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor(), new String[]{getScreenManager().getDestinationNumber(), description});

        // Closes the host activity at once; the send continues on the executor.
        getActivity().finish();
    }

    /**
     * The path is used for playback, and for the thumbnail only when no VideoEntry is set.
     * Otherwise the thumbnail is looked up in MediaStore by video id.
     */
    private void setupVideoPlayer(final String path) {
        mediaController = new MediaController(getActivity());

        Bitmap thumb;
        if (video != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // MINI_KIND requests MediaStore's small thumbnail for the video with this id.
            thumb = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), video.videoId, MediaStore.Video.Thumbnails.MINI_KIND, options);
        } else {
            // With no VideoEntry, the thumbnail frame is taken from the file itself.
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        // The same drawable is reused on completion so the poster image returns after playback.
        Drawable draw = new BitmapDrawable(getResources(), thumb);
        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            videoView.setBackground(draw);
        } else {
            videoView.setBackgroundDrawable(draw);
        }
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(draw);
                } else {
                    videoView.setBackgroundDrawable(draw);
                }
                // Detaching the controller hides the playback controls until play is pressed
                // again, which reattaches it.
                videoView.setMediaController(null);
                playButton.setVisibility(View.VISIBLE);

            }
        });


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
            }
        });

        videoView.setVideoPath(path);


        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The poster is cleared before start so that the background does not cover the
                // playing video.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }
                videoView.setMediaController(mediaController);
                playButton.setVisibility(View.GONE);
                videoView.start();
            }
        });


        // Right after setVideoPath nothing is playing yet, so the play button is shown.
        if (!videoView.isPlaying()) {
            playButton.setVisibility(View.VISIBLE);
        }

    }

    public GalleryScreenManager getScreenManager() {
        return screenManager;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_send_file_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_preview_fragment, null);
        // Needed for onCreateOptionsMenu to be called and the send item to appear.
        setHasOptionsMenu(true);
        videoView = (VideoView) v.findViewById(R.id.picker_video_view);
        playButton = (Button) v.findViewById(R.id.play_button_video_view);
        descriptionInput = (EditText) v.findViewById(R.id.video_desc);
        // setVideo must already have run; video.path is dereferenced here.
        setupVideoPlayer(video.path);

        if (getScreenManager() != null) {
            getScreenManager().setActionBarTitle(R.string.selected_file);
            // This screen hides the bottom selection view, while the gallery lists show it.
            getScreenManager().setBottomSelectionViewVisibility(false);
        }
        return v;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Other items go only to the superclass.
        if (id == R.id.send_item) {
            sendVideo();
        }

        return super.onOptionsItemSelected(item);
    }


    public void setVideo(VideoEntry video) {
        this.video = video;
    }

    public void setScreenManager(GalleryScreenManager screenManager) {
        this.screenManager = screenManager;
    }


}
