/*
 * The three kinds of touch event a DeferredTouchEvent carries: press, release and move.
 */
package com.pridaria.pirates;

enum DeferredTouchEventType{ TouchDown, TouchUp, TouchMove };
