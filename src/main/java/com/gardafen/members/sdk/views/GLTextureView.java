/*
 * Abstract TextureView that renders OpenGL ES 2.0 content on its own thread. When the surface
 * texture becomes available, a RenderThread sets up EGL with an RGBA8888 config, an ES 2 context
 * and a window surface on that texture. It then calls prepareGL and loops: draw one frame, swap
 * buffers, sleep until interrupted. A Choreographer callback registered by the view calls reDraw
 * on each display frame, and that call interrupts the sleep. Subclasses supply prepareGL,
 * drawGLContent and cleanUp, and all three are called on the render thread. An EGL error or failed
 * swap sets isFinished and, for errors, asks the MainActivity to drop its transition and
 * pin-screen views; surface destruction stops and joins the thread.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public abstract class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener,Choreographer.FrameCallback {

    RenderThread renderThread;
    int width, height ;
    float density;

    /**
     * Built inside run after Looper.prepare, so it binds to the render thread's looper.
     */
    private class RenderHandler extends Handler {

        // message what
        private static final int MSG_DO_FRAME  = 1;
        private static final int MSG_SHUTDOWN  = 2;
        /**
         * Held weakly; handleMessage ignores messages once the thread has been collected.
         */
        private WeakReference<RenderThread> mWeakRenderThread;

        public RenderHandler(RenderThread thread) {
            super();
            mWeakRenderThread = new WeakReference<RenderThread>(thread);
        }

        // Draw a frame
        public void sendDoFrame() {
            sendMessage(obtainMessage(MSG_DO_FRAME));
        }

        // Shut down the render thread's looper.
        public void sendShutdown() {
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            final RenderThread thread = mWeakRenderThread.get();
            if (thread == null) {
                return;
            }
            switch (what) {
                case MSG_DO_FRAME:
                    thread.drawFrame();
                    break;
                case MSG_SHUTDOWN:
                    thread.shutdown();
                    break;
            }
        }
    }

    private class RenderThread extends Thread {

        /**
         * EGL values for the ES 2 renderable bit and the context-client-version attribute, which
         * EGL10 does not define.
         */
        static final int EGL_OPENGL_ES2_BIT = 4;
        static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        /**
         * Assigned on the render thread in run and read from the UI thread in doFrame and
         * onSurfaceTextureDestroyed; volatile makes the assignment visible there. It is null until
         * run starts.
         */
        volatile private RenderHandler mHandler;

        /**
         * Written by the UI thread (finish, stopRenderThread) and by the render thread on
         * failures; the draw loop in run exits once it is true.
         */
        boolean isFinished ;

        Surface           ExtmSurface;
        SurfaceTexture    ExtmSurfaceTexture;

        // EGL
        private EGL10             mEgl;
        private EGLDisplay        mEglDisplay;
        private EGLConfig         mEglConfig;
        private EGLContext        mEglContext;
        private EGLSurface        mEglSurface;
        private GL                mGL;
        private GLTextureView    glView;

        // SurfaceTexture
        private final SurfaceTexture mSurface;

        /**
         * Quits the looper of the calling thread, so it only affects the render thread when called
         * from handleMessage there.
         */
        private void shutdown() {
            Looper.myLooper().quit();
        }

        /**
         * The SurfaceTexture from onSurfaceTextureAvailable becomes the EGL window surface in
         * initGL.
         */
        RenderThread(GLTextureView glTextureView, SurfaceTexture surfaceTexture) {
            mSurface = surfaceTexture;
            glView = glTextureView;
        }

        public RenderHandler getHandler() {
            return mHandler;
        }

        @Override
        public void run() {
            // Must run before the handler is created, since a Handler needs a looper on its
            // thread.
            Looper.prepare();
            mHandler = new RenderHandler(this);

            // init egl
            initGL();

            // release the external surface
            releaseSurface();

            // Called with the context current, so the subclass can create GL resources; it runs
            // even if initGL failed.
            glView.prepareGL();

            // Each pass draws one frame and then blocks in drawFrame; the flag is checked between
            // passes, and finishGL runs after the last one.
            while (!isFinished) {
                drawFrame();
            }
            finishGL();
        }

        private void drawFrame() {

            // Rebinds the context and surface if another binding is current, then lets the
            // subclass draw.
            checkCurrent();
            glView.drawGLContent();

            //swap
            if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
                // A failed swap ends the loop without the error UI, unless checkEglError also sees
                // an error.
                isFinished = true;
            }
            checkEglError();
            if (isFinished) {
                return;
            }
            // sleep until reDraw() interrupts the thread
            try {
                // Blocks for as long as a long allows; only an interrupt from reDraw,
                // stopRenderThread or onSurfaceTextureDestroyed wakes it, so the caught exception
                // is the normal wake-up path.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // DO NOTHING
            }
        }

        public void releaseSurface() {

            if (ExtmSurface != null) {
                ExtmSurface.release();
            }
            if (ExtmSurfaceTexture != null) {
                ExtmSurfaceTexture.release();
            }
            ExtmSurface = null;
            ExtmSurfaceTexture = null;
        }

        /**
         * Any EGL error other than success switches to the error UI and ends the loop.
         */
        private void checkEglError() {
            int error ;
            if ((error = mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
                setError();
                isFinished = true;
            }
        }

        /**
         * Same handling for the GLES20 error flag.
         */
        private void checkGlError(String op) {
            int error ;
            if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                setError();
                isFinished = true;
            }
        }


        private void setError() {

            // Requires the view to live in a MainActivity, otherwise the cast throws. View changes
            // are posted to the UI thread because this runs on the render thread.
            final MainActivity ma = (MainActivity)glView.getContext();
            ma.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ma.removeTransitionView();
                    ma.pinScreenGardafenLogo.setVisibility(View.GONE);
                    ma.pinScreenBlockingBackground.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Order matters: the subclass cleans up while the context is still current, then the
         * context is unbound, destroyed together with the surface, and the display is terminated.
         */
        private void finishGL() {
            if (glView != null) {
                glView.cleanUp();
            }
            releaseSurface();

            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,	EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

            if (mEglContext != null) {
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            }

            if (mEglSurface != null) {
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            }

            if (mEglDisplay != null) {
                mEgl.eglTerminate(mEglDisplay);
            }
        }

        private void checkCurrent() {

            // Makes the context current only when it or the draw surface differs from what is
            // bound; a failed bind ends the loop.
            if (!mEglContext.equals(mEgl.eglGetCurrentContext()) ||
                    !mEglSurface.equals(mEgl.eglGetCurrentSurface(EGL10.EGL_DRAW))) {
                if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                    isFinished = true;
                }
            }
        }
        private void initGL() {

            mEgl = (EGL10) EGLContext.getEGL();

            // get Display
            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // A failed step only sets the flag and setup continues; run then skips the draw loop
            // and goes to finishGL.
            if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
                isFinished = true;
            }
            int[] version = new int[2];
            // initialize EGL Display Settings
            if (!mEgl.eglInitialize(mEglDisplay, version)) {
                isFinished = true;
            }

            mEglConfig = chooseEglConfig();
            if (mEglConfig == null) {
                isFinished = true;
            }

            mEglContext = createContext(mEgl, mEglDisplay, mEglConfig);

            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurface, null);

            if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {

                int error = mEgl.eglGetError();
                // A bad native window returns quietly, without setting isFinished or showing the
                // error UI; any other failure does both.
                if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                    return;
                } else {
                    setError();
                    isFinished = true;
                }
            }

            if (!mEgl.eglMakeCurrent(mEglDisplay,mEglSurface, mEglSurface, mEglContext)) {
                setError();
                isFinished = true;
            }
            mGL = mEglContext.getGL();
        }

        EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {

            // Requests an ES 2 context; EGL_NONE ends the attribute list.
            final int[] attrib_list = {
                    RenderThread.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE
            };
            return egl.eglCreateContext(eglDisplay, eglConfig,EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        /**
         * Asks for at most one matching config and returns null if the call fails or nothing
         * matches.
         */
        private EGLConfig chooseEglConfig() {
            int[] configsCount = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            int[] configSpec = getConfig();

            if (!mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, configsCount)) {
                return null;
            } else if (configsCount[0] > 0) {
                return configs[0];
            }
            return null;
        }

        private int[] getConfig() {

            // 8 bits per color channel and alpha with no depth or stencil buffer; alpha pairs with
            // setOpaque(false) so transparent pixels show what is behind.
            return new int[] {
                    EGL10.EGL_RENDERABLE_TYPE, RenderThread.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_NONE
            };
        }


        /**
         * Only sets the flag; a sleeping thread still needs an interrupt to notice it.
         */
        void finish() {
            isFinished = true;
        }
    }


    public GLTextureView(Context context) {
        super(context);
        // Non-opaque, so views behind this one show through transparent output.
        this.setOpaque(false);
        // Stored for subclasses that size content in device pixels.
        density = getResources().getDisplayMetrics().density ;
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        startRenderThread(surfaceTexture, width, height);
        // Starts the per-frame callback chain that drives reDraw.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        // Returning true lets TextureView release the SurfaceTexture itself.
        if (renderThread == null || renderThread.isFinished) {
            // Never started or already finished: nothing to stop, and returning true lets
            // TextureView release the texture.
            return true;
        }

        // A non-null handler means run has started. The thread is flagged, woken and joined, so
        // finishGL destroys the EGL surface before TextureView releases the texture.
        final RenderHandler handler = renderThread.getHandler();
        if (handler != null) {
            renderThread.finish();
            renderThread.interrupt();
            try {
                renderThread.join();
            } catch (InterruptedException ignored) {
                // DO NOTHING
            }
        }
        renderThread = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private void startRenderThread(SurfaceTexture surfaceTexture , int width, int height) {
        // Create a new thread
        renderThread = new RenderThread(this, surfaceTexture);
        // start thread
        renderThread.start();
        if (renderThread != null) {
            this.width = width ;
            this.height = height ;
        }

    }

    /**
     * Does not join; the woken thread leaves its loop and runs finishGL on its own.
     */
    public void stopRenderThread() {
        if (renderThread != null) {
            renderThread.isFinished = true;
            renderThread.interrupt();
            renderThread = null;
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {

        // With no thread the callback is not reposted, which ends the chain until onResume posts
        // it again.
        if (renderThread == null) {
            return;
        }
        final RenderHandler handler = renderThread.getHandler();

        if (handler != null) {
            reDraw();
        }
        Choreographer.getInstance().postFrameCallback(this);
    }

    public boolean isFinished() {
        // False when no thread exists, so a stopped or never-started view does not count as
        // finished.
        return renderThread != null && renderThread.isFinished;
    }

    public void reDraw() {
        // Wakes the sleeping render thread so it draws one more frame.
        if (renderThread != null && !renderThread.isFinished) {
            // wake the render thread to draw the next frame
            renderThread.interrupt();
        }
    }

    /**
     * Called once on the render thread with the EGL context current, before the first frame.
     */
    protected abstract void prepareGL();

    protected abstract void cleanUp();

    abstract void drawGLContent();

    /**
     * Stops frame callbacks; the render thread stays asleep until onResume restarts the chain.
     */
    public void onPause() {
        if (renderThread != null) {
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    public void onResume() {
        if (renderThread != null) {
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
}
