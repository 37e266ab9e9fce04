/*
 * Stand-in for the GPU and display behind GLSurfaceView, which Robolectric has not: no GL thread
 * starts and no EGL surface is made. The renderer gets its surface when it is set, and
 * requestRender draws one frame on the calling thread; GL calls themselves do nothing here.
 */
package com.nordatra.video;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    private GLSurfaceView.Renderer renderer;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(null, null);
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        renderer.onDrawFrame(null);
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
