/*
 * Plays one video whose location comes from the "path" argument. Paths starting with "http" are
 * cached under the saved-media folder as the last URL segment plus ".mp4": a cached copy plays at
 * once, otherwise DownloadTask fetches it into a "_cache" temp file, shows percent progress,
 * renames it to the cached name and then calls startVideo. Local files and content: URIs go
 * straight to startVideo. Playback starts only while the fragment's user-visible hint is set, and
 * setUserVisibleHint later starts or pauses it. handleSaveVideo relies on the shared isHttp,
 * target and isDownloading state set by this flow.
 */
package hello.talksg.activity.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockFragment;
import hello.talksg.common.camera.CameraUtil;
import hello.talksg.util.TalkSGUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_video)
public class MediaVideoFragment extends BaseSherlockFragment {

    @ViewById(R.id.video_view)
    VideoView mVideoView;

    @ViewById(R.id.progressBar)
    ProgressBar progressBar;

    @ViewById(R.id.tv_progress)
    TextView tvProgress;

    @ViewById(R.id.tv_msg)
    TextView tvMsg;

    @ViewById(R.id.iv_play)
    ImageView ivPlay;

    /**
     * Set only on the http path: targetDir is the saved-media folder and target is the finished
     * cache file that both the download and the save action use.
     */
    private File targetDir;
    private File target;
    private String mVideoPath;
    /**
     * Chooses which file handleSaveVideo copies: the cached download when true, the original local
     * path when false.
     */
    private boolean isHttp = false;

    private MediaController mediaController;
    private String fileName;
    private DownloadTask downloadTask;
    /**
     * True from onPreExecute until the download finishes or is cancelled; while set,
     * handleSaveVideo refuses to save.
     */
    private boolean isDownloading = false;


    /**
     * Every overlay is hidden first, so only the branch preparedVideoFile takes can reveal one;
     * with no arguments or no "path" the view simply stays blank.
     */
    @AfterViews
    void afterViews() {
        ivPlay.setVisibility(View.INVISIBLE);
        tvProgress.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        tvMsg.setVisibility(View.INVISIBLE);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mVideoPath = bundle.getString("path");
        }
        if (mVideoPath != null) {
            preparedVideoFile();
        }
    }


    private void preparedVideoFile() {
        if (mVideoPath.startsWith("http")) {
            isHttp = true;
            fileName = getFileNameFromUrl(mVideoPath)+".mp4";
            targetDir = TalkSGUtil.getSavedMediaPath(context);

            target = new File(targetDir, fileName);
            // An existing target is taken as complete, because downloads write to a separate temp
            // file and only get this name once finished.
            if (target.exists()) {
                startVideo(target.getAbsolutePath());
            } else {
                //file not exists, we need to download it first
                downloadTask = new DownloadTask();
                downloadTask.execute(mVideoPath);
            }
        } else {
            //not http
            isHttp = false;
            // A content: URI cannot be checked with File, so it is passed through and any failure
            // surfaces in the error listener instead.
            if (!new File(mVideoPath).exists() && !mVideoPath.startsWith("content:")) {
                //not a content uri and file not exists
                tvMsg.setVisibility(View.VISIBLE);
                tvMsg.setText("Video has been deleted.");
            } else {
                startVideo(mVideoPath);
            }
        }

    }

    /**
     * Takes everything after the last '/': with no '/' lastIndexOf gives -1, so the whole string
     * is returned, and a trailing '/' gives an empty string; a query string stays in the name.
     */
    public static String getFileNameFromUrl(String url){
        return url.substring(url.lastIndexOf('/') + 1, url.length());
    }

    private void startVideo(String path) {
        TalkSGUtil.d("startVideo: path = " + path);
        // Plain paths are wrapped with Uri.fromFile, while content: strings are already URIs and
        // are parsed as they are.
        if (!path.startsWith("content:")) {
            mVideoView.setVideoURI(Uri.fromFile(new File(path)));
        } else {
            mVideoView.setVideoURI(Uri.parse(path));
        }

        mediaController = new MediaController(getContext());
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                TalkSGUtil.i("onCompletion: " + isResumed());
                // The controls are shown after playback ends only for a fragment that is both
                // visible to the user and resumed.
                if (getUserVisibleHint() && isResumed()) {
                    mediaController.show();
                }
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                tvMsg.setVisibility(View.VISIBLE);
                tvMsg.setText("Unable to play video.");
                // Returning true marks the error handled, so VideoView shows no dialog of its own
                // and the completion listener is not called.
                return true;
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // An invisible fragment prepares but stays idle; setUserVisibleHint(true) starts
                // it later.
                if (getUserVisibleHint()) {
                    mp.start();
                }
            }
        });
    }

    /**
     * May run before the views are bound or before startVideo has run, which is why mVideoView and
     * mediaController are null-checked.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        TalkSGUtil.d("setUserVisibleHint: " + isVisibleToUser);
        if (!isVisibleToUser) {
            if (mediaController != null) {
                mediaController.hide();
            }
        }

        if (isVisibleToUser && mVideoView != null) {
            mVideoView.start();
        }
        if (!isVisibleToUser && mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }


    /**
     * Checks run in order: an active download blocks saving, an http video saves the cached
     * target, and anything else saves the original path, so a content: path fails the File check
     * and reports that the video does not exist.
     */
    public void handleSaveVideo() {
        if (isDownloading) {
            TalkSGUtil.postToastMessage(context, "Video not ready.", Toast.LENGTH_SHORT);
        } else if (isHttp) {
            if (target.exists()) {
                String path = TalkSGUtil.saveVideo(target, context, false);
                TalkSGUtil.postToastMessage(context, "Video saved to " + path, Toast.LENGTH_SHORT);
            } else {
                TalkSGUtil.postToastMessage(context, "Video not downloaded yet.", Toast.LENGTH_SHORT);
            }
        } else {
            if (new File(mVideoPath).exists()) {
                String path = TalkSGUtil.saveVideo(new File(mVideoPath), context, false);
                TalkSGUtil.postToastMessage(context, "Video saved to " + path, Toast.LENGTH_SHORT);
            } else {
                TalkSGUtil.postToastMessage(context, "Video not exists.", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Copies a file into the user save folder under a name from CameraUtil and returns the
     * destination path. An existing destination is returned without copying, a copy failure
     * returns null, and a null or missing source skips the copy but still sends the media-scan
     * intent.
     */
    private String saveVideoFile(File file) {
        File saveVideo = new File(CameraUtil.createVideoUserSaveDir(getContext()), CameraUtil.createVideoFileName());
        if (saveVideo.exists()) {
            return saveVideo.getAbsolutePath();
        }

        if (file != null && file.exists()) {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(file);
                os = new FileOutputStream(saveVideo);
                byte[] bytes = new byte[8096];
                int length = 0;
                while ((length = is.read(bytes)) != -1) {
                    os.write(bytes, 0, length);
                }
                os.flush();
            } catch (Exception e) {
                TalkSGUtil.e("saveVideoFile: ", e);
                return null;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e) {
                    TalkSGUtil.e("saveVideoFile: finally ", e);
                }
            }
        }
        TalkSGUtil.sendScanMediaFileIntent(getContext(), saveVideo);
        return saveVideo.getAbsolutePath();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false means no action mode is started for this fragment.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        TalkSGUtil.d("onDestroyActionMode MediaVideoFragment.");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TalkSGUtil.d("onDestroyView: ");
        // Cancelling with interruption makes the loop in doInBackground see isCancelled, delete
        // the temp file and stop; a cancelled AsyncTask does not run onPostExecute.
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }
    }

    /**
     * Returns either a message starting with "Error" or the absolute target path, and
     * onPostExecute tells the two apart by that prefix.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (tvProgress != null) {
                tvProgress.setVisibility(View.VISIBLE);
            }

            // Set on the UI thread before the background work begins, so a save request made right
            // after execute is already refused.
            isDownloading = true;
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream is = null;
            FileOutputStream os = null;
            HttpURLConnection connection = null;

            try {
                String downloadUrl = params[0];
                // Writing to a separate "_cache" file keeps a partial download from ever taking
                // the target name that preparedVideoFile treats as finished.
                File tempFile = new File(targetDir, fileName+"_cache");

                //not downloaded, start download the file
                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                //expect http status 200 = OK
                int responseCode = connection.getResponseCode();
                // Any status other than 200 returns an error message and no file is created.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return "Error Server returned: " + responseCode + ", message: " + connection.getResponseMessage();
                }

                //this will be useful to display download percentage
                int contentLength = connection.getContentLength();

                //download file
                is = connection.getInputStream();
                os = new FileOutputStream(tempFile);

                byte[] bytes = new byte[8096];
                int length = 0;
                int totalReadLength = 0;
                while ((length = is.read(bytes)) != -1) {
                    // Checked once per chunk, so a cancel takes effect at the next 8096-byte read
                    // at most.
                    if (isCancelled()) {
                        TalkSGUtil.i("delete video cache "+tempFile.getName()+" : "+tempFile.delete());
                        isDownloading = false;
                        return null;
                    }
                    os.write(bytes, 0, length);
                    totalReadLength += length;
                    // contentLength is -1 when the server sends no length, and then no progress is
                    // published.
                    if (contentLength > 0) {
                        // The 100L makes the multiplication long so it cannot overflow int on
                        // large files; for example 2,500,000 of 10,000,000 bytes gives 25.
                        int percent = (int) (totalReadLength * 100L / contentLength);
                        publishProgress(percent);
                    }
                }
                // The rename is what marks the download as complete for later runs.
                tempFile.renameTo(target);
            } catch (Exception e) {
                TalkSGUtil.e("doInBackground: ", e);
                // Any exception removes the partial temp file so a later attempt starts clean.
                new File(targetDir, fileName + "_cache").delete();
                return "Error downloading video.";
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    TalkSGUtil.e("doInBackground: finally: ", e);
                }
            }
            return target == null ? "" : target.getAbsolutePath();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Views can already be nulled by onDestroyView when progress arrives, hence the null
            // checks here and in onPostExecute.
            if (tvProgress != null) {
                tvProgress.setText(values[0] + "%");
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            //hide progress bar
            if (tvProgress != null && progressBar != null) {
                tvProgress.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
            TalkSGUtil.d("video file download at " + s);
            if (mVideoView != null) {
                // Both error kinds from doInBackground start with "Error"; a success value is an
                // absolute file path, which startVideo wraps with Uri.fromFile.
                if (s.startsWith("Error")) {
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(s);
                } else {
                    startVideo(s);
                }
            }

            isDownloading = false;
        }
    }
}
