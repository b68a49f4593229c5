/*
 * Checks what the GL renderer draws and how its displays follow the phone, using Robolectric with
 * a ShadowGpu whose extension string and list of drawn programs the tests set and read. The cases
 * cover the compass matrix for two phone poses and the GLSL sources under res/raw passing an
 * external validator. They also cover the programs and textures each display makes, and which
 * programs a frame draws as the background and camera buttons change. The last two cover the
 * cycling transparent style and the camera button hidden when the GPU lacks an extension.
 */
package com.telvivan.compassballcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import standin.ShadowGpu;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    /**
     * The extension string is static and shared by all tests. Its starting value is kept here and
     * put back after each test, undoing the one case that shrinks it.
     */
    private static final String PHONE_EXTENSIONS = ShadowGpu.extensions;

    @After
    public void restoreExtensions() {
        ShadowGpu.extensions = PHONE_EXTENSIONS;
    }

    /** Job 3: the matrix of the shown display follows the phone, lying flat then turned a quarter turn. */
    @Test
    public void compassTurnsWithThePhone() {
        Phone.full();
        MainActivity activity = Phone.start();
        // Flat, top to the north: south is -y, east is +x and up is +z on the phone.
        Phone.lie(activity, new float[]{0, 0, 9.81f}, new float[]{0, 22, -40});
        Phone.assertRows(new float[]{0, -1, 0, 1, 0, 0, 0, 0, 1}, activity.scene.renderer.compass.mM);
        // A quarter turn to the left: the top points west and north is +x on the phone.
        Phone.lie(activity, new float[]{0, 0, 9.81f}, new float[]{22, 0, -40});
        Phone.assertRows(new float[]{-1, 0, 0, 0, -1, 0, 0, 0, 1}, activity.scene.renderer.compass.mM);
    }

    /** Job 4: the shaders compile as GLSL ES 1.00. */
    @Test
    public void shadersCompile() throws Exception {
        // Exactly six shader files are expected. A file whose name ends in _vs is checked as a
        // vertex shader and every other one as a fragment shader. glslangValidator must be on the
        // PATH, and its merged output becomes the failure message when it exits with a nonzero
        // code.
        File[] shaders = new File("src/main/res/raw").listFiles();
        assertEquals(6, shaders.length);
        for (File shader : shaders) {
            Process validator = new ProcessBuilder("glslangValidator", "-S", shader.getName().endsWith("_vs") ? "vert" : "frag", shader.getPath())
                    .redirectErrorStream(true).start();
            String output = new String(validator.getInputStream().readAllBytes());
            assertEquals(output, 0, validator.waitFor());
        }
    }

    /** Jobs 4 and 5: each display's program and textures are made, and the background button swaps what is drawn and turned. */
    @Test
    public void displaysAreMadeAndTheBackgroundButtonSwapsThem() {
        Phone.full();
        MainActivity activity = Phone.start();
        SceneRenderer renderer = activity.scene.renderer;
        // Each of the three display programs must have a nonzero handle.
        for (int program : new int[]{CompassWood.program, CompassSky.program, CompassTransparent.program}) assertNotEquals(0, program);
        GLTools.Texture[] textures = {renderer.compass.texture1, renderer.compass.texture2, renderer.compass.texture3,
                renderer.compassSky.texture, renderer.compassTransparent.texture};
        for (GLTools.Texture texture : textures) assertTrue(texture.textureInt > 0 && texture.width > 0);
        // The five textures must all have different texturePosition values, so no two share a
        // slot.
        assertEquals(textures.length, Arrays.stream(textures).mapToInt(t -> t.texturePosition).distinct().count());

        // The drawn list is cleared so it holds only the two frames below. The first draws the
        // wood compass; the second comes after the background button and is expected to draw the
        // sky instead.
        ShadowGpu.drawn.clear();
        Phone.onGlThread(activity, () -> renderer.onDrawFrame(null));
        activity.findViewById(R.id.backGroundButton).performClick();
        Phone.lie(activity, new float[]{0, 0, 9.81f}, new float[]{0, 22, -40});
        Phone.onGlThread(activity, () -> renderer.onDrawFrame(null));
        assertEquals(Arrays.asList(CompassWood.program, CompassSky.program), ShadowGpu.drawn);
        // After the swap only the shown sky display turns with the phone pose; the wood compass
        // keeps the identity matrix.
        Phone.assertRows(new float[]{0, -1, 0, 1, 0, 0, 0, 0, 1}, renderer.compassSky.rotationMatrix);
        Phone.assertRows(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, renderer.compass.mM);

        // The background goes back before the camera is turned on. A frame then draws the camera
        // background first and the transparent compass over it.
        activity.findViewById(R.id.backGroundButton).performClick();
        activity.findViewById(R.id.cameraButton).performClick();
        Phone.settle(activity);
        assertNotEquals(0, CameraBackground.program);
        assertTrue(renderer.cameraTexture.textureInt > 0);
        ShadowGpu.drawn.clear();
        Phone.onGlThread(activity, () -> renderer.onDrawFrame(null));
        assertEquals(Arrays.asList(CameraBackground.program, CompassTransparent.program), ShadowGpu.drawn);
    }

    /** Job 6: the black/white button cycles the transparent display's style, which the camera view draws. */
    @Test
    public void blackWhiteCyclesTheTransparentStyle() {
        Phone.full();
        MainActivity activity = Phone.start();
        activity.findViewById(R.id.cameraButton).performClick();
        Phone.settle(activity);
        View blackWhite = activity.findViewById(R.id.blackWhiteButton);
        assertEquals(View.VISIBLE, blackWhite.getVisibility());
        // Each click moves the style one step through three values, wrapping from 2 to 0. The
        // renderer's copy and the activity's copy must agree after every click.
        for (int expected : new int[]{0, 1, 2, 0}) {
            blackWhite.performClick();
            Phone.settle(activity);
            assertEquals(expected, activity.scene.renderer.compassTransparent.selector);
            assertEquals(expected, activity.selector);
        }
        Phone.lie(activity, new float[]{0, 0, 9.81f}, new float[]{0, 22, -40});
        Phone.assertRows(new float[]{0, -1, 0, 1, 0, 0, 0, 0, 1}, activity.scene.renderer.compassTransparent.rotationMatrix);
    }

    /** Job 14: without the camera extension the camera button hides and the note's "do not show" is kept. */
    @Test
    public void missingCameraExtensionHidesTheCameraAndItsNoteCanBeSilenced() {
        // The extension string holds only GL_OES_EGL_image, so the renderer reports the camera
        // extension as missing.
        ShadowGpu.extensions = "GL_OES_EGL_image";
        Phone.full();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = Phone.start(controller);
        assertEquals(View.GONE, activity.findViewById(R.id.cameraButton).getVisibility());
        // The negative button is the note's do-not-show choice. The activity is then torn down
        // fully, so the next start reads the kept choice afresh.
        Phone.click(Phone.shown(R.string.no_extension), DialogInterface.BUTTON_NEGATIVE);
        controller.pause().stop().destroy();

        MainActivity next = Phone.start();
        // The second activity shows no note, still hides the button and still builds the compass.
        assertNull(Phone.shown(R.string.no_extension));
        assertEquals(View.GONE, next.findViewById(R.id.cameraButton).getVisibility());
        assertNotNull(next.scene.renderer.compass);
    }
}
