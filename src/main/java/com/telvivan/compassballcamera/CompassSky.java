/*
 * Draws a textured compass scale on a 4-vertex quad, oriented by a 3x3 matrix that the caller
 * fills through setMatrix and that draw uploads every frame. The shader program and its uniform
 * locations are static and created on the first construction, while each instance loads its own
 * image texture. Size is a program uniform, so setSize affects every instance.
 */
package com.telvivan.compassballcamera;

public class CompassSky extends Actor {

    static int program;
    private static int textureH, sizeH, rotationMatrixHandle;

    Texture texture = null;
    float width = 1f, height = 1f;
    float[] rotationMatrix = new float[9];

    public CompassSky() {
        super();

        if (program == 0) {
            program = createProgram(R.raw.compass_vs, R.raw.compass_sky_ps);
            sizeH = glGetUniformLocation(program, "size");
            textureH = glGetUniformLocation(program, "texture");
            rotationMatrixHandle = glGetUniformLocation(program, "mM");
        }

        // Loaded per instance, so each construction creates another texture.
        texture = createImageTexture(R.drawable.spherical_scale);

        glUseProgram(program);
        glUniform2f(sizeH, width, height);
        uniformTexture(textureH, texture);
        setIdentity();
    }

    public CompassSky(CompassSky other){
        super(other);
        this.texture = other.texture;
        this.width = other.width;
        this.height = other.height;
    }

    // initialization

    public CompassSky setSize(float width, float height) {
        this.width = width;
        this.height = height;
        glUseProgram(program);
        glUniform2f(sizeH, width, height);
        return this;
    }

    @Override
    public CompassSky setIdentity() {
        // Resets only the compass matrix; oiM keeps the identity set by the Actor constructor.
        rotationMatrix[0] = rotationMatrix[4] = rotationMatrix[8] = 1f;
        rotationMatrix[1] = rotationMatrix[2] = rotationMatrix[3] = rotationMatrix[5] = rotationMatrix[6] = rotationMatrix[7] = 0f;
        return this;
    }

    /**
     * Arguments come row by row and are stored column by column, as glUniformMatrix3fv expects
     * with transpose false, so xx, xy, xz form the first row.
     */
    public CompassSky setMatrix(float xx, float xy, float xz, float yx, float yy, float yz, float zx, float zy, float zz) {
        rotationMatrix[0] = xx;
        rotationMatrix[1] = yx;
        rotationMatrix[2] = zx;

        rotationMatrix[3] = xy;
        rotationMatrix[4] = yy;
        rotationMatrix[5] = zy;

        rotationMatrix[6] = xz;
        rotationMatrix[7] = yz;
        rotationMatrix[8] = zz;
        return this;
    }

    // draw each frame at rendering

    @Override
    public void draw() {
        glUseProgram(program);
        glUniformMatrix3fv(rotationMatrixHandle, 1, false, rotationMatrix, 0);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }
}
