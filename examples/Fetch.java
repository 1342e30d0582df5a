// The library's example, outside Android: fetches an address through the core's HTTP client,
// then checks that a server takes TCP connections. The README says how to run it.
import httpclient.Httpclient;
import shadowsocks.Shadowsocks;

/**
 * Expects the address in args[0], then host and port; a non-numeric port throws
 * NumberFormatException before any check runs.
 */
public class Fetch {
    public static void main(String[] args) throws Exception {
        System.out.println(Httpclient.httpReqSync(args[0]));
        Shadowsocks.checkServerReachable(args[1], Long.parseLong(args[2]));
        // Printed only when the check returned; CoreTest shows a refused port throws instead.
        System.out.println(args[1] + ":" + args[2] + " is reachable");
    }
}
