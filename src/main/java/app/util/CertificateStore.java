/*
 * Builds a trust manager from certificates passed in a Bundle and mirrors them as numbered PEM
 * files in a directory. loadFromBundle parses each entry into a BKS key store, replaces the shared
 * trustManager, and then calls writeCertificates. writeCertificates deletes every file not named
 * 1.pem to N.pem and rewrites only files whose text changed. It runs a root "sync" only when
 * something was written. directory must be set before loading, or the write step throws and the
 * files are not updated.
 */
package app.util;

import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import player.RootAccess;

public final class CertificateStore {
    /**
     * Shared instance that the static load method works on.
     */
    public static final CertificateStore instance = new CertificateStore();
    /**
     * Volatile so other threads see a newly built manager; it keeps its old value when a load
     * fails before the manager is built.
     */
    public volatile X509TrustManager trustManager;
    public String directory;

    public CertificateStore() {
    }

    /**
     * Returns true only if the file and every child were deleted; the recursive call comes before
     * && so every child is still tried after a failure.
     */
    public static boolean deleteRecursive(File file) {
        boolean deleted = true;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleted = deleteRecursive(child) && deleted;
            }
        }
        return file.delete() && deleted;
    }

    /**
     * Returns the first X509TrustManager from a default-algorithm factory initialised with the
     * store, and throws if none is offered.
     */
    public static X509TrustManager createTrustManager(KeyStore store) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        TrustManager[] managers = factory.getTrustManagers();
        for (int i = 0; i < managers.length; i++) {
            TrustManager manager = managers[i];
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new NoSuchAlgorithmException("Not found X509TrustManager");
    }

    public static synchronized void load(Bundle bundle) {
        instance.loadFromBundle(bundle);
    }

    /**
     * Each bundle key becomes an alias and its value must be a byte[] certificate; any bad cast,
     * parse or write error is swallowed.
     */
    public final synchronized void loadFromBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.size();
        }
        if (bundle == null) {
            return;
        }
        try {
            KeyStore ks = KeyStore.getInstance("BKS");
            // Loading from a null stream creates an empty key store, so only the bundle's entries
            // end up in it.
            ks.load(null, null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (String alias : bundle.keySet()) {
                Object encoded = bundle.get(alias);
                ks.setCertificateEntry(alias, factory.generateCertificate(new ByteArrayInputStream((byte[]) encoded)));
            }
            X509TrustManager manager = createTrustManager(ks);
            if (manager != null) {
                this.trustManager = manager;
            }
            // The trust manager is already replaced here, so a failed write still leaves the new
            // certificates in force.
            writeCertificates(ks);
        } catch (Exception e) {
        }
    }

    public final void writeCertificates(KeyStore ks) throws IOException, KeyStoreException, CertificateEncodingException {
        // A plain file at the directory path is deleted so a directory can be created there.
        File dir = new File(this.directory);
        if (!dir.isDirectory()) {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdir();
        }
        int total = ks.size();
        boolean changed = false;
        // Keep only files named 1.pem .. N.pem for the N certificates in the store.
        for (File f : dir.listFiles()) {
            boolean delete = false;
            // Splits on a literal dot: "3.pem" gives ["3","pem"] and is kept; "a.b.pem" gives
            // three parts and is deleted.
            String[] nameBits = f.getName().split("\\Q.\\E");
            if (nameBits.length != 2 || !nameBits[1].equals("pem")) {
                delete = true;
            }
            if (!delete) {
                try {
                    int index = Integer.parseInt(nameBits[0]);
                    // With 2 certificates, 1.pem and 2.pem are kept and 0.pem, 3.pem or x.pem are
                    // deleted.
                    if (index > 0 && index <= total) {
                        delete = false;
                    } else {
                        delete = true;
                    }
                } catch (Exception e) {
                    delete = true;
                }
            }
            if (delete) {
                deleteRecursive(f);
            }
        }
        // Files are numbered in the order the key store lists its aliases.
        int i = 1;
        Enumeration<String> iter = ks.aliases();
        while (iter.hasMoreElements()) {
            Certificate cert = ks.getCertificate(iter.nextElement());
            // Base64 flag 0 inserts line breaks and ends with a newline, so the END marker sits on
            // its own line.
            String contents = "-----BEGIN CERTIFICATE-----" + System.getProperty("line.separator") + new String(Base64.encode(cert.getEncoded(), 0)) + "-----END CERTIFICATE-----";
            boolean found = false;
            File f = new File(dir, String.valueOf(i) + ".pem");
            Charset charset = StandardCharsets.US_ASCII;
            String existing = null;
            // A missing or unreadable file leaves existing null, so the certificate is written.
            try (InputStream in = new FileInputStream(f)) {
                int length = (int) f.length();
                byte[] bytes = new byte[length];
                int offset = 0;
                while (offset < length) {
                    int read = in.read(bytes, offset, length - offset);
                    if (read == -1) {
                        break;
                    }
                    offset += read;
                }
                existing = new String(bytes, charset);
            } catch (Exception e) {
            }
            // An unchanged file is not rewritten, which keeps changed false and skips the sync.
            if (contents.equals(existing)) {
                found = true;
            }
            if (!found) {
                changed = true;
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    fos.write(contents.getBytes(StandardCharsets.US_ASCII));
                } finally {
                    fos.close();
                }
            }
            i++;
        }
        // Sync errors are ignored; the call is serialised on the RootAccess class lock.
        if (changed) {
            Boolean hasRoot = RootAccess.gotRoot;
            synchronized (RootAccess.class) {
                try {
                    RootAccess.exec("sync", false);
                } catch (Exception e) {
                }
            }
        }
    }
}
