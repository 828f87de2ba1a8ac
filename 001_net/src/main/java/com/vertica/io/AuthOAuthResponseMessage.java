/*
 * Parses the body of an OAuth authentication message from the stream, reading only the fields that
 * the negotiated protocol version defines. The version must be set before buildMessage runs; the
 * protected constructor leaves it at 0, so any non-empty body then throws.
 */
package com.vertica.io;

import com.vertica.util.ProtocolUtils;

import java.io.IOException;

public final class AuthOAuthResponseMessage extends ResponseMessage {

    int protocolVersion;
    String authUrl;
    String tokenUrl;
    String clientId;
    String scope;
    String validateHostname;

    protected AuthOAuthResponseMessage(VStream stream) {
        super(stream);
    }

    public AuthOAuthResponseMessage(VStream stream, int protocolVersion) {
        super(stream);
        this.protocolVersion = protocolVersion;
    }

    @Override
    protected void buildMessage(int length) throws IOException {
        // protocolStrToInt packs major and minor as (major << 16) | minor, so "3.15" is 196623 and
        // "3.16" is 196624; the fields must be read in exactly this order.
        if (protocolVersion >= ProtocolUtils.protocolStrToInt("3.15")) {
            authUrl = m_vStream.ReceiveString();
            tokenUrl = m_vStream.ReceiveString();
            clientId = m_vStream.ReceiveString();
            if (protocolVersion >= ProtocolUtils.protocolStrToInt("3.16")) {
                scope = m_vStream.ReceiveString();
                validateHostname = m_vStream.ReceiveString();
            }
        } else if (length != 0) {
            // We shouldn't have gotten an OAuth message if the protocol is prior to 3.15
            throw new IOException("Protocol Error. Received more data than expected.");
        }
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthOAuth;
    }

    /**
     * Each getter returns null when the protocol version was too old for that field to be read.
     */
    public String getAuthUrl() { return authUrl; }
    public String getTokenUrl() { return tokenUrl; }
    public String getClientId() { return clientId; }
    public String getScope() { return scope; }
    public String getValidateHostname() { return validateHostname; }
}
