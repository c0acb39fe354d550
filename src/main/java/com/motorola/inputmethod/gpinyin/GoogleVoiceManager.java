/*
 * Runs speech recognition for the voice keyboard panel. startRecognition builds a recognizer
 * intent. The recognition listener callbacks then move the panel through the initializing,
 * listening and recognizing stages, record the raw audio and the current volume, and on results
 * build per-word alternates before handing them to the input listener and hiding the panel.
 * getInstance creates one shared instance and rebinds it to a new context on reuse. onFinish must
 * run between uses, because it destroys the recognizer, drops the view references and releases the
 * audio buffer. mCurrentStatus records the stage so onResume can redraw it, and view updates are
 * posted through mHandler.
 */
package com.motorola.inputmethod.gpinyin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on the superclass for mHandler, mCurrentStatus, mIsVoiceKeyboardShown,
 * mIsErrorMessageShown, mSpeechEnded and mHideErrorMessageRunnable, none of which are declared
 * here.
 */
class GoogleVoiceManager extends VoiceKeyboardManager {
    private static final String TAG = "###### GoogleVoiceManager ######";
    /**
     * The single shared instance: getInstance creates it on the first call and rebinds it on every
     * later call.
     */
    private static GoogleVoiceManager mInstance = null;
    
    // Extra argument for start intent
    private static final String EXTRA_RECOGNITION_CONTEXT = 
        "android.speech.extras.RECOGNITION_CONTEXT";
    private static final String EXTRA_CALLING_PACKAGE = "calling_package";
    private static final String EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS = 
        "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS";

    // Length of silence in ms after which the speech input is considered complete.
    private static final long INPUT_COMPLETE_SILENCE_LENGTH_DEFAULT_VALUE_MILLIS = 1000;

    /**
     * The constructor adds one setup app here, and isBlacklistedField matches field contexts
     * against it.
     */
    private Whitelist mBlacklist;

    private TextView mButton = null;
    private ImageView mImageView;
    private TextView mTitleView;
    private ProgressBar mProgress;
    /**
     * Raw audio from onBufferReceived builds up here during one recognition; startRecognition
     * empties it and showWorking draws from it.
     */
    private ByteArrayOutputStream mWaveBuffer = null;
    /**
     * Byte offset into mWaveBuffer where speech began, so the waveform can skip most of the
     * leading silence.
     */
    private int mSpeechStart;
    /**
     * Latest RMS level in dB, written by onRmsChanged and read by updateVolumeLevel, both under
     * mVolumeSyncObj.
     */
    private float mVolume;

    private SpeechRecognizer mSpeechRecognizer = null;

    /**
     * Seven meter images, with index 0 the quietest; updateVolumeLevel maps the volume onto index
     * 0..6.
     */
    private int[] mic_level_drawables ={
            R.drawable.speak_now_level0, R.drawable.speak_now_level1,
            R.drawable.speak_now_level2, R.drawable.speak_now_level3,
            R.drawable.speak_now_level4, R.drawable.speak_now_level5,
            R.drawable.speak_now_level6
    };
    
    /**
     * A zero-length array used only as the lock object that guards mVolume.
     */
    private Byte[] mVolumeSyncObj = new Byte[0];

    /**
     * Redraws the meter and reposts itself every 50 ms, so it keeps running until removeCallbacks
     * is called in onEndOfSpeech, onCancel, onError, onFinish or showListening.
     */
    private Runnable mUpdateVolumeRunnable = new Runnable() {
        public void run() {
            updateVolumeLevel();
            mHandler.postDelayed(mUpdateVolumeRunnable, 50);
        }
    };

    private RecognitionListener mRecognitionListener = new RecognitionListener() {
        public void onReadyForSpeech(Bundle params) {
            showListening();
        }

        public void onBeginningOfSpeech() {
            mSpeechEnded = false;
            mSpeechStart = mWaveBuffer.size();
        }

        public void onEndOfSpeech() {
            mSpeechEnded = true;
            // Polling stops before the waveform is drawn, otherwise the next tick would replace
            // the waveform with a mic image.
            mHandler.removeCallbacks(mUpdateVolumeRunnable);
            
            // Recognizing
            mCurrentStatus = 3;
            // Update UI.
            mHandler.post(new Runnable() {
                public void run() {
                // The buffer size is read when this runs on the handler, so the waveform includes
                // any audio appended up to that moment.
                showWorking(mWaveBuffer, mSpeechStart, mWaveBuffer.size());
                }
            });
        }

        public void onRmsChanged(float rmsdB) {
            synchronized(mVolumeSyncObj) {
                mVolume = rmsdB;
            }
        }
        
        public void onBufferReceived(byte[] buf) {
            // Appends each chunk in arrival order; the buffer is only emptied by the next
            // startRecognition.
            mWaveBuffer.write(buf, 0, buf.length);
        }

        public void onError(int error) {
            GoogleVoiceManager.this.onError(error);
        }

        public void onResults(Bundle resultsBundle) {
            // Results that arrive after the panel is hidden are dropped, but mCurrentStatus is
            // still reset below.
            if (mIsVoiceKeyboardShown) {
                List<String> results = resultsBundle
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                Map<String, List<CharSequence>> alternatives = new HashMap<String, List<CharSequence>>();
                // Alternates need at least a second hypothesis; with a single result the map
                // passed on stays empty.
                if (results.size() >= 2) {
                    String[][] words = new String[results.size()][];
                    for (int i = 0; i < words.length; i++) {
                        words[i] = results.get(i).split(" ");
                    }
    
                    // Aligns words by position: word i of the first hypothesis takes the
                    // proportional slice of each other hypothesis. Example: with 3 words against
                    // 6, word 0 gets indexes 0..1, word 1 gets 2..3 and word 2 gets 4..5.
                    for (int i = 0; i < words[0].length; i++) { // for every word in the
                        // first sentence.
                        alternatives.put(words[0][i], new ArrayList<CharSequence>());
                        for (int j = 1; j < words.length; j++) { // for every other
                            // sentence.
                            int start = (words[j].length * i) / words[0].length;
                            int end = (words[j].length * (i + 1)) / words[0].length;
                            for (int k = start; k < Math.min(words[j].length, end); k++) {
                                List<CharSequence> altList = alternatives.get(words[0][i]);
                                // Keeps each word's alternates unique and stops adding once 6 are
                                // stored.
                                if (!altList.contains(words[j][k]) && altList.size() < 6) {
                                    altList.add(words[j][k]);
                                }
                            }
    
                        }
                    }
                }
    
                // Only the first five hypotheses are passed on, although the alternates above were
                // built from all of them.
                if (results.size() > 5) {
                    results = results.subList(0, 5);
                }
    
                if (mVIListener != null) {
                    mVIListener.onVoiceResults(results, alternatives);
                }
    
                mHandler.post(new Runnable() {
                    public void run() {
                        hideVoiceKeyboard();
                    }
                });
            }
            // No status
            mCurrentStatus = 0;
        }

        public void onEvent(int eventType, Bundle params) {
        }

        public void onPartialResults(Bundle partialResults) {
        }

    };

    /**
     * Creates the recognizer against the given context and adds the single app that
     * isBlacklistedField will match.
     */
    private GoogleVoiceManager(PinyinIMEBase context, VoiceInputListener listener, int engine_id) {
        super(context, listener, engine_id);
        initRecognizer(context);
        mBlacklist = new Whitelist();
        mBlacklist.addApp("com.android.setupwizard");
        
    }
    
    /**
     * On reuse, a context that is still bound means onFinish was skipped, so it is run here first.
     * The new context and listener are then bound, and the popup and recognizer are rebuilt
     * against them. The engine id 1 is only used at first creation.
     */
    public static GoogleVoiceManager getInstance(PinyinIMEBase context, VoiceInputListener listener) {
        if (mInstance == null) {
            mInstance = new GoogleVoiceManager(context, listener, 1);
        }
        else {
            if (mInstance.mContext != null) {
                Log.e(TAG, "Global instance is reused by onFinish() was not called in last usage!!");
                mInstance.onFinish();
            }
            mInstance.mContext = context;
            mInstance.mVIListener = listener;
            mInstance.initPopupWindow(context);
            mInstance.initRecognizer(context);
        }
        
        return mInstance;
    }
    
    @Override
    public boolean isRecognitionAvailable(Context context) {

        // Requires both the specific recognition service package found by isServiceAvailable and a
        // recognizer reported by the platform.
        return isServiceAvailable(context) && SpeechRecognizer.isRecognitionAvailable(context);
    }

    @Override
    public boolean isBlacklistedField(FieldContext context) {
        return mBlacklist.matches(context);
    }

    /**
     * Destroys any existing recognizer before creating a new one, so each instance holds at most
     * one, and attaches the shared listener to it.
     */
    private void initRecognizer(Context context) {
        if (mSpeechRecognizer != null){
            mSpeechRecognizer.destroy();
        }
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mSpeechRecognizer.setRecognitionListener(mRecognitionListener);
    }
    
    @Override
    public View createVoiceKeyboardView() {
        View voiceKeyBoardView = View.inflate(mContext, R.layout.google_voice_view, null);
        mButton = ((TextView) voiceKeyBoardView.findViewById(R.id.cancel));
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCancel();
            }
        });
        
        mImageView = (ImageView) voiceKeyBoardView.findViewById(R.id.image);
        mTitleView = ((TextView) voiceKeyBoardView.findViewById(R.id.text));
        mProgress = (ProgressBar) voiceKeyBoardView.findViewById(R.id.progress);
        
        // Adjust status container height to fit status message
        int height = getExpectedHeight(); 
        LinearLayout statusContainer = ((LinearLayout) voiceKeyBoardView.findViewById(R.id.status_container));
        int buttonHeight = mContext.getResources().getDimensionPixelSize(R.dimen.google_voice_button_height);
        statusContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, height-buttonHeight));

        return voiceKeyBoardView;
    }

    @Override
    public void startRecognition(FieldContext fieldContext) {
        // Without both a context and a listener nothing is shown and only an error is logged.
        if (mContext != null && mVIListener != null){
            
            // When no recognizer is available the panel still opens, showing the error instead of
            // listening.
            if (!SpeechRecognizer.isRecognitionAvailable(mContext)){
                showVoiceKeyboard();
                showErrorMessage(mContext.getResources().getText(R.string.voice_not_available));
            }
            else{
                showVoiceKeyboard();
                // The buffer is created on first use and emptied on later starts, so byte offsets
                // from an earlier session never carry over.
                if (mWaveBuffer == null) {
                    mWaveBuffer = new ByteArrayOutputStream();
                } else if (mWaveBuffer.size() > 0) {
                    mWaveBuffer.reset();
                }
                mSpeechStart = 0;
                showStartState();

                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                i.putExtra(EXTRA_RECOGNITION_CONTEXT, fieldContext.getBundle());
                i.putExtra(EXTRA_CALLING_PACKAGE, "motoime");
                // Speech counts as complete after 1000 ms of silence.
                i.putExtra(EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
                        INPUT_COMPLETE_SILENCE_LENGTH_DEFAULT_VALUE_MILLIS);

                // Add the language to the intent so the recognizer uses the matching
                // voice model; the locale name is converted to the "xx-YY" form.
                String locale = getLocale();
                if (locale != null) {
                    // Only the first underscore is replaced, so "zh_CN" becomes "zh-CN".
                    locale = locale.replaceFirst("_", "-");
                    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
                }

                mSpeechRecognizer.startListening(i);
            }
        }
        else{
            Log.e(TAG, "Error starting recognition, invalid context or listener!!!");
        }
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // While an error is shown the button reads OK, so a tap only dismisses the message and
        // leaves the recognizer alone.
        if (mIsErrorMessageShown) {
            // To hide the error message
            mHandler.removeCallbacks(mHideErrorMessageRunnable);
            mIsErrorMessageShown = false;
        }
        else{
            mHandler.removeCallbacks(mUpdateVolumeRunnable);
            mSpeechRecognizer.cancel();
        }
    }

    @Override
    public void onFinish() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateVolumeRunnable);
            mHandler.removeCallbacks(mHideErrorMessageRunnable);
        }

        // The recognizer is destroyed here; on reuse, getInstance recreates it through
        // initRecognizer.
        mSpeechRecognizer.destroy();
        mButton = null;
        mImageView = null;
        mTitleView = null;
        mProgress = null;

        // If no recognition ran, mWaveBuffer is still null, and the exception thrown by close is
        // caught and logged here.
        try {
            mWaveBuffer.close();
        } catch (Exception e) {
            Log.e(TAG, "Error closing the wave buffer!!!");
        }
        mWaveBuffer = null;
        
        super.onFinish();
    }
    
    /**
     * Redraws the panel for the stage stored in mCurrentStatus; for example, status 3 redraws the
     * waveform from the buffer, and status 4 replays the last error through onError.
     */
    protected void onResume() {
        super.onResume();
        switch (mCurrentStatus) {
            case 1: // initializing
                showStartState();
                break;
            case 2: // listening
                showListening();
                break;
            case 3: // recognizing
                showWorking(mWaveBuffer, mSpeechStart, mWaveBuffer.size());
                break;
            case 4: // error
                onError(mErrorNo);
                break;
            default:
                break;
        }
    }

    public void onError(int error) {
        // Stops meter polling so that later ticks do not redraw over the error view.
        mHandler.removeCallbacks(mUpdateVolumeRunnable);
        super.onError(error);
    }

    /**
     * Uses the views bound by createVoiceKeyboardView, so it must run after that view exists.
     */
    private void showStartState(){
        mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.mic_slash));
        mTitleView.setText(R.string.voice_initializing);
        mProgress.setVisibility(ProgressBar.GONE);
        mButton.setText(R.string.cancel);
        // showWorking may have switched the image to FIT_XY for the waveform, so centered scaling
        // is restored for the icon.
        if (mImageView.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Initializing
        mCurrentStatus = 1;
    }
    
    private void showListening() {
        // The UI change is posted to the handler, but the status becomes 2 even when the panel is
        // hidden.
        if (mIsVoiceKeyboardShown) {
            mHandler.post(new Runnable() {
                public void run() {
                    showSpeakNow();
                }
            });
            // Removing before posting ensures repeated calls never leave two polling loops
            // running.
            mHandler.removeCallbacks(mUpdateVolumeRunnable);
            mHandler.postDelayed(mUpdateVolumeRunnable, 50);
        }
        
        // Listening
        mCurrentStatus = 2;
    }
    
    private void showSpeakNow() {
        if (mIsVoiceKeyboardShown) {
            mImageView.setImageDrawable(mContext.getResources().getDrawable(mic_level_drawables[0]));
            mTitleView.setText(R.string.speak_now);
        }
    }
        
    /**
     * Maps 15..30 dB linearly onto indexes 0..6 with rounding: 22.5 gives 0.5 * 6 = 3, anything
     * below 15 gives 0, and anything above 30 gives 6.
     */
    private void updateVolumeLevel() {

        final float MIN_MICPHONE_LEVEL = 15f;
        final float MAX_MICPHONE_LEVEL = 30f;

        int level = 0;
        float volume;

        synchronized (mVolumeSyncObj) {
            volume = mVolume;
        }
        int max_index = mic_level_drawables.length - 1;
        
        if (volume < MIN_MICPHONE_LEVEL){
            level = 0;
        }
        else if (volume > MAX_MICPHONE_LEVEL){
            level = max_index;
        }
        else{
            level = Math.round((volume - MIN_MICPHONE_LEVEL) / (MAX_MICPHONE_LEVEL - MIN_MICPHONE_LEVEL) * max_index);
        }
        
        // Skips drawing when a tick lands after the views or the context are gone.
        if (mImageView != null && mContext != null && mContext.getResources() != null){
            mImageView.setImageDrawable(mContext.getResources().getDrawable(mic_level_drawables[level]));
        }
    }

    private void showWorking(ByteArrayOutputStream waveBuf, int start, int end) {
        if (mIsVoiceKeyboardShown) {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            final int w = metrics.widthPixels;
            int h = mImageView.getHeight();
            // Before layout the height is 0, so the view is measured unconstrained, and FIT_XY
            // then stretches the bitmap to whatever size the view finally gets.
            if (h <= 0) {
                mImageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                h = mImageView.getMeasuredHeight();
                mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            
            if (w > 0 && h > 0){
                Bitmap wave_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(wave_bmp);
        
                // Draw from at most 3000 bytes before the start of speech
                int adjust_start = 0;
                // Example: speech starting at byte 5000 draws from byte 2000; a start below 3000
                // draws from byte 0.
                if (start >= 3000) {
                    adjust_start = start - 3000;
                }
        
                // The bytes are read as 16-bit samples in native byte order; if the slice has an
                // odd length, asShortBuffer drops the final byte.
                drawWave(ByteBuffer.wrap(waveBuf.toByteArray(), adjust_start, end - adjust_start)
                        .order(ByteOrder.nativeOrder()).asShortBuffer(), canvas, w, h);
                mImageView.setImageBitmap(wave_bmp);
                mTitleView.setText(R.string.working);
                mProgress.setVisibility(ProgressBar.VISIBLE);
            }
        }
    }

    /**
     * Draws one flat bar per 200 samples, alternating above and below the midline, so the path
     * forms a square zig-zag whose height follows loudness.
     */
    private void drawWave(ShortBuffer waveBuf, Canvas canvas, int w, int h) {
        
        // Calculate number of sample to show
        final int npw = 200;
        // The bar count is capped at the width so each bar gets at least a pixel. Example: 48000
        // samples give 240 bars, which are 4.5 px wide on a 1080 px screen, so the stroke is
        // capped at 3.
        int numSample = waveBuf.limit() / npw;
        if (numSample > w) {
            numSample = w;
        }
        
        // Calculate scaling
        final float BIT_DEPTH = 8192f;
        final int PADDING = 2;
        final int y0 = h / 2;
        // With h = 200, y0 is 100 and scaleY is 81.92, so an average of 4096 draws 50 px; anything
        // taller is clamped to 98 px by PADDING.
        float scaleY = BIT_DEPTH / y0;
        
        float deltaX =  (float) w / numSample;
        // Keeps the stroke slightly narrower than a bar, never below 1 px and never above 3 px.
        final float STROKE_WIDTH  = deltaX > 3 ? 3 : Math.max(1, deltaX - 0.05f);
        
        int sign = 1;
        float x = 0, y = 0;
        final Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStrokeWidth(STROKE_WIDTH);
        p.setStyle(Paint.Style.STROKE);
        p.setAntiAlias(true);
        p.setPathEffect(new CornerPathEffect(3));
        // Moves the origin to the vertical center so that y = 0 is the midline.
        canvas.translate(0, y0);
        final Path path = new Path();
        path.moveTo(x, y);
        for (int i = 0; i < numSample; i++) {
            final int avabs = getAverageAbs(waveBuf, i, npw);

            final float scaled = avabs / scaleY;
            y = sign * Math.min(scaled, y0 - PADDING);

            path.lineTo(x, y);
            x += deltaX;
            path.lineTo(x, y);
            sign = -sign;
        }
        canvas.drawPath(path, p);
    }

    /**
     * Mean absolute value of samples index*npw through index*npw+npw-1, truncated by integer
     * division; drawWave's bar count keeps these reads inside the buffer limit.
     */
    private int getAverageAbs(ShortBuffer waveBuf, int index, int npw) {
        int start = index * npw;
        int total = 0;
        for (int i = 0; i < npw; i++) {
            total += Math.abs(waveBuf.get(i + start));
        }
        return total / npw;
    }    
    
    @Override
    public int getErrorStringId(int error) {
        
        int id;
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                id = R.string.audio_problem;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                id = R.string.voice_not_installed;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                id = R.string.could_not_connect;
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                // A network timeout before the end of speech is reported as too much speech, and
                // after the end as a connection failure.
                id = mSpeechEnded ? R.string.could_not_connect : R.string.too_much_speech;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                id = R.string.no_matches_found;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                id = R.string.service_busy;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                id = R.string.server_error;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                id = R.string.no_speech_heard;
                break;
            default:
                id = R.string.voice_error;
            }
        return id;
    }
    
    @Override
    public void showErrorMessage(final CharSequence msg) {
        // The message content is only swapped in while the panel is visible, but the hide timer
        // below is scheduled either way.
        if (mIsVoiceKeyboardShown){
            // Clears any pending hide so that an earlier timer cannot cut this message short.
            mHandler.removeCallbacks(mHideErrorMessageRunnable);
            
            mHandler.post(new Runnable() {
                public void run() {
                    mImageView.setImageResource(R.drawable.caution);
                    if (mImageView.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    mTitleView.setText(msg);
                    mProgress.setVisibility(ProgressBar.GONE);
                    mButton.setText(R.string.ok);
                    // Set only when the posted change runs, so a cancel before then still takes
                    // the abort path in onCancel.
                    mIsErrorMessageShown = true;
                }
            });
        }
        // Hide the error message in some time
        mHandler.postDelayed(mHideErrorMessageRunnable, 2000);
    }

    /**
     * Lists the services that answer the recognition service action and returns true only if one
     * belongs to the named package; a null or empty list gives false.
     */
    public static boolean isServiceAvailable(Context context) {
        final String RECOGNITION_SERVICE = "android.speech.RecognitionService";
        Intent intent = new Intent(RECOGNITION_SERVICE);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentServices(intent, 0);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo resolveInfo = list.get(i);
                if (resolveInfo.serviceInfo.packageName.equals("com.google.android.voicesearch")) {
                    return true;
                }
            }
        }
        return false;
    }

}
