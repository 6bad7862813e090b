package com.keenvision.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.widget.FrameLayout;

import app.util.CertificateStore;
import app.util.ModelChecker;
import com.keenvision.kvconnect.KvReceiverService;
import status.AppStatus;
import video.RemoteTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    /**
     * A Base64 DER certificate that is not part of the example bundle; the trust check below must
     * reject it.
     */
    private static final String OTHER = "MIIBhzCCAS2gAwIBAgIUbGO7s0xZ7F428JaRP5nqZ1qCIocwCgYIKoZIzj0EAwIwGTEXMBUGA1UEAwwOYy5leGFtcGxlLnRlc3QwHhcNMjYxMjE2MTI0MTM3WhcNMzYxMjEzMTI0MTM3WjAZMRcwFQYDVQQDDA5jLmV4YW1wbGUudGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHBzwIAOLAMKNT/lkQQuzPkpUCJxLK029ITfqm+7ln0tFjiDcdwbxLPJwhaXsq18US1qhgvVmyryywjSsTg/QROjUzBRMB0GA1UdDgQWBBSa47f2/350Qi2kZquUIAq4k1zTPzAfBgNVHSMEGDAWgBSa47f2/350Qi2kZquUIAq4k1zTPzAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIEifZQhK27OzxgCovTQWrHub9GbXkpMFk/OMVqNk7F3vAiEAluAx0jjWvMrJYna8w8cq0VsS1Jn8J7qgaKf9ayxC2lk=";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private int count22(AppHost host) {
        int n = 0;
        for (KvReceiverService.Entry entry : host.receiver.received) {
            n += entry.what == 22 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void certificateBundleGivesTrustAndPemFiles() throws Exception {
        KvReceiverService receiver = new KvReceiverService();
        receiver.certificates = new File("stubs/example/certs");
        Bundle tca = receiver.certificateBundle();
        File dir = folder.newFolder("certs");
        // A .pem present before the load must not survive it: afterwards only 1.pem and 2.pem are
        // listed.
        File stray = new File(dir, "3.pem");
        Files.write(stray.toPath(), new byte[] {1});
        CertificateStore.instance.directory = dir.getPath();
        CertificateStore.load(tca);

        X509Certificate a = certificate(tca.getByteArray("a.der"));
        X509Certificate b = certificate(tca.getByteArray("b.der"));
        // Each bundled certificate is accepted as a one-element chain; a CertificateException from
        // either check would fail the test.
        CertificateStore.instance.trustManager.checkServerTrusted(new X509Certificate[] {a}, "ECDHE_ECDSA");
        CertificateStore.instance.trustManager.checkServerTrusted(new X509Certificate[] {b}, "ECDHE_ECDSA");
        try {
            CertificateStore.instance.trustManager.checkServerTrusted(
                    new X509Certificate[] {certificate(Base64.getDecoder().decode(OTHER))}, "ECDHE_ECDSA");
            fail("a certificate outside the bundle is trusted");
        } catch (CertificateException expected) {
        }
        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("1.pem", "2.pem"), Arrays.asList(names));
        Set<X509Certificate> written = new HashSet<X509Certificate>();
        for (String name : names) {
            // Every file is read as ASCII and must be one whole PEM block with nothing after the
            // end line; parsing each back gives the set compared with a and b.
            String pem = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.US_ASCII);
            assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----") && pem.endsWith("-----END CERTIFICATE-----"));
            written.add(certificate(pem.getBytes(StandardCharsets.US_ASCII)));
        }
        assertEquals(new HashSet<X509Certificate>(Arrays.asList(a, b)), written);

        // Backdating both files and then loading the same bundle again checks that unchanged files
        // are not rewritten, since a rewrite would move lastModified off 1000000.
        new File(dir, "1.pem").setLastModified(1000000L);
        new File(dir, "2.pem").setLastModified(1000000L);
        CertificateStore.load(tca);
        assertEquals(1000000L, new File(dir, "1.pem").lastModified());
        assertEquals(1000000L, new File(dir, "2.pem").lastModified());
    }

    @Test
    public void decoderFailureOnListedModelTearsDown() {
        ShadowBuild.setModel("ITMS-KV11");
        AppHost host = new AppHost(folder.getRoot());
        MainActivity activity = host.launch();
        // The line goes straight to the listener that launch installed for this model, and settle
        // lets whatever it queued on the main looper run.
        ModelChecker.instance.activeListener.onLine("libvlc decoder: failed to create video output");
        host.settle();
        assertNull(activity.playerView);
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.mainlayout)).getChildCount());
        assertEquals(100, AppStatus.INSTANCE.state);
        assertEquals(1, count22(host));
    }

    @Test
    public void otherModelsStartNoWatch() {
        new AppHost(folder.getRoot()).launch();
        // With Robolectric's default model no listener is installed at all.
        assertNull(ModelChecker.instance.activeListener);
    }

    @Test
    public void slowReleaseReportsOnlyThroughBridge() {
        AppHost host = new AppHost(folder.getRoot());
        MainActivity activity = host.launch();
        new RemoteTask().run();
        host.settle();
        assertEquals(1, count22(host));
        // Without the bridge a second RemoteTask run adds no report, so the count stays at one.
        activity.serviceBridge = null;
        new RemoteTask().run();
        host.settle();
        assertEquals(1, count22(host));
    }
}
