/*
 * Checks applyConfig against a real VpnService.Builder under Robolectric, reading the builder's
 * private address and route lists by reflection.
 */
package com.brivebex.speedup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.VpnService;

import app.tunnel.core.VpnConfig;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BoostServiceTest {
    private final BoostService service = Robolectric.buildService(BoostService.class).create().get();

    private String addressAfter(int expectedCode, String address, String subnet) throws IOException {
        VpnService.Builder builder = service.new Builder();
        assertEquals(expectedCode, BoostService.applyConfig(builder, new VpnConfig(address, subnet, "10.9.0.1", 1400)));
        List<?> addresses = ReflectionHelpers.getField(builder, "mAddresses");
        return addresses.toString() + ReflectionHelpers.getField(builder, "mRoutes").toString().contains("0.0.0.0/0");
    }

    @Test
    public void applyConfigAddsTheAddressWithTheMaskPrefixAndTheDefaultRoute() throws IOException {
        assertEquals("[10.9.8.7/20]true", addressAfter(0, "10.9.8.7", "255.255.240.0"));
        assertEquals("[10.9.8.7/32]true", addressAfter(0, "10.9.8.7", null));
        assertEquals("[]false", addressAfter(BoostService.ERROR_BAD_SUBNET, "10.9.8.7", "255.0.255.0"));
        for (String bad : new String[] {"10.9.8", "10.9.8.256", "a.b.c.d"}) {
            // A three-part address, a part over 255 and non-numeric parts all throw
            // UnknownHostException, which is caught here as IOException.
            assertThrows(bad, IOException.class, () -> addressAfter(0, bad, "255.255.255.0"));
        }
    }
}
