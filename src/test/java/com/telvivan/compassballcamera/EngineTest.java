/*
 * Tests the Actor and Matrix4 helpers directly, without an activity. An Actor subclass with an
 * empty draw is moved, spun, wrapped at the view's edge, and put through frustum, behind and hit
 * checks. The static Matrix4 calls are checked against known rotations, translations, scales and
 * quaternions. Matrices are read column-major with the translation at offsets 12 to 14. Several
 * calls work at offset 16 of a 32-float array, so offset handling is covered too.
 */
package com.telvivan.compassballcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the engine helpers through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    static class Ball extends Actor {
        @Override
        public void draw() {
        }
    }

    /**
     * outerTranslate places the ball in the outer frame, so its position lands in the translation
     * column of oiM that assertPosition reads.
     */
    private static Ball ballAt(float x, float y, float z) {
        Ball ball = new Ball();
        ball.outerTranslate(x, y, z);
        return ball;
    }

    private static void assertPosition(Actor actor, float x, float y, float z) {
        assertArrayEquals(new float[]{x, y, z}, new float[]{actor.oiM[12], actor.oiM[13], actor.oiM[14]}, 1e-4f);
    }

    @Test
    public void actorMovesSpinsAndCountsDown() {
        Ball ball = new Ball();
        // The velocity points along x at one unit per unit of advance, the spin turns 90 degrees
        // about z per unit, and the clock runs out after one unit; the setters chain.
        ball.setVelocity(1, 0, 0).setSpin(0, 0, 90).setClock(1);
        ball.advance(1);
        // Moved along its own x, then turned a quarter turn about z; the velocity turns back so
        // that it keeps its outer direction.
        assertPosition(ball, 1, 0, 0);
        // oiM[0] and oiM[1] are where the x axis now points, (0, 1).
        assertArrayEquals(new float[]{0, 1}, new float[]{ball.oiM[0], ball.oiM[1]}, 1e-6f);
        assertArrayEquals(new float[]{0, -1, 0}, new float[]{ball.vx, ball.vy, ball.vz}, 1e-6f);
        ball.advance(1);
        assertPosition(ball, 2, 0, 0);
        // After the second advance the clock of 1 has run out.
        assertTrue(ball.isClock());
    }

    @Test
    public void actorWrapsAroundAtTheEdgeKeepingItsDistance() {
        // After onSurfaceChanged, Actor.zMin and Actor.zMax give the wrap width. A ball at x 30
        // and z -10 lies past maxX and is moved across by 2 * maxX. It is then scaled along its
        // new direction so its distance from the origin stays the square root of 30² + 10², about
        // 31.62.
        Actor.onSurfaceChanged(1000, 1000, 0.13f);
        Ball ball = ballAt(30, 0, -10);
        ball.swap();
        float maxX = Actor.zMax / Actor.zMin + 1, wrappedX = 30 - 2 * maxX;
        float length = (float) Math.hypot(wrappedX, 10), scale = (float) Math.hypot(30, 10) / length;
        assertPosition(ball, wrappedX * scale, 0, -10 * scale);
        // A ball within the edge is left where it is.
        Ball inside = ballAt(5, 5, -10);
        inside.swap();
        assertPosition(inside, 5, 5, -10);
    }

    @Test
    public void frustumAndHitTests() {
        // On a portrait surface of 1080 by 1920, at depth 10 an offset of 4.5 is outside the view
        // along x but inside along y. A ball at z 5 counts as behind and outside; one at z 0.5 is
        // not counted as behind.
        Actor.onSurfaceChanged(1080, 1920, 0.13f);
        assertTrue(ballAt(0, 0, -10).isInsideFrustum());
        assertFalse(ballAt(4.5f, 0, -10).isInsideFrustum());
        assertTrue(ballAt(0, 4.5f, -10).isInsideFrustum());
        assertFalse(ballAt(0, 0, 5).isInsideFrustum());
        assertTrue(ballAt(0, 0, 5).isBehind());
        assertFalse(ballAt(0, 0, 0.5f).isBehind());

        // The numbers fit a default enclosing radius of 1. Centres 1.5 apart overlap, while 2
        // apart they only touch. A point at 0.9 is inside and at 1.1 outside. A ball of radius 0.5
        // at 1.4 overlaps, and once c has radius 0.5 the sum 1.5 falls short of the distance 2.
        Ball a = ballAt(0, 0, 0), b = ballAt(1.5f, 0, 0), c = ballAt(2, 0, 0);
        assertTrue(a.touchActor(b));
        assertFalse("touching spheres do not count", a.touchActor(c));
        assertTrue(a.hitPoint(0.9f, 0, 0));
        assertFalse(a.hitPoint(1.1f, 0, 0));
        assertTrue(a.hitBall(1.4f, 0, 0, 0.5f));
        c.setEnclosingRadius(0.5f);
        assertFalse(a.hitBall(c));
    }

    @Test
    public void matrixRotationsTranslationsAndOffsets() {
        float[] m = new float[32];
        Matrix4.setTranslateM(m, 16, 1, 0, 0);
        // The translation (1, 0, 0) sits at offsets 28 to 30. A left rotation turns the
        // translation itself to (0, 1, 0), while a right rotation leaves it at (1, 0, 0).
        float[] left = m.clone(), right = m.clone();
        Matrix4.leftRotateM(left, 16, 90, 0, 0, 1);
        Matrix4.rightRotateM(right, 16, 90, 0, 0, 1);
        assertArrayEquals(new float[]{0, 1, 0}, new float[]{left[28], left[29], left[30]}, 1e-6f);
        assertArrayEquals(new float[]{1, 0, 0}, new float[]{right[28], right[29], right[30]}, 1e-6f);

        // leftRotateOnlyM turns only the 3×3 part, here x onto y, and leaves the translation.
        // setRotateM with three zero angles then resets that part to identity, again keeping the
        // translation at 1.
        float[] only = m.clone();
        Matrix4.leftRotateOnlyM(only, 16, 0, 0, 90);
        assertArrayEquals(new float[]{0, 1, 1, 0, 0}, new float[]{only[16], only[17], only[28], only[29], only[30]}, 1e-6f);
        Matrix4.setRotateM(only, 16, 0, 0, 0);
        assertArrayEquals(new float[]{1, 0, 1}, new float[]{only[16], only[17], only[28]}, 1e-6f);

        float[] diagonal = new float[32];
        // Only the diagonal of the matrix at offset 16 is written, with 1 in the last place; index
        // 0, outside it, stays 0.
        Matrix4.setDiagonal(diagonal, 16, 2, 3, 4);
        assertArrayEquals(new float[]{2, 3, 4, 1, 0}, new float[]{diagonal[16], diagonal[21], diagonal[26], diagonal[31], diagonal[0]}, 0);

        float[] scaled = m.clone();
        // Scaling from the left also scales the translation, from 1 to 2. Scaling from the right
        // scales the first column, from 2 to 6, and leaves the translation at 2.
        Matrix4.leftScaleM(scaled, 16, 2);
        assertEquals(2, scaled[28], 0);
        Matrix4.rightScaleM(scaled, 16, 3);
        assertArrayEquals(new float[]{6, 2}, new float[]{scaled[16], scaled[28]}, 0);

        float[] random = new float[16];
        // A hundred random draws check two things: each translation lies in its half-open range,
        // and each random rotation is orthogonal, its transpose times itself giving identity
        // within 1e-5.
        for (int i = 0; i < 100; i++) {
            Matrix4.setRandomTranslateOnlyM(random, 0, 0, 1, 10, 11, -5, -4);
            assertTrue(random[12] >= 0 && random[12] < 1 && random[13] >= 10 && random[13] < 11 && random[14] >= -5 && random[14] < -4);
            Matrix4.setRandomRotateM(random, 0);
            float[] product = new float[16], transpose = new float[16];
            Matrix4.transposeM(transpose, 0, random, 0);
            Matrix4.multiplyMM(product, 0, transpose, 0, random, 0);
            float[] identity = new float[16];
            Matrix4.setIdentityM(identity, 0);
            assertArrayEquals(identity, product, 1e-5f);
        }
    }

    @Test
    public void quaternionsComposeConvertAndScale() {
        // Quaternions are stored as x, y, z, w. Two 90-degree turns about z compose to (0, 0, 1,
        // 0), a 180-degree turn.
        float[] q = new float[12];
        Matrix4.assignQR(q, 0, 0, 0, 90);
        Matrix4.assignQR(q, 4, 0, 0, 90);
        Matrix4.multiplyQQ(q, 8, q, 0, q, 4);
        assertArrayEquals(new float[]{0, 0, 1, 0}, new float[]{q[8], q[9], q[10], q[11]}, 1e-6f);
        assertEquals(180, Matrix4.angleQ(q, 8), 1e-4);

        float[] m = new float[16], back = new float[4];
        // assignQR takes a rotation vector in degrees whose length is the angle: here the square
        // root of 900 + 3600 + 2025, about 80.78 degrees about (30, -60, 45). The matrix must
        // match setRotateM's. Both convertQM forms must give the quaternion back, the second
        // taking the nine entries row by row.
        Matrix4.assignQR(q, 0, 30, -60, 45);
        Matrix4.convertMQ(m, 0, q, 0);
        float[] expected = new float[16];
        Matrix4.setRotateM(expected, 0, (float) Math.sqrt(30 * 30 + 60 * 60 + 45 * 45), 30, -60, 45);
        assertArrayEquals(expected, m, 1e-5f);
        Matrix4.convertQM(back, 0, m, 0);
        assertArrayEquals(new float[]{q[0], q[1], q[2], q[3]}, back, 1e-5f);
        Matrix4.convertQM(back, 0, m[0], m[4], m[8], m[1], m[5], m[9], m[2], m[6], m[10]);
        assertArrayEquals(new float[]{q[0], q[1], q[2], q[3]}, back, 1e-5f);

        Matrix4.assignQR(q, 4, 0, 0, 90);
        // Raising a 90-degree turn to the power 0.5 gives 45 degrees. Inverting and then
        // regularizing it yields (0, 0, -sin 22.5°, cos 22.5°).
        Matrix4.powerQ(q, 4, 0.5f);
        assertEquals(45, Matrix4.angleQ(q, 4), 1e-3);
        Matrix4.invertQ(q, 4);
        Matrix4.regularizeQ(q, 4);
        assertArrayEquals(new float[]{0, 0, -0.38268343f, 0.9238795f}, new float[]{q[4], q[5], q[6], q[7]}, 1e-6f);

        Matrix4.setIdentityQ(q, 8);
        // Rotating the identity by 90 degrees about y from the right gives (0, sin 45°, 0, cos
        // 45°).
        Matrix4.rightRotate(q, 8, 0, 90, 0);
        assertArrayEquals(new float[]{0, 0.70710677f, 0, 0.70710677f}, new float[]{q[8], q[9], q[10], q[11]}, 1e-6f);
    }
}
