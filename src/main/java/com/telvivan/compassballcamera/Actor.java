/*
 * Base for every object drawn in the scene. Each instance keeps a 4x4 model matrix oiM, with its
 * position in elements 12 to 14, plus a velocity and a spin that advance applies every frame. The
 * static part sets GL state and rebuilds the shared projection matrix pM from the surface size;
 * the aspect values it stores there also feed the wrap and frustum tests. Transform and setter
 * methods return this so calls can be chained. Hit and bound tests treat each actor as a sphere of
 * radius enclosingRadius around its position, and subclasses supply draw and may override the hit,
 * clock and pass-through hooks.
 */
package com.telvivan.compassballcamera;

import java.util.ArrayList;

public abstract class Actor extends GLTools {

    /**
     * Filled by init with 180 standard normal samples; replaced each time init runs.
     */
    static float[] randn;

    //Matrixes

    static int screenWidth, screenHeight;
    /**
     * Projection matrix shared by every actor, rebuilt by onSurfaceChanged.
     */
    static float[] pM = new float[16];
    static float[] poiM = new float[16];
    /**
     * Scratch copy for outerMultiply and innerMultiply; being static, it is shared by all
     * instances.
     */
    static float[] bufferM = new float[16];

    /**
     * zMax = range + delta = 80 is the far plane; zMin divides positions to give the view slopes
     * used by swap and isInsideFrustum.
     */
    static float range = 60f, delta = 20f;
    static float zMin = 3.08f, zMax = range + delta;
    /**
     * ratio is width / height and sqratio its square root; both stay 1 until onSurfaceChanged
     * runs.
     */
    static float ratio = 1f, sqratio = 1f;
    /**
     * Scales the near plane to fraction * zMin together with its half extents, so the side slopes,
     * and with them the field of view, do not depend on it.
     */
    static float fraction = 0.13f;

    // Main parameters

    protected float enclosingRadius = 1f;
    /**
     * Velocity in the actor's own axes, applied by advance through innerTranslate per unit of dt.
     */
    public float vx = 0f, vy = 0f, vz = 0f;
    /**
     * Spin vector; advance passes w * dt to innerRotate and treats its length as an angle in
     * degrees.
     */
    public float wx = 0f, wy = 0f, wz = 0f;
    public float[] oiM = new float[16];
    public boolean windSound = false;

    // flags

    private boolean remove = false;
    /**
     * Infinity means no countdown: advance only subtracts while the value is positive, and isClock
     * stays false until setClock gives a finite value.
     */
    protected float clockTime = Float.POSITIVE_INFINITY;
    /**
     * NaN until savePoint stores a point in the actor's local axes.
     */
    protected float xPoint = Float.NaN, yPoint = Float.NaN, zPoint = Float.NaN;

    // constructors

    public Actor() {
        Matrix4.setIdentityM(oiM, 0);
    }

    /**
     * Copies matrix, radius, velocity, spin and windSound; the remove flag, clock and saved point
     * keep their defaults.
     */
    public Actor(Actor actor){
        Matrix4.assignMM(oiM, 0, actor.oiM, 0);
        enclosingRadius = actor.enclosingRadius;
        vx = actor.vx;
        vy = actor.vy;
        vz = actor.vz;
        wx = actor.wx;
        wy = actor.wy;
        wz = actor.wz;
        windSound = actor.windSound;
    }

    /**
     * Box-Muller: each loop step turns two uniform samples into two independent standard normal
     * values, so count must stay even. 1 - Math.random() lies in (0, 1], which keeps the logarithm
     * finite.
     */
    public static void init(){
        int count = 180;
        randn = new float[count];
        for ( int i = 0; i < count; i += 2 ) {
            double u = Math.sqrt( -2 * Math.log( 1 - Math.random() ) );
            double theta = 2 * Math.PI * Math.random();
            randn[i] = (float)( u * Math.cos( theta ) );
            randn[i + 1] = (float)( u * Math.sin( theta ) );
        }
    }

    /**
     * Must run on the GL thread with a current context; it sets the clear colour, depth test,
     * back-face culling and standard alpha blending, then refills randn.
     */
    public static void onSurfaceCreated(int attribArraySize){
        createVertexAttribArrayVBO(attribArraySize);
        glClearColor(0f, 0f, 0f, 1.0f);
        glEnable(GL_DEPTH_TEST);
        glEnable(GL_CULL_FACE);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_BLEND);

        init();
    }

    public static void onSurfaceCreated(){
        onSurfaceCreated(13824);
    }

    /**
     * Half extents are fraction * sqratio by fraction / sqratio, so their ratio equals the aspect
     * ratio while their product stays fraction squared. Example: 1080 by 1920 gives ratio 0.5625,
     * sqratio 0.75, near half width 0.0975, half height about 0.173, near plane 0.4004 and far
     * plane 80.
     */
    public static void onSurfaceChanged(int width, int height, float fraction){
        screenWidth = width;
        screenHeight = height;
        glViewport(0, 0, width, height);

        ratio = (float) width / height;
        sqratio = (float)Math.sqrt(ratio);
        Actor.fraction = fraction;
        Matrix4.frustumM(pM, 0, -Actor.fraction*sqratio, Actor.fraction*sqratio, -Actor.fraction/sqratio, Actor.fraction/sqratio, Actor.fraction*zMin, zMax);
    }

    public static void onSurfaceChanged(int width, int height) {
        onSurfaceChanged(width, height, fraction);
    }

    // abstract

    public abstract void draw();

    // draw inner

    public void draw(float[] m, int offset){
        // Draws with the product of m and oiM, then restores the saved copy, so the outer
        // transform applies to this draw only. The copy is needed because multiplyMM writes into
        // oiM while reading the old values.
        float [] tmp = {oiM[0], oiM[1], oiM[2], oiM[3], oiM[4], oiM[5], oiM[6], oiM[7],
                oiM[8], oiM[9], oiM[10], oiM[11], oiM[12], oiM[13], oiM[14], oiM[15]};
        Matrix4.multiplyMM(oiM, 0, m, offset, tmp, 0);
        draw();
        Matrix4.assignMM(oiM, 0, tmp, 0);
    }

    // object transformations

    public Actor setIdentity() {
        Matrix4.setIdentityM(oiM, 0);
        return this;
    }

    public Actor outerTranslate(float x, float y, float z) {
        Matrix4.leftTranslateM(oiM, 0, x, y, z);
        return this;
    }

    public Actor outerRotate(float angle, float x, float y, float z) {
        Matrix4.leftRotateM(oiM, 0, angle, x, y, z);
        return this;
    }

    public Actor outerRotate(float x, float y, float z) {
        Matrix4.leftRotateM(oiM, 0, x, y, z);
        return this;
    }

    public Actor innerTranslate(float x, float y, float z) {
        Matrix4.rightTranslateM(oiM, 0, x, y, z);
        return this;
    }

    public Actor innerRotate(float angle, float x, float y, float z) {
        Matrix4.rightRotateM(oiM, 0, angle, x, y, z);
        return this;
    }

    public Actor innerRotate(float x, float y, float z) {
        Matrix4.rightRotateM(oiM, 0, x, y, z);
        return this;
    }

    public Actor innerRandomRotate(){
        Matrix4.rightRandomRotateM(oiM, 0);
        return this;
    }

    public Actor innerSomeRandomRotate(float kr){
        Matrix4.rightSomeRandomRotate(kr, oiM, 0);
        return this;
    }

    public Actor outerMultiply(float[] m, int offset) {
        // Copying first lets oiM be both the result and an operand; innerMultiply does the same
        // with the operands swapped.
        Matrix4.assignMM(bufferM, 0, oiM, 0);
        Matrix4.multiplyMM(oiM, 0, m, offset, bufferM, 0);
        return this;
    }

    public Actor innerMultiply(float[] m, int offset) {
        Matrix4.assignMM(bufferM, 0, oiM, 0);
        Matrix4.multiplyMM(oiM, 0, bufferM, 0, m, offset);
        return this;
    }

    public Actor assignMatrix(float[] m, int offset) {
        Matrix4.assignMM(oiM, 0, m, offset);
        return this;
    }

    public Actor assignMatrix(Actor actor) {
        Matrix4.assignMM(oiM, 0, actor.oiM, 0);
        return this;
    }

    /**
     * Resets only the upper-left 3x3 block; the translation and the fourth row keep their values.
     */
    public Actor clearRotation() {
        oiM[0] = 1.0f;
        oiM[1] = 0.0f;
        oiM[2] = 0.0f;

        oiM[4] = 0.0f;
        oiM[5] = 1.0f;
        oiM[6] = 0.0f;

        oiM[8] = 0.0f;
        oiM[9] = 0.0f;
        oiM[10] = 1.0f;
        return this;
    }

    public Actor clearTranslation() {
        oiM[12] = 0.0f;
        oiM[13] = 0.0f;
        oiM[14] = 0.0f;
        return this;
    }

    public Actor setRotationM(float[] m, int offset) {
        oiM[0] = m[offset + 0];
        oiM[1] = m[offset + 1];
        oiM[2] = m[offset + 2];

        oiM[4] = m[offset + 4];
        oiM[5] = m[offset + 5];
        oiM[6] = m[offset + 6];

        oiM[8] = m[offset + 8];
        oiM[9] = m[offset + 9];
        oiM[10] = m[offset + 10];

        return this;
    }

    /**
     * Writes the transpose of m's 3x3 block, which for a pure rotation is its inverse; translation
     * is left untouched.
     */
    public Actor setTransposeRotationM(float[] m, int offset) {
        oiM[0] = m[offset + 0];
        oiM[1] = m[offset + 4];
        oiM[2] = m[offset + 8];

        oiM[4] = m[offset + 1];
        oiM[5] = m[offset + 5];
        oiM[6] = m[offset + 9];

        oiM[8] = m[offset + 2];
        oiM[9] = m[offset + 6];
        oiM[10] = m[offset + 10];

        return this;
    }

    // check bounds

    public void swap() {
        // maxX and maxY are the half width and half height of the view at the far plane, since the
        // side slopes are sqratio / zMin and 1 / (zMin * sqratio). They are widened by the radius
        // so that the sphere is fully outside before it wraps.
        float maxX = sqratio * zMax / zMin + enclosingRadius;
        float maxY = zMax / zMin / sqratio + enclosingRadius;
        if (Math.abs(oiM[12]) > maxX || Math.abs(oiM[13]) > maxY) {
            float xx = oiM[12];
            float xy = oiM[13];
            float xz = oiM[14];
            float xNew = oiM[12] + maxX;
            float side = 2f * maxX;
            // Java's % keeps the sign of the dividend, so adding side and taking % again maps any
            // value into [-maxX, maxX). Example: radius 1 and sqratio 1 give maxX about 26.97 and
            // side 53.94; x = 30 becomes 56.97, then 3.03, then about -23.94.
            xNew = (xNew % side + side) % side - maxX;
            float yNew = oiM[13] + maxY;
            side = 2f * maxY;
            yNew = (yNew % side + side) % side - maxY;
            // The axis is the cross product of the old position and the wrapped one, with z kept.
            // The angle is atan2 of that cross product's length and of the dot product, so the
            // actor is rotated about the axis through the angle between the two position vectors
            // instead of being translated.
            float vax = (xy - yNew) * xz;
            float vay = (xNew - xx) * xz;
            float vaz = xx * yNew - xNew * xy;
            double parallelSin = Math.sqrt(vax * vax + vay * vay + vaz * vaz);
            double cosO = xx * xNew + xy * yNew + xz * xz;
            float angle = (float) Math.toDegrees(Math.atan2(parallelSin, cosO));
            outerRotate(angle, vax, vay, vaz);
        }
    }

    /**
     * Tests the actor's sphere against side planes of slope k = sqratio / zMin horizontally and 1
     * / (zMin * sqratio) vertically; abs makes each test symmetric.
     */
    public boolean isInsideFrustum() {
        float x = oiM[12];
        float y = oiM[13];
        float z = oiM[14];
        // wZ0 = r / sqrt(k*k + 1) and wZ = k * wZ0 are the x and z offsets to the point where the
        // sphere touches a side plane; shifting the centre by them turns each sphere test into a
        // point test. hZ0 and hZ do the same vertically.
        float wZ0 = enclosingRadius / (float)Math.sqrt(ratio / zMin / zMin + 1);
        float wZ = sqratio / zMin * wZ0;
        float hZ0 = enclosingRadius / (float)Math.sqrt(1f / zMin / zMin / ratio + 1);
        float hZ = hZ0 / zMin / sqratio;
        // The last term requires part of the sphere to lie beyond the near plane at z = -fraction
        // * zMin.
        return (Math.abs(z) + wZ) * sqratio / zMin > Math.abs(x) - wZ0 && (Math.abs(z) + hZ) / zMin / sqratio > Math.abs(y) - hZ0 && z + fraction*zMin < enclosingRadius;
    }

    public boolean isBehind() {
        // True when the whole sphere lies on the positive z side, opposite the near plane.
        return oiM[14] > enclosingRadius;
    }

    // move

    public Actor setVelocity(float vx, float vy, float vz) {
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
        return this;
    }

    public Actor setRandomVelocity(float velocity) {
        // vx and vy come from one Box-Muller pair and vz from a fresh pair, so every component is
        // an independent normal value with mean zero and standard deviation velocity.
        // setRandomSpin and addRandomVelocity draw the same way.
        double magnitude = velocity * Math.sqrt( -2 * Math.log( 1 - Math.random() ) );
        double direction = 2 * Math.PI * Math.random();
        float vx = (float)( magnitude * Math.cos( direction ) );
        float vy = (float)( magnitude * Math.sin( direction ) );
        magnitude = velocity * Math.sqrt( -2 * Math.log( 1 - Math.random() ) );
        direction = 2 * Math.PI * Math.random();
        float vz = (float)( magnitude * Math.cos( direction ) );
        return setVelocity(vx, vy, vz);
    }

    public Actor setSpin(float wx, float wy, float wz) {
        this.wx = wx;
        this.wy = wy;
        this.wz = wz;
        return this;
    }

    public Actor setRandomSpin(float omega) {
        double magnitude = Math.sqrt( -2 * Math.log( 1 - Math.random() ) );
        double direction = 2 * Math.PI * Math.random();
        float wx = (float)( omega * magnitude * Math.cos( direction ) );
        float wy = (float)( omega * magnitude * Math.sin( direction ) );
        magnitude = Math.sqrt( -2 * Math.log( 1 - Math.random() ) );
        direction = 2 * Math.PI * Math.random();
        float wz = (float)( omega * magnitude * Math.cos( direction ) );
        return setSpin(wx, wy, wz);
    }

    public Actor setVelocityFromOutside(float vx, float vy, float vz) {
        // Applies the transpose of oiM's 3x3 block; for a pure rotation this expresses an outside
        // direction in the actor's own axes.
        return setVelocity(oiM[0]*vx + oiM[1]*vy + oiM[2]*vz,
                oiM[4]*vx + oiM[5]*vy + oiM[6]*vz,
                oiM[8]*vx + oiM[9]*vy + oiM[10]*vz);
    }

    public Actor addVelocity(float vx, float vy, float vz){
        this.vx += vx;
        this.vy += vy;
        this.vz += vz;
        return this;
    }

    public Actor addRandomVelocity(float dv){
        double magnitude = dv * Math.sqrt( -2 * Math.log( 1 - Math.random() ) );
        double direction = 2 * Math.PI * Math.random();
        float mx = (float)( magnitude * Math.cos( direction ) );
        float my = (float)( magnitude * Math.sin( direction ) );
        magnitude = dv * Math.sqrt( -2 * Math.log( 1 - Math.random() ) );
        direction = 2 * Math.PI * Math.random();
        float mz = (float)( magnitude * Math.cos( direction ) );
        return addVelocity(mx, my, mz);
    }

    // hits

    public boolean touchActor(Actor actor) {
        // Compares squared distances so no square root is needed; spheres that meet exactly at the
        // sum of the radii do not count as touching.
        float x0 = actor.oiM[12] - oiM[12];
        float y0 = actor.oiM[13] - oiM[13];
        float z0 = actor.oiM[14] - oiM[14];
        float sumR = actor.enclosingRadius + enclosingRadius;
        return x0*x0 + y0*y0 + z0*z0 < sumR*sumR;
    }

    public boolean hitPoint(float x, float y, float z){
        float x0 = x - oiM[12];
        float y0 = y - oiM[13];
        float z0 = z - oiM[14];
        return x0*x0 + y0*y0 + z0*z0 < enclosingRadius*enclosingRadius;
    }

    public boolean hitBall(float x, float y, float z, float r) {
        float x0 = x - oiM[12];
        float y0 = y - oiM[13];
        float z0 = z - oiM[14];
        float sumR = enclosingRadius + r;
        return x0*x0 + y0*y0 + z0*z0 < sumR*sumR;
    }

    public boolean hitBall(Actor actor) {
        return hitBall(actor.oiM[12], actor.oiM[13], actor.oiM[14], actor.enclosingRadius);
    }

    public void savePoint(float x, float y, float z){
        // Stores the point relative to the actor's position, turned by the transpose of the 3x3
        // block, which gives local axes when oiM is a rotation plus a translation.
        xPoint = oiM[0]*(x - oiM[12]) + oiM[1]*(y - oiM[13]) + oiM[2]*(z - oiM[14]);
        yPoint = oiM[4]*(x - oiM[12]) + oiM[5]*(y - oiM[13]) + oiM[6]*(z - oiM[14]);
        zPoint = oiM[8]*(x - oiM[12]) + oiM[9]*(y - oiM[13]) + oiM[10]*(z - oiM[14]);
    }

    // set flags

    public Actor setRemove(boolean remove){
        this.remove = remove;
        return this;
    }

    public Actor setClock(float clockTime){
        this.clockTime = clockTime;
        return this;
    }

    public Actor setEnclosingRadius(float enclosingRadius){
        this.enclosingRadius = enclosingRadius;
        return this;
    }

    // check flags

    public boolean isRemove() {
        return remove;
    }

    public boolean isClock() {
        // True once a countdown set by setClock reaches zero or below; with the default infinity
        // it never becomes true.
        return this.clockTime <= 0f;
    }

    public float getClock() {
        return this.clockTime;
    }

    /**
     * Default hooks for subclasses to override along with hitAction and clockAction; the base
     * versions return false or 0, or do nothing.
     */
    public boolean getThroughZ(){
        return false;
    }

    public boolean getThrough() {
        return false;
    }

    // animation for main loop

    public void advance(float dt){
        // The translation comes before the rotation, so this frame's step uses the axes from
        // before the spin.
        if(vx != 0f || vy != 0f || vz != 0f){
            innerTranslate(vx*dt, vy*dt, vz*dt);
        }
        if(wx != 0f || wy != 0f || wz != 0f){
            float wxdt = wx*dt;
            float wydt = wy*dt;
            float wzdt = wz*dt;
            innerRotate(wxdt, wydt, wzdt);
            float angle = (float)Math.sqrt(wxdt*wxdt + wydt*wydt + wzdt*wzdt);
            // Turns the velocity by the opposite angle about the spin axis (the transpose of the
            // usual axis-angle matrix), countering the rotation just given to the local axes. The
            // nonzero check guards the normalising division. Example: spin (0, 0, 90) with dt 1
            // gives axis (0, 0, 1), c 0, s 1, so velocity (1, 0, 0) becomes (0, -1, 0).
            if(angle != 0f && (vx != 0f || vy != 0f || vz != 0f)){
                // Spin angles are in degrees and are converted here to radians.
                double k = Math.PI / 180;
                float x, y, z;
                x = wxdt/angle;
                y = wydt/angle;
                z = wzdt/angle;
                double radian = angle*k;
                float c = (float)Math.cos(radian);
                float s = (float)Math.sin(radian);
                float d = 1 - c;
                float m0 = x*x*d + c;
                float m1 = x*y*d + z*s;
                float m2 = x*z*d - y*s;
                float m3 = y*x*d - z*s;
                float m4 = y*y*d + c;
                float m5 = y*z*d + x*s;
                float m6 = z*x*d + y*s;
                float m7 = z*y*d - x*s;
                float m8 = z*z*d + c;
                float vxNew = m0*vx + m1*vy + m2*vz;
                float vyNew = m3*vx + m4*vy + m5*vz;
                float vzNew = m6*vx + m7*vy + m8*vz;
                vx = vxNew;
                vy = vyNew;
                vz = vzNew;
            }
        }
        // Stops at the first value at or below zero; infinity minus dt stays infinity.
        if(clockTime > 0f){
            clockTime -= dt;
        }
    }

    // user actions at collisions

    public int hitAction(ArrayList<Actor> actors, ArrayList<Actor> backActors, ArrayList<Actor> frontActors) {
        return 0;
    }

    public void clockAction(ArrayList<Actor> actors, ArrayList<Actor> backActors, ArrayList<Actor> frontActors) {
    }

    // user calls

    public void setEnclosed(boolean enclosed) {
    }


}
