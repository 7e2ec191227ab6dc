/*
 * Shows one sticker bucket. If the bucket is downloaded and not outdated, its sticker boxes appear
 * as list rows through StickersAdapter; otherwise the screen shows a preview image, the title and
 * a download button. newInstance sets the id and bucket before onCreateView, which builds the
 * views in code, picks one of the two modes and wires the listeners. Two NotificationCenter
 * observers, matched on the bucket id plus the density folder, report download progress and
 * completion. A broadcast receiver fills in the preview once its file arrives, and onDestroyView
 * releases both kinds of listener.
 */
package com.zalrebex.zangi.screens.stikers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.StickersAdapter;
import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.StickerBox;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.model.sticker.StickerCell;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.ViewUtils;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

public class StickerDetailFragment extends BaseScreenFragment implements StickersAdapter.StickerClickListener {

    /**
     * Set by newInstance and passed to StickersAdapter in onCreateView.
     */
    private int stickerId;
    /**
     * Bucket shown by this screen. newInstance holds it only in this field, not in the arguments
     * bundle, and onCreateView builds neither mode when it is null.
     */
    private StickerBucket stickerInfo;
    /**
     * Receives sticker taps that the adapter forwards through onStickerCilck; it may stay null.
     */
    public OnStickerClickListener listener;
    private BroadcastReceiver downloadReceiver;
    /**
     * Filled in onCreateView before any preview load, because the loader reads its first entry as
     * the decode width.
     */
    private int[] screenSize;
    private TextView progressText;
    private TextView titleText;
    private ProgressBar progressBar;
    private ImageView previewImage;
    private AppCompatButton downloadButton;

    /**
     * Density folder appended to the bucket id to form the bucket's directory, for example
     * stickersDir + id + dirSuffix + "/preview.jpg".
     */
    private String dirSuffix = MediaUtils.getDensityFolder(MainApplication.Companion.getMainContext());

    /**
     * Decodes preview files off the UI thread, applying EXIF data and scaling to the screen width.
     */
    private BaseImageLoader previewLoader = new BaseImageLoader(MainApplication.Companion.getMainContext(), false) {

        @Override
        protected Bitmap processBitmap(Object data) {
            Bitmap bmp = null;
            try {
                // The data object is always the absolute file path passed to loadImage in
                // onCreateView.
                bmp = MediaUtils.decodeBitmapWithExif((String) data, screenSize[0]);
            } catch (Exception e) {
                // a failed decode leaves the bitmap null
            }
            return bmp;
        }
    };

    private ListView stickerListView;
    private LinearLayout progressContainer;

    /**
     * Builds the whole view tree in code. A white root holds the sticker list (hidden at first)
     * and a vertical column containing a 2dp progress bar, the title, a row where the percentage
     * text and the download button sit on the same centre, and a scrolling preview image.
     */
    private View buildLayout () {
        RelativeLayout layout = new RelativeLayout(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layout.setBackgroundColor(getResources().getColor(R.color.color_white, getContext().getTheme()));
        } else {
            layout.setBackgroundColor(getResources().getColor(R.color.color_white));
        }

        if(Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT){
            // Keeps the layout left-to-right even under right-to-left locales.
            layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(params);

        stickerListView = new ListView(getContext());
        stickerListView.setId(R.id.stickers_list_view);
        stickerListView.setClickable(false);
        if (Build.VERSION.SDK_INT >= 21) {
            stickerListView.setDivider(getResources().getDrawable(R.color.color_dark_gray_full_trans,getContext().getTheme()));
        } else {
            stickerListView.setDivider(getResources().getDrawable(R.color.color_dark_gray_full_trans));
        }

        // Hidden until onCreateView finds a downloaded, current bucket.
        stickerListView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        stickerListView.setLayoutParams(p);
        layout.addView(stickerListView);

        progressContainer = new LinearLayout(getContext());
        progressContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams container = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        container.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressContainer.setLayoutParams(container);
        layout.addView(progressContainer);

        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        if (Build.VERSION.SDK_INT >= 21) {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress_bar_horizontal, getContext().getTheme()));
        } else {
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress_bar_horizontal));
        }

        progressBar.setMinimumHeight(ScreenUtils.dpToPx(2));
        // A maximum of 100 lets download percentages be used directly as progress values.
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(2));
        progressBar.setLayoutParams(progressParams);
        progressContainer.addView(progressBar);

        titleText = new TextView(getContext());
        if (Build.VERSION.SDK_INT >= 23) {
            titleText.setTextColor(getResources().getColor(R.color.color_text_dark, getContext().getTheme()));
        } else {
            titleText.setTextColor(getResources().getColor(R.color.color_text_dark));
        }

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, ScreenUtils.dpToPx(12), 0, ScreenUtils.dpToPx(2));
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleText.setLayoutParams(titleParams);
        progressContainer.addView(titleText);

        // Text and button share this row's centre, and updateDownloadUi shows only one of them at
        // a time.
        RelativeLayout progressLayout = new RelativeLayout(getContext());
        progressLayout.setMinimumHeight(ScreenUtils.dpToPx(50));
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressLayout.setLayoutParams(progressLayoutParams);
        progressContainer.addView(progressLayout);

        progressText = new TextView(getContext());
        if (Build.VERSION.SDK_INT >= 23) {
            progressText.setTextColor(getResources().getColor(R.color.app_main_color, getContext().getTheme()));
        } else {
            progressText.setTextColor(getResources().getColor(R.color.app_main_color));
        }
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        RelativeLayout.LayoutParams progressTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressText.setLayoutParams(progressTextParams);
        progressLayout.addView(progressText);

        downloadButton = new AppCompatButton(getContext());
        if (Build.VERSION.SDK_INT >= 23) {
            downloadButton.setTextColor(getResources().getColor(R.color.color_white, getContext().getTheme()));
        } else {
            downloadButton.setTextColor(getResources().getColor(R.color.color_white));
        }

        downloadButton.setText(getResources().getString(R.string.download_button_txt).toUpperCase());

        RelativeLayout.LayoutParams downloadButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        downloadButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        downloadButton.setLayoutParams(downloadButtonParams);
        progressLayout.addView(downloadButton);

        ScrollView scrollView = new ScrollView(getContext());
        // Makes the preview fill the remaining height, while a taller image can still scroll.
        scrollView.setFillViewport(true);
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewParams);
        progressContainer.addView(scrollView);

        previewImage = new ImageView(getContext());
        previewImage.setAdjustViewBounds(true);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewImage.setLayoutParams(imageParams);
        scrollView.addView(previewImage);

        return layout;
    }

    /**
     * True shows the download button and hides the progress views; false does the reverse. Posting
     * to the main handler lets the NotificationCenter callbacks and the background task call it
     * from any thread.
     */
    private void updateDownloadUi(final boolean value) {
        MainApplication.Companion.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (value) {
                    progressText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.VISIBLE);
                } else {
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                }
            }
        });
    }

    public StickerBucket getStickerInfo() {
        return stickerInfo;
    }

    public int getStickerId() {
        return stickerId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must exist before screenSize and the button colours are set below.
        final View layout = buildLayout();
        screenSize = ScreenUtils.getScreenSize(getActivity());

        ViewUtils.setButtonColors(downloadButton, getActivity(), R.color.app_main_color, R.color.app_gray_2);
        // Stays empty in the preview mode, so the adapter then has no rows.
        ArrayList<ArrayList<StickerItem>> stickerRows = new ArrayList<ArrayList<StickerItem>>();
        if (getStickerInfo() != null) {

            // a downloaded, up-to-date bucket shows its stickers; otherwise the preview and download controls
            if(getStickerInfo().isDownloaded() && !getStickerInfo().isOutdated()) {
                progressContainer.setVisibility(View.GONE);
                stickerListView.setVisibility(View.VISIBLE);
                StickerBucket sb = getStickerInfo();
                // Despite its name, this holds the bucket id, which is used to look up the stored
                // sticker boxes.
                int filePath = sb.getId();
                List<StickerBox> sbList = NotificationHelper.getInstance().getStickerService().getStickerBoxes(filePath);
                for (StickerBox stickerBox : sbList) {
                    List<StickerCell> cells = stickerBox.getCells();
                    ArrayList<StickerItem> items = new ArrayList<StickerItem>();
                    for(StickerCell c : cells) {
                        StickerItem item = new StickerItem();
                        item.setTitle(c.getName());
                        // A cell's startX, startY, xCount and yCount go into the item's price,
                        // version, page-count and id slots in that order.
                        item.setPrice(c.getStartX());
                        item.setVersion(c.getStartY());
                        item.setPageCount(c.getXCount());
                        item.setStickerId(c.getYCount());
                        items.add(item);
                        // True only after the box's last cell is added, so each box adds exactly
                        // one row. A box with no cells adds none.
                        if(items.size() == cells.size()){
                            stickerRows.add(items);
                        }
                    }
                }
            } else {
                String prevUri = CoreServiceImpl.stickersDir + getStickerInfo().getId() + dirSuffix + "/preview.jpg";
                File f = new File(prevUri);

                // If the preview file is missing or cannot be decoded, its download is requested,
                // and downloadReceiver shows it when the broadcast arrives.
                if (f.exists()) {
                    Bitmap prevImage = BitmapFactory.decodeFile(f.getAbsolutePath());
                    if (prevImage != null) {
                        // The quick decode above only checks that the file is readable; the loader
                        // decodes it again with EXIF and scaling.
                        previewLoader.loadImage(f.getAbsolutePath(), previewImage, 0);
                    } else {
                        ZangiEngine.getInstance().getStickerService().downloadStickerFile(getStickerInfo().getId() + dirSuffix, "preview.jpg", "", null, false);
                    }
                } else {
                    ZangiEngine.getInstance().getStickerService().downloadStickerFile(getStickerInfo().getId() + dirSuffix, "preview.jpg", "", null, false);
                }

                titleText.setText(getStickerInfo().getName());

                // Progress and completion events are matched against this key (id plus density
                // folder).
                final String downloadKey = getStickerInfo().getId() + MediaUtils.getDensityFolder(getActivity());
                final String zipName = getStickerInfo().getId() + ".zip";
                getStickerService().getDownloadId("android" + "/" + downloadKey + "/" + zipName);

                // Both observers are registered with this fragment as owner, so the single
                // removeObserver(this) in onDestroyView drops both.
                NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.EventType.STICKER_DOWNLOAD_COMPLETE, eventObject -> {
                    StickerServiceImpl.StickerDownloadEvent event = (StickerServiceImpl.StickerDownloadEvent) eventObject;
                    // Completion restores the button; events for other buckets or incomplete
                    // events are ignored.
                    if (event.completed && event.bucketId.equals(downloadKey)) {
                        updateDownloadUi(true);
                    }
                    return Unit.INSTANCE;
                });

                NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.EventType.STICKER_DOWNLOAD_PROGRESS, eventObject -> {
                    StickerServiceImpl.StickerDownloadEvent event = (StickerServiceImpl.StickerDownloadEvent) eventObject;
                    if (downloadKey.equals(event.bucketId)) {
                        // The %2d pads to two characters, so 5 becomes " 5%".
                        String text = String.format(Locale.getDefault(), "%2d%%", event.progress);
                        // The bar only moves forward. With the bar at 40, an event of 35 leaves
                        // text and bar unchanged, but the progress views are still shown.
                        if (progressBar.getProgress() < event.progress) {
                            progressText.setText(text);
                            progressBar.setProgress((int)event.progress);
                        }
                        updateDownloadUi(false);
                    }
                    return Unit.INSTANCE;
                });
                downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without an active network only a toast is shown, and nothing starts.
                        if (NotificationHelper.getInstance().getNetworkService().isActive()) {
                            // A true return starts the download right here after resetting to 0%.
                            // Otherwise the callback starts it once permission is granted.
                            boolean flag = PermissionUtils.checkPermissions(getActivity(), 1007, true, (permissions, hasPerm) -> {
                                if (hasPerm) {
                                    startDownload(downloadKey, zipName, "", getStickerInfo().getId(), getActivity(), null);
                                }
                            });
                            if (flag) {

                                String text = String.format(Locale.getDefault(), "%2d%%", 0);
                                progressText.setText(text);
                                progressBar.setProgress(0);
                                updateDownloadUi(false);
                                startDownload(downloadKey, zipName, "", getStickerInfo().getId(), getActivity(), null);
                            }
                        } else {
                            showToastRes(R.string.not_connected);
                        }
                    }
                });

                // Preview mode: the download column is visible and the list hidden.
                progressContainer.setVisibility(View.VISIBLE);
                stickerListView.setVisibility(View.GONE);
            }
        }

        // Built in both modes; clicks come back through onStickerCilck via the delegate.
        StickersAdapter adapter = new StickersAdapter(MainApplication.Companion.getMainContext(), stickerRows, getActivity(), getStickerId());
        adapter.delegate = this;
        stickerListView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // Handles only completed broadcasts for preview.jpg. It decodes the file straight into the
        // image view, without the loader's scaling.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean downloadComplete = intent.getBooleanExtra("download_complite", false);
                String fileName = intent.getStringExtra("fileName");
                if (downloadComplete && fileName.equals("preview.jpg") && getStickerInfo() != null) {
                    String prevUri = CoreServiceImpl.stickersDir + getStickerInfo().getId() + dirSuffix + "/preview.jpg";
                    File f = new File(prevUri);
                    if (f.exists()) {
                        Bitmap prevImage = BitmapFactory.decodeFile(f.getAbsolutePath());
                        previewImage.setImageBitmap(prevImage);
                    }
                }
            }
        };
        // Paired with unregisterReceiver in onDestroyView. The registration is repeated each time
        // the view is recreated.
        // The broadcast comes from this app only; an app targeting Android 14 must say so.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));
        }
        return layout;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, and removeObserver here drops both
        // download observers.
        getActivity().unregisterReceiver(downloadReceiver);
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    /**
     * Forwards adapter taps to the outside listener and does nothing when none is set.
     */
    @Override
    public void onStickerCilck(String uri) {
        if (listener != null)
            listener.onStickerCilck(uri);
    }

    public void setStickerId(int stickerId) {

        this.stickerId = stickerId;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Marks the bucket as seen when the page becomes visible and is not yet viewed.
        if(isVisibleToUser && getStickerInfo() != null) {

            if(!getStickerInfo().isViewed()) {
                getStickerService().setBucketSeen(getStickerInfo().getId(), true);
            }
        }
    }

    /**
     * The id goes both into the arguments bundle and into the field; the bucket is set only on the
     * field.
     */
    public static StickerDetailFragment newInstance (int id, final StickerBucket sticker) {
        StickerDetailFragment f = new StickerDetailFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        f.setArguments(args);
        f.setStickerId(id);
        f.setStickerInfo(sticker);
        return f;
    }

    public void setStickerInfo(StickerBucket stickerInfo) {
        this.stickerInfo = stickerInfo;
    }

    /**
     * The dirSuffix parameter shadows the field, so the bucket download receives the argument. The
     * click handler passes an empty string, not the density folder.
     */
    private void startDownload (final String key, final String zipName, final String dirSuffix, final int stickerPackageId, final Activity activity, final DownloadProgressListener progressListener) {
        new AsyncTask<Void, Void, ServiceResult<StickerListItem>>() {
            @Override
            protected ServiceResult<StickerListItem> doInBackground(Void... params) {
                // A stored language code is used as it is; the value "default" maps to the device
                // locale's language through PhoneUtils.
                String currentLang = getSettingsStore().getString(AppConstants.languageCodeAction, "default");
                String lang = "default".equals(currentLang)?
                        PhoneUtils.getLanguageCode(Locale.getDefault().getLanguage()) : currentLang;

                // The pack is fetched on the request executor so that onPostExecute can decide
                // between downloading and buying.
                return ContactsApi.getInstance().getStickerInfo(String.valueOf(stickerPackageId), lang, false, "android");
            }

            @Override
            protected void onPreExecute() {
                if (progressListener != null) {
                    progressListener.onProgress(-1, 0);
                }
            }

            @Override
            protected void onPostExecute(ServiceResult<StickerListItem> result) {
                super.onPostExecute(result);
                if (result != null && result.getBody() != null) {
                    StickerListItem st = result.getBody();
                    // Free or purchased packs download at once. Otherwise, if the activity is
                    // present and this fragment is visible, the pack id is saved and the market
                    // screen opens.
                    if (st.getFree() || st.getPurchased()) {
                        getStickerService().downloadStickerBucket(key, zipName, dirSuffix, stickerPackageId, activity, progressListener);
                    } else if (activity != null && isVisible()) {
                        if (progressListener != null) {
                            progressListener.onResult(-1);
                        }
                        // Saved under stickersGroupIdKey before the market activity starts.
                        NotificationHelper.getInstance().getConfigurationService().putInt(AppConstants.stickersGroupIdKey, stickerPackageId);
                        Intent intent = new Intent(activity, StickerMarketActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                } else {
                    // A null result or body counts as a failed request: a toast is shown and the
                    // button returns.
                    showToastResId(R.string.not_connected_system_error);
                    updateDownloadUi(true);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getRequestExecutor());
    }

    /**
     * Implemented by whoever hosts this screen to receive the URI of a tapped sticker.
     */
    public interface OnStickerClickListener {
        public void onStickerCilck(String uri);
    }
}
