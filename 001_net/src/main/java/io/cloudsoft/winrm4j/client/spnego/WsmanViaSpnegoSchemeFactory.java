/*
 * Factory that gives HttpClient a WsmanViaSpnegoScheme for each SPNEGO authentication, passing on
 * this factory's port-stripping and canonical-hostname settings.
 */
package io.cloudsoft.winrm4j.client.spnego;

import org.apache.http.auth.AuthScheme;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.protocol.HttpContext;

public class WsmanViaSpnegoSchemeFactory extends SPNegoSchemeFactory {
    public WsmanViaSpnegoSchemeFactory() {
        // Both flags are true: the port is stripped and the canonical host name is used when
        // building the service principal.
        super(true, true);
    }
    
    @Override
    public AuthScheme create(final HttpContext context) {
        return new WsmanViaSpnegoScheme(isStripPort(), isUseCanonicalHostname());
    }
}
