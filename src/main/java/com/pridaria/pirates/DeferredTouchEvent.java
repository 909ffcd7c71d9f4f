/*
 * Plain record of one touch event, holding its kind, pointer id, x and y position and time in
 * public fields.
 */
package com.pridaria.pirates;

class DeferredTouchEvent
{    
    DeferredTouchEvent(DeferredTouchEventType type, int id, float x, float y, long time)
    {
        _type = type;
        _id = id;
        _x = x;
        _y = y;
        _time = time;
    }
    
    public DeferredTouchEventType _type;
    public int _id;
    public float _x;
    public float _y;
    public long _time;
}
