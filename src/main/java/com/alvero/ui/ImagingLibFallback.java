/*
 * Records that the JDK's native imaging path failed, and logs the failure together with the useLib
 * flag of sun.awt.image.ImagingLib, read by reflection. reportFailure sets a process-wide flag
 * that isFallbackUsed reports; nothing here resets it.
 */
package com.alvero.ui;

import com.alvero.util.Logger2.Diagnostics;
import com.alvero.util.Logger2.Log;
import com.alvero.util.FieldAccessor;

import org.jetbrains.annotations.NotNull;

public class ImagingLibFallback
{
    private static boolean fallbackUsed;

    public static void reportFailure(@NotNull Throwable e)
    {
        fallbackUsed = true;
        String useLib;
        try {
            FieldAccessor accessor = new FieldAccessor(Class.forName("sun.awt.image.ImagingLib"), "useLib");
            useLib = String.valueOf(accessor.get(null));
        }
        catch (Throwable th) {
            useLib = "exception happened: " + Diagnostics.describe(th);
        }
        String message = "ImagingLib failed - drawing should fall back to workarounds:\n" +
                "\tImagingLib.useLib status: " + useLib;
        Log.error(message, e);
    }

    public static boolean isFallbackUsed()
    {
        return fallbackUsed;
    }
}
