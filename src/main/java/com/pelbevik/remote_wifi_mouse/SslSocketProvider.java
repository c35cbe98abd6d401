/*
 * Builds the SSLSocketFactory used by the HTTPS tasks. Below Android N it accepts only server
 * chains that lead to the single CA certificate in the raw resource letsencryptr3. From N on it
 * uses the platform's default trust managers. On either path, an exception is printed and the
 * method returns null.
 */
package com.pelbevik.remote_wifi_mouse;

import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslSocketProvider {

    public SSLSocketFactory createSocketFactory() {
        // Before N, a custom trust store holding just the bundled certificate is built.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                Context context = App.getInstance();
                // The application instance from App.getInstance supplies the resources, so this
                // works without a caller-provided Context.
                InputStream caInput = context.getResources().openRawResource(R.raw.letsencryptr3);

                final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                final X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(caInput);

                final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

                final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null) creates an empty in-memory key store; the store must be loaded before
                // setCertificateEntry.
                keyStore.load(null);
                keyStore.setCertificateEntry("caCert", certificate);

                // The trust managers from this factory check server chains only against the one
                // "caCert" entry.
                trustManagerFactory.init(keyStore);


                // Create an SSLContext that uses our TrustManager
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null random
                // source selects the default.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

                return sslContext.getSocketFactory();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached only when an exception was caught above.
            return null;

        } else {

            try {
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null trust managers select the system's default trust store.
                sslContext.init(null, null, new SecureRandom());
                return sslContext.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            } catch (KeyManagementException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

}
