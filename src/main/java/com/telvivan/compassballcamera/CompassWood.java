/*
 * Renders a textured rectangle using one shader program shared by all instances and three image
 * textures per instance. The program is built on the first constructor call. setSize pushes the
 * size uniform at once, while setMatrix only stores the matrix. draw uploads that matrix and then
 * draws four vertices as a triangle strip.
 */
package com.telvivan.compassballcamera;

public class CompassWood extends Actor {
	static int program=0;
	private static int sizeH, texture1H, texture2H, texture3H, matrixHandle;
	GLTools.Texture texture1=null, texture2=null, texture3=null;
    float width=1f, height=1f;
	float[] mM=new float[3*3];

	public CompassWood() {
		// program stays 0 until it is first built, so later instances reuse the compiled program
		// and the cached uniform locations.
		if (program==0) {
			program=GLTools.createProgram(R.raw.compass_vs, R.raw.compass_wood_ps);
			sizeH=GLTools.glGetUniformLocation(program, "size");
			texture1H=GLTools.glGetUniformLocation(program, "texture1");
			texture2H=GLTools.glGetUniformLocation(program, "texture2");
			texture3H=GLTools.glGetUniformLocation(program, "texture3");
			matrixHandle=GLTools.glGetUniformLocation(program, "mM");
			}
		texture1=GLTools.createImageTexture(R.drawable.spherical_scale);
		texture2=GLTools.createImageTexture(R.drawable.wood_screw);
		texture3=GLTools.createImageTexture(R.drawable.wood_portrait);
		GLTools.glUseProgram(program);
		GLTools.glUniform2f(sizeH, width, height);
        GLTools.uniformTexture(texture1H, texture1);
        GLTools.uniformTexture(texture2H, texture2);
        GLTools.uniformTexture(texture3H, texture3);
		setIdentity();
		}
		
	/**
	 * Shares the other actor's texture objects and size instead of loading new images, so it takes
	 * no further texture units.
	 */
	public CompassWood(CompassWood actor) {
        super(actor);
		texture1=actor.texture1;
		texture2=actor.texture2;
		texture3=actor.texture3;
        width=actor.width;
        height=actor.height;
		}
		
    public CompassWood setSize(float width, float height) {
        this.width=width;
        this.height=height;
        GLTools.glUseProgram(program);
        GLTools.glUniform2f(sizeH, width, height);
        return this;
        }
			
	@Override
	public CompassWood setIdentity() {
		mM[3*0+0] = 1; mM[3*0+1] = 0; mM[3*0+2] = 0;
		mM[3*1+0] = 0; mM[3*1+1] = 1; mM[3*1+2] = 0;
		mM[3*2+0] = 0; mM[3*2+1] = 0; mM[3*2+2] = 1;
		return this;
		}
		

	// Stored column-major for glUniformMatrix3fv
	public CompassWood setMatrix(float m11, float m12, float m13, float m21, float m22, float m23, float m31, float m32, float m33) {
		// mM is column-major with index 3*column+row, so mIJ is row I, column J; for example, m13
		// lands in mM[6].
		mM[3*0+0] = m11; mM[3*0+1] = m21; mM[3*0+2] = m31;
		mM[3*1+0] = m12; mM[3*1+1] = m22; mM[3*1+2] = m32;
		mM[3*2+0] = m13; mM[3*2+1] = m23; mM[3*2+2] = m33;
		return this;
		}
	   
    @Override
	public void draw() {
		GLTools.glUseProgram(program);
		GLTools.glUniformMatrix3fv(matrixHandle, 1, false, mM, 0);
		// The vertices come from attribute location 0, which createProgram binds to vxPos.
		GLTools.glDrawArrays(GLTools.GL_TRIANGLE_STRIP, 0, 4);
		}

	}
