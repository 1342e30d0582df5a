// Stand-in for the TUN device under Robolectric, which has none: VpnService.Builder.establish()
// gives /dev/null in its place. Registered in src/test/resources/robolectric.properties.
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Never null here, unlike Android's establish when the VPN is unprepared.
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
