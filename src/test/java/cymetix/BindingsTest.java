/*
 * Pure JVM tests of the binding classes' value semantics, where equals, hashCode and toString go
 * through the native getters. Two NetInterfaces built the same way are equal; changing any one
 * field breaks equality, and giving both empty NetAddrs restores it. addFlag takes
 * NetFlagMulticast but throws for the next value. assertComparesFields runs the same check over
 * each httpclient options class, one setter at a time.
 */
package cymetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;

import httpclient.Cmd;
import httpclient.DeleteOldFileOptions;
import httpclient.DownloadOptions;
import httpclient.GetNetifOptions;
import httpclient.HttpOptions;
import httpclient.InitHttpOptions;
import httpclient.SetGCOptions;
import httpclient.SetTimeoutOptions;

public class BindingsTest {

    /**
     * Addrs is left unset, which toString prints as null.
     */
    private static NetInterface wlan0() {
        NetInterface iface = new NetInterface();
        iface.setIndex(2);
        iface.setMTU(1500);
        iface.setName("wlan0");
        return iface;
    }

    @Test
    public void netInterfaceComparesIndexMtuNameAndAddrs() {
        NetInterface a = wlan0();
        NetInterface b = wlan0();
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals("NetInterface{Index:2,MTU:1500,Name:wlan0,Addrs:null,}", a.toString());

        b.setIndex(3);
        assertNotEquals(a, b);
        b = wlan0();
        b.setMTU(1400);
        assertNotEquals(a, b);
        b = wlan0();
        b.setName("eth0");
        assertNotEquals(a, b);

        b = wlan0();
        // Unset Addrs differs from an empty NetAddrs, yet NetAddrs from the constructor and from
        // Cymetix.newNetAddrs compare equal.
        b.setAddrs(new NetAddrs());
        assertNotEquals(a, b);
        a.setAddrs(Cymetix.newNetAddrs());
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertEquals("NetInterface{Index:2,MTU:1500,Name:wlan0,Addrs:NetAddrs{},}", a.toString());
    }

    @Test
    public void addFlagRefusesAnUnknownFlag() throws Exception {
        NetInterface iface = new NetInterface();
        iface.addFlag(Cymetix.NetFlagMulticast);
        // One past NetFlagMulticast is refused, so addFlag checks its argument rather than storing
        // any number.
        assertThrows(Exception.class, () -> iface.addFlag(Cymetix.NetFlagMulticast + 1));
    }

    @SafeVarargs
    private static <T> void assertComparesFields(Supplier<T> create, Consumer<T>... setters) {
        assertEquals(create.get(), create.get());
        for (Consumer<T> set : setters) {
            T a = create.get();
            T b = create.get();
            set.accept(b);
            assertNotEquals(a, b);
            set.accept(a);
            assertEquals(a, b);
            assertEquals(a.hashCode(), b.hashCode());
        }
    }

    @Test
    public void httpclientOptionsAreEqualByEveryField() {
        // Every field of each options class gets its own setter, so a field left out of equals
        // fails the check.
        assertComparesFields(Cmd::new, o -> o.setCmd(1), o -> o.setOptions("{}"));
        assertComparesFields(DeleteOldFileOptions::new, o -> o.setDataDir("/data"));
        assertComparesFields(DownloadOptions::new, o -> o.setSavePath("/tmp/a"), o -> o.setForceDownload(true));
        assertComparesFields(GetNetifOptions::new, o -> o.setDataDir("/data"));
        assertComparesFields(HttpOptions::new, o -> o.setTimeout(30));
        assertComparesFields(InitHttpOptions::new, o -> o.setWebApiRoot("http://127.0.0.1/"),
                o -> o.setDataDir("/data"), o -> o.setTimeout(30));
        assertComparesFields(SetGCOptions::new, o -> o.setMemory(64), o -> o.setCore(4), o -> o.setGCPercent(50));
        assertComparesFields(SetTimeoutOptions::new, o -> o.setDialTimeout(5), o -> o.setDNSQueryTimeout(2));
    }
}
