package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.K9;
import com.melletix.k9.mail.exchange.mdm.ExchangeDeviceAdminManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a Provision response: the policy's status and key, whether the server asks for a remote
 * wipe, and whether the policies sent can be kept on this device (a required device password
 * needs the device administrator).
 */
public class ProvisionParser extends Parser {

    private String policyKey;
    private boolean remoteWipe;
    private boolean passwordRequired;

    public ProvisionParser(InputStream in) throws IOException {
        super(in);
    }

    /** True when the response holds a policy key or a remote wipe request. */
    @Override
    public boolean parse() throws IOException {
        if (nextTag(0) != 901) {
            throw new EasParserException();
        }
        while (nextTag(901) != END) {
            if (tag == 907) {
                int provisionStatus = getValueInt();
                if (provisionStatus != 1) {
                    handleStatus(provisionStatus);
                }
            } else if (tag == 902) {
                while (nextTag(902) != END) {
                    if (tag == 903) {
                        parsePolicy();
                    } else {
                        skipTag();
                    }
                }
            } else if (tag == 908) {
                remoteWipe = true;
                skipTag();
            } else {
                skipTag();
            }
        }
        return policyKey != null || remoteWipe;
    }

    private void parsePolicy() throws IOException {
        while (nextTag(903) != END) {
            if (tag == 907) {
                handleStatus(getValueInt());
            } else if (tag == 905) {
                policyKey = getValue();
            } else if (tag == 906) {
                while (nextTag(906) != END) {
                    if (tag == 909) {
                        while (nextTag(909) != END) {
                            if (tag == 910) {
                                passwordRequired = "1".equals(getValue());
                            } else {
                                skipTag();
                            }
                        }
                    } else {
                        skipTag();
                    }
                }
            } else {
                skipTag();
            }
        }
    }

    public String getPolicyKey() {
        return policyKey;
    }

    public boolean isRemoteWipe() {
        return remoteWipe;
    }

    public boolean isPolicySupported() {
        return !passwordRequired || ExchangeDeviceAdminManager.isAdminActive(K9.app);
    }
}
