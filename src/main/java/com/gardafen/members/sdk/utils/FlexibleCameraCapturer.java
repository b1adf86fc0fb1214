package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.opentok.android.BaseVideoCapturer;

import java.util.List;

/**
 * Camera capturer of a video visit that can switch between the device's cameras while capturing
 * and can release the camera while the activity is paused. It starts on the front camera when
 * there is one, picks the preview size nearest to 640x480, and hands each NV21 frame to the
 * publisher with the rotation that shows it upright (front camera frames mirrored).
 */
public final class FlexibleCameraCapturer extends BaseVideoCapturer {

    private static final int PREFERRED_WIDTH = 640;
    private static final int PREFERRED_HEIGHT = 480;
    // The camera needs a preview target even though frames are only read from the callback.
    private static final int DUMMY_TEXTURE_NAME = 42;

    private final Context context;
    private Camera camera;
    private int cameraIndex;
    private boolean capturing;
    private int frameWidth;
    private int frameHeight;
    private SurfaceTexture previewTexture;

    public FlexibleCameraCapturer(Context context) {
        this.context = context;
        this.cameraIndex = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    // region BaseVideoCapturer

    /**
     * Opens the current camera; a camera already open stays as it is.
     */
    @Override
    public synchronized void init() {
        if (camera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        try {
            camera = Camera.open(cameraIndex);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(parameters);
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            frameWidth = previewSize.width;
            frameHeight = previewSize.height;
        } catch (RuntimeException e) {
            Logger.TDLogE(this, "camera " + cameraIndex + " could not be opened: " + e.getMessage());
            if (camera != null) {
                camera.release();
            }
            camera = null;
        }
    }

    @Override
    public synchronized void startCapture() {
        capturing = true;
        startPreview();
    }

    @Override
    public synchronized void stopCapture() {
        capturing = false;
        stopPreview();
    }

    @Override
    public synchronized void destroy() {
        capturing = false;
        releaseCamera();
    }

    // endregion BaseVideoCapturer

    /**
     * Stops and frees the camera (for example while the activity is paused) but keeps the camera
     * index and the capturing state, so init() and swapCamera(getCameraIndex()) resume it.
     */
    public synchronized void releaseCamera() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    /**
     * Switches to the next camera, wrapping around.
     */
    public synchronized void cycleCamera() {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return;
        }
        swapCamera((cameraIndex + 1) % count);
    }

    /**
     * Switches to the camera with this index and, while capturing, starts its preview. Passing
     * the current index restarts that camera.
     */
    public synchronized void swapCamera(int index) {
        if (index < 0 || index >= Camera.getNumberOfCameras()) {
            return;
        }
        releaseCamera();
        cameraIndex = index;
        init();
        if (capturing) {
            startPreview();
        }
    }

    public synchronized int getCameraIndex() {
        return cameraIndex;
    }

    public synchronized boolean isFrontCamera() {
        return isFront(cameraIndex);
    }

    private static boolean isFront(int index) {
        if (index < 0 || index >= Camera.getNumberOfCameras()) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The supported size with the least difference in pixel count from 640x480.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        int preferredArea = PREFERRED_WIDTH * PREFERRED_HEIGHT;
        for (Camera.Size size : sizes) {
            if (best == null || Math.abs(size.width * size.height - preferredArea) < Math.abs(best.width * best.height - preferredArea)) {
                best = size;
            }
        }
        return best;
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            if (previewTexture == null) {
                previewTexture = new SurfaceTexture(DUMMY_TEXTURE_NAME);
            }
            camera.setPreviewTexture(previewTexture);

            // Frames are read into one reused buffer: width x height x 12 bits for NV21.
            int bufferSize = frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            camera.addCallbackBuffer(new byte[bufferSize]);
            final boolean front = isFront(cameraIndex);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera previewCamera) {
                    provideByteArrayFrame(data, NV21, frameWidth, frameHeight, getFrameRotation(), front);
                    previewCamera.addCallbackBuffer(data);
                }
            });
            camera.startPreview();
        } catch (Exception e) {
            Logger.TDLogE(this, "camera preview could not be started: " + e.getMessage());
        }
    }

    private void stopPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        } catch (RuntimeException e) {
            Logger.TDLogE(this, "camera preview could not be stopped: " + e.getMessage());
        }
    }

    /**
     * Clockwise rotation that shows the current frame upright on the current display. For
     * example, a back camera mounted at 90 degrees on a phone held upright gives 90.
     */
    private int getFrameRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);

        int displayDegrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: displayDegrees = 90; break;
                case Surface.ROTATION_180: displayDegrees = 180; break;
                case Surface.ROTATION_270: displayDegrees = 270; break;
                default: displayDegrees = 0; break;
            }
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + displayDegrees) % 360;
        }
        return (info.orientation - displayDegrees + 360) % 360;
    }
}
