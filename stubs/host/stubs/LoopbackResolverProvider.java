// Stand-in name service: with -Dstubs.hosts=ADDR every host name resolves to ADDR (the stand-in servers); otherwise the built-in resolver answers.
package stubs;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.spi.InetAddressResolver;
import java.net.spi.InetAddressResolverProvider;
import java.util.stream.Stream;

public class LoopbackResolverProvider extends InetAddressResolverProvider {

    @Override
    public InetAddressResolver get(Configuration configuration) {
        final InetAddressResolver builtin = configuration.builtinResolver();
        final String addr = System.getProperty("stubs.hosts");
        if (addr == null || addr.isEmpty()) {
            return builtin;
        }
        return new InetAddressResolver() {
            // Ignores lookupPolicy; the built-in resolver honours the address family asked for.
            @Override
            public Stream<InetAddress> lookupByName(String host, LookupPolicy lookupPolicy) throws UnknownHostException {
                // A literal address is parsed without any resolver.
                return Stream.of(InetAddress.getByAddress(host, InetAddress.getByName(addr).getAddress()));
            }

            @Override
            public String lookupByAddress(byte[] address) throws UnknownHostException {
                return builtin.lookupByAddress(address);
            }
        };
    }

    @Override
    public String name() {
        return "stubs.hosts";
    }
}
