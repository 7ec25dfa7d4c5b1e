// Stand-in for Android's ParcelFileDescriptor.detachFd() under Robolectric: hands out the real
// descriptor and keeps its file open for whoever took it.
package com.brivebex.speedup.shadows;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /** Never collected, so that no cleaner closes a descriptor that now belongs to the caller. */
    private static final List<ShadowParcelFileDescriptor> DETACHED = new ArrayList<>();

    /**
     * Unlike Android, nothing is detached here: this object keeps the descriptor, and each call
     * adds it to DETACHED again.
     */
    @Implementation
    protected int detachFd() {
        DETACHED.add(this);
        return getFd();
    }
}
