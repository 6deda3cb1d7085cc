/*
 * Builds a playback control strip as a FrameLayout and keeps it in step with a media player that
 * it reaches only through a MediaPlayerControlsListener. Button clicks and scrubber drags are sent
 * to that listener, and the player's state comes back through the MediaPlayerCallbackListener
 * callbacks at the bottom of the class. Those callbacks update the shared fields isPlaying,
 * currentPosition, duration and bufferPercentage, and redraw the view from them. While media plays
 * and the scrubber is shown, a self-posting Handler message polls the listener about once a second
 * to refresh the seek bar and time labels. The constructor leaves every control disabled, and
 * parseCurrentPlayItem (called from onSetupPlayItem or onError) is what enables them once the
 * item's state has been read.
 */
package com.jalrevik.android.app.client.app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerControlsListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;

import java.util.Formatter;
import java.util.Locale;

/**
 *
 * TODO - when starting a media item we must guarantee (and test thoroughly) 
 *        that the control buttons are disabled until the media item is in the 
 *        appropriate state and can handle requests such as pause, fast forward, 
 *        rewind, previous, next, etc
 */
public final class MediaUIControls extends FrameLayout implements MediaPlayerCallbackListener {

    /**
     * Message code for the progress polling loop; startProgressMessages and stopProgressMessages
     * test hasMessages for it, so at most one pending tick exists at a time.
     */
    private static final int SHOW_PROGRESS = 1;

    private static final String TAG = "Jalrevik-Client";

    private MediaPlayerControlsListener mediaPlayerControlsListener;
    private Context context;
    private View root;
    private ImageButton playButton;
    private ImageButton ffwdButton;
    private ImageButton rewButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private SeekBar progressBar;
    private TextView currentTimeTextView;
    private TextView durationTimeTextView;
    private boolean isRunInPanel;
    private boolean isPlayable;
    private boolean isSeekable;
    private boolean isSeekableViaScrubber;
    /**
     * formatBuilder is the buffer behind formatter, so formatTime must clear it before each use or
     * output would pile up from earlier calls.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    /**
     * Playback figures in milliseconds (buffer as a percentage), where -1 means not yet known;
     * setProgressBar and the time setters blank the display while either position or duration is
     * -1.
     */
    private int currentPosition = -1;
    private int duration = -1;
    private int bufferPercentage = -1;
    /**
     * Read from the current PlayItem; setEnabled keeps the next and previous buttons disabled
     * while these are false, whatever it is asked for.
     */
    private boolean hasPrevious = false;
    private boolean hasNext = false;
    private boolean isPlaying = false;
    /**
     * True while the user holds the scrubber thumb; updateProgress does nothing during a drag, so
     * polled positions cannot pull the thumb away from the finger.
     */
    private boolean isDragging;

    public MediaUIControls(final Context context, final MediaPlayerControlsListener mediaPlayerControlsListener, final boolean isRunInPanel, final boolean isPlayable, final boolean isSeekable, final boolean isSeekableViaScrubber) {
        super(context);

        Log.i(TAG, "MediaUIControls.constructor - context: " + context
                + ", mediaPlayerControlsListener: " + mediaPlayerControlsListener
                + ", isRunInPanel: " + isRunInPanel + ", isPlayable: " + isPlayable + ", isSeekable: " + isSeekable + ", isSeekableViaScrubber: " + isSeekableViaScrubber);

        // A scrubber implies seeking, so the one flag combination that makes no sense is rejected
        // before any view is built.
        if (!isSeekable && isSeekableViaScrubber) {
            throw new IllegalArgumentException("Can not be seekable via scrubber but not seekable overall (!isSeekable && isSeekableViaScrubber)");
        }

        this.context = context;
        this.mediaPlayerControlsListener = mediaPlayerControlsListener;
        this.isRunInPanel = isRunInPanel;
        this.isPlayable = isPlayable;
        this.isSeekable = isSeekable;
        this.isSeekableViaScrubber = isSeekableViaScrubber;

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        // initUI must run before setEnabled below, because the overridden setEnabled dereferences
        // the buttons and seek bar that initUI creates.
        initUI();

        /*
         * When initialising the UI disable all of the controls until the state
         * of the current play item is known
         */
        setEnabled(false);
    }

    /**
     * Lets the host restart the polling loop, for example when the view becomes visible again; it
     * does nothing when paused or when no scrubber is shown.
     */
    public void resumeProgressMessages() {
        if (isPlaying && isSeekableViaScrubber) {
            startProgressMessages();
        }
    }

    /**
     * Counterpart of resumeProgressMessages; removes the pending tick, so updateProgress stops
     * rescheduling itself until the loop is started again.
     */
    public void pauseProgressMessages() {
        if (isPlaying && isSeekableViaScrubber) {
            stopProgressMessages();
        }
    }

    /**
     * Reads navigation, playing state and timing for a new or recovered item and enables the
     * controls last, so every early return below leaves them as they were, which is disabled right
     * after construction. It is synchronized because it is entered from both onSetupPlayItem and
     * onError.
     */
    public synchronized void parseCurrentPlayItem(final PlayItem currentPlayItem) {

        Log.i(TAG, "MediaUIControls.parseCurrentPlayItem - currentPlayItem: " + currentPlayItem);

        if (currentPlayItem == null) {
            Log.w(TAG, "MediaUIControls.parseCurrentPlayItem - current play item is null, returning");
            return;
        }

        boolean previous = currentPlayItem.hasPrevious();
        this.hasPrevious = previous;

        this.hasNext = currentPlayItem.hasNext();

        try {
            this.isPlaying = mediaPlayerControlsListener.isPlayingBack();
        } catch (JalrevikMediaPlayerException jalrevikMediaPlayerException) {
            Log.e(TAG, "MediaUIControls.parseCurrentPlayItem - an error occurred determining if the media item is playing", jalrevikMediaPlayerException);
            ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
            return;
        }

        // The button shows the action a press will take: pause while playing, play otherwise.
        if (isPlaying) {
            playButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            playButton.setImageResource(android.R.drawable.ic_media_play);
        }

        // Timing is read only when the scrubber and time labels exist; otherwise those views are
        // hidden and the values would never be shown.
        if (isSeekableViaScrubber) {

            try {
                currentPosition = mediaPlayerControlsListener.getCurrentPosition();
                duration = mediaPlayerControlsListener.getDuration();
                bufferPercentage = mediaPlayerControlsListener.getBufferPercentage();

                setProgressBar(currentPosition, duration, bufferPercentage);
                setCurrentTime(currentPosition);
                setDurationTime(duration);
            } catch (JalrevikMediaPlayerException jalrevikMediaPlayerException) {
                Log.e(TAG, "MediaUIControls.parseCurrentPlayItem - an error occurred getting the current position, duration and buffer percentage", jalrevikMediaPlayerException);
                ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
                return;
            }

            // Polling starts only during playback, because updateProgress stops rescheduling
            // itself once isPlaying is false.
            if (isPlaying) {
                startProgressMessages();
            }
        }

        setEnabled(true);
    }

    private void initUI() {

        /*
         * Inflate the appropriate view for the current use case
         */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (isRunInPanel) {

            // The inflated tree has no parent here; addView below attaches it with explicit layout
            // params instead.
            root = inflater.inflate(R.layout.media_player_controls_panel, null);
        } else {

            root = inflater.inflate(R.layout.media_player_controls, null);
        }

        initComponents();

        // Full width and natural height, so the strip spans its container without growing
        // vertically.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(root, frameParams);

        // The strip takes focus but lets its children take it first, so key navigation lands on
        // the play button focused in initComponents.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        requestFocus();
    }

    private void initComponents() {

        /*
         * Media player play button
         */
        playButton = (ImageButton) root.findViewById(R.id.media_player_controls_play);
        playButton.requestFocus();
        playButton.setOnClickListener(onPlayListener);
        // Each control's visibility follows the constructor flags, and the listeners are attached
        // whether or not the view is shown.
        playButton.setVisibility(isPlayable ? View.VISIBLE : View.GONE);

        /*
         * Fast forward button
         */
        ffwdButton = (ImageButton) root.findViewById(R.id.media_player_controls_ffwd);
        ffwdButton.setOnClickListener(onFfwdListener);
        ffwdButton.setVisibility(isSeekable ? View.VISIBLE : View.GONE);

        /*
         * Rewind button
         */
        rewButton = (ImageButton) root.findViewById(R.id.media_player_controls_rew);
        rewButton.setOnClickListener(onRewListener);
        rewButton.setVisibility(isSeekable ? View.VISIBLE : View.GONE);

        /*
         * Next button
         */
        nextButton = (ImageButton) root.findViewById(R.id.media_player_controls_next);
        // Next and previous are always visible; whether they can be pressed depends on hasNext and
        // hasPrevious in setEnabled.
        nextButton.setOnClickListener(onNextListener);

        /*
         * Previous button
         */
        prevButton = (ImageButton) root.findViewById(R.id.media_player_controls_prev);
        prevButton.setOnClickListener(onPrevListener);

        /*
         * Seek bar (scrubber) 
         */
        progressBar = (SeekBar) root.findViewById(R.id.media_player_controls_progress);
        progressBar.setOnSeekBarChangeListener(onSeekListener);
        // The bar runs from 0 to 1000 rather than in milliseconds, so position and buffer are
        // scaled into that range in setProgressBar, and onProgressChanged scales them back out.
        progressBar.setMax(1000);
        // INVISIBLE rather than GONE keeps the bar's layout space when it is unused, while the two
        // time labels below give up their space.
        progressBar.setVisibility(isSeekableViaScrubber ? View.VISIBLE : View.INVISIBLE);

        /*
         * Current time text view
         */
        currentTimeTextView = (TextView) root.findViewById(R.id.media_player_controls_current);
        currentTimeTextView.setVisibility(isSeekableViaScrubber ? View.VISIBLE : View.GONE);

        /*
         * Duration time text view
         */
        durationTimeTextView = (TextView) root.findViewById(R.id.media_player_controls_duration);
        durationTimeTextView.setVisibility(isSeekableViaScrubber ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setEnabled(final boolean enabled) {

        playButton.setEnabled(enabled);
        ffwdButton.setEnabled(enabled);
        rewButton.setEnabled(enabled);
        // Example: with hasNext false, setEnabled(true) still leaves the next button disabled; it
        // becomes usable only after parseCurrentPlayItem reads an item whose hasNext is true.
        nextButton.setEnabled(hasNext ? enabled : false);
        prevButton.setEnabled(hasPrevious ? enabled : false);
        progressBar.setEnabled(enabled);
        root.setEnabled(enabled);
    }

    /*
     * Progress handling
     */
    private void startProgressMessages() {
        // Posting only when no tick is pending stops two loops from running at once, which would
        // double the polling rate.
        if (isSeekableViaScrubber && !progressHandler.hasMessages(SHOW_PROGRESS)) {
            progressHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    }

    private void stopProgressMessages() {
        if (isSeekableViaScrubber && progressHandler.hasMessages(SHOW_PROGRESS)) {
            progressHandler.removeMessages(SHOW_PROGRESS);
        }
    }

    /**
     * Refreshes the cached timing from the player and schedules the next tick; the caller then
     * redraws from the fields. When paused or dragging it schedules nothing, which ends the loop.
     * A thrown exception also ends it, because it escapes before the next message is posted.
     */
    private void updateProgress() throws JalrevikMediaPlayerException {

        if (isPlaying && !isDragging) {

            currentPosition = mediaPlayerControlsListener.getCurrentPosition();

            // Duration is fetched only while it is unknown (-1) or reported as zero, and is then
            // kept for later ticks.
            if (duration == -1 || duration == 0) {

                duration = mediaPlayerControlsListener.getDuration();
            }

            // Buffering is polled until it reaches 100 percent; after that the cached value is
            // reused.
            if (bufferPercentage == -1 || bufferPercentage < 100) {

                bufferPercentage = mediaPlayerControlsListener.getBufferPercentage();
            }

            // The delay lines the next tick up with the next whole second of playback. Example:
            // position 12345 gives an offset of 345, so the next message comes after 655 ms, near
            // position 13000.
            int delayOffset = (currentPosition % 1000);

            Message message = progressHandler.obtainMessage(SHOW_PROGRESS);
            progressHandler.sendMessageDelayed(message, 1000 - delayOffset);
        }
    }

    /**
     * Pushes position and buffer onto the 0 to 1000 bar and enables or disables the bar and labels
     * to match whether the timing is known.
     */
    private void setProgressBar(final int currentPosition, final int duration, final int bufferPercentage) {

        // The next and previous handlers pass -1 here to blank the display while the player
        // switches items.
        if ((currentPosition == -1) || (duration == -1)) {

            progressBar.setEnabled(false);
            currentTimeTextView.setEnabled(false);
            durationTimeTextView.setEnabled(false);
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
        } else {

            progressBar.setEnabled(true);
            currentTimeTextView.setEnabled(true);
            durationTimeTextView.setEnabled(true);

            // A zero duration would divide by zero, so the bar is left at the start instead.
            if (duration > 0) {

                // Multiplying as a long keeps large values from overflowing int: a three-hour item
                // is 10,800,000 ms, and times 1000 that is past the int maximum. Example: position
                // 30000 of 120000 gives 250.
                long pos = 1000L * currentPosition / duration;
                progressBar.setProgress((int) pos);
            } else {

                progressBar.setProgress(0);
            }

            if (bufferPercentage > -1) {

                // Percent times 10 fits the 1000 scale; 45 percent buffered draws the secondary
                // progress at 450.
                progressBar.setSecondaryProgress(bufferPercentage * 10);
            } else {

                progressBar.setSecondaryProgress(0);
            }
        }
    }

    private void setCurrentTime(final int currentPosition) {

        // Depends on the duration field as well as the argument, so the label stays blank until
        // the duration has been read.
        if ((currentPosition > -1) && (duration > -1)) {

            currentTimeTextView.setText(formatTime(currentPosition));
        } else {

            currentTimeTextView.setText("");
        }
    }

    private void setDurationTime(final int duration) {

        // Tests the currentPosition field, not an argument, so passing -1 while the field still
        // holds a position blanks nothing, and the reverse also holds.
        if ((currentPosition > -1) && (duration > -1)) {

            durationTimeTextView.setText(formatTime(duration));
        } else {

            durationTimeTextView.setText("");
        }
    }

    /**
     * Converts milliseconds to media timing text
     */
    private String formatTime(final int timeMillis) {

        int totalSeconds = timeMillis / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Clearing the shared buffer is what makes reusing one Formatter work; without it each
        // call would return every earlier result as well.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /** 
     * Media player controls listeners, beyond this point there should be no reference 
     * to the media interface but instead to the media service client and corresponding
     * callback listener
     */
    private OnClickListener onPlayListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {

            // Toggles by the cached isPlaying flag. The flag and the icon are not changed here;
            // they change only when the player answers through onResumePlayBack or
            // onPausePlayBack.
            if (!isPlaying) {

                Log.i(TAG, "MediaUIControls.onPlayListener - calling mediaPlayerControlsListener.resumePlayback");

                try {
                    mediaPlayerControlsListener.resumePlayBack();
                } catch (JalrevikMediaPlayerException e) {
                    Log.e(TAG, "MediaUIControls.onPlayListener - an error occurred resuming play back", e);
                    // After a failed request the controls are re-enabled so the user can try
                    // again.
                    MediaUIControls.this.setEnabled(true);
                    ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
                }
            } else {

                Log.i(TAG, "MediaUIControls.onPlayListener - calling mediaPlayerControlsListener.pausePlayback");

                try {
                    mediaPlayerControlsListener.pausePlayBack();
                } catch (JalrevikMediaPlayerException e) {
                    Log.e(TAG, "MediaUIControls.onPlayListener - an error occurred pausing play back", e);
                    MediaUIControls.this.setEnabled(true);
                    ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
                }
            }
        };
    };

    private OnClickListener onFfwdListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {

            Log.i(TAG, "MediaUIControls.onFfwdListener.onClick - calling mediaPlayerControlsListener.fastForward");

            try {
                // The button passes -1 as the step, while the scrubber passes an explicit
                // millisecond offset; the resulting position comes back through onFfPlayBack.
                mediaPlayerControlsListener.ffPlayBack(-1);
            } catch (JalrevikMediaPlayerException e) {
                Log.e(TAG, "MediaUIControls.onFfwdListener.onClick - an error occurred fast forwarding", e);
                MediaUIControls.this.setEnabled(true);
                ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
            }
        };
    };

    private OnClickListener onRewListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {

            Log.i(TAG, "MediaUIControls.onRewListener.onClick - calling mediaPlayerControlsListener.rewind");
            try {
                // As with fast forward, the button passes -1 and the new position arrives through
                // onRewPlayBack.
                mediaPlayerControlsListener.rewPlayBack(-1);
            } catch (JalrevikMediaPlayerException e) {
                Log.e(TAG, "MediaUIControls.onRewListener.onClick - an error occurred rewinding", e);
                MediaUIControls.this.setEnabled(true);
                ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
            }
        };
    };

    private OnClickListener onNextListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {

            Log.i(TAG, "MediaUIControls.onNextListener - calling mediaPlayerControlsListener.next");

            // The old item's time and progress are blanked and polling is stopped before the
            // switch, so stale figures are not shown; onSetupPlayItem then fills them in for the
            // new item through parseCurrentPlayItem.
            if (isSeekableViaScrubber) {

                stopProgressMessages();
                setProgressBar(-1, -1, -1);
                setCurrentTime(-1);
                setDurationTime(-1);
            }

            try {
                mediaPlayerControlsListener.nextPlayItem();
            } catch (JalrevikMediaPlayerException jalrevikMediaPlayerException) {
                Log.e(TAG, "MediaUIControls.onNextListener - an error occurred calling next play item", jalrevikMediaPlayerException);
                ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
                MediaUIControls.this.setEnabled(true);
            }
        };
    };

    private OnClickListener onPrevListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {

            Log.i(TAG, "MediaUIControls.onPrevListener - calling mediaPlayerControlsListener.previous");

            // Same blanking as the next button, before the player moves back an item.
            if (isSeekableViaScrubber) {

                stopProgressMessages();
                setProgressBar(-1, -1, -1);
                setCurrentTime(-1);
                setDurationTime(-1);
            }

            try {
                mediaPlayerControlsListener.previousPlayItem();
            } catch (JalrevikMediaPlayerException jalrevikMediaPlayerException) {
                Log.e(TAG, "MediaUIControls.onPrevListener - an error occurred calling previous play item", jalrevikMediaPlayerException);
                ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
                MediaUIControls.this.setEnabled(true);
            }
        };
    };

    private SeekBar.OnSeekBarChangeListener onSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(final SeekBar bar) {

            // Stopping the loop while the thumb is held keeps polled positions from moving it
            // under the finger; onStopTrackingTouch restarts it.
            isDragging = true;
            stopProgressMessages();
        }

        @Override
        public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromuser) {

            // Calls to setProgress made from setProgressBar also fire this callback with fromuser
            // false; ignoring them stops the redraw from being sent back to the player as a seek.
            if (!fromuser) {
                return;
            }

            // The seek is sent as a relative jump. Example: duration 200000 and progress 600 give
            // a new position of 120000; from 90000 that is a fast forward of 30000 ms.
            long newPosition = ((long) duration * progress) / 1000L;
            int offsetPosition = (int) Math.abs(newPosition - currentPosition);

            Log.i(TAG, "MediaUIControls.OnSeekBarChangeListener.onProgressChanged - currentPosition: " + currentPosition + ", newPosition: " + newPosition + ", offsetPosition: "
                    + offsetPosition);

            // Equal positions send nothing. The currentPosition field is not changed here;
            // onFfPlayBack and onRewPlayBack set it when the player reports back.
            if (newPosition > currentPosition) {
                try {
                    mediaPlayerControlsListener.ffPlayBack(offsetPosition);
                } catch (JalrevikMediaPlayerException jalrevikMediaPlayerException) {
                    Log.e(TAG, "MediaUIControls.OnSeekBarChangeListener.onProgressChanged - an error occurred fast forwarding, offsetPosition: " + offsetPosition, jalrevikMediaPlayerException);
                    ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
                    return;
                }
            } else if (newPosition < currentPosition) {
                try {
                    mediaPlayerControlsListener.rewPlayBack(offsetPosition);
                } catch (JalrevikMediaPlayerException jalrevikMediaPlayerException) {
                    Log.e(TAG, "MediaUIControls.OnSeekBarChangeListener.onProgressChanged - an error occurred rewinding, offsetPosition: " + offsetPosition, jalrevikMediaPlayerException);
                    ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
                    return;
                }
            }

            // The label shows the target position at once, ahead of the player's callback.
            setCurrentTime((int) newPosition);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar bar) {

            isDragging = false;
            // Restarts polling, which in turn does nothing unless media is playing.
            startProgressMessages();
        }
    };

    /**
     * Created while the view is constructed, so the no-argument Handler posts to that thread's
     * looper, and every tick and redraw runs on that thread.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {

            case SHOW_PROGRESS:
                try {
                    // updateProgress also schedules the following tick, so each message keeps the
                    // loop alive for one more second while playing.
                    updateProgress();
                } catch (JalrevikMediaPlayerException jalrevikMediaPlayerException) {
                    Log.e(TAG, "MediaUIControls.progressHandler.handleMessage - an error occurred calling update progress", jalrevikMediaPlayerException);
                    ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
                    // Skips the redraw; because no next tick was posted, polling stays stopped
                    // until startProgressMessages is called again.
                    break;
                }

                // This redraw runs on every tick, even when updateProgress fetched nothing because
                // media was paused or being dragged.
                MediaUIControls.this.setProgressBar(currentPosition, duration, bufferPercentage);
                MediaUIControls.this.setCurrentTime(currentPosition);
                MediaUIControls.this.setDurationTime(duration);
                break;
            }
        }
    };

    /*
     * Media player callback listener methods
     */
    @Override
    public void onSetupPlayItem(final PlayItem currentPlayItem, final boolean isAutoStart) {

        Log.i(TAG, "MediaUIControls.onSetupPlayItem - currentPlayItem: " + currentPlayItem + ", isAutoStart: " + isAutoStart);

        // isAutoStart is only logged; playing state is read from the listener inside
        // parseCurrentPlayItem instead.
        parseCurrentPlayItem(currentPlayItem);
    }

    @Override
    public void onFinishPlayItem(final PlayItem currentPlayItem) {

        Log.i(TAG, "MediaUIControls.onFinishPlayItem - currentPlayItem: " + currentPlayItem);

        try {
            // The item is reset through the listener before the final position is read, so the
            // position shown is the one read after the reset.
            mediaPlayerControlsListener.resetPlayItem();
        } catch (JalrevikMediaPlayerException jalrevikMediaPlayerException) {
            Log.e(TAG, "MediaUIControls.onFinishPlayItem - an error occurred resetting the play item", jalrevikMediaPlayerException);
            ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
            return;
        }

        if (isSeekableViaScrubber) {

            try {
                currentPosition = mediaPlayerControlsListener.getCurrentPosition();
            } catch (JalrevikMediaPlayerException jalrevikMediaPlayerException) {
                Log.e(TAG, "MediaUIControls.onFinishPlayItem - an error occurred getting the current position", jalrevikMediaPlayerException);
                ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_controls_error_text));
                return;
            }

            setCurrentTime(currentPosition);
            setProgressBar(currentPosition, duration, bufferPercentage);
            // Polling ends with the item; the drawn position is the last one read above.
            stopProgressMessages();
        }

        // These two lines run only when every call above succeeded; an early return leaves the
        // icon and isPlaying unchanged.
        playButton.setImageResource(android.R.drawable.ic_media_play);
        isPlaying = false;
    }

    @Override
    public void onPreviousPlayItem() {
        // The next three callbacks throw if they are ever called on this view.
        throw new UnsupportedOperationException("Unsupported - handled by the service");
    }

    @Override
    public void onNextPlayItem() {
        throw new UnsupportedOperationException("Unsupported - handled by the service");
    }

    @Override
    public void onResetPlayItem() {
        throw new UnsupportedOperationException("Unsupported - handled by the service");
    }

    @Override
    public void onResumePlayBack() {
        Log.i(TAG, "MediaUIControls.onResumePlayBack");

        // The icon and flag are set before polling starts, because updateProgress reschedules only
        // while isPlaying is true.
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        isPlaying = true;

        if (isSeekableViaScrubber) {
            startProgressMessages();
        }
    }

    @Override
    public void onPausePlayBack() {
        Log.i(TAG, "MediaUIControls.onPausePlayBack");

        playButton.setImageResource(android.R.drawable.ic_media_play);
        // With isPlaying false, a tick that is already being handled will not reschedule, even if
        // removeMessages below finds nothing pending.
        isPlaying = false;

        if (isSeekableViaScrubber) {
            stopProgressMessages();
        }
    }

    @Override
    public void onRewPlayBack(final int currentPosition) {
        Log.i(TAG, "MediaUIControls.onRewPlayBack - currentPosition: " + currentPosition);

        // The player's reported position replaces the cached one, so the next scrubber drag
        // computes its offset from it; duration and buffer keep their cached values.
        this.currentPosition = currentPosition;
        setProgressBar(currentPosition, duration, bufferPercentage);
        setCurrentTime(currentPosition);
    }

    @Override
    public void onFfPlayBack(final int currentPosition) {
        Log.i(TAG, "MediaUIControls.onFfPlayBack - currentPosition: " + currentPosition);

        // Same update as onRewPlayBack, for a fast forward.
        this.currentPosition = currentPosition;
        setProgressBar(currentPosition, duration, bufferPercentage);
        setCurrentTime(currentPosition);
    }

    @Override
    public void onVolumeUp() {
        // Volume callbacks also throw if they reach this view.
        throw new UnsupportedOperationException("Unsupported - handled by the activity");
    }

    @Override
    public void onVolumeDown() {
        throw new UnsupportedOperationException("Unsupported - handled by the activity");
    }

    @Override
    public void onError(final boolean isFatal, final PlayItem currentPlayItem, final String message, final Exception e) {

        Log.w(TAG, "MediaUIControls.onError - isFatal: " + isFatal + ", currentPlayItem: " + currentPlayItem + ", message: " + message + ", e: " + e);

        // Re-reads the item so buttons and timing match whatever state the player is left in; a
        // null item leaves the controls as they are.
        parseCurrentPlayItem(currentPlayItem);
    }
}
