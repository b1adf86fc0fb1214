/*
 * Drives a fingerprint prompt's icon and status text from FingerprintManager authentication
 * callbacks and forwards the outcomes to a Callback. startListening starts a scan with a fresh
 * CancellationSignal when hardware is present and fingerprints are enrolled. stopListening cancels
 * it and marks the cancel as self-made, so the error it causes is ignored. Errors and help text
 * show for ERROR_TIMEOUT_MILLIS and then reset to the idle text. The third failed match schedules
 * onTooManyAttempts, and on success onAuthenticated runs after SUCCESS_DELAY_MILLIS.
 */
package com.gardafen.members.sdk.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardafen.members.sdk.R;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * How long error or help text stays before the idle text returns; also the delay before the
     * error callbacks fire.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    /**
     * Pause between showing the success state and calling onAuthenticated.
     */
    private static final long SUCCESS_DELAY_MILLIS = 1000;

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    /**
     * Null while no scan is running; replaced on each startListening.
     */
    private CancellationSignal mCancellationSignal;

    /**
     * Set by stopListening just before it cancels, so onAuthenticationError skips the error that
     * cancel triggers; cleared when a new scan starts.
     */
    private boolean mSelfCancelled;

    /**
     * Nothing resets this, so it counts failures across every scan of this helper instance.
     */
    private int failedAttemptsCount;

    /**
     * Constructor for {@link FingerprintUiHelper}.
     */
    public FingerprintUiHelper(FingerprintManager fingerprintManager,
                        ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mErrorTextView.setContentDescription("Touch fingerprint sensor to sign in");
        mCallback = callback;
    }

    @SuppressLint("MissingPermission")
    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager.isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints();
    }

    @SuppressLint("MissingPermission")
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {

        // Returns without calling authenticate or changing the icon, so the caller gets no
        // callback at all in this case.
        if (!isFingerprintAuthAvailable()) { return; }

        // A cancelled CancellationSignal stays cancelled, so each scan needs a new one.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;

        mFingerprintManager
                .authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);

        mIcon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {

        // The guard makes a repeated call, or a call before any scan, do nothing.
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // A real error schedules both onError and onTooManyAttempts, each after the same 1600 ms
        // delay.
        if (!mSelfCancelled) {
            showError(errString);
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError();
                }

            }, ERROR_TIMEOUT_MILLIS);

            mErrorTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onTooManyAttempts();
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // The pre-increment makes the third failure the first to take this branch (1, 2, then 3 >
        // 2); every later failure schedules onTooManyAttempts again.
        if (++failedAttemptsCount > 2
            && mCallback != null) {
            mErrorTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onTooManyAttempts();
                }
            }, ERROR_TIMEOUT_MILLIS);
            showError("Fingerprint not recognized.");
        } else {
            showError("Fingerprint not recognized. Try again.");
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Drops any pending idle reset so it cannot overwrite the success message.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(0xFF009688);
        mErrorTextView.setText("Fingerprint recognized");

        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);

    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setContentDescription(error + " Touch fingerprint sensor to sign in");
        mErrorTextView.setTextColor(0xFFF4511E);
        // Removing before posting restarts the timer, so each new error gets the full 1600 ms
        // instead of being cleared early by an older post.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
        // Prompts accessibility services to report the view again, picking up the content
        // description set above.
        mErrorTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Restores the idle icon and text. showError posts it, and onAuthenticationSucceeded removes
     * it.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(0x42000000);
            mErrorTextView.setText("Touch sensor");
            mErrorTextView.setContentDescription("Touch fingerprint sensor to sign in");
            mIcon.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    /**
     * Each method is called from a Runnable posted on the icon or the error view after a delay.
     */
    public interface Callback {
        void onAuthenticated();
        void onError();
        void onTooManyAttempts();
    }
}
