// Stand-in for a phone's GPU, for the tests and the start: a Robolectric shadow of GLES20 that
// answers the two queries the app makes of the GPU as a phone would. Robolectric's own shadow
// gives the names of textures, shaders and programs. Nothing is drawn: a draw call only notes the
// program it was made with. No renderer is rebuilt.
package standin;

import android.opengl.GLES20;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {
    /** The extension list, which a test can change. */
    public static String extensions = "GL_OES_EGL_image GL_OES_EGL_image_external GL_OES_standard_derivatives";

    /** Texture units. */
    static final int TEXTURE_UNITS = 16;

    /** The program of each draw call, in order. */
    public static final List<Integer> drawn = new CopyOnWriteArrayList<>();

    private static int program;

    @Implementation
    protected static void glUseProgram(int program) {
        ShadowGpu.program = program;
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        drawn.add(program);
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_EXTENSIONS ? extensions : null;
    }

    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        if (name == GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS) params[offset] = TEXTURE_UNITS;
    }
}
