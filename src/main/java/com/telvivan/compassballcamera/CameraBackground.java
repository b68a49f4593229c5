/*
 * Draws the live camera image as a 4-vertex quad: a SurfaceTexture delivers frames into the camera
 * texture, and each draw latches the newest frame and passes its texture transform to the shader.
 * The program and its uniform locations are static and built on the first construction, so a GL
 * context must be current then.
 */
package com.telvivan.compassballcamera;

import android.graphics.SurfaceTexture;

public class CameraBackground extends Actor {

    static int program;
    private static int cameraTextureH, cameraMatrixHandle, scaleH;

    Texture cameraTexture = null;
    SurfaceTexture surfaceTexture = null;
    float[] cameraMatrix = new float[16];
    float xScale = 1f, yScale = 1f;

    public CameraBackground() {
        super();
        if(program == 0){
            program = createProgram(R.raw.camera_background_vs, R.raw.camera_background_ps);
            cameraTextureH = glGetUniformLocation(program, "cameraTexture");
            cameraMatrixHandle = glGetUniformLocation(program, "cM");
            scaleH = glGetUniformLocation(program, "scale");
        }
    }

    public CameraBackground(CameraBackground other){
        super(other);
        setCameraTexture(other.cameraTexture);
    }

    // initialization

    public CameraBackground setCameraTexture(Texture texture){
        this.cameraTexture = texture;
        glUseProgram(program);
        uniformTexture(cameraTextureH, texture);
        return this;
    }

    public CameraBackground setSurfaceTexture(SurfaceTexture textureSurface) {
        this.surfaceTexture = textureSurface;
        return this;
    }

    public CameraBackground setScale(float sx, float sy) {
        this.xScale = sx;
        this.yScale = sy;
        glUseProgram(program);
        // Uniform values belong to the shared program, so this scale applies to every instance
        // until it is changed again.
        glUniform2f(scaleH, sx, sy);
        return this;
    }

    // draw each frame at rendering

    @Override
    public void draw() {

        glUseProgram(program);
        uniformTexture(cameraTextureH, cameraTexture);
        // Must run on the GL thread after setSurfaceTexture. updateTexImage latches the newest
        // frame, and the transform fetched afterwards matches that frame, so the order matters.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(cameraMatrix);
        glUniformMatrix4fv(cameraMatrixHandle, 1, false, cameraMatrix, 0);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

    }
}
