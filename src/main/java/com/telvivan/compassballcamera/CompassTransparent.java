/*
 * Same compass-quad drawing as the sky variant, but with a white scale image and an extra integer
 * selector uniform. The program and uniform locations are static and created once, and each
 * instance loads its own texture. Size, being a program uniform, is shared by every instance once
 * set. Draw uploads this instance's rotation matrix and selector each frame, so these two can
 * differ between instances.
 */
package com.telvivan.compassballcamera;

public class CompassTransparent extends Actor {

    static int program;
    private static int textureH, sizeH, rotationMatrixHandle, selectorH;

    Texture texture = null;
    float width = 1f, height = 1f;
    float[] rotationMatrix = new float[9];
    int selector = 2;

    public CompassTransparent() {
        super();

        if (program == 0) {
            program = createProgram(R.raw.compass_vs, R.raw.compass_transparent_ps);
            sizeH = glGetUniformLocation(program, "size");
            textureH = glGetUniformLocation(program, "texture");
            rotationMatrixHandle = glGetUniformLocation(program, "mM");
            selectorH = glGetUniformLocation(program, "selector");
        }

        // Loaded per instance, so each construction creates another texture.
        texture = createImageTexture(R.drawable.spherical_scale_white);

        glUseProgram(program);
        glUniform2f(sizeH, width, height);
        uniformTexture(textureH, texture);
        setIdentity();
    }

    public CompassTransparent(CompassTransparent other){
        super(other);
        this.texture = other.texture;
        this.width = other.width;
        this.height = other.height;
    }

    public CompassTransparent setSize(float width, float height) {
        this.width = width;
        this.height = height;
        glUseProgram(program);
        glUniform2f(sizeH, width, height);
        return this;
    }

    @Override
    public CompassTransparent setIdentity() {
        // Resets only the compass matrix; oiM keeps the identity set by the Actor constructor.
        rotationMatrix[0] = rotationMatrix[4] = rotationMatrix[8] = 1f;
        rotationMatrix[1] = rotationMatrix[2] = rotationMatrix[3] = rotationMatrix[5] = rotationMatrix[6] = rotationMatrix[7] = 0f;
        return this;
    }

    public CompassTransparent setMatrix(float xx, float xy, float xz, float yx, float yy, float yz, float zx, float zy, float zz) {
        // Arguments come row by row and are stored column by column for glUniformMatrix3fv with
        // transpose false.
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

    public CompassTransparent setSelector(int value) {
        // Takes effect at the next draw, which sends the value to the shader.
        this.selector = value;
        return this;
    }

    @Override
    public void draw() {
        glUseProgram(program);
        glUniformMatrix3fv(rotationMatrixHandle, 1, false, rotationMatrix, 0);
        glUniform1i(selectorH, selector);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }
}
