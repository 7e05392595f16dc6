package app.dorlanex.launcher

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * Robolectric's ParcelFileDescriptor cannot detach its descriptor (the libcore call it makes is
 * missing on the JVM). This one hands over the open file's descriptor number as Android does, and
 * keeps the file open here for good, so that the JVM never closes a number that the engine owns.
 */
@Implements(ParcelFileDescriptor::class)
class DetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int = fd.also { detached += this }

    private companion object {
        val detached = mutableListOf<DetachableParcelFileDescriptor>()
    }
}
