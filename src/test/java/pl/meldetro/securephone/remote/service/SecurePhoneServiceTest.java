package pl.meldetro.securephone.remote.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;

import pl.meldetro.contrib.bc.selector.EmailCertSelector;
import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteCertStore;
import pl.meldetro.securephone.remote.filter.SignerIdFilterInfo;
import pl.meldetro.securephone.remote.smimelib.RemoteOthersCertStoreWrapper;

@RunWith(RobolectricTestRunner.class)
public class SecurePhoneServiceTest {

    @Test
    public void mailSideBindsTheServiceAndItsCertificateChecksGoThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(SecurePhoneService.class.getName()).setComponent(new ComponentName(app, SecurePhoneService.class));
        IBinder endpoint = Robolectric.buildService(SecurePhoneService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), endpoint);

        RemoteAndroidConfigurationProvider provider = new RemoteAndroidConfigurationProvider(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(provider.isClientConnected());
        for (int i = 0; i < 100 && !(provider.getCertificateChecker() instanceof RemoteOthersCertStoreWrapper); i++) {
            Thread.sleep(100);
        }

        X509CertificateHolder ann = new X509CertificateHolder(certificate("ann@example.com", 7));
        provider.getCertificateChecker().addCertificate(ann);
        assertEquals(1, provider.getCertificateChecker().findCertificates(new EmailCertSelector("Ann@Example.com")).size());
        assertEquals(0, provider.getCertificateChecker().findCertificates(new EmailCertSelector("bob@example.com")).size());
        assertFalse(provider.getLicenseHandler().isValid());
    }

    @Test
    public void callsThroughTheProxyCarryFiltersResultsAndErrors() throws Exception {
        Intent intent = new Intent(SecurePhoneService.class.getName());
        SecurePhoneEndpoint endpoint = (SecurePhoneEndpoint) Robolectric.buildService(SecurePhoneService.class, intent).create().get().onBind(intent);
        final IRemoteCertStore.Stub local = (IRemoteCertStore.Stub) endpoint.getOthersCertStore();
        IRemoteCertStore proxy = IRemoteCertStore.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.onTransact(code, data, reply, flags);
            }
        });
        byte[] ann = certificate("ann@example.com", 7);
        X509CertificateHolder holder = new X509CertificateHolder(ann);
        ExceptionInfo exceptionInfo = new ExceptionInfo();
        proxy.addCertificate(ann, exceptionInfo);
        proxy.addCertificate(certificate("bob@example.com", 8), exceptionInfo);

        List found = proxy.listCertificates(new SignerIdFilterInfo(BigInteger.valueOf(7).toByteArray(), holder.getIssuer().getEncoded()), exceptionInfo);
        assertEquals(1, found.size());
        assertArrayEquals(ann, (byte[]) found.get(0));

        proxy.addCertificate(new byte[] {1, 2, 3}, exceptionInfo);
        assertTrue(exceptionInfo.isError());
        assertTrue(exceptionInfo.getCause() instanceof java.io.IOException);
    }

    private static byte[] certificate(String email, long serial) throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Test,E=" + email);
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial), new Date(now - 60000), new Date(now + 86400000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
    }
}
