/*
 * Stand-in for Google Play services' Tasks API, which Firebase messaging answers through: only
 * the members that this app calls.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T>
{
    void onSuccess(T result);
}
