/*
 * Gives empty default implementations for five camera listener interfaces: detection, camera
 * events, session lifecycle, gestures and rects. A subclass therefore overrides only the callbacks
 * it needs. Every void callback does nothing and every boolean callback returns false, including
 * isGestureEnabled. The only state is the NodesServer passed to setNodesServer, which is kept in a
 * private field.
 */
package com.renvozo.library.camera.component.ar;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.camera.listener.CameraDetectListener;
import app.camera.listener.CameraEventListener;
import app.camera.listener.CameraGestureListener;
import app.camera.listener.CameraRectsListener;
import app.camera.listener.CameraSessionLifecycle;
import app.player.base.NodesServer;

import com.renvozo.library.camera.CameraSettings;

/**
 * 手势 适配器
 */

public abstract class ARGestureAdapter implements CameraDetectListener, CameraEventListener, CameraSessionLifecycle, CameraGestureListener, CameraRectsListener {
    /**
     * Only setNodesServer assigns this, so a subclass that overrides setNodesServer must call
     * super to keep the field set.
     */
    private NodesServer nodesServer;
    @Override
    public void setNodesServer(NodesServer nodesServer) {
        this.nodesServer = nodesServer;
    }

    /**
     * Detection start and end both have empty bodies, so a subclass may override either one on its
     * own.
     */
    @Override
    public void onDetectStart() {

    }

    @Override
    public void onDetectEnd() {

    }

    @Override
    public void onCameraFailed() {

    }

    @Override
    public void onPreviewStarted() {

    }

    @Override
    public void onPreviewStopped() {

    }

    @Override
    public void onSurfaceDestroyed() {

    }

    @Override
    public void onPictureSaved(String path) {

    }

    @Override
    public void onTakePictureStart() {

    }

    @Override
    public void onFocusStart() {

    }

    @Override
    public void onFocusEnd() {

    }

    /**
     * Returns false unless overridden, so a subclass must override this to report gestures as
     * enabled.
     */
    @Override
    public boolean isGestureEnabled() {
        return false;
    }

    @Override
    public void onGestureReset() {

    }

    @Override
    public void onScaleChanged(float scale) {

    }

    /**
     * Every boolean touch callback here defaults to false: tap, double tap, scrolls, finger up and
     * down, long press and the four directional flings. An override has to choose its own return
     * value.
     */
    @Override
    public boolean onTap(MotionEvent lastEvent, MotionEvent currentEvent) {
        return false;
    }

    @Override
    public void onCancel(PointF point, MotionEvent event) {

    }

    @Override
    public boolean onDoubleTap(MotionEvent last, MotionEvent current, MotionEvent extracted) {
        return false;
    }

    @Override
    public boolean onMajorScroll(MotionEvent lastDownEvent, MotionEvent lastEvent, float dX, float dY) {
        return false;
    }

    @Override
    public boolean onMinorFingerDown(MotionEvent lastEvent) {
        return false;
    }

    @Override
    public boolean onMinorFingerUp(MotionEvent lastEvent) {
        return false;
    }

    @Override
    public boolean onMajorFingerDown(MotionEvent lastEvent) {
        return false;
    }

    @Override
    public boolean onMajorFingerUp(MotionEvent lastEvent) {
        return false;
    }

    @Override
    public boolean onLongPressUp(MotionEvent lastEvent) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent lastDownEvent, MotionEvent lastEvent, float dX, float dY) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event) {
        return false;
    }

    /**
     * Unlike onDown or onLongPress, this callback is void and has no result to return.
     */
    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onFling(MotionEvent lastDownEvent, MotionEvent lastEvent, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onFlingFromLeftToRight(MotionEvent lastDownEvent, MotionEvent lastEvent, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onFlingFromRightToLeft(MotionEvent lastDownEvent, MotionEvent lastEvent, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onFlingFromTopToBottom(MotionEvent lastDownEvent, MotionEvent lastEvent, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onFlingFromBottomToTop(MotionEvent lastDownEvent, MotionEvent lastEvent, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onFaceDetected() {

    }

    @Override
    public void onMessage(String message) {

    }

    /**
     * Resume and suspend both receive a CameraSettings argument, which these defaults ignore.
     */
    @Override
    public void onCameraResumed(CameraSettings settings) {

    }

    /**
     * touchIsDown is passed in but, like every argument in this class, is not read by the default.
     */
    @Override
    public void onGestureEnded(MotionEvent last, MotionEvent current, boolean touchIsDown) {

    }

    @Override
    public void onCameraSuspended(CameraSettings settings) {

    }
}
