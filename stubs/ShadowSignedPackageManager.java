// Stand-in for two answers of the device's package manager that Robolectric can't give: the signing
// certificates of an APK (its v1 signature, read with JarFile) and those of the installed app (the
// stand-in release key in stubs/release.p12). The rest is Robolectric's own package manager.
// Registered for every Robolectric run in robolectric.properties.

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public final class ShadowSignedPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // Robolectric parses the archive only without GET_SIGNATURES.
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        // As on a device, every entry outside META-INF must be signed by the same signers.
        try (JarFile archive = new JarFile(archiveFilePath, true)) {
            Signature[] signed = null;
            for (JarEntry entry : Collections.list(archive.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The signers of an entry are known once it has been read to its end.
                try (InputStream in = archive.getInputStream(entry)) { in.readAllBytes(); }
                Signature[] signatures = signatures(entry.getCodeSigners());
                if (signatures == null || signed != null && !Arrays.equals(signed, signatures)) return null;
                signed = signatures;
            }
            info.signatures = signed;
            return info;
        } catch (IOException | SecurityException exception) { return null; }
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            char[] password = "stand-in".toCharArray();
            try (InputStream in = Files.newInputStream(Path.of("stubs/release.p12"))) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(in, password);
                // Gives the certificate in stubs/release.p12 for this app, whatever signed it; a
                // device reports the installed app's own signing certificate and doesn't throw
                // when a key file is unreadable.
                info.signatures = new Signature[] {new Signature(keys.getCertificate("release").getEncoded())};
            } catch (IOException | GeneralSecurityException exception) { throw new IllegalStateException(exception); }
        }
        return info;
    }

    private static Signature[] signatures(CodeSigner[] signers) {
        if (signers == null) return null;
        Signature[] signatures = new Signature[signers.length];
        for (int i = 0; i < signers.length; i++) {
            try { signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded()); }
            catch (GeneralSecurityException exception) { return null; }
        }
        return signatures;
    }
}
