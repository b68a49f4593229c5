/*
 * Wraps OpenGL ES 2.0 calls, inherited as statics from GLES20, to build shader programs from raw
 * resources, set up vertex attribute sources and manage textures. setMain must run first, because
 * shader sources and images are read through the stored activity. Each texture owns one texture
 * unit. boundTextures maps each unit to the texture name generated into it, or to -1 when the unit
 * is free, and the create and delete methods keep that table in step with GL.
 */
package com.telvivan.compassballcamera;

import static android.opengl.GLES11Ext.GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES;
import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GLTools extends GLES20 {
    /**
     * Every resource lookup here reads this field; it is null until setMain runs.
     */
    static MainActivity main=null;

    public static void setMain(MainActivity main) {
        GLTools.main=main;
        }

    static boolean showStatus=false;

    public static int createProgram(int pos, String posAttrib, int vsID, int fsID) {
        int vs=createShader(vsID, GL_VERTEX_SHADER);
        int fs=createShader(fsID, GL_FRAGMENT_SHADER);

        int p=glCreateProgram();
        glAttachShader(p, vs);
        glAttachShader(p, fs);
        // Attribute bindings take effect at link time, so this call must come before
        // glLinkProgram.
        glBindAttribLocation(p,pos,posAttrib);
        glLinkProgram(p);
        // Shaders still attached to a program are only flagged for deletion, so the linked program
        // keeps working.
        glDeleteShader(vs);
        glDeleteShader(fs);
        if (showStatus) {
            int[] linked = new int[1];
            glGetProgramiv(p, GL_LINK_STATUS, linked, 0);
            if (linked[0] == GL_TRUE)
                Log.d("Hej", "Link successful");
            else {
                Log.d("Hej", "Link failed");
                String report = glGetProgramInfoLog(p);
                Log.d("Hej", "report: " + report);
                }
            }
        // The program is returned even if linking failed; a failure shows only in the log when
        // showStatus is on.
        return p;
        }

    public static int createProgram(int vsID, int fsID) {
        // Binds the position attribute vxPos to location 0, the location that the rectangle and
        // index helpers use by default.
        return createProgram(0,"vxPos", vsID, fsID);
        }

    // Compiles a shader whose source is read from a raw resource
    private static int createShader(final int shaderID,final int type) {
        String source = readTextFileFromRawResource(shaderID);
        int shader = glCreateShader(type);
        glShaderSource(shader,source);
        glCompileShader(shader);
        if (showStatus) {
            String shaderName=main.getResources().getResourceEntryName(shaderID);
            int[] compiled  = new int[1];
            glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == GL_TRUE)
                Log.d("Hej", shaderName + ": Compilation successful");
            else {
                Log.d("Hej", shaderName + ": Compilation failed");
                String errors   = glGetShaderInfoLog(shader);
                Log.d("Hej", errors);
                }
            }
        // The shader name is returned whatever the compile result was.
        return shader;
        }

    public static void createVertexAttribRectangleVBO(int attribNumber) {
        // Holds the four corners of the square from -1 to 1, ordered (-1,-1), (1,-1), (-1,1),
        // (1,1) so that a four-vertex triangle strip covers it; 8 bytes in all.
        byte[] vx={-1,-1, 1,-1, -1,1, 1,1};
        ByteBuffer vxBuffGL=
                ByteBuffer.allocateDirect(vx.length).
                        order(ByteOrder.nativeOrder());
        vxBuffGL.put(vx).position(0);

        final int buffersCount=1;
        int[] glBuffers = new int[buffersCount];
        glGenBuffers(buffersCount, glBuffers, 0);
        glBindBuffer(GL_ARRAY_BUFFER, glBuffers[0]);
        glBufferData(GL_ARRAY_BUFFER, vxBuffGL.capacity(), vxBuffGL,
                GL_STATIC_DRAW);
        if (showStatus) {
            int[] buffer_size = new int[1];
            glGetBufferParameteriv(GL_ARRAY_BUFFER, GL_BUFFER_SIZE,
                    buffer_size, 0);
            Log.d("Hej", "VBO Buffer Size = " + buffer_size[0] + " bytes");
            }
        // With a buffer bound to GL_ARRAY_BUFFER, the last argument is a byte offset into that
        // buffer, which stays bound until endVBO. Each vertex is two signed bytes and is not
        // normalized, so positions reach the shader as -1 or 1.
        glVertexAttribPointer(attribNumber,2,GL_BYTE, false,0,0);
        glEnableVertexAttribArray(attribNumber);
        }
    public static void createVertexAttribRectangleVBO() {
        createVertexAttribRectangleVBO(0);
        }

    public static void createVertexAttribRectangle(int attribNumber) {
	byte[] vx={-1,-1, 1,-1, -1,1, 1,1};
	ByteBuffer vxBuffGL=
            ByteBuffer.allocateDirect(vx.length).
            order(ByteOrder.nativeOrder());
        vxBuffGL.put(vx).position(0);


        glVertexAttribPointer(attribNumber, 2, GL_BYTE, false, 0, vxBuffGL);
	glEnableVertexAttribArray(attribNumber);
	}
    public static void createVertexAttribRectangle() {
        createVertexAttribRectangle(0);
        }

   public static void createVertexAttribArrayVBO(int attribNumber,int indexCount) {
        // Fills 0..indexCount-1 so each vertex receives its own index as a one-component
        // attribute; the short cast wraps any value above 32767 to a negative number.
        short[] lineIndexArray = new short[indexCount];
        for (int i=0;i<indexCount;i++) {
            lineIndexArray[i] = (short) i;
            }
        ShortBuffer lineIndexBuffer = ByteBuffer.allocateDirect(
                lineIndexArray.length * 2).
                order(ByteOrder.nativeOrder()).asShortBuffer();
        lineIndexBuffer.put(lineIndexArray).position(0);

        final int buffersCount=1;
        int[] glBuffers = new int[buffersCount];
        glGenBuffers(buffersCount, glBuffers, 0);
        glBindBuffer(GL_ARRAY_BUFFER, glBuffers[0]);
        // capacity() counts shorts, so doubling it gives bytes: the default 3456 indices take 6912
        // bytes.
        glBufferData(GL_ARRAY_BUFFER, lineIndexBuffer.capacity()*2, lineIndexBuffer,
                GL_STATIC_DRAW);
        if (showStatus) {
            int[] buffer_size = new int[1];
            glGetBufferParameteriv(GL_ARRAY_BUFFER, GL_BUFFER_SIZE,
                    buffer_size, 0);
            Log.d("Hej", "VBO Buffer Size = " + buffer_size[0] + " bytes");
            }
        glVertexAttribPointer(attribNumber,1,GL_SHORT,false,0,0);
        glEnableVertexAttribArray(attribNumber);
        }
   public static void createVertexAttribArrayVBO(int indexCount) {
        createVertexAttribArrayVBO(0,indexCount);
        }
   public static void createVertexAttribArrayVBO() {
        createVertexAttribArrayVBO(24*24*2*3);
        }
    public static void endVBO() {
        // Unbinds GL_ARRAY_BUFFER so that later client-array pointer calls read from memory rather
        // than from the last buffer object.
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        }
    public static void createVertexAttribArray(int attribNumber,int indexCount) {
        short[] lineIndexArray = new short[indexCount];
        for (int i=0;i<indexCount;i++) {
            lineIndexArray[i] = (short) i;
            }
        ShortBuffer lineIndexBuffer = ByteBuffer.allocateDirect(lineIndexArray.length * 2).
                order(ByteOrder.nativeOrder()).asShortBuffer();
        lineIndexBuffer.put(lineIndexArray).position(0);
        glVertexAttribPointer(attribNumber,1,GL_SHORT,false,0,lineIndexBuffer);
        glEnableVertexAttribArray(attribNumber);
        }

   public static void createVertexAttribArray(int indexCount) {
        createVertexAttribArray(0,indexCount);
        }

    public static void createVertexAttribArray() {
        createVertexAttribArray(24*24*2*3);
        }

    public static void createVertexBufferFloat(int attribNumber,int size,float[] vertexArray, int stride, int offset) {
        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(
                vertexArray.length*4).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        // offset and stride are counted in floats: position(offset) starts the attribute at that
        // element, and stride*4 converts the stride to bytes. For interleaved x,y,z,u,v data,
        // stride 5 and offset 3 give a 20-byte stride starting at u.
        vertexBuffer.put(vertexArray).position(offset);
        // Unlike the rectangle helpers, this does not enable the array; the caller must call
        // glEnableVertexAttribArray.
        glVertexAttribPointer(attribNumber, size, GL_FLOAT, false, stride*4, vertexBuffer);
	}

    public static void createVertexBufferShort(int attribNumber,int size,short[] vertexArray, int stride, int offset) {
        ShortBuffer vertexBuffer=ByteBuffer.allocateDirect(vertexArray.length*2).order(ByteOrder.nativeOrder()).asShortBuffer();
        vertexBuffer.put(vertexArray).position(offset);
        glVertexAttribPointer(attribNumber, size, GL_SHORT, false, stride*2, vertexBuffer);
        }

    public static void createVertexBufferByte(int attribNumber,int size,byte[] vertexArray, int stride, int offset) {
        ByteBuffer vertexBuffer=ByteBuffer.allocateDirect(vertexArray.length).order(ByteOrder.nativeOrder());
        vertexBuffer.put(vertexArray).position(offset);
        glVertexAttribPointer(attribNumber, size, GL_BYTE, false, stride, vertexBuffer);
        }

    /*
     * Returns the content of a raw resource as a string, or null on a read error
     */
    public static String readTextFileFromRawResource(int resourceID) {
        InputStream inputStream = main.getResources().openRawResource(resourceID);

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String nextLine;
        StringBuilder body = new StringBuilder();
        try {
            // readLine strips line endings, so '\n' is added back after each line; without it, a
            // // comment in a shader would swallow the lines that follow.
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
                }
            }
        catch (IOException e) {
            return null;
            }
        finally {
            // Closing the reader closes the stream under it.
            try {
                bufferedReader.close();
                }
            catch (IOException e) {
                }
            }

        return body.toString();
        }

    /**
     * Collapses glGetError into three codes: 0 for no error, 1 for out of memory and 2 for any
     * other error. Each call reads and clears one pending GL error flag.
     */
    public int getError() {
        int error=glGetError();
        switch (error) {
		case GL_OUT_OF_MEMORY: 		return   1;
		case GL_NO_ERROR:			return   0;
		default:					return   2;
		}
	}

    /**
     * One slot per texture unit, 32 in all; each slot holds the GL texture name generated for that
     * unit, or -1 when the unit is free.
     */
    static int[] boundTextures={-1,-1,-1,-1, -1,-1,-1,-1, -1,-1,-1,-1, -1,-1,-1,-1, -1,-1,-1,-1, -1,-1,-1,-1, -1,-1,-1,-1, -1,-1,-1,-1};

    public static int maxTextures() {
        int[] maxTexBuf = {0}; glGetIntegerv(GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS,maxTexBuf,0);
        // Caps the device's combined unit count at the table size, so indexes never run past
        // boundTextures.
        return Math.min(maxTexBuf[0],boundTextures.length);
        }

    static public int findAvailableTexturePosition() {
        int max=maxTextures();
        // The first free unit wins; -1 means every usable unit is taken.
        for (int i=0;i<max;i++) 
            if (boundTextures[i]<0)
                return i;
        return -1;
        }

    /**
     * Pairs a texture name with the unit it occupies; createTexture sets width and height to 0,
     * and only image uploads fill them in.
     */
    static public  class Texture {
        int texturePosition = -1;
        int textureInt = -1;
        int width = -1;
        int height = -1;


        public Texture(int texturePosition, int textureInt, int width, int height) {
            this.texturePosition = texturePosition;
            this.textureInt = textureInt;
            this.width = width;
            this.height = height;
            }
        }

    protected static Texture createTexture() {
        int units=findAvailableTexturePosition();

        if (units>=0) {
            // glGenTextures writes the new name straight into boundTextures[units], which also
            // marks that unit as taken.
            glGenTextures(1, boundTextures, units);
            return  new Texture(units, boundTextures[units], 0, 0);
            } 
        return null;
        }
    public static Texture createImageTexture(final Bitmap image) {
        if (image == null)
            return null;
        Texture t = createTexture();
        if (t!=null) {
            // Activates the texture's own unit so that the binding and parameters below apply to
            // it; that unit stays active and bound afterwards.
            glActiveTexture(GL_TEXTURE0 + t.texturePosition);
            glBindTexture(GL_TEXTURE_2D, t.textureInt);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
            // Nearest minification needs no mipmaps, so the single level uploaded below is enough.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, image, 0);
            t.width = image.getWidth();
            t.height = image.getHeight();
            }
        return t;
        }
    public static Texture createImageTexture(final int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the image at its stored pixel size instead of scaling it for screen density.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(main.getResources(),id, options);
        Texture t=createImageTexture(bitmap);
        if (bitmap != null) {
            // GL holds its own copy of the pixels after the upload, so the bitmap's memory can be
            // freed here.
            bitmap.recycle();
            }
        return t;
        }

    public Texture createCameraTexture() {
        Texture t = createTexture();
        if (t != null) {
            glActiveTexture(GL_TEXTURE0 + t.texturePosition);
            glBindTexture(GL_TEXTURE_EXTERNAL_OES, t.textureInt);
            glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            }
        return t;
        }
    
    public static void deleteTexture(Texture t) {
        if (t==null) return;
        // Deletes the name held in the texture's slot and frees that unit for
        // findAvailableTexturePosition.
        glDeleteTextures(1, boundTextures, t.texturePosition);
        boundTextures[t.texturePosition] = -1;
        }

    public static void deleteAllTextures()  {
        // Walks all 32 slots, not just the device limit, and deletes each occupied one.
        for(int i=0;i<boundTextures.length;i++)
         if(boundTextures[i]>-1) {
            glDeleteTextures(1, boundTextures,i);
            boundTextures[i]=-1;
            }
        }
    public static void uniformTexture(int pos, Texture t) {
        if (t==null) return;
        // The uniform applies to the program in use, so glUseProgram must be called first; this
        // also leaves the texture's unit active.
        glUniform1i(pos, t.texturePosition);
        glActiveTexture(GL_TEXTURE0 + t.texturePosition);
        }

    /*
     * Check if extension OES_EGL_image_external is supported
     */
    public static boolean checkCameraExtension() {
        String extensions=glGetString(GL_EXTENSIONS);
        return (extensions.contains("GL_OES_EGL_image_external"));
        }

    public int requiredTextureImageUnits() {
        int[] params=new int[1];
        // Asks how many texture units the external texture bound on the active unit needs, so it
        // is only meaningful after a camera texture is bound.
        glGetTexParameteriv(GL_TEXTURE_EXTERNAL_OES,GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES,params,0);
        return params[0];
        }
    }
