/*
 * A single writable static locale shared process-wide; JniTest swaps and restores it.
 */
package app.tunnel.core;

import java.util.Locale;

/**
 * The locale that VpnConfig formats numbers with.
 */
public class LocaleHolder {
    public static Locale locale = Locale.US;
}
