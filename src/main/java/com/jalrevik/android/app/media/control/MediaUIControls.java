/*
 * Builds a playback control bar, inflating one of two layouts, and wires its buttons and seek bar
 * to a JalrevikMediaPlayer. It registers itself as that player's listener, so the player's
 * callbacks keep the play image, the enabled states and the clock texts in step. Taps and seek-bar
 * drags become player calls (resume, pause, stop, fastForward, rewind, next, previous), and the
 * player answers through the listener methods. Those methods update the shared fields isPlaying,
 * hasNext, hasPrevious, currentPosition, duration and bufferPercentage. While playback is seekable
 * and playing, a Handler loop re-posts SHOW_PROGRESS about once a second to poll the player and
 * redraw the bar and clock. Failed player calls are logged and forwarded to the manager listener's
 * onError.
 */
package com.jalrevik.android.app.media.control;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.JalrevikMediaPlayer;
import com.jalrevik.android.app.media.JalrevikMediaPlayerListener;
import com.jalrevik.android.app.media.JalrevikMediaPlayerManagerListener;
import com.jalrevik.android.rpc.upnp.cdir.Item;

import java.util.Formatter;
import java.util.Locale;

/**
 * ViewGroup that loads media_player_controls.xml (or its panel variant) and is
 * responsible for managing its child views (i.e. the UI controls such as PLAY,
 * STOP, FFWD, REW, NEXT, PREV, the seek bar and the time texts).
 * <p>
 * It registers itself as the JalrevikMediaPlayerListener of the media player to
 * keep the controls in sync with the player state, and reports errors to the
 * JalrevikMediaPlayerManagerListener.
 */
public class MediaUIControls extends FrameLayout implements JalrevikMediaPlayerListener {

    // ****************************************
    // ***** PRIVATE VARIABLES
    // ****************************************

    private static final int SHOW_PROGRESS = 1;

    /**
     * Step sizes in milliseconds for the rewind and fast-forward buttons, so each tap moves
     * playback by 10000 ms, which is 10 seconds.
     */
    private static final int DEFAULT_REW_MILLIS = 10000;
    private static final int DEFAULT_FFWD_MILLIS = 10000;

    /**
     * The inflated layout, added to this FrameLayout as a child by initUI; all control views are
     * looked up inside it.
     */
    private View root;
    /**
     * Chooses which of the two layouts initUI inflates, and is fixed for the life of the view.
     */
    private boolean isRunningInPanel;

    // Media controller buttons
    private ImageButton playButton;
    /**
     * Fast-forward and rewind are hidden with GONE when isSeekable is false, while next and
     * previous always stay visible.
     */
    private ImageButton ffwdButton;
    private ImageButton rewButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    // Media controller seek bar & corresponding timers
    private ProgressBar progressBar;
    /**
     * Both clock texts are set to empty strings while the duration is still unknown (zero or
     * less).
     */
    private TextView currentTimeTextView;       // digital clock text
    private TextView durationTimeTextView;      // digital clock text

    /**
     * Writes its output into formatBuilder, which formatTime empties before each use so successive
     * times don't pile up.
     */
    private Formatter formatter;
    private StringBuilder formatBuilder;        // builder for string builder formatted with a formatter (i.e. digital clock text)

    /**
     * Must be an Activity, because onStartPlayItem and onPause cast it to Activity to post their
     * UI work with runOnUiThread.
     */
    private Context context;

    /**
     * Set to null by release, after which reInitState does nothing.
     */
    private JalrevikMediaPlayer mediaPlayer;
    /**
     * Receives onError for every failed player call, and is set to null by release; only
     * updateProgress checks it for null.
     */
    private JalrevikMediaPlayerManagerListener mediaPlayerManagerListener;

    /**
     * Governs the visibility of the seek bar, clock texts and fast-forward and rewind buttons, and
     * whether the progress loop ever runs.
     */
    private boolean isSeekable = true;  // True if video/audio seek support should be included.
    // True if the play button pauses rather than stops while playing.
    private boolean isAlternatePause = true;
    // True if the play button is disabled when there is no next item.
    private boolean isAuxPlay = false;

    private int seekMillis;                 // seek-to time

    /**
     * Cached player state, written by the listener callbacks and the progress loop and read by the
     * click handlers and setEnabled; a duration of 0 means it is still unknown.
     */
    private boolean isPlaying;
    private boolean hasPrevious;
    private boolean hasNext;
    private int currentPosition;
    private int duration;
    private int bufferPercentage;

    // True while the user is dragging the progress bar; progress updates
    // are suspended meanwhile
    private boolean isDragging;


    // ****************************************
    // ***** CONSTRUCTORS
    // ****************************************

    public MediaUIControls(Context context, boolean isRunningInPanel, JalrevikMediaPlayerManagerListener mediaPlayerManagerListener, JalrevikMediaPlayer mediaPlayer) {
        // Uses the field defaults: seekable, pause instead of stop while playing, and no auxiliary
        // play rule.
        super(context);
        init(context, isRunningInPanel, mediaPlayerManagerListener,  mediaPlayer);
    }
    public MediaUIControls(Context context, boolean isRunningInPanel, JalrevikMediaPlayerManagerListener mediaPlayerManagerListener, JalrevikMediaPlayer mediaPlayer, boolean isSeekable) {
        super(context);

        // Assigned before init because initControllerView reads isSeekable when it sets the
        // visibility of the seek-related views.
        this.isSeekable = isSeekable;

        init(context, isRunningInPanel, mediaPlayerManagerListener,  mediaPlayer);
    }
    public MediaUIControls(Context context, boolean isRunningInPanel, JalrevikMediaPlayerManagerListener mediaPlayerManagerListener, JalrevikMediaPlayer mediaPlayer, boolean isSeekable, boolean isAlternatePause) {
        super(context);

        this.isSeekable = isSeekable;
        // Decides whether a tap on the play button while playing calls pause or stop, and whether
        // the play button shows the pause or stop image.
        this.isAlternatePause = isAlternatePause;

        init(context, isRunningInPanel, mediaPlayerManagerListener,  mediaPlayer);
    }
    public MediaUIControls(Context context, boolean isRunningInPanel, JalrevikMediaPlayerManagerListener mediaPlayerManagerListener, JalrevikMediaPlayer mediaPlayer, boolean isSeekable, boolean isAlternatePause, boolean isAuxPlay) {
        super(context);

        this.isSeekable = isSeekable;
        this.isAlternatePause = isAlternatePause;
        // With isAuxPlay set, setEnabled keeps the play button disabled whenever there is no next
        // item.
        this.isAuxPlay = isAuxPlay;

        init(context, isRunningInPanel, mediaPlayerManagerListener,  mediaPlayer);
    }

    // ****************************************
    // ***** PUBLIC METHODS
    // ****************************************

    public void initState() {
    }

    /**
     * Computes the initial state of the mediaPlayerControls, i.e. button images,
     * isPlaying state, progress, duration, etc.
     */
    public void reInitState() throws MediaPlayerException {

        // Does nothing once release has set mediaPlayer to null, so the controls then keep
        // whatever state they had.
        if (mediaPlayer != null) {

            // TODO RUN ON DIFFERENT THREAD?

            // Set play button image
            hasPrevious = mediaPlayer.hasPrevious();
            // Navigation flags are read before any view update, because setEnabled at the end uses
            // them to limit the next and previous buttons.
            hasNext = mediaPlayer.hasNext();
            isPlaying = mediaPlayer.isPlaying();
            // The image shows what a tap would do: pause or stop while playing, play otherwise,
            // matching the branches in onPlayListener.
            if (isPlaying) {
                if(isAlternatePause) {
                    playButton.setImageResource(R.drawable.icon_controls_pause);
                } else {
                    playButton.setImageResource(R.drawable.icon_controls_stop);
                }
            } else {
                playButton.setImageResource(R.drawable.icon_controls_play);
            }

            // If seekable, set UI positions and start progress messages if playing

            if (isSeekable) {

                // A fresh read of all three values, so the bar and both clocks show the player's
                // real position at once rather than waiting for the first poll.
                currentPosition = mediaPlayer.getCurrentPosition();
                duration = mediaPlayer.getDuration();
                bufferPercentage = mediaPlayer.getBufferPercentage();
                setProgressBar(currentPosition, duration, bufferPercentage);
                setCurrentTime(currentPosition);
                setDurationTime(duration);

                // Polling only starts while playing; a paused player keeps the static position
                // drawn just above.
                if (isPlaying) {
                    startProgressMessages();
                }

            }

            // This is the step that first enables the controls after init disabled them.
            setEnabled(true);

        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        // A condition overrides the requested state. For example, with isAuxPlay true and hasNext
        // false, setEnabled(true) still leaves play disabled.
        playButton.setEnabled(isAuxPlay && !hasNext ? false : enabled);
        ffwdButton.setEnabled(enabled);
        rewButton.setEnabled(enabled);
        // Next and previous are disabled whenever the player reports no neighbour item, even when
        // the rest of the controls are enabled.
        nextButton.setEnabled(!hasNext ? false : enabled);
        prevButton.setEnabled(!hasPrevious ? false : enabled);
        // If seekable, enable the seek bar
        if(isSeekable) {
            // The seek bar is only toggled when seekable; otherwise it stays invisible and
            // untouched.
            progressBar.setEnabled(enabled);
        }
        // Also sets the flag on this view itself, so isEnabled() on the container reflects the
        // last request.
        super.setEnabled(enabled);
    }

    /**
     * The order matters. The player listener is reset first, then the pending SHOW_PROGRESS
     * message is removed while the fields are still set. That way no queued poll later calls into
     * a player reference that has been cleared.
     */
    public void release() {

        Log.d("Jalrevik-App", "MediaUIControls.release");

        // Detach this view from the media player and the manager
        mediaPlayer.resetMediaPlayerListener();
        mediaPlayerManagerListener = null;

        if(isSeekable) {
            stopProgressMessages();
        }

        mediaPlayer = null;
    }

    /**
     * Stops the polling loop but leaves isPlaying unchanged, so resumeProgressMessages can restart
     * the loop if playback is still flagged as playing.
     */
    public void pauseProgressMessages() {

        Log.d("Jalrevik-App", "MediaUIControls.pauseProgressMessages");

        if (isPlaying && isSeekable) {
            stopProgressMessages();
        }

    }

    /**
     * Restarts polling only when the cached state says it is playing; startProgressMessages itself
     * keeps a second loop from starting.
     */
    public void resumeProgressMessages() {

        Log.d("Jalrevik-App", "MediaUIControls.resumeProgressMessages");

        if (isPlaying && isSeekable) {
            startProgressMessages();
        }

    }


    // ****************************************
    // ***** JalrevikMediaPlayerListener METHODS
    // ****************************************

    @Override
    public void onStartPlayItem(final Item item, final boolean hasPrevious, final boolean hasNext) throws MediaPlayerException {

        // This method can be invoked from a non-UI thread.
        ((Activity) context).runOnUiThread(new Runnable() {
            // Posted to the UI thread because this callback may arrive on another thread and it
            // changes views and shared fields.
            @Override
            public void run() {

                MediaUIControls.this.hasPrevious = hasPrevious;
                MediaUIControls.this.hasNext = hasNext;

                try {

                    // Playing state is read from the player rather than assumed, since an item can
                    // start in a paused state.
                    isPlaying = MediaUIControls.this.mediaPlayer.isPlaying();

                } catch (MediaPlayerException e) {

                    // On failure isPlaying keeps its previous value and the manager is told. If
                    // onError itself throws, the runnable returns and leaves the buttons and the
                    // enabled state as they were.
                    Log.e("Jalrevik-App", "MediaUIControl.onStartPlayItem - an error occurred calling mediaPlayer.isPlaying()", e);
                    // Attempt to use callback on the manager

                    try {
                        MediaUIControls.this.mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), null);
                    } catch (MediaPlayerException exception) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", exception);
                        return;
                    }

                }

                Log.d("Jalrevik-App", "MediaUIControl.onStartPlayItem - isPlaying: " + isPlaying + ", item: " + item + ", hasPrevious: " + hasPrevious + ", hasNext: " + hasNext);

                if (isPlaying) {
                    if(isAlternatePause) {
                        playButton.setImageResource(R.drawable.icon_controls_pause);
                    } else {
                        playButton.setImageResource(R.drawable.icon_controls_stop);
                    }
                    // Reset duration so that updateProgress reloads it for the new item
                    duration = 0;
                    if(isSeekable) {
                        startProgressMessages();
                    }
                } else {
                    playButton.setImageResource(R.drawable.icon_controls_play);
                }

                // Re-applies enablement with the new hasNext and hasPrevious values, for example
                // disabling next on the last item.
                setEnabled(true);

            }
        });

    }

    @Override
    public void onResetItem() throws MediaPlayerException {
        Log.d("Jalrevik-App", "MediaUIControls.onResetItem");
    }

    @Override
    public void onFinishPlayItem(Item item) throws MediaPlayerException {
        // Changes views directly without runOnUiThread, so it relies on being called on the UI
        // thread.
        Log.d("Jalrevik-App", "MediaUIControls.onFinishPlayItem - item: " + item);
        // The item is reset before the position is read, so the bar and clock show the position
        // after the reset; the cached duration is kept for drawing the bar.
        mediaPlayer.resetItem();
        if (isSeekable) {
            currentPosition = mediaPlayer.getCurrentPosition();
            setCurrentTime(currentPosition);
            setProgressBar(currentPosition, duration, bufferPercentage);
            stopProgressMessages();
        }
        playButton.setImageResource(R.drawable.icon_controls_play);
        // Cleared last so the next tap on the play button calls resume.
        isPlaying = false;
    }

    @Override
    public void onResume() throws MediaPlayerException {

        Log.d("Jalrevik-App", "MediaUIControls.onResume");

        // Like onFinishPlayItem, this touches views without posting to the UI thread.
        if(isAlternatePause) {
            playButton.setImageResource(R.drawable.icon_controls_pause);
        } else {
            playButton.setImageResource(R.drawable.icon_controls_stop);
        }
        // Set before startProgressMessages, because updateProgress returns without re-posting
        // while isPlaying is false.
        isPlaying = true;
        if (isSeekable) {
            startProgressMessages();
        }
    }

    @Override
    public void onPause() throws MediaPlayerException {

        Log.d("Jalrevik-App", "MediaUIControls.onPause");

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs through runOnUiThread, unlike onResume and onStop, so it is safe to call
                // from a background thread.
                playButton.setImageResource(R.drawable.icon_controls_play);
                isPlaying = false;
                if (isSeekable) {
                    stopProgressMessages();
                }
            }

        });
    }

    @Override
    public void onStop() throws MediaPlayerException {

        Log.d("Jalrevik-App", "MediaUIControls.onStop");

        // Mirrors onFinishPlayItem: the item is reset, the post-reset position is drawn, polling
        // stops and the button returns to play.
        mediaPlayer.resetItem();
        if (isSeekable) {
            currentPosition = mediaPlayer.getCurrentPosition();
            setCurrentTime(currentPosition);
            setProgressBar(currentPosition, duration, bufferPercentage);
            stopProgressMessages();
        }
        playButton.setImageResource(R.drawable.icon_controls_play);

        isPlaying = false;

    }

    @Override
    public void onFastForward(int currentPosition) throws MediaPlayerException {
        // The player reports the position after a jump; the bar and clock are redrawn at once
        // instead of waiting up to a second for the next poll.
        this.currentPosition = currentPosition;
        setProgressBar(currentPosition, duration, bufferPercentage);
        setCurrentTime(currentPosition);
    }

    @Override
    public void onRewind(int currentPosition) throws MediaPlayerException {
        // Same immediate redraw as onFastForward, for a backward jump.
        this.currentPosition = currentPosition;
        setProgressBar(currentPosition, duration, bufferPercentage);
        setCurrentTime(currentPosition);
    }

    @Override
    public void onNext() throws MediaPlayerException {
        // Only logs the event; these callbacks change no UI state.
        Log.d("Jalrevik-App", "MediaUIControls.onNext");
    }

    @Override
    public void onPrevious() throws MediaPlayerException {
        Log.d("Jalrevik-App", "MediaUIControls.onPrevious");
    }


    // ****************************************
    // ***** INITIALISATION
    // ****************************************

    /**
     * Stores the collaborators, registers this view as the media player
     * listener and builds the UI.
     */
    private void init(Context context, boolean isRunningInPanel, JalrevikMediaPlayerManagerListener mediaPlayerManagerListener, JalrevikMediaPlayer mediaPlayer) {

        // Fields are stored before registering the listener and building the UI, because both
        // initUI and the callbacks read context and mediaPlayer.
        this.context = context;
        this.isRunningInPanel = isRunningInPanel;
        this.mediaPlayerManagerListener = mediaPlayerManagerListener;
        this.mediaPlayer = mediaPlayer;

        // Makes this view the player's listener; release later undoes this with
        // resetMediaPlayerListener.
        this.mediaPlayer.setMediaPlayerListener(this);

        formatBuilder = new StringBuilder();
        // The formatter is bound to formatBuilder once and reused for every clock text.
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        // Init UI with UI-specific setEnabled(false)
        initUI();

        // Controls start disabled until reInitState or onStartPlayItem enables them.
        setEnabled(false);

    }

    private void initUI() {

        // Inflates with a null parent, so the root's own layout params are replaced by frameParams
        // when it is added.
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(isRunningInPanel) {
            root = inflate.inflate(R.layout.media_player_controls_panel, null);
        } else {
            root = inflate.inflate(R.layout.media_player_controls, null);
        }

        initControllerView(root);

        // The bar fills the width of this view and is only as tall as its content.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(root, frameParams);

        // Focus goes to the descendants first, so keyboard or remote input reaches the buttons
        // before this container.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        requestFocus();
    }

    private void initControllerView(View view) {
        playButton = (ImageButton) view.findViewById(R.id.media_player_controls_play);
        // Focus starts on play, so a single key press toggles playback.
        playButton.requestFocus();
        playButton.setOnClickListener(onPlayListener);

        ffwdButton = (ImageButton) view.findViewById(R.id.media_player_controls_ffwd);
        ffwdButton.setOnClickListener(onFfwdListener);
        // GONE collapses the space of the hidden fast-forward button, whereas the seek bar below
        // uses INVISIBLE and keeps its space in the layout.
        ffwdButton.setVisibility(isSeekable ? View.VISIBLE : View.GONE);

        rewButton = (ImageButton) view.findViewById(R.id.media_player_controls_rew);
        rewButton.setOnClickListener(onRewListener);
        rewButton.setVisibility(isSeekable ? View.VISIBLE : View.GONE);

        nextButton = (ImageButton) view.findViewById(R.id.media_player_controls_next);
        nextButton.setOnClickListener(onNextListener);

        prevButton = (ImageButton) view.findViewById(R.id.media_player_controls_prev);
        prevButton.setOnClickListener(onPrevListener);

        progressBar = (ProgressBar) view.findViewById(R.id.media_player_controls_progress);
        // Register onSeekListener, the progress bar view is a SeekBar
        ((SeekBar) progressBar).setOnSeekBarChangeListener(onSeekListener);
        // Progress is kept in thousandths of the duration. For example, setProgress(250) marks one
        // quarter of the way through.
        progressBar.setMax(1000);
        // INVISIBLE rather than GONE, so the bar still keeps its space in the layout when seeking
        // is off.
        progressBar.setVisibility(isSeekable ? View.VISIBLE : View.INVISIBLE);

        currentTimeTextView = (TextView) view.findViewById(R.id.media_player_controls_current);
        currentTimeTextView.setVisibility(isSeekable ? View.VISIBLE : View.GONE);

        durationTimeTextView = (TextView) view.findViewById(R.id.media_player_controls_duration);
        durationTimeTextView.setVisibility(isSeekable ? View.VISIBLE : View.GONE);
    }

    // ****************************************
    // ***** UI EVENT LISTENERS / PROGRESS METHODS
    // ****************************************

    private View.OnClickListener onPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Resume when not playing, otherwise pause or stop

            try {

                // The choice uses the cached isPlaying; the button image is not changed here but
                // later by the player's onResume, onPause or onStop callback.
                if (!isPlaying) {

                    Log.d("Jalrevik-App", "MediaUIControls.onPlayListener - calling mediaPlayer.resume");

                    // Any MediaPlayerException from resume, pause or stop is reported as one error
                    // dialog through the manager.
                    mediaPlayer.resume();

                } else {

                    if(isAlternatePause) {
                        Log.d("Jalrevik-App", "MediaUIControls.onPlayListener - calling mediaPlayer.pause");
                        mediaPlayer.pause();
                    } else {
                        Log.d("Jalrevik-App", "MediaUIControls.onPlayListener - calling mediaPlayer.stop");
                        mediaPlayer.stop();
                    }

                }

            } catch (MediaPlayerException e) {

                Log.e("Jalrevik-App", "MediaUIControl.onPlayListener - an error occurred calling mediaPlayer.resume/pause/stop()", e);
                try {
                    // TODO BETTER ERROR MESSAGE & PROPER LOCALES IN ALL XMLs
                    mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), null);
                } catch (MediaPlayerException exception) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", exception);
                }

            }

        }
    };

    private View.OnClickListener onFfwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // TODO MAKE seekMillis CONFIGURABLE IN XML
                Log.d("Jalrevik-App", "MediaUIControls.onFfwdListener.onClick - calling mediaPlayer.fastForward, seekMillis: " + seekMillis);
                // Always jumps a fixed 10000 ms; the new position comes back through
                // onFastForward.
                mediaPlayer.fastForward(DEFAULT_FFWD_MILLIS);
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App", "MediaUIControl.onFfwdListener - an error occurred calling mediaPlayer.fastForward()", e);
                try {
                    // TODO BETTER ERROR MESSAGE & PROPER LOCALES IN ALL XMLs
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), null);
                } catch (MediaPlayerException exception) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", exception);
                }
            }
        }
    };

    private View.OnClickListener onRewListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // TODO MAKE seekMillis CONFIGURABLE IN XML
                Log.d("Jalrevik-App", "MediaUIControls.onRewListener.onClick - calling mediaPlayer.rewind, seekMillis: " + seekMillis);
                // Always jumps back a fixed 10000 ms; the new position comes back through
                // onRewind.
                mediaPlayer.rewind(DEFAULT_REW_MILLIS);
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App", "MediaUIControl.onRewListener - an error occurred calling mediaPlayer.rewind()", e);
                try {
                    // TODO BETTER ERROR MESSAGE & PROPER LOCALES IN ALL XMLs
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text),
                            null);
                } catch (MediaPlayerException exception) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", exception);
                }
            }
        }
    };

    private View.OnClickListener onNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                Log.d("Jalrevik-App", "MediaUIControls.onNextListener - calling mediaPlayer.next");
                // Polling stops before the item changes; onStartPlayItem restarts it if the new
                // item plays. If next() throws, polling stays stopped.
                if(isSeekable) {
                    stopProgressMessages();
                }
                mediaPlayer.next();
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App", "MediaUIControl.onNextListener - an error occurred calling mediaPlayer.next()", e);
                try {
                    // TODO BETTER ERROR MESSAGE & PROPER LOCALES IN ALL XMLs
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), null);
                } catch (MediaPlayerException exception) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", exception);
                }
            }
        }
    };

    private View.OnClickListener onPrevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                Log.d("Jalrevik-App", "MediaUIControls.onPrevListener - calling mediaPlayer.previous");
                // Same as for next: the progress loop is halted before switching to the previous
                // item.
                if(isSeekable) {
                    stopProgressMessages();
                }
                mediaPlayer.previous();
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App", "MediaUIControl.onPrevListener - an error occurred calling mediaPlayer.previous()", e);
                try {
                    // TODO BETTER ERROR MESSAGE & PROPER LOCALES IN ALL XMLs
                    mediaPlayerManagerListener.onError(true,
                            context.getString(R.string.media_player_error_dialog_text), null);
                } catch (MediaPlayerException exception) {
                    Log.e("Jalrevik-App", "An error occurred calling manager.onError", exception);
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener onSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Polling stops while the finger is down, so scheduled redraws don't move the thumb
            // away from where the user is dragging.
            isDragging = true;
            stopProgressMessages();
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user drags seek; the setProgress calls made by setProgressBar arrive with
            // fromuser false and are ignored here.
            if (fromuser) {
                // Note progress and max are in relative units (0-1000), we want
                // to compute the fastforwards and rewinds in milliseconds
                long newPosition = ((long) duration * progress) / 1000L;
                int offsetPosition = (int) Math.abs(newPosition - currentPosition);
                try {
                    // Equal positions issue no call. currentPosition is not changed here; it moves
                    // only when onFastForward, onRewind or a poll reports back.
                    if (newPosition > currentPosition) {
                        // Fast-forward request
                        mediaPlayer.fastForward(offsetPosition);
                    } else if (newPosition < currentPosition) {
                        // Rewind request
                        mediaPlayer.rewind(offsetPosition);
                    }
                } catch (MediaPlayerException e) {
                    Log.e("Jalrevik-App", "MediaUIControl.onSeekListener.onProgressChanged - an error occurred calling mediaPlayer.fastForward/rewind()", e);
                    try {
                        // TODO BETTER ERROR MESSAGE & PROPER LOCALES IN ALL XMLs
                        mediaPlayerManagerListener.onError(true,
                                context.getString(R.string.media_player_error_dialog_text),
                                null);
                    } catch (MediaPlayerException exception) {
                        Log.e("Jalrevik-App", "An error occurred calling manager.onError", exception);
                        return;
                    }
                }
                // The clock follows the thumb even after a failed seek, unless onError also threw
                // and the method returned early.
                setCurrentTime((int) newPosition);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Restarts polling; if playback is not running, the first poll only redraws and stops
            // without re-posting.
            isDragging = false;
            startProgressMessages();
        }
    };

    /**
     * The no-arg Handler binds to the Looper of the thread that creates this view, so its messages
     * run on that thread.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case SHOW_PROGRESS:

                    // TODO OPTIMISE - INSTEAD OF SENDING DELAYED MESSAGES
                    // AND QUERYING UPDATED STATUS (FOR FLUCTUATIONS CAUSED BY
                    // INDETERMINATE CALLS TO MEDIAPLAYER.GETCURRENTPOSITION()
                    // COULD DETERMINE THE DERIVATIVE OF THE PROGRESS STATUS
                    // AND ONLY QUERY THE STATUS UPDATE IF ||f'(progress)|| > n (constant)
                    // i.e. whenever there is a big fluctuation

                    updateProgress();
                    // Redraws from the cached fields even when updateProgress returned early, for
                    // example when not playing. In that case no new message is queued and the loop
                    // ends.
                    setProgressBar(currentPosition, duration, bufferPercentage);
                    setCurrentTime(currentPosition);
                    setDurationTime(duration);
                    break;

            }
        }
    };

    private void startProgressMessages() {

        Log.d("Jalrevik-App", "MediaUIControls.startProgressMessages");

        if(isSeekable) {
            // Each loop re-posts itself, so this check stops a second parallel loop that would
            // double the polling rate.
            if (!progressHandler.hasMessages(SHOW_PROGRESS)) {
                progressHandler.sendEmptyMessage(SHOW_PROGRESS);
            }
        }

    }

    private void stopProgressMessages() {

        Log.d("Jalrevik-App", "MediaUIControls.stopProgressMessages");

        if(isSeekable) {
            // Removing the single pending message ends the loop, since only updateProgress queues
            // the next one.
            if (progressHandler.hasMessages(SHOW_PROGRESS)) {
                progressHandler.removeMessages(SHOW_PROGRESS);
            }
        }

    }

    private void updateProgress() {

        // Returning early here is how the loop stops when playback pauses or a drag begins:
        // nothing is re-posted.
        if (!isPlaying || isDragging) {
            return;
        }

        int delayOffset = 0;
        try {
            currentPosition = mediaPlayer.getCurrentPosition();
            // The duration is only queried while it is still unknown
            if (duration == 0) {
                duration = mediaPlayer.getDuration();
            }
            bufferPercentage = mediaPlayer.getBufferPercentage();
            // Aligns the next poll with the next whole second. For example, position 12345 gives
            // an offset of 345, so the next poll comes in 655 ms, near 13000.
            delayOffset = currentPosition % 1000;
        } catch (MediaPlayerException e) {
            // On error log the exception and attempt notify the manager with
            // a call to on Error if the manager is still available
            Log.e("Jalrevik-App", "MediaUIControl.updateProgress - an error occurred calling mediaPlayer.getCurrentPosition/getDuration/getBufferPercentage()", e);
            try {
                if (mediaPlayerManagerListener != null) {
                    mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), null);
                }
            } catch (MediaPlayerException exception) {
                Log.e("Jalrevik-App", "An error occurred calling manager.onError", exception);
                // Only a failing onError ends the loop; after a logged player error that was
                // reported normally, polling continues with a full 1000 ms delay.
                return;
            }
        }

        Message message = progressHandler.obtainMessage(SHOW_PROGRESS);

        // Request progress update every second, aligned to the next whole
        // second of the playback position
        progressHandler.sendMessageDelayed(message, 1000 - delayOffset);
    }


    // ****************************************
    // ***** MEDIA TEXT METHOD(S)
    // ****************************************

    private void setProgressBar(int currentPosition, int duration, int bufferPercentage) {
        // A duration of 0 or less shows empty progress and avoids division by zero. With 1000L the
        // product can't overflow: for example 60000 of 240000 gives 250.
        if (duration > 0) {
            long pos = 1000L * currentPosition / duration;
            progressBar.setProgress((int) pos);
        } else {
            progressBar.setProgress(0);
        }
        // Progress is an integer between 0 and 1000, percentage integer is
        // between 0 and 100
        progressBar.setSecondaryProgress(bufferPercentage * 10);
    }

    private void setCurrentTime(int currentPosition) {
        // Blankness is decided by the duration field, not by a parameter, so the clock stays empty
        // until the duration is known.
        if (duration > 0) {
            currentTimeTextView.setText(formatTime(currentPosition));
        } else {
            currentTimeTextView.setText("");
        }
    }

    private void setDurationTime(int duration) {
        // Here the parameter is tested, so an unknown duration of 0 shows as empty rather than
        // 00:00.
        if (duration > 0) {
            durationTimeTextView.setText(formatTime(duration));
        } else {
            durationTimeTextView.setText("");
        }
    }

    private String formatTime(int timeMillis) {
        // Whole seconds only, with the remainder dropped. For example, 3723000 ms gives hours 1,
        // minutes 2, seconds 3, shown as "1:02:03"; 125000 ms gives "02:05".
        int totalSeconds = timeMillis / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        // Cleared first, because the formatter appends to formatBuilder and would otherwise return
        // every earlier time joined together.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds)
                .toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
    }
}
