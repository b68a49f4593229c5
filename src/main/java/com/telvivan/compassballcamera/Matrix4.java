/*
 * Static helpers extend the platform's OpenGL matrix class for 4x4 column-major float matrices and
 * (x, y, z, w) quaternions, each passed as an array plus an offset so many can share one buffer.
 * Most compose in place: a transform is built in the shared temp array, r is copied beside it, and
 * multiplyMM writes either T·r (the left variants) or r·T (the right variants) back into r.
 * Rotation vectors carry the angle in degrees as their length and the axis as their direction. The
 * random builders draw from Math.random, and the conversion methods move rotations between
 * quaternions and matrices.
 */
package com.telvivan.compassballcamera;

import android.opengl.Matrix;
import android.util.Log;

import static java.lang.Math.*;

/**
 * Matrices are 16 consecutive floats in column-major order, so row i, column j sits at offset +
 * 4*j + i, and entries 12 to 14 hold the translation.
 */
public class Matrix4 extends Matrix {

    // Logs the matrix row by row; the offset is not applied
    public static void LogM(float m[], int o)
    {
        // Indices step by 4 along a line because storage is column-major, so each log line is one
        // row.
        Log.d("Hej", m[0]+" "+m[4]+" "+m[8]+" "+m[12]);
        Log.d("Hej", m[1]+" "+m[5]+" "+m[9]+" "+m[13]);
        Log.d("Hej", m[2]+" "+m[6]+" "+m[10]+" "+m[14]);
        Log.d("Hej", m[3]+" "+m[7]+" "+m[11]+" "+m[15]);
    }

    /**
     * Arguments are written as the matrix reads on paper, pRC for row R and column C, and are
     * stored column-major; for example p03, the x translation, lands at ro+12 and p10 at ro+1.
     */
    public static void assignM(float r[], int ro,
                               float p00, float p01, float p02, float p03,
                               float p10, float p11, float p12, float p13,
                               float p20, float p21, float p22, float p23,
                               float p30, float p31, float p32, float p33)
    {
        r[ro+0] = p00;
        r[ro+1] = p10;
        r[ro+2] = p20;
        r[ro+3] = p30;
        r[ro+4] = p01;
        r[ro+5] = p11;
        r[ro+6] = p21;
        r[ro+7] = p31;
        r[ro+8] = p02;
        r[ro+9] = p12;
        r[ro+10] = p22;
        r[ro+11] = p32;
        r[ro+12] = p03;
        r[ro+13] = p13;
        r[ro+14] = p23;
        r[ro+15] = p33;
    }

    /**
     * Copies all 16 entries; used to snapshot r into temp[16..31] before a multiply.
     */
    public static void assignMM(float r[], int ro, float l[], int lo)
    {
        for(int i = 0; i < 16; i++) r[i+ro] = l[i+lo];
    }

    public static void assignV(float r[], int ro,
                               float x0, float x1, float x2, float x3)
    {
        r[ro+0] = x0;
        r[ro+1] = x1;
        r[ro+2] = x2;
        r[ro+3] = x3;
    }

    public static void assignVV(float r[], int ro, float l[], int lo)
    {
        for(int i = 0; i < 4; i++) r[i+ro] = l[i+lo];
    }


    /**
     * Shared scratch for the in-place compose methods: entries 0 to 15 hold the new transform and
     * 16 to 31 a copy of the operand, because multiplyMM's result must not overlap its inputs (the
     * quaternion rotates use 0 to 7). All callers use this one static array, so such calls may not
     * interleave.
     */
    static float[] temp = new float[32];

    public static void leftRotateM(float r[], int ro, float angle,
                                   float x, float y, float z)
    {
        // A zero angle or zero axis leaves r untouched; the platform's setRotateM takes degrees
        // and scales the axis to unit length.
        if(angle!=0 && (x!=0 || y!=0 || z!=0))
        {
            setRotateM(temp, 0, angle, x, y, z);
            assignMM(temp, 16, r, ro);
            // Writes rotation times old r, so the rotation applies after r's existing transform.
            multiplyMM(r, ro, temp, 0, temp, 16);
        }
    }

    public static void leftRotateM(float r[], int ro,
                                   float x, float y, float z)
    {
        // The vector's length is the angle in degrees: (0, 0, 90) turns 90 degrees about z.
        leftRotateM(r, ro, (float) sqrt(x * x + y * y + z * z), x, y, z);
    }

    public static void leftRotateOnlyM(float r[], int ro,
                                       float x, float y, float z)
    {
        // Saves entries ro+12 to ro+14, the translation column, so that only the rotational part
        // changes.
        float px = r[ro+12], py = r[ro+13], pz = r[ro+14];
        leftRotateM(r, ro, x, y, z);
        r[ro+12] = px;
        r[ro+13] = py;
        r[ro+14] = pz;
    }

    public static void leftRotateOnlyM(float r[], int ro, float angle,
                                       float x, float y, float z)
    {
        // Same save and restore as the overload above, since a left multiply would also rotate the
        // translation column.
        float px = r[ro+12], py = r[ro+13], pz = r[ro+14];
        leftRotateM(r, ro, angle, x, y, z);
        r[ro+12] = px;
        r[ro+13] = py;
        r[ro+14] = pz;
    }

    public static void setRotateM(float r[], int ro,
                                  float x, float y, float z)
    {
        // Builds the rotation from a rotation vector but keeps r's translation entries; a zero
        // vector gives the identity rotation instead of passing a zero angle on.
        float l = (float) sqrt(x * x + y * y + z * z);
        float px = r[ro+12], py = r[ro+13], pz = r[ro+14];
        if(l!=0) setRotateM(r, ro, l, x, y, z);
        else setIdentityM(r, ro);
        r[ro+12] = px;
        r[ro+13] = py;
        r[ro+14] = pz;
    }

    public static void setRotateOnlyM(float r[], int ro,
                                      float x, float y, float z)
    {
        float px = r[ro+12], py = r[ro+13], pz = r[ro+14];
        setRotateM(r, ro, x, y, z);
        r[ro+12] = px;
        r[ro+13] = py;
        r[ro+14] = pz;
    }

    public static void setRotateOnlyM(float r[], int ro, float angle,
                                      float x, float y, float z)
    {
        // The platform's setRotateM overwrites all 16 entries with a pure rotation, so the saved
        // translation is put back afterwards.
        float px = r[ro+12], py = r[ro+13], pz = r[ro+14];
        setRotateM(r, ro, angle, x, y, z);
        r[ro+12] = px;
        r[ro+13] = py;
        r[ro+14] = pz;
    }

    public static void rightRotateM(float r[], int ro, float angle,
                                    float x, float y, float z)
    {
        // Operands are swapped relative to leftRotateM, giving r·R, so vectors are rotated before
        // r's existing transform is applied.
        if(angle!=0 && (x!=0 || y!=0 || z!=0))
        {
            setRotateM(temp, 0, angle, x, y, z);
            assignMM(temp, 16, r, ro);
            multiplyMM(r, ro, temp, 16, temp, 0);
        }
    }

    public static void rightRotateM(float r[], int ro,
                                    float x, float y, float z)
    {
        rightRotateM(r, ro, (float) sqrt(x * x + y * y + z * z), x, y, z);
    }

    public static void rightTranslateM(float r[], int ro,
                                       float x, float y, float z)
    {
        // translateM on an identity yields a pure translation T; the product r·T shifts points in
        // r's local frame.
        setIdentityM(temp, 0);
        translateM(temp, 0, x, y, z);
        assignMM(temp, 16, r, ro);
        multiplyMM(r, ro, temp, 16, temp, 0);
    }

    public static void leftTranslateM(float r[], int ro,
                                      float x, float y, float z)
    {
        setIdentityM(temp, 0);
        translateM(temp, 0, x, y, z);
        assignMM(temp, 16, r, ro);
        multiplyMM(r, ro, temp, 0, temp, 16);
    }

    public static void setTranslateM(float r[], int ro,
                                     float x, float y, float z)
    {
        // Resets r first, since translateM multiplies into whatever r already holds.
        setIdentityM(r, ro);
        translateM(r, ro, x, y, z);
    }

    public static void setRandomRotateM(float r[], int ro)
    {
        // cos(xi) is uniform on [-1, 1], so the first column (s3*c2, s3*s2, c3) is a uniform point
        // on the unit sphere, and phi spins the other two columns uniformly about it.
        float	phi = (float)(random()*2*PI),
                theta = (float)(random()*2*PI),
                xi = (float)acos(random()*2-1);
        float	c1 = (float)cos(phi),
                s1 = (float)sin(phi),
                c2 = (float)cos(theta),
                s2 = (float)sin(theta),
                c3 = (float)cos(xi),
                s3 = (float)sin(xi);
        // The three columns are orthonormal; at xi = 0 the first column is (0, 0, 1) and the other
        // two are the xy-plane turned by theta - phi. Translation is zero and the last row is 0,
        // 0, 0, 1.
        r[ro+0] = s3*c2;
        r[ro+1] = s3*s2;
        r[ro+2] = c3;
        r[ro+3] = 0;
        r[ro+4] = c1*c3*c2 + s1*s2;
        r[ro+5] = c1*c3*s2 - s1*c2;
        r[ro+6] = -c1*s3;
        r[ro+7] = 0;
        r[ro+8] = s1*c3*c2 - c1*s2;
        r[ro+9] = s1*c3*s2 + c1*c2;
        r[ro+10] = -s1*s3;
        r[ro+11] = 0;
        r[ro+12] = 0;
        r[ro+13] = 0;
        r[ro+14] = 0;
        r[ro+15] = 1;
    }

    public static void setRandomRotateOnlyM(float r[], int ro)
    {
        float	phi = (float)(random()*2*PI),
                theta = (float)(random()*2*PI),
                xi = (float)acos(random()*2-1);
        float	c1 = (float)cos(phi),
                s1 = (float)sin(phi),
                c2 = (float)cos(theta),
                s2 = (float)sin(theta),
                c3 = (float)cos(xi),
                s3 = (float)sin(xi);
        // Writes only the 3x3 block, leaving the translation and entries 3, 7, 11 and 15 as they
        // were.
        r[ro+0] = s3*c2;
        r[ro+1] = s3*s2;
        r[ro+2] = c3;
        r[ro+4] = c1*c3*c2 + s1*s2;
        r[ro+5] = c1*c3*s2 - s1*c2;
        r[ro+6] = -c1*s3;
        r[ro+8] = s1*c3*c2 - c1*s2;
        r[ro+9] = s1*c3*s2 + c1*c2;
        r[ro+10] = -s1*s3;
    }

    public static void leftRandomRotateM(float r[], int ro)
    {
        setRandomRotateM(temp, 0);
        assignMM(temp, 16, r, ro);
        multiplyMM(r, ro, temp, 0, temp, 16);
    }

    public static void rightRandomRotateM(float r[], int ro)
    {
        setRandomRotateM(temp, 0);
        assignMM(temp, 16, r, ro);
        multiplyMM(r, ro, temp, 16, temp, 0);
    }

    // Gaussian random rotation (Box-Muller); x and y share one radius/angle pair
    public static void leftSomeRandomRotate(float amount,
                                            float r[], int ro)
    {
        // 1 - random() lies in (0, 1], so the log stays finite; radius and angle yield two
        // independent standard normals for x and y, while z uses its own radius with only the
        // cosine.
        float radius = (float)sqrt(-2*log(1-random()));
        float angle = (float)(random()*2*PI);
        float scale = amount/(float)sqrt(3);
        float scaledRadius = radius*scale;
        float x = (float)cos(angle)*scaledRadius;
        float y = scaledRadius*(float)sin(angle);
        float z = scale*(float)(sqrt(-2*log(1-random()))*cos(random()*2*PI));
        float root3 = (float)sqrt(3);
        // Dividing by root3 after scaling by amount/root3 gives each component a standard
        // deviation of amount/3 degrees; amount 30 gives 10 degrees per axis, and the vector's
        // length becomes the rotation angle.
        leftRotateM(r, ro, x/root3, y/root3, z/root3);
    }

    public static void rightSomeRandomRotate(float amount,
                                             float r[], int ro)
    {
        float radius = (float)sqrt(-2*log(1-random()));
        float angle = (float)(random()*2*PI);
        // Unlike the left variant there is no amount/root3 scale, so after the division each
        // component has standard deviation amount/root3 degrees; amount 30 gives about 17.3
        // degrees per axis.
        float scaledRadius = radius*amount;
        float x = (float)cos(angle)*scaledRadius;
        float y = scaledRadius*(float)sin(angle);
        float z = amount*(float)(sqrt(-2*log(1-random()))*cos(random()*2*PI));
        float root3 = (float)sqrt(3);
        rightRotateM(r, ro, x/root3, y/root3, z/root3);
    }

    public static void setRandomTranslateM(float r[], int ro,
                                           float xl, float xh, float yl, float yh, float zl, float zh)
    {
        // Identity 3x3 with each translation entry uniform in [low, high), since random() lies in
        // [0, 1).
        r[ro+0] = 1;
        r[ro+1] = 0;
        r[ro+2] = 0;
        r[ro+3] = 0;
        r[ro+4] = 0;
        r[ro+5] = 1;
        r[ro+6] = 0;
        r[ro+7] = 0;
        r[ro+8] = 0;
        r[ro+9] = 0;
        r[ro+10] = 1;
        r[ro+11] = 0;
        r[ro+12] = (xh-xl)*(float)random()+xl;
        r[ro+13] = (yh-yl)*(float)random()+yl;
        r[ro+14] = (zh-zl)*(float)random()+zl;
        r[ro+15] = 1;
    }

    public static void setRandomTranslateCenterM(float r[], int ro,
                                                 float xl, float xh, float yl, float yh, float zl, float zh, float threshold, float distribution)
    {
        r[ro+0] = 1;
        r[ro+1] = 0;
        r[ro+2] = 0;
        r[ro+3] = 0;
        r[ro+4] = 0;
        r[ro+5] = 1;
        r[ro+6] = 0;
        r[ro+7] = 0;
        r[ro+8] = 0;
        r[ro+9] = 0;
        r[ro+10] = 1;
        r[ro+11] = 0;

        float x, y, z;
        // One draw r0 picks the mode for all three axes together: above threshold each axis is
        // uniform over its whole range, otherwise each sits within plus or minus distribution/2 of
        // the range's middle. With threshold 0.8, distribution 0.2 and x in [0, 10], about 80
        // percent of results have x in [4, 6).
        float r0 = (float) random();
        if(r0 > threshold)
            x = (float) random();
        else
            x = 0.5f + (float) (random()-0.5) * distribution;
        if(r0 > threshold)
            y = (float) random();
        else
            y = 0.5f + (float) (random()-0.5) * distribution;
        if(r0 > threshold)
            z = (float) random();
        else
            z = 0.5f + (float) (random()-0.5) * distribution;

        // x, y and z are fractions of each range mapped linearly; a distribution above 1 lets the
        // centred case fall outside [low, high].
        r[ro+12] = (float)(xl+(xh-xl)*x);
        r[ro+13] = (float)(yl+(yh-yl)*y);
        r[ro+14] = (float)(zl+(zh-zl)*z);
        r[ro+15] = 1;
    }

    public static void setRandomTranslateOnlyM(float r[], int ro,
                                               float xl, float xh, float yl, float yh, float zl, float zh)
    {
        // Each entry is drawn uniformly from its own range, x from [xl, xh), and nothing else in r
        // is written.
        r[ro+12] = (float)random()*(xh-xl)+xl;
        r[ro+13] = (float)random()*(yh-yl)+yl;
        r[ro+14] = (zh-zl)*(float)random()+zl;
    }

    public static void leftRandomTranslateM(float r[], int ro,
                                            float xl, float xh, float yl, float yh, float zl, float zh)
    {
        // Left-multiplies a random translation, so the shift applies after r's existing transform.
        setRandomTranslateM(temp, 0, xl, xh, yl, yh, zl, zh);
        assignMM(temp, 16, r, ro);
        multiplyMM(r, ro, temp, 0, temp, 16);
    }

    public static void leftRandomTranslateCenterM(float r[], int ro,
                                                  float xl, float xh, float yl, float yh, float zl, float zh, float threshold, float distribution)
    {
        setRandomTranslateCenterM(temp, 0, xl, xh, yl, yh, zl, zh, threshold, distribution);
        assignMM(temp, 16, r, ro);
        multiplyMM(r, ro, temp, 0, temp, 16);
    }

    public static void rightRandomTranslateM(float r[], int ro,
                                             float xl, float xh, float yl, float yh, float zl, float zh)
    {
        setRandomTranslateM(temp, 0, xl, xh, yl, yh, zl, zh);
        assignMM(temp, 16, r, ro);
        multiplyMM(r, ro, temp, 16, temp, 0);
    }

    public static void leftScaleM(float r[], int ro, float scale)
    {
        leftScaleM(r, ro, scale, scale, scale);
    }

    public static void rightScaleM(float r[], int ro, float scale)
    {
        rightScaleM(r, ro, scale, scale, scale);
    }

    public static void leftScaleM(float r[], int ro, float x, float y, float z)
    {
        // Scales rows 0 to 2, equal to S·r, so the translation entries 12 to 14 are scaled too;
        // row 3 stays.
        r[ro+0] *= x;
        r[ro+4] *= x;
        r[ro+8] *= x;
        r[ro+12] *= x;

        r[ro+1] *= y;
        r[ro+5] *= y;
        r[ro+9] *= y;
        r[ro+13] *= y;

        r[ro+2] *= z;
        r[ro+6] *= z;
        r[ro+10] *= z;
        r[ro+14] *= z;
    }

    public static void rightScaleM(float r[], int ro, float x, float y, float z)
    {
        // Scales columns 0 to 2, equal to r·S; the translation column is untouched because S's
        // fourth diagonal entry is 1.
        r[ro+0] *= x;
        r[ro+1] *= x;
        r[ro+2] *= x;

        r[ro+4] *= y;
        r[ro+5] *= y;
        r[ro+6] *= y;

        r[ro+8] *= z;
        r[ro+9] *= z;
        r[ro+10] *= z;
    }

    public static void setDiagonal(float r[], int ro, float x, float y, float z)
    {
        setIdentityM(r, ro);
        r[ro+0] = x;
        r[ro+5] = y;
        r[ro+10] = z;
    }

/////////////////////////////
//Quaternion Methods
////////////////////////////

    public static void assignQ(float r[], int ro,
                               float x0, float x1, float x2, float x3)
    {
        // Quaternions are stored as (x, y, z, w) with the scalar part w last, as every quaternion
        // method here reads them.
        r[ro+0] = x0;
        r[ro+1] = x1;
        r[ro+2] = x2;
        r[ro+3] = x3;
    }

    public static void assignQQ(float p[], int ro, float q[], int qo)
    {
        for(int i = 0; i < 4; i++) p[i+ro] = q[i+qo];
    }

    public static void assignQR(float p[], int ro, float x, float y, float z)
    {
        // The vector's length is the angle in degrees; theta is half of it in radians, and s =
        // sin(theta)/l turns the vector into a unit axis scaled by sin(theta). (0, 0, 90) gives z
        // = w = 0.707; a zero vector gives the identity (0, 0, 0, 1).
        double l = sqrt(x*x+y*y+z*z),
                theta = Math.toRadians(l)/2,
                s = 0, c = Math.cos(theta);
        if(l!=0) s = Math.sin(theta)/l;
        p[ro] = (float)(s*x);
        p[ro+1] = (float)(s*y);
        p[ro+2] = (float)(s*z);
        p[ro+3] = (float)c;
    }

    //Not sure of convention!
    public static void multiplyQQ(float r[], int ro, float p[], int po,
                                  float q[], int qo)
    {
        // Hamilton product p·q: w = pw*qw - pv·qv and vector = pw*qv + qw*pv + pv×qv. r must not
        // share storage with p or q, since its first entries are written before the later lines
        // read the inputs.
        r[ro] = p[po+3]*q[qo] + p[po]*q[qo+3] + p[po+1]*q[qo+2] - p[po+2]*q[qo+1];
        r[ro+1] = p[po+3]*q[qo+1] + p[po+1]*q[qo+3] + p[po+2]*q[qo] - p[po]*q[qo+2];
        r[ro+2] = p[po+3]*q[qo+2] + p[po+2]*q[qo+3] + p[po]*q[qo+1] - p[po+1]*q[qo];
        r[ro+3] = p[po+3]*q[qo+3] - p[po]*q[qo] - p[po+1]*q[qo+1] - p[po+2]*q[qo+2];
    }

    public static float angleQ(float q[], int qo)
    {
        // Computes 2*atan2(|v|, w) in degrees, so the result lies in [0, 360] and a negative w
        // reports the long way round, above 180. For (0, 0, 0.707, 0.707) it returns 90.
        return (float)(atan2(sqrt(q[qo]*q[qo]+q[qo+1]*q[qo+1]+q[qo+2]*q[qo+2]),
                q[qo+3])*(360/PI));
    }

    public static void rightRotate(float r[], int ro, float x, float y, float z)
    {
        // r is copied into temp first because multiplyQQ cannot write into an input; the result is
        // r·Q(x, y, z).
        assignQQ(temp, 0, r, ro);
        assignQR(temp, 4, x, y, z);
        multiplyQQ(r, ro, temp, 0, temp, 4);
    }

    public static void leftRotate(float r[], int ro, float x, float y, float z)
    {
        // Operands swapped: the result is Q(x, y, z)·r.
        assignQQ(temp, 0, r, ro);
        assignQR(temp, 4, x, y, z);
        multiplyQQ(r, ro, temp, 4, temp, 0);
    }

    public static void normalizeQ(float q[], int qo)
    {
        float l = (float)sqrt(q[qo]*q[qo]+q[qo+1]*q[qo+1]+q[qo+2]*q[qo+2]+q[qo+3]*q[qo+3]);
        // A zero quaternion is left unchanged rather than divided by zero.
        if(l > 0)
            for(int i = 0; i < 4; i++)
                q[qo+i] /= l;
    }

    public static void setIdentityQ(float q[], int qo)
    {
        q[qo] = 0;
        q[qo+1] = 0;
        q[qo+2] = 0;
        q[qo+3] = 1;
    }

    public static void invertQ(float q[], int qo)
    {
        // For a unit quaternion, (x, y, z, -w) is the negated conjugate, which is the same
        // rotation as the conjugate, so this yields the inverse rotation.
        q[qo+3] = -q[qo+3];
    }

    public static void regularizeQ(float q[], int qo)
    {
        // q and -q are the same rotation; flipping to w >= 0 picks the form whose angleQ is at
        // most 180 degrees.
        if(q[qo+3] < 0)
        {
            for(int i = 0; i < 4; i++)
                q[qo+i] = -q[qo+i];
        }
    }

    //Won't work for a twist of more than 360 degrees around the axis!
    public static void powerQ(float q[], int qo, float s)
    {
        float l = (float)sqrt(q[qo]*q[qo]+q[qo+1]*q[qo+1]+q[qo+2]*q[qo+2]);
        if(l > 0)
        {
            // p is the half-angle in [0, pi]; moving values above pi/2 down by pi takes the
            // shorter way round, as if q were negated. For s = 0.5 and a 90-degree turn about z, p
            // goes from pi/4 to pi/8, giving 45 degrees.
            float p = (float)atan2(l, q[qo+3]);
            if(p > PI/2) p = (float)(p - PI);
            p *= s;
            // w and the vector are rebuilt from cos(p) and sin(p)/l, so the result has unit length
            // even if q did not; a q with zero vector part (l = 0) is left unchanged.
            q[qo+3] = (float)cos(p);
            float s2 = (float)(sin(p)/l);
            q[qo] *= s2;
            q[qo+1] *= s2;
            q[qo+2] *= s2;
        }
    }

    public static void convertMQ(float m[], int mo, float q[], int qo)
    {

        // Rotation matrix of q stored column-major (m[1] is row 1, column 0). Every entry is
        // quadratic in q and nothing normalises, so a non-unit q yields the rotation scaled by its
        // squared length. Translation is cleared and entry 15 set to 1.
        m[mo+0] = q[qo+3]*q[qo+3] + q[qo]*q[qo] - q[qo+1]*q[qo+1] - q[qo+2]*q[qo+2];
        m[mo+1] = 2 * (q[qo+1]*q[qo] + q[qo+3]*q[qo+2]);
        m[mo+2] = 2 * (q[qo+2]*q[qo] - q[qo+3]*q[qo+1]);
        m[mo+3] = 0;

        m[mo+4] = 2 * (q[qo]*q[qo+1] - q[qo+3]*q[qo+2]);
        m[mo+5] = q[qo+3]*q[qo+3] - q[qo]*q[qo] + q[qo+1]*q[qo+1] - q[qo+2]*q[qo+2];
        m[mo+6] = 2 * (q[qo+2]*q[qo+1] + q[qo+3]*q[qo]);
        m[mo+7] = 0;

        m[mo+8] = 2 * (q[qo]*q[qo+2] + q[qo+3]*q[qo+1]);
        m[mo+9] = 2 * (q[qo+1]*q[qo+2] - q[qo+3]*q[qo]);
        m[mo+10] = q[qo+3]*q[qo+3] - q[qo]*q[qo] - q[qo+1]*q[qo+1] + q[qo+2]*q[qo+2];
        m[mo+11] = 0;

        m[mo+12] = 0;
        m[mo+13] = 0;
        m[mo+14] = 0;
        m[mo+15] = 1;
    }

    public static void convertQM(float q[], int qo, float m[], int mo)
    {
        // Magnitudes come from the diagonal, e.g. |w| = sqrt(1 + trace)/2, with Math.max clamping
        // rounding below zero; only the 3x3 block is read.
        q[qo+3] = (float)sqrt(Math.max(0, m[mo]+1+m[mo+5]+m[mo+10]))/2;
        q[qo] = (float)sqrt(Math.max(0, m[mo]+1-m[mo+5]-m[mo+10]))/2;
        q[qo+1] = (float)sqrt(Math.max(0, 1-m[mo]+m[mo+5]-m[mo+10]))/2;
        q[qo+2] = (float)sqrt(Math.max(0, 1-m[mo]-m[mo+5]+m[mo+10]))/2;
        // w is never negative here, so it is kept positive and each other sign follows from an
        // off-diagonal difference equal to 4w times that component, such as m[6] - m[9] = 4wx.
        if(q[qo+3] > 0)
        {
            if(m[mo+6]-m[mo+9]<0) q[qo] = -q[qo];
            if(m[mo+8]-m[mo+2]<0) q[qo+1] = -q[qo+1];
            if(m[mo+1]-m[mo+4]<0) q[qo+2] = -q[qo+2];
        }
        else
        {
            // With w = 0, a half turn, only relative signs matter: the sums equal 4yz, 4xz and
            // 4xy, and the one component whose products disagree is negated. If all products are
            // non-negative the components stay positive.
            if(m[mo+6]+m[mo+9] <= 0 && m[mo+2]+m[mo+8] <= 0 && m[mo+4]+m[mo+1] >= 0)
                q[qo+2] = -q[qo+2];
            else if(m[mo+6]+m[mo+9] <= 0 && m[mo+2]+m[mo+8] >= 0 && m[mo+4]+m[mo+1] <= 0)
                q[qo+1] = -q[qo+1];
            else if(m[mo+6]+m[mo+9] >= 0 && m[mo+2]+m[mo+8] <= 0 && m[mo+4]+m[mo+1] <= 0)
                q[qo] = -q[qo];
        }
    }

    /**
     * The nine scalars are the 3x3 rotation in row-major order, m0 to m2 being row 0, unlike the
     * column-major array overload; the steps otherwise match it, e.g. m7 - m5 = 4wx.
     */
    public static void convertQM(float q[], int qo,
                                 float m0, float m1, float m2, float m3, float m4, float m5, float m6, float m7, float m8)
    {
        q[qo+3] = (float)sqrt(Math.max(0, m0+1+m4+m8))/2;
        q[qo] = (float)sqrt(Math.max(0, m0+1-m4-m8))/2;
        q[qo+1] = (float)sqrt(Math.max(0, 1-m0+m4-m8))/2;
        q[qo+2] = (float)sqrt(Math.max(0, 1-m0-m4+m8))/2;
        if(q[qo+3] > 0)
        {
            if(m7-m5<0) q[qo] = -q[qo];
            if(m2-m6<0) q[qo+1] = -q[qo+1];
            if(m3-m1<0) q[qo+2] = -q[qo+2];
        }
        else
        {
            if(m7+m5 <= 0 && m6+m2 <= 0 && m1+m3 >= 0)
                q[qo+2] = -q[qo+2];
            else if(m7+m5 <= 0 && m6+m2 >= 0 && m1+m3 <= 0)
                q[qo+1] = -q[qo+1];
            else if(m7+m5 >= 0 && m6+m2 <= 0 && m1+m3 <= 0)
                q[qo] = -q[qo];
        }
    }
}
