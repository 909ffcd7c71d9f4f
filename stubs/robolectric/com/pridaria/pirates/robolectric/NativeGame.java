/*
 * Stand-in for the native game library, which this project doesn't hold or rebuild: it records
 * each call that the Java layer makes into it, in order, for the start to print and tests to read.
 * Calls come from the UI thread and the GL thread.
 */
package com.pridaria.pirates.robolectric;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class NativeGame
{
    private static final List<String> calls = new ArrayList<String>();

    /** Records name(arg, ...); byte arrays are shown as the UTF-8 text they carry. */
    static synchronized void record(String name, Object... args)
    {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
        {
            if (i > 0) call.append(", ");
            call.append(args[i] instanceof byte[] ? new String((byte[]) args[i], StandardCharsets.UTF_8) : String.valueOf(args[i]));
        }
        calls.add(call.append(')').toString());
    }

    public static synchronized List<String> calls()
    {
        return new ArrayList<String>(calls);
    }

    public static synchronized void clear()
    {
        calls.clear();
    }

    /** Waits up to five seconds for a call, as the GL thread makes them later. */
    public static boolean awaitCall(String call) throws InterruptedException
    {
        for (int i = 0; i < 500; i++)
        {
            if (calls().contains(call)) return true;
            Thread.sleep(10);
        }
        return false;
    }
}
