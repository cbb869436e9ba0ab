/*
 * Runs each test in Robolectric's sandbox, but first replaces Smack's DNS resolver with
 * JvmResolver, which never returns SRV records. beforeTest must reach JvmResolver through the
 * sandbox, because the app's Smack classes are loaded there. It must also call install before the
 * superclass's beforeTest, which sets up the application. That way, whatever connection the app
 * starts already uses the replacement resolver.
 */
package com.renbefen.icp.start;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.minidns.dnsname.DnsName;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * The app's host: Robolectric, with Smack resolving names through the JVM's lookup (this machine's
 * hosts file), as Android's own resolver would on a device, before the app starts. Smack's resolver
 * would ask name servers that this machine does not have.
 */
public class HostRunner extends RobolectricTestRunner
{
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Invokes install reflectively on the sandbox's own copy of JvmResolver. That copy sets
        // the resolver in the DNSUtil the app actually uses. A direct call would change the
        // runner's copy of DNSUtil, which the sandboxed app never sees.
        sandbox.bootstrappedClass(JvmResolver.class).getMethod("install").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    public static class JvmResolver extends DNSResolver
    {
        public JvmResolver() {
            // Passes false to DNSResolver, so this resolver does not claim DNSSEC support.
            super(false);
        }

        public static void install() {
            // After Smack's configuration has loaded, which sets a resolver of its own
            SmackConfiguration.getVersion();
            DNSUtil.setDNSResolver(new JvmResolver());
        }

        @Override
        protected List<SRVRecord> lookupSRVRecords0(DnsName name, List<HostAddress> failedAddresses, ConnectionConfiguration.DnssecMode dnssecMode) {
            return new ArrayList<>();
        }
    }
}
