/*
 * Sets up a software slot and gets a certificate for it. On creation it picks the first software
 * slot with no certificate, or finishes at once when there is none. On Next it checks the e-mail
 * address and the slot password fields. A background thread then generates an RSA key pair, sends
 * a signed PKCS#10 request for the address to the certificate server, and stores the returned
 * certificate with the private key under the password. Success finishes the screen; failure shows
 * the error and re-enables Next.
 */
package pl.meldetro.securephone.android.activity.wizard.csr;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlotProtectionParameters;
import pl.meldetro.smimelib.network.HttpResponse2;
import pl.meldetro.smimelib.util.EmailValidator;
import pl.meldetro.smimelib.util.RequestErrorChecker;

/**
 * The new slot screen (SecurePhoneHelper.createAddNewSlotIntent): the first software slot holding
 * no certificate is set up with a password, gets a new RSA key, and its certificate is requested
 * from the certificate server for the e-mail address (a PKCS#10 request); the issued certificate
 * goes into the slot with its key, kept under the password.
 */
public class AddNewSlotActivity extends MESherlockFragmentActivity implements View.OnClickListener {

    /**
     * The slot chosen in onCreate; it is non-null whenever the layout and click handler exist.
     */
    private SlotKeystore keystore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loop keeps running after a match, but the null check keeps only the first qualifying
        // slot. A null initialization state means the slot holds no certificate yet.
        for (SlotKeystore candidate : SmimeLibrary.getKeyStoreManager().getKeystores()) {
            try {
                if (keystore == null && candidate.getSlot() instanceof SoftwareSlot && candidate.getInitializationState() == null) {
                    keystore = candidate;
                }
            } catch (Exception e) {
                // an unreadable slot is not offered
            }
        }
        // Returning before setContentView means the Next button is never wired up on a screen that
        // is about to close.
        if (keystore == null) {
            Toast.makeText(this, R.string.add_new_slot_no_empty_slot, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.add_new_slot_activity);
        ((EditText) findViewById(R.id.editText1)).setText(getIntent().getStringExtra("email_address"));
        ((SlotInitializationView) findViewById(R.id.add_new_slot_fields)).setKeystore(keystore);
        findViewById(R.id.next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        EditText emailField = (EditText) findViewById(R.id.editText1);
        final String email = emailField.getText().toString().trim();
        // An invalid address puts the error on the field itself, and nothing further is checked or
        // sent.
        if (!EmailValidator.isValidEmail(email)) {
            emailField.setError(getString(R.string.add_new_slot_invalid_email));
            return;
        }
        // The view returns null after showing its own error on the failing field. The cast holds
        // because the view was configured for a software slot in onCreate.
        final SoftwareSlotProtectionParameters parameters = (SoftwareSlotProtectionParameters)
                ((SlotInitializationView) findViewById(R.id.add_new_slot_fields)).getValidParameters();
        if (parameters == null) {
            return;
        }
        // Disabling Next keeps a second tap from starting another key generation and request while
        // one is running. It is re-enabled only on failure, because success closes the screen.
        v.setEnabled(false);
        // Key generation and the network call run on a plain thread; every UI change goes back
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request(email, parameters.getPassword());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The exception's message is put into the failure string, so a null
                            // message appears as "null".
                            Toast.makeText(AddNewSlotActivity.this, getString(R.string.add_new_slot_failed, e.getMessage()),
                                    Toast.LENGTH_LONG).show();
                            findViewById(R.id.next).setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Throws on any failure of key generation, the request or storing the key, and the caller
     * reports it; the slot is changed only after a certificate has been parsed.
     */
    private void request(String email, String password) throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // Uses public exponent 65537, a 2048-bit modulus and a prime-test certainty of 80 for the
        // new key pair.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 80));
        AsymmetricCipherKeyPair keys = generator.generateKeyPair();
        AlgorithmIdentifier signature = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
        // The subject puts the address in both CN and EmailAddress. The request is signed
        // SHA256withRSA with the new private key, so it carries proof of possession of the key it
        // asks to certify.
        byte[] csr = new PKCS10CertificationRequestBuilder(
                new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, email).addRDN(BCStyle.EmailAddress, email).build(),
                SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keys.getPublic()))
                .build(new BcRSAContentSignerBuilder(signature, new DefaultDigestAlgorithmIdentifierFinder().find(signature))
                        .build(keys.getPrivate())).getEncoded();
        // The form carries the trimmed address and the DER request as a Base64 string.
        Hashtable data = new Hashtable();
        data.put("email", email);
        data.put("csr", Base64.toBase64String(csr));
        HttpResponse2 response = SmimeLibrary.getSmimeConfig().createRequest("certs.example",
                "/CertEnrollmentService2/cert/request", data, true, 8443);
        // Only a 200 status skips RequestErrorChecker. Otherwise, once the checker returns, the
        // body is still Base64-decoded and parsed as a DER X.509 certificate.
        if (response.getStatusCode() != 200) {
            RequestErrorChecker.checkResponse(response);
        }
        ((SoftwareSlot) keystore.getSlot()).setKey(new X509CertificateHolder(Base64.decode(response.getBody())), keys.getPrivate(), password);
    }
}
