/*
 * Groups the timing, distance, retry and gesture settings used per device kind, with two shared
 * preset instances. forDevice picks the preset from the device kind alone; the width and height
 * arguments do not affect the result. The presets are static and mutable, so a setter called on
 * one changes the values seen by every caller that received it.
 */
package com.torlelin.recorder;

import com.torlelin.imagestudio.model.DeviceKind;

public class ScreenMetrics
{
	private int delayShort;
	private int delayMedium;
	private int delayLong;
	private int dragDistance;
	private int timeout;
	private int maxWait;
	private int retries;
	private int pollTimeout;
	private int swipeDuration;
	private int tapDuration;
	private int longPressDuration;
	private int gestureCount;
	private int tolerance;
	
	/**
	 * Argument order matters: timeout comes before maxWait, and both presets pass thirteen values
	 * in exactly this order.
	 */
	public ScreenMetrics(int delayShort, int delayMedium, int delayLong,
			int dragDistance, int timeout, int maxWait, int retries,
			int pollTimeout, int swipeDuration, int tapDuration,int longPressDuration,
			int gestureCount,int tolerance) 
	{
		super();
		this.delayShort = delayShort;
		this.delayMedium = delayMedium;
		this.delayLong = delayLong;
		this.dragDistance = dragDistance;
		this.maxWait = maxWait;
		this.timeout = timeout;
		this.retries = retries;
		this.pollTimeout = pollTimeout;
		this.swipeDuration = swipeDuration;
		this.tapDuration = tapDuration;
		this.longPressDuration = longPressDuration;
		this.gestureCount = gestureCount;
		this.tolerance = tolerance;
	}

	public int getDelayShort() {
		return delayShort;
	}

	public void setDelayShort(int delayShort) {
		this.delayShort = delayShort;
	}

	public int getDelayMedium() {
		return delayMedium;
	}

	public void setDelayMedium(int delayMedium) {
		this.delayMedium = delayMedium;
	}

	public int getDelayLong() {
		return delayLong;
	}

	public void setDelayLong(int delayLong) {
		this.delayLong = delayLong;
	}

	public int getDragDistance() {
		return dragDistance;
	}

	/**
	 * Integer division rounds down: the default drag distance of 4 gives 2, and the iPhone value
	 * of 15 gives 7.
	 */
	public int getHalfDragDistance() {
		return dragDistance/2;
	}
	
	public void setDragDistance(int dragDistance) {
		this.dragDistance = dragDistance;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(int maxWait) {
		this.maxWait = maxWait;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public int getPollTimeout() {
		return pollTimeout;
	}

	public void setPollTimeout(int pollTimeout) {
		this.pollTimeout = pollTimeout;
	}

	public int getSwipeDuration() {
		return swipeDuration;
	}

	public void setSwipeDuration(int swipeDuration) {
		this.swipeDuration = swipeDuration;
	}

	public int getTapDuration() {
		return tapDuration;
	}

	public void setTapDuration(int tapDuration) {
		this.tapDuration = tapDuration;
	}

	public int getLongPressDuration() {
		return longPressDuration;
	}

	public void setLongPressDuration(int longPressDuration) {
		this.longPressDuration = longPressDuration;
	}

	public int getGestureCount() {
		return gestureCount;
	}

	public void setGestureCount(int gestureCount) {
		this.gestureCount = gestureCount;
	}

	public int getTolerance() {
		return tolerance;
	}

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	/**
	 * Default preset: delays 20, 60 and 120, drag distance 4, timeout and maxWait 5000, 3 retries,
	 * poll timeout 5000, swipe 30, tap 90, long press 180, 4 gestures, tolerance 20.
	 */
	public static ScreenMetrics defaultMetrics = new ScreenMetrics(20,60,120,4,
			5000,5000,3,
			5000,30,90,180,4,20);
	
	/**
	 * The IPHONE preset uses longer delays and durations, a drag distance of 15, 15 retries, and
	 * timeout and poll timeout of 22500 with maxWait 15000.
	 */
	public static ScreenMetrics iphoneMetrics = new ScreenMetrics(40,80,160,15,
			22500,15000,15,
			22500,50,100,200,10,20);
	
	public static ScreenMetrics forDevice(DeviceKind kind,int xLen,int yLen)
	{
		switch(kind)
		{
			case IPHONE:
				return iphoneMetrics;
			// Every other device kind gets defaultMetrics.
			default:
				 return defaultMetrics;
		}

	}

}
