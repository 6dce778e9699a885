/*
 * Supplies the configured user name and password when the JVM asks for proxy credentials; server
 * requests, or settings with authentication off, get null.
 */
package com.alvero.proxy;

import com.alvero.remote.Credentials;
import com.alvero.util.StringUtils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class ProxyAuthenticator extends Authenticator {

    @NotNull
    private final ProxySettings settings;

    public ProxyAuthenticator(@NotNull ProxySettings settings) {
        this.settings = settings;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() == Authenticator.RequestorType.PROXY && settings.isUseAuth()) {
            Credentials credentials = settings.getPasswordParams();
            byte[] passwordBytes = credentials.getPassword();
            try {
                return new PasswordAuthentication(
                    credentials.getUser(),
                    StringUtils.bytesToString(passwordBytes).toCharArray()
                );
            } finally {
                // Zeroes the bytes returned by getPassword once they have been turned into chars,
                // also when the conversion throws.
                Arrays.fill(passwordBytes, (byte) 0);
            }
        } else {
            return null;
        }
    }
}
