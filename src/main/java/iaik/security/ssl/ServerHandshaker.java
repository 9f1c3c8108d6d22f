/*
 * Runs the server side of an SSL/TLS handshake as a state machine keyed on handshakeState.
 * receiveHandshakeMessages parses the ClientHello, and handleClientHello selects the protocol
 * version and either resumes a session (by session ID or encrypted ticket) or creates a new one.
 * sendHandshakeMessages then picks the cipher suite and compression method and queues the server's
 * first flight, which is flushed as one handshake record. A second receive pass collects the
 * client's certificate, key exchange, certificate verify and Finished. A final send emits
 * change_cipher_spec and Finished. handshake() fixes this call order, and
 * clientAuthenticationState tracks client authentication across all of these steps.
 */
package iaik.security.ssl;

import java.io.IOException;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Enumeration;

import javax.crypto.interfaces.DHPublicKey;

/**
 * This is the SSL handshake protocol class for the server side
 */
class ServerHandshaker extends Handshaker {

    // the server side context
    private SSLServerContext serverContext;

    // the (list of) cipher suites supported by the client
    private CipherSuiteList cipherSuites;

    // the client supported compression methods
    private CompressionMethod compressionMethods[];

    // Diffie Hellman private key
    private PrivateKey private_key = null;

    // whether the renegotiation was initiated by the client
    private boolean client_renegotiate = false;

    // holds the allowed client certificate types, only non-null if client cert
    // authentication is requested
    private byte[] allowedClientCertificateTypes = null;

    /**
     * Becomes true once the client has sent a certificate or certificate URL message, even an
     * empty one. The client_key_exchange handling checks it when client authentication is
     * requested.
     */
    private boolean certificateMessageSent_ = false;

    /**
     * Set in sendHandshakeMessages when the selected key exchange name ends in "PSK". It
     * suppresses the certificate request and makes client_key_exchange parsing use the PSK message
     * variants.
     */
    private boolean psk_cipher_suite = false;

    /**
     * The superclass supplies the generic context, which must be a server context here. If the
     * server always wants client certificates, client authentication starts in the requested state
     * 2 before any message arrives.
     */
    ServerHandshaker(SSLTransport transport) {
        super(transport);
        serverContext = (SSLServerContext)context;
        if (serverContext.getRequestClientCertificate())
            this.clientAuthenticationState = 2; // client authentication is active
    }

    /**
     * Acts on handshakeState. State 1 builds and flushes the first server flight, then returns.
     * State 3 first sends a NewSessionTicket, and state 4 skips straight to change_cipher_spec and
     * Finished by leaving the labelled block sendTicket. Any other state only flushes queued
     * messages.
     */
    void sendHandshakeMessages() throws IOException {
        boolean requestClientCert;
        sendTicket: {
            switch (handshakeState) {
            default:
                // Flushes whatever handshake messages are queued, as a record of type 22, without
                // changing state.
                sendMessage(22);
                return;

            case 1:
                transport.debug("Sending server_hello handshake message.");
                // On resumption the cipher suite and compression method are taken unchanged from
                // the resumed session, so no negotiation happens here.
                if (!resumeSession) {
                    // selecting a cipher suite
                    CipherSuiteList enabledSuites = context.getEnabledCipherSuiteList();
                    transport.peerSupportedCipherSuites = cipherSuites;
                    // Walks the client's list in the client's order, so the first suite the client
                    // offers that the server also enables wins. For example, client offers [A, B,
                    // C] and server enables {C, B}: A is skipped and B is chosen.
                    Enumeration e = cipherSuites.elements();
                    CipherSuite c;
                    while (true) {
                        // Reached only when the client's list is exhausted with no enabled match,
                        // including when the client offered an empty list.
                        if (!e.hasMoreElements()) {
                            // no common cipher was found, server cannot handle any cipher
                            outputRecord.sendAlert(2, 40);
                            throw new SSLException("No common cipher suites.",
                                2, 40, false);
                        }
                        c = (CipherSuite)e.nextElement();
                        if (enabledSuites.contains(c)) {
                            // suite supported!
                            break;
                        }
                    }
                    session.cipher_suite = c;

                    // The outer loop runs over the server's enabled methods, so server preference
                    // decides here, unlike the cipher suite. The found flag stops both loops at
                    // the first match.
                    CompressionMethod cm[] = context.getEnabledCompressionMethods();
                    transport.peer_supported_compression_methods = compressionMethods;
                    boolean found = false;
                    for (int i=0; (i<cm.length) && !found; i++) {
                        for (int j=0; (j<compressionMethods.length) && !found; j++) {
                            if (cm[i].equals(compressionMethods[j])) {
                                session.compression_method = compressionMethods[j];
                                found = true;
                            }
                        }
                    }
                    // With no common method, or an empty client list, the handshake does not fail
                    // but falls back to null compression.
                    if (!found)
                        session.compression_method = new NullCompression();
                } // !resume
                transport.debug("Selecting CipherSuite: " +
                                session.getCipherSuite().getName());
                transport.debug("Selecting CompressionMethod: " +
                                session.getCompressionMethod().getName());
                // These handshaker fields are read later by receiveHandshakeMessages and by the
                // change_cipher_spec step, so they must be set on both the fresh and the resumed
                // path.
                cipher_suite = session.getCipherSuite();
                key_exchange_algorithm = cipher_suite.getKeyExchangeAlgorithm();

                // The suffix test catches "PSK", "RSA_PSK" and "DHE_PSK" alike. Later branches use
                // startsWith to tell them apart.
                if (key_exchange_algorithm.endsWith("PSK")) {
                    psk_cipher_suite = true;

                    // client certificate requests not allowed...
                    clientAuthenticationState = 1;
                    // PSK suites are refused for any negotiated version numerically below 769,
                    // which the exception text describes as not TLS.
                    if (activeVersion < 769) {
                        outputRecord.sendAlert(2, 70);
                        throw new SSLException("Client requested SSL version " +
                                               Utils.versionToString(activeVersion)+
                                               " not valid for PSK cipher suite (must be TLS)!",
                                               2, 70, false);
                    }
                }

                compression_method = session.getCompressionMethod();

                // sending ServerHello
                ServerHello sh = new ServerHello(session, context);
                // Extensions are attached to ServerHello only for a new session. A resumed
                // session's ServerHello gets none set here.
                if (!resumeSession) {
                    // check for TLS extensions
                    ExtensionList serverExtensions = transport.getActiveExtensions(false);
                    sh.setExtensions(serverExtensions);

                    if (serverExtensions != null && serverExtensions.hasExtensions()) {
                        transport.debug("Selecting extensions: " + serverExtensions);
                    }
                }
                // The server random exists only once ServerHello is built. The RSA and DHE
                // ServerKeyExchange messages created below take both randoms, so this read must
                // come first.
                server_hello_random = sh.getHelloRandom();
                addHandshakeMessage(sh);

                // Resumption reuses the stored master secret and derives fresh keys from the new
                // randoms. The break leaves the switch with state 4; the ticket step is skipped
                // because resumeSession is true, so change_cipher_spec and Finished follow
                // directly.
                if (resumeSession) { // fast forward to finished message
                    master_secret = session.getMasterSecret();
                    generateKeys();
                    sendMessage(22);
                    handshakeState = 4;
                    break;
                }

                // A NULL key exchange clears all ciphers and MACs and takes the same shortcut as
                // resumption: ServerHello is flushed and the server goes straight on to
                // change_cipher_spec and Finished.
                if (key_exchange_algorithm.equals("NULL")) { // use NULL cipher
                    read_cipher = null;
                    write_cipher = null;
                    read_MAC = null;
                    write_MAC = null;

                    sendMessage(22);
                    handshakeState = 4;
                    break;
                }

                // State 2 is where receiveHandshakeMessages expects the client's certificate, key
                // exchange and certificate verify after this flight.
                handshakeState = 2;
                X509Certificate[] chain = null;
                ServerKeyExchange ske = null;
                // Defaults to sending a ServerKeyExchange. Each branch below may clear it.
                sendServerKeyExchange = true;
                KeyAndCert serverCredentials = null; // credentials for the private key
                if (psk_cipher_suite) {
                    // RSA_PSK must be handled inside the PSK branch. This branch is tested before
                    // the "RSA" prefix branch, which would otherwise also match "RSA_PSK".
                    if (key_exchange_algorithm.startsWith("RSA_PSK")) {
                        // send server certificate for RSA PSK cipher suites
                        serverCredentials = serverContext.getServerCredentials(257,
                                transport.getActiveExtensions(false), true, transport);
                        if (serverCredentials != null)
                            chain = serverCredentials.getCertificateChain();
                        if (chain == null) {
                            outputRecord.sendAlert(2, 80);
                            throw new SSLException("No certificate available for RSA_PSK key exchange.",
                                                   2, 80, false);
                        }
                    }

                    // PSK need serverkeyexchange if identity hint is to be sent
                    boolean sendIdentityHint = serverContext.getSendIdentityHint();
                    // DHE_PSK always needs a ServerKeyExchange to carry the ephemeral DH
                    // parameters. Plain PSK and RSA_PSK send one only when an identity hint is
                    // configured.
                    boolean ephemeral = key_exchange_algorithm.startsWith("DHE_PSK");
                    sendServerKeyExchange = sendIdentityHint || ephemeral;
                    if (sendServerKeyExchange) {
                        // send ServerKeyExchange message
                        ske = new ServerPSKKeyExchange(cipher_suite, transport);

                        if (ephemeral) {
                            ske.createSignature(serverContext, serverCredentials);
                            // The ephemeral DH private key is kept until the client_key_exchange
                            // arrives, where it computes the premaster secret.
                            private_key = (PrivateKey)ske.getTemporaryKey();
                        }
                    }
                } else if (key_exchange_algorithm.startsWith("RSA")) {
                    // A missing credential or an empty chain makes chain[0] throw inside this try.
                    // The catch turns that into "send a ServerKeyExchange".
                    try {
                        // a server key exchange message is needed if the
                        // certificate key is too long for the cipher suite
                        serverCredentials = serverContext.getServerCredentials(257,
                                transport.getActiveExtensions(false), true, transport);
                        if (serverCredentials != null)
                            chain = serverCredentials.getCertificateChain();

                        // When Utils.isKeyTooLong reports the certificate key too long for the
                        // cipher suite, a temporary RSA key must be sent in a ServerKeyExchange.
                        sendServerKeyExchange = Utils.isKeyTooLong(cipher_suite, chain[0].getPublicKey());
                    } catch (NullPointerException ex) { // no credentials or no certificate chain available
                        sendServerKeyExchange = true;
                    }

                    // The second lookup, with 1, fetches signing credentials, and their chain
                    // replaces the one found above. On receipt, the matching temporary private key
                    // is fetched again through getTemporaryParameter rather than from the
                    // certificate.
                    if (sendServerKeyExchange) {
                        // get signing credentials
                        serverCredentials = serverContext.getServerCredentials(1,
                            transport.getActiveExtensions(false), true, transport);
                        if (serverCredentials != null)
                            chain = serverCredentials.getCertificateChain();

                        // send ServerKeyExchange message
                        ske = new ServerRSAKeyExchange(cipher_suite, client_hello_random,
                                                       server_hello_random, transport);
                        ske.createSignature(serverContext, serverCredentials);
                    }
                } else if (key_exchange_algorithm.startsWith("DHE")) {
                    // DHE credentials are chosen by the signature algorithm in the suite name. For
                    // any other DHE name, serverCredentials stays null and no certificate chain is
                    // sent.
                    if (key_exchange_algorithm.startsWith("DHE_RSA")) {
                        serverCredentials = serverContext.getServerCredentials(1,
                                transport.getActiveExtensions(false), true, transport);
                        if (serverCredentials != null)
                            chain = serverCredentials.getCertificateChain();
                    } else if (key_exchange_algorithm.startsWith("DHE_DSS")) {
                        serverCredentials = serverContext.getServerCredentials(2,
                                transport.getActiveExtensions(false), true, transport);
                        if (serverCredentials != null)
                            chain = serverCredentials.getCertificateChain();
                    }
                    ske = new ServerDHEKeyExchange(cipher_suite, client_hello_random, server_hello_random,
                                                   transport);

                    ske.createSignature(serverContext, serverCredentials);
                    // The ephemeral DH private key is remembered for the premaster secret
                    // computation in receiveHandshakeMessages.
                    private_key = (PrivateKey)ske.getTemporaryKey();
                } else if (key_exchange_algorithm.startsWith("DH_anon")) {
                    // Anonymous DH looks up no credentials and sends no certificate, so
                    // ServerHello is followed directly by this ServerKeyExchange.
                    ske = new ServerDHEKeyExchange(cipher_suite, client_hello_random, server_hello_random,
                                                   transport);
                    ske.createSignature(serverContext, serverCredentials);
                    private_key = (PrivateKey)ske.getTemporaryKey();
                } else if (key_exchange_algorithm.startsWith("DH")) {
                    // Fixed DH: the DH key comes from the certificate's credentials, and its
                    // private key is used directly later. No ServerKeyExchange is sent.
                    if ((key_exchange_algorithm.startsWith("DH_RSA"))) {
                        serverCredentials = serverContext.getServerCredentials(3,
                                                                               transport.getActiveExtensions(false),
                                                                               true, transport);
                    } else { // dsa
                        serverCredentials = serverContext.getServerCredentials(4,
                                                                               transport.getActiveExtensions(false),
                                                                               true, transport);
                    }
                    chain = serverCredentials.getCertificateChain();
                    private_key = serverCredentials.getPrivateKey();
                    sendServerKeyExchange = false;
                } else {
                    // Any key exchange name matching none of the prefixes above aborts the
                    // handshake with a fatal alert.
                    outputRecord.sendAlert(2, 80);
                    throw new SSLException("Unsupported key exchange algorithm "+key_exchange_algorithm,
                                           2, 80, false);
                }

                // sending server certificate
                if (chain != null) {
                    // The Certificate message is queued only when some branch above produced a
                    // chain. Anonymous DH and plain PSK send none.
                    transport.debug("Sending certificate handshake message with server certificate...");
                    addHandshakeMessage(new SSLCertificate(chain));

                    // send certificate_status messages if OCSP extension was requested...
                    ExtensionList activeExtensions = this.transport.getActiveExtensions(false);
                    // A CertificateStatus follows only if the status request extension is active
                    // and credentials exist. A null status response or an SSLException while
                    // fetching it just leaves the message out.
                    if (activeExtensions != null) {
                        CertificateStatusRequest certStatusRequest =
                            (CertificateStatusRequest) activeExtensions.getExtension(CertificateStatusRequest.TYPE);
                        if (certStatusRequest != null && serverCredentials != null) {
                            // send new CertificateStatus message for the server certificate
                            byte[] statusResponse = null;
                            try {
                                int statusType = certStatusRequest.getStatusType();
                                statusResponse = serverCredentials.getCertificateStatus(statusType, certStatusRequest.getStatusRequest(), this.transport);
                                if (statusResponse == null) {
                                    transport.debug("No status information got for server credentials. Do not send certificate status message to client.");
                                } else {
                                    transport.debug("Sending certificate_status message.");
                                    CertificateStatus certStatus = new CertificateStatus(statusType, statusResponse);
                                    addHandshakeMessage(certStatus);
                                }
                            } catch (SSLException ex) {
                                transport.debug("Cannot get status information for server credentials: " + ex.getMessage());
                                // Act in same way if CertificateStatus extension was not negotiated. I.e. just do not send a certificate status message!!
                            }
                        }
                    }
                }

                // Messages are queued in order: ServerHello, Certificate, CertificateStatus,
                // ServerKeyExchange, CertificateRequest, ServerHelloDone. They all go out together
                // at the flush below.
                if (sendServerKeyExchange) { // send ServerKeyExchange message
                    transport.debug("Sending server_key_exchange handshake message...");
                    addHandshakeMessage(ske);
                }

                // Client authentication may be demanded by the constructor's setting, by the
                // server context, or by an earlier state of 2. PSK suites skip it even when
                // requested.
                requestClientCert = (clientAuthenticationState == 2) ||
                    (serverContext.getRequestClientCertificate());
                if (requestClientCert && !psk_cipher_suite) { // requesting client certificate
                    // request client certificates
                    clientAuthenticationState = 2; // client authentication is active
                    transport.debug("Sending certificate_request handshake message...");
                    // Anonymous DH cannot carry a client certificate, so the trust check runs at
                    // once on a null chain. If the configured trust policy rejects that, the
                    // handshake aborts here.
                    if (key_exchange_algorithm.startsWith("DH_anon")) {
                        // client auth not possible in anonymous mode
                        transport.debug("Client authentication not available for DH_anon, " +
                                        "assuming no certificate.");
                        checkClientCertificate(null);
                    } else {
                        // getCertificateRequest also records the allowed client certificate types,
                        // which are checked when the client's certificate arrives.
                        addHandshakeMessage(getCertificateRequest());
                    }
                }

                // server hello done
                transport.debug("Sending server_hello_done handshake message...");
                addHandshakeMessage(new ServerHelloDone());

                // Flushes the whole first flight and returns with state 2. The caller must then
                // receive the client's messages before calling again for change_cipher_spec and
                // Finished.
                sendMessage(22);
                return;

            // State 3 is set after the client's Finished for a new ticket session. The break falls
            // through to the ticket step below.
            case 3:
                break;

            case 4:
                // continue directly with change cipher spec
                break sendTicket;
            } // switch

            // send NewSessionTicket message, if a new Session was created and extension is active
            if (session instanceof TicketSession && !resumeSession) {
                // The server's own ticket extension provides the critical flag, which decides
                // between a fatal error and an empty ticket when encryption is impossible.
                SessionTicket serverSessionTicket = (SessionTicket) local_extensions.getExtension(SessionTicket.TYPE);
                TicketSession ticketSession = (TicketSession) session;
                NewSessionTicket newSessionTicket = null;
                byte[] ticket = null;
                try {
                    // create message with encrypted session ticket.
                    TicketKeyBag ticketKeys = serverContext.getTicketKeys(null); // use current key
                    if (ticketKeys != null) {
                        transport.debug("Encrypting session ticket");
                        // The same encrypted bytes go into the message and into the session, so
                        // the session remembers which ticket it issued.
                        ticket = TicketKeyBag.encrypt(session, ticketKeys);
                        newSessionTicket = new NewSessionTicket(ticketSession.getTicketLifetime(), ticket);
                        ticketSession.setTicket(ticket);
                        transport.debug("Sending NewSessionTicket message.");
                    } else {
                        transport.debug("Cannot encrypt session ticket. No keys available!");
                        if (serverSessionTicket.isCritical() == false) {
                            throw new SSLException("No ticket keys available", 2, 80, false);
                        } else { // empty ticket
                            transport.debug("Sending empty NewSessionTicket message.");
                            newSessionTicket = new NewSessionTicket();
                        }
                    }
                } catch (Exception ex) {
                    transport.debug("Error encrypting session ticket: " + ex.getMessage());
                    if (serverSessionTicket.isCritical() == false)
                        throw new SSLException("Error encrypting session ticket: " + ex.getMessage(), 
                            2, 80, false);
                    else { // empty ticket
                        transport.debug("Sending empty NewSessionTicket message.");
                        newSessionTicket = new NewSessionTicket();
                    }
                }

                if (newSessionTicket != null) {
                    addHandshakeMessage(newSessionTicket);
                    // The ticket goes out in its own handshake record before change_cipher_spec,
                    // because the cipher switch below must not cover it.
                    sendMessage(22);
                }
            }

            // Both the ticket path and the plain state 3 path reach state 4 here before the cipher
            // change.
            handshakeState = 4;
        }

        // server_change_cipher_spec
        transport.debug("Sending change_cipher_spec message...");
        // The change_cipher_spec body is the single byte 1, sent as record type 20. Only after
        // this record is flushed does changeCipherSpec switch the output to the new write cipher
        // and MAC, so Finished is the first protected message.
        outputRecord.writeUInt8(1);
        sendMessage(20);
        outputRecord.changeCipherSpec(write_cipher, write_MAC, cipher_suite.getCipherType(),
                                      compression_method);
        // State 5 is held while the Finished message is built and queued, then state returns to 4
        // before the flush.
        handshakeState = 5;

        // server finished
        transport.debug("Sending finished message...");
        // The Finished hash covers all handshake messages so far. The byte argument 1 here and 2
        // for the client's Finished keep the two sides' hashes distinct.
        Finished fin = new Finished(getHandshakeHash((byte) 1));
        addHandshakeMessage(fin);
        handshakeState = 4;
        sendMessage(22);
    }

    // reception of a requested ClientHello
    void handleClientHello(ClientHello ch) throws IOException {

        // set active SSL version
        this.maxClientVersion = ch.getVersion(); // remember for premaster secret check
        // The negotiated version is the lower of the client's version and the highest allowed
        // version. For example, a client at 771 with allowed {769, 770} selects 770.
        int allowed[] = context.getAllowedProtocolVersions();
        int activeVersion = Utils.min(maxClientVersion, allowed[1]);
        transport.debug("Client requested SSL version " +
                        Utils.versionToString(maxClientVersion) +
                        ", selecting version " + Utils.versionToString(activeVersion) + ".");

        setVersion(activeVersion);
        // Only the lower bound is checked after taking the minimum. For example, allowed {769,
        // 771} and a client at 768 gives 768, which is below 769 and fails.
        if (activeVersion < allowed[0]) {
            outputRecord.sendAlert(2, 70);
            throw new SSLException("Client requested SSL version "+Utils.versionToString(activeVersion)+
                                   " not enabled or not valid!",
                                   2, 70, false);
        }

        // The input record switches to the selected version before any further client records are
        // parsed.
        inputRecord.setVersion(activeVersion);
        // These lists are used later, in state 1 of sendHandshakeMessages, to choose the suite and
        // compression method.
        cipherSuites = ch.getCipherSuites();
        compressionMethods = ch.getCompressionMethods();

        // Any session from an earlier handshake on this transport is dropped. Only the lookups
        // below can set it again.
        session = null;
        // A non-empty session ID requests resumption, and a ticket in the extension requests it
        // too, even with an empty session ID.
        boolean resumeRequested = !ch.getSessionID().isEmpty();
        byte[] ticket = null;
        ExtensionList clientExtensions = ch.getExtensions();
        SessionTicket clientSessionTicket = null;
        // The arrival time is taken before decryption so the expiry check is measured from
        // receipt, not from the end of decryption.
        long ticketArrivalTime = System.currentTimeMillis(); // remember to check ticket lifetime
        if (clientExtensions != null) {
            clientSessionTicket = (SessionTicket)clientExtensions.getExtension(SessionTicket.TYPE);
            if (clientSessionTicket != null) {
                ticket = clientSessionTicket.getTicket();
                if (ticket != null)
                    resumeRequested = true;
            }
        }
        SessionTicket serverSessionTicket = null;
        // Ticket support is on only when the server's own extension list contains a SessionTicket
        // extension.
        if (local_extensions != null)
            serverSessionTicket = (SessionTicket)local_extensions.getExtension(SessionTicket.TYPE);

        if (resumeRequested) {
            // Resumption by session ID: with no SessionManager, or an unknown ID, session stays
            // null and a full handshake follows.
            if (ticket == null) {
                transport.debug("Client is trying to resume session "+
                                ch.getSessionID().toShortString());
                SessionManager sm = context.getSessionManager();
                if (sm != null)
                    session = sm.getSession(transport, ch.getSessionID());
            } else { // ticket != null
                transport.debug("Client has sent ticket for resuming a session");
                // A ticket is ignored, not rejected, when the server does not support tickets.
                if (serverSessionTicket == null) { // session ticket support disabled
                    transport.debug("Do not support session tickets. Falling back to full handshake.");
                } else {
                    transport.debug("Decrypting session ticket.");
                    int ticketLen = 0;
                    byte[] tmpTicket = null;
                    try {                     
                        try {
                            // ticket may be prefixed by 2 byte field containing its length
                            if (ticket.length > 2) {
                                // Reads a big-endian 16-bit length. For example, a 102-byte ticket
                                // starting 0x00 0x64 gives 100, which equals 102 - 2, so the two
                                // prefix bytes are stripped.
                                ticketLen = ((ticket[0] & 255)<<8)|(ticket[1] & 255);
                                if (ticketLen == ticket.length-2) {
                                    // ticket contains length field
                                    tmpTicket = new byte[ticketLen];
                                    System.arraycopy(ticket, 2, tmpTicket, 0, ticketLen); 
                                } else {
                                    tmpTicket = ticket;
                                }
                            }
                            session = TicketKeyBag.decrypt(tmpTicket, serverContext, ch.getSessionID());
                        } catch (IOException ex) {
                            // If decryption after the length test fails and ticketLen is non-zero,
                            // the full ticket is tried once more, because the first two bytes may
                            // have matched the length by chance. With ticketLen 0 the first error
                            // is rethrown.
                            if (ticketLen > 0) { 
                                // previous decryption failed, try once more
                                session = TicketKeyBag.decrypt(ticket, serverContext, ch.getSessionID());
                            } else {
                                throw ex;
                            }
                        }
                        // check if ticket has expired (lifetime in seconds, 10 s leeway for timer offsets)
                        if (!session.isCurrent(serverSessionTicket.getTicketLifetime()*1000, ticketArrivalTime - 10000)) {
                            // Reached when isCurrent rejects the session. For example, a lifetime
                            // of 3600 s becomes 3,600,000 ms, measured against an arrival time
                            // moved back by 10,000 ms.
                            transport.debug("Session ticket expired. Falling back to full handshake.");
                            session = null;
                        }
                    } catch (IOException ex) {
                        // Decryption or parsing errors abort the handshake or fall back to a full
                        // handshake, depending on the server extension's critical flag.
                        if (serverSessionTicket.isCritical() == false)
                            throw new SSLException("Error decrypting session ticket: " + ex.getMessage(),
                                                   2, 80, false);
                        else { // non-critical: fall back to full handshake
                            transport.debug("Error processing session ticket: " + ex.getMessage() + " . Falling back to full handshake.");
                            session = null;
                        }
                    }
                } // else !=null
            }
        }

        // check session again...
        if (session != null && session.version != activeVersion)
            session = null; 
        // A resumed session whose version differs from the one just selected was cleared just
        // above, so it also gets a full handshake.
        if (session == null) {
            // A plain Session with a random ID is created when either side lacks ticket support.
            // Only when both sides support tickets does a TicketSession with the server's lifetime
            // get created.
            if (clientSessionTicket == null) { // session ticket support not requested by client
                session = new Session(context.getRandomGenerator(), activeVersion);
                transport.debug("Creating new session "+session.getSessionID().toShortString());
            } else if (serverSessionTicket == null) {
                // session ticket support disabled...
                session = new Session(context.getRandomGenerator(), activeVersion);
                transport.debug("Creating new session "+session.getSessionID().toShortString());
            } else {
                session = new TicketSession(activeVersion);
                ((TicketSession)session).setTicketLifetime(serverSessionTicket.getTicketLifetime(), 0);
                transport.debug("Creating new session ");
            }
            // The client's offered suites and compression methods are logged only for a new
            // session, since resumption does not negotiate them.
            resumeSession = false;
            transport.debug("CipherSuites supported by the client:");
            Enumeration e = cipherSuites.elements();
            while (e.hasMoreElements()) {
                transport.debug(e.nextElement().toString());
            }
            transport.debug("CompressionMethods supported by the client:");
            for (int i=0; i<compressionMethods.length; i++) {
                transport.debug(compressionMethods[i].getName());
            }
        } else {
            resumeSession = true;
            transport.debug("Resuming previous session...");
        }
        // The client random is needed by the ServerKeyExchange signatures and by key derivation in
        // sendHandshakeMessages.
        client_hello_random = ch.getHelloRandom();

        if (clientExtensions != null) {
            transport.debug("TLS extensions sent by the client: " + clientExtensions);
            transport.setPeerExtensions(clientExtensions);
        }

        // Active extensions are computed from the server's and client's lists only for a new
        // session, and are stored both on the transport and in the session.
        if (!resumeSession && local_extensions != null) {
            ExtensionList activeExtensions = local_extensions.calculateActiveExtensions(clientExtensions);

            this.transport.setActiveExtensions(activeExtensions);
            this.session.setExtensionData(activeExtensions);
        }

        // A value of 0 means no max fragment length was negotiated, so the output record falls
        // back to 16384 bytes.
        int maxFragmentLength = this.session.getMaxFragmentLength();
        // negotiate max. fragment size
        this.outputRecord.setMaxMessageSize((maxFragmentLength != 0)? maxFragmentLength:16384);
    }

    /**
     * Loops over incoming records until ready. Each record may hold several handshake messages,
     * processed according to handshakeState, and nextState is applied once per record. With
     * receive_message false, a record already in inputRecord is processed as a handshake record,
     * which is how a client-initiated renegotiation hello is consumed.
     */
    void receiveHandshakeMessages(boolean receive_message) throws IOException {
        int nextState = 0;
        boolean receivedClientKeyExchange = false;
        X509Certificate clientChain[] = null;
        // The value 256 is a placeholder that matches none of the certificate types tested below
        // until a client certificate arrives.
        int clientCertType = 256;
        int mt;
        // Only ClientHello (state 1) and Finished (state 5) set ready. In state 2 the loop keeps
        // reading records.
        boolean ready = false;

        do {
            // Without a receive, the pending record is assumed to be a handshake record.
            mt = 22;
            if (receive_message) {
                mt = receiveSSLMessage();
            }
            // An SSLv2 hello (257) is accepted only as the very first message. The break leaves
            // the do loop without applying nextState, but state 1 is kept anyway.
            if ((mt == 257) &&
                (handshakeState == 1)) { // SSLv2 client hello
                transport.debug("Received v2 client hello message.");
                ClientHello ch = new ClientHello(inputRecord, 2,
                                                 serverContext, transport, local_extensions); // handle request
                handleClientHello(ch);

                // re-calculate handshake hashes
                inputRecord.updateHashes(md5Hash, shaHash);

                nextState = 1;
                break; // leave while loop if v2 client hello was received
            }

            // check whether client has sent all necessary handshake messages
            if (mt == 20) {
                if (!resumeSession && !key_exchange_algorithm.equals("NULL")) {
                    // if not resumed session and client didn't send all
                    // required handshake messages
                    if (clientAuthenticationState == 3) {
                        outputRecord.sendAlert(2, 40);
                        throw new SSLException("Client didn't send a certificate verify.",
                                               2, 40, false);
                    }
                    if (!receivedClientKeyExchange) {
                        outputRecord.sendAlert(2, 40);
                        throw new SSLException("Client didn't send client key exchange message.",
                                               2, 40, false);
                    }
                }
                continue; // wait for the client's finished message
            }
            // Any record type other than handshake or change_cipher_spec is rejected with a fatal
            // alert.
            if (mt != 22) {
                outputRecord.sendAlert(2, 10);
                throw new SSLException("Unexpected message: "+SSLMessage.getMessageName(mt),
                                       2, 10, false);
            }
            // One record may carry several handshake messages. The hashes are updated after each
            // one at the bottom of the loop.
            while (inputRecord.available() > 0) {
                int handshakeType = inputRecord.readUInt8(); // handshake message type
                switch (handshakeState) {
                case 1:
                    // first state: hello from client
                    if (handshakeType == 1) {
                        transport.debug("Received v3 client_hello handshake message.");
                        ClientHello ch = new ClientHello(inputRecord, 768,
                                                         serverContext, transport, local_extensions); // handle request
                        handleClientHello(ch);

                        // State stays 1 and ready ends the loop, so handshake() goes on to build
                        // the state 1 flight.
                        ready = true;
                        nextState = 1; // back to this state
                    } else { // other first message: error
                        outputRecord.sendAlert(2, 10);
                        throw new SSLException("First message not ClientHello.",
                                               2, 10, false);
                    }
                    break;

                case 2:
                    // State 2 stays in place until a key exchange or a certificate verify moves it
                    // on.
                    nextState = 2;
                    switch (handshakeType) {
                    case 15:
                        transport.debug("Received certificate_verify handshake message.");
                        // client has sent a certificate, expect this message
                        if ((clientAuthenticationState == 3)
                            && (clientChain != null)) {
                            // verify the client certificate
                            CertificateVerify cv = new CertificateVerify(inputRecord);

                            // The signature is checked with the leaf certificate's public key. The
                            // hash does not yet include this message because updateHashes runs
                            // after processing. Only after a good signature is the chain passed to
                            // the trust check.
                            if (!cv.verifySignature(clientChain[0].getPublicKey(), this)) {
                                outputRecord.sendAlert(2, 42);
                                throw new SSLException("Certificate verify message signature error!",
                                    2, 42, false);
                            }

                            checkClientCertificate(clientChain);
                            // A verified certificate completes client authentication, so the
                            // client's Finished can follow.
                            nextState = 4; // done with cert auth
                        } else {
                            // unrequested certificate verify
                            outputRecord.sendAlert(2, 40);
                            throw new SSLException(
                                "Client sends certificate verify but no certificate.",
                                2, 40, false);
                        }
                        break;

                    default: // everything other than certificate verify
                        if (handshakeType == 16) {
                            transport.debug("Received client_key_exchange handshake message.");
                            // If client authentication is requested (state 2) and neither a
                            // certificate nor a certificate URL message came before the key
                            // exchange, the handshake fails.
                            if (!certificateMessageSent_ && (clientAuthenticationState == 2)) {
                                outputRecord.sendAlert(2, 40);
                                throw new SSLException(
                                    "Received no client certificate message though required",
                                    2, 40, false);
                            }

                            byte[] preMasterSecret = null;
                            // The "RSA" prefix matches RSA, RSA_EXPORT and RSA_PSK, and the PSK
                            // flag separates the last one.
                            if (key_exchange_algorithm.startsWith("RSA")) {
                                ClientRSAKeyExchange cke;
                                RSAPrivateKey pk;
                                if (psk_cipher_suite) {
                                    try {
                                        cke = new ClientRSAPSKKeyExchange(inputRecord,
                                                cipher_suite, activeVersion, maxClientVersion,
                                                serverContext, transport);

                                        // find and set credentials (private key) to get pre master secret
                                        pk = (RSAPrivateKey) serverContext.getPrivateKey(257,
                                                transport.getActiveExtensions(false), transport);
                                        String pskIdentity = ((ClientRSAPSKKeyExchange)cke).getPSKIdentity();
                                        session.psk_identity = pskIdentity;
                                        transport.psk_identity = pskIdentity;
                                        transport.debug("Client sent PSK identity: " + pskIdentity);
                                    } catch (SSLException ex) {
                                        // Any SSLException while parsing the PSK key exchange has
                                        // its alert replaced by level 2, description 115 before it
                                        // is sent and rethrown.
                                        outputRecord.sendAlert(2, 115);
                                        ex.setAlertType(2, 115, false);
                                        throw ex;
                                    }
                                } else {
                                    cke = new ClientRSAKeyExchange(inputRecord,
                                                    serverContext.getRandomGenerator(),
                                                    activeVersion, maxClientVersion,
                                                    ((SSLServerContext)context).getCheckVersionInRSAPremasterSecret());

                                    // find and set credentials (private key) to get pre master secret
                                    if (sendServerKeyExchange) {
                                        // sendServerKeyExchange still holds its value from the
                                        // state 1 send. When a temporary RSA key was sent, index 0
                                        // for RSA_EXPORT and 1 otherwise fetch the matching key
                                        // pair from the context.
                                        int which;
                                        if (key_exchange_algorithm.equals("RSA_EXPORT")) {
                                            which = 0;
                                        } else {
                                            which = 1;
                                        }
                                        KeyPair kp = (KeyPair)serverContext.getTemporaryParameter(transport, which);
                                        pk = (RSAPrivateKey)kp.getPrivate();
                                    } else {
                                        // Without a ServerKeyExchange, the client encrypted the
                                        // premaster secret under the certificate's key, so the
                                        // certificate's private key is used.
                                        pk = (RSAPrivateKey) serverContext.getPrivateKey(257,
                                                transport.getActiveExtensions(false), transport);
                                    }
                                }
                                try {
                                    // Decryption failures are reported with level 2, description
                                    // 80, replacing the exception's own alert.
                                    preMasterSecret = cke.getPreMasterSecret(pk);
                                } catch (SSLException ex) {
                                    outputRecord.sendAlert(2, 80);
                                    ex.setAlertType(2, 80, false);
                                    throw ex;
                                }
                            } else if (key_exchange_algorithm.startsWith("DH")) {
                                ClientDHKeyExchange cke;
                                if (psk_cipher_suite) {
                                    try {
                                        cke = new ClientDHEPSKKeyExchange(inputRecord,
                                            cipher_suite, serverContext, transport);
                                        String pskIdentity = ((ClientDHEPSKKeyExchange)cke).getPSKIdentity();
                                        session.psk_identity = pskIdentity;
                                        transport.psk_identity = pskIdentity;
                                        transport.debug("Client sent PSK identity: " + pskIdentity);
                                    } catch (SSLException ex) {
                                        outputRecord.sendAlert(2, 115);
                                        ex.setAlertType(2, 115, false);
                                        throw ex;
                                    }
                                } else
                                    cke = new ClientDHKeyExchange(inputRecord);
                                // For a fixed DH client certificate (types 3 or 4), the client's
                                // public value is taken from the certificate's DH key and set on
                                // the key exchange object.
                                if ((clientCertType == 3) ||
                                    (clientCertType == 4)) {
                                    DHPublicKey pubKey = (DHPublicKey)clientChain[0].getPublicKey();
                                    cke.setClientPublicValue(pubKey.getY());
                                }
                                // private_key was set in state 1, either from the ephemeral
                                // ServerKeyExchange or from fixed DH credentials.
                                preMasterSecret = cke.getPreMasterSecret(private_key);
                            } else if (key_exchange_algorithm.startsWith("PSK")) {
                                ClientPSKKeyExchange cke;
                                try {
                                    // Only plain PSK names reach this branch, since RSA_PSK and
                                    // DHE_PSK are caught by the prefixes tested above.
                                    cke = new ClientPSKKeyExchange(inputRecord,
                                            cipher_suite, context, transport);
                                    String pskIdentity = cke.getPSKIdentity();
                                    session.psk_identity = pskIdentity;
                                    transport.psk_identity = pskIdentity;
                                    transport.debug("Client sent PSK identity: " + pskIdentity);
                                } catch (SSLException ex) {
                                    outputRecord.sendAlert(2, 115);
                                    ex.setAlertType(2, 115, false);
                                    throw ex;
                                }
                                preMasterSecret = cke.getPreMasterSecret();
                            } else {
                                outputRecord.sendAlert(2, 80);
                                throw new SSLException("Unsupported key exchange algorithm "+key_exchange_algorithm,
                                                       2, 80, false);
                            }

                            // The master secret and keys are derived now, because the client's
                            // change_cipher_spec and Finished must be read with them.
                            generateMasterSecret(preMasterSecret);
                            generateKeys();
                            receivedClientKeyExchange = true;
                            // A certificate still awaiting its certificate verify keeps state 2,
                            // so a type 15 message can be handled next.
                            if (clientAuthenticationState != 3)
                                nextState = 4;  // if no certificate verify: client hand. finished
                            else
                                nextState = 2; // client's certificate not yet verified
                            break; // break from client key exchange handling
                        }
                        if (handshakeType == 21) {
                            // A certificate URL is accepted only if the client_certificate_url
                            // extension was negotiated. Otherwise it is a fatal error.
                            transport.debug("Received client certificate url handshake message.");
                            ExtensionList activeExtensions = this.transport.getActiveExtensions(false);
                            ClientCertificateURL clientCertURL = null;
                            if (activeExtensions != null) {
                                clientCertURL = (ClientCertificateURL)activeExtensions.getExtension(ClientCertificateURL.TYPE);
                            }
                            if (clientCertURL == null) {
                                outputRecord.sendAlert(2, 10);
                                throw new SSLException("Received CertificateURL message but no client_certificate_url extension has been negotiated!",
                                    2, 10, false);
                            }
                            CertificateURL certificateURL = new CertificateURL(inputRecord);
                            ChainVerifier chainVerifier = serverContext.getChainVerifier();
                            // With no ChainVerifier, clientChain stays null, and the message
                            // counts as an empty certificate below.
                            if (chainVerifier == null) {
                                transport.debug("No ChainVerifier set. Cannot get client certs from certificate urls");
                            } else {
                                transport.debug("Getting client certificates from certificate urls");
                                try {
                                    clientChain = chainVerifier.getCertificateChain(certificateURL.getCertChainType(), certificateURL.getURLAndOptionalHashList());
                                } catch (SSLCertificateException ex) {
                                    // If the verifier accepts a null chain and the failure is
                                    // description 111, the server sends a warning with that
                                    // description and continues without a client certificate.
                                    // Otherwise the exception aborts the handshake.
                                    if (chainVerifier.isTrustedCertificate(null) && ex.getAlertDescription() == 111) {
                                        // anonymous client authentication
                                        transport.debug("Cannot obtain certificate from client url, sending certificate_unobtainable warning...");
                                        outputRecord.sendAlert(1, 111);
                                    } else {
                                        throw ex;
                                    }
                                }
                            }
                        } else {
                            // certificate message from client expected
                            // but client has sent something else
                            if (handshakeType != 11) {
                                // In state 2, any message other than a certificate (11), key
                                // exchange, certificate URL or certificate verify is rejected.
                                outputRecord.sendAlert(2, 80);
                                throw new SSLException("Unknown handshake type: "+handshakeType,
                                                       2, 80, false);
                            }
                            transport.debug("Received certificate handshake message with client certificate.");
                            SSLCertificate cert = new SSLCertificate(inputRecord);
                            clientChain = cert.getCertificateChain();
                        }

                        // Set for both certificate and certificate URL messages, including empty
                        // ones, to satisfy the check at the key exchange.
                        certificateMessageSent_ = true;
                        // An empty chain is normalised to null, and client authentication stays in
                        // state 2.
                        if ((clientChain == null) || (clientChain.length == 0)) {
                            clientChain = null;
                            transport.debug("Certificate message is empty, client has no certificate.");
                        } else {
                            // State 3 records that a certificate arrived, so a certificate verify
                            // is now required before change_cipher_spec.
                            clientAuthenticationState = 3; // certificate arrived
                            clientCertType = Utils.getCertificateType(clientChain[0]);
                            int l = Utils.getKeyLength(clientChain[0]);
                            transport.debug("Client certificate: " + l + " bit "+
                                            Utils.certTypeToString(clientCertType)+
                                            ", chain has "+clientChain.length+" elements.");

                            // check if received certificate is as requested earlier
                            if (!Utils.isOfType(clientCertType, allowedClientCertificateTypes)) {
                                // The type must be one listed in the CertificateRequest that
                                // getCertificateRequest built.
                                outputRecord.sendAlert(2, 43);
                                throw new SSLException(
                                    "Client certificate is not of the requested types!",
                                    2, 43, false);
                            }
                        }
                        // signing certificates are checked when the certificate verify message arrives
                        if ((clientCertType != 1) &&
                            (clientCertType != 2)) {
                            // For certificate types other than 1 and 2, including the 256
                            // placeholder left by an empty chain, the trust check runs now, so a
                            // null chain can abort here. Types 1 and 2 are checked after their
                            // certificate verify.
                            checkClientCertificate(clientChain);
                        }
                    } // switch
                    break;

                case 5:
                    // here client must have sent change cipher spec
                    if (handshakeType == 20) {
                        // In state 5, handshake type 20 is the Finished message. A new ticket
                        // session goes to state 3 so the next send emits the NewSessionTicket.
                        transport.debug("Received finished message.");
                        // a new ticket session still has to send the NewSessionTicket message
                        if (session instanceof TicketSession && !resumeSession)
                            nextState = 3;
                        else
                            nextState = 4;
                        ready = true; // leave this loop

                        // check finished hash of peer
                        Finished f = new Finished(inputRecord);
                        // The expected hash is taken before updateHashes runs for this message, so
                        // it covers every message up to but not including the client's Finished.
                        if (!f.verifyHash(getHandshakeHash((byte) 2))) {
                            outputRecord.sendAlert(2, 51);
                            throw new SSLException("Bad hash in Finished message.",
                                                   2, 51, false);
                        }
                    } else {
                        outputRecord.sendAlert(2, 10);
                        throw new SSLException("Expected finished handshake message.",
                                               2, 10, false);
                    }
                    break;
                default:
                    // Any handshake message in a state without a case above, such as state 4, is
                    // fatal.
                    outputRecord.sendAlert(2, 40);
                    throw new SSLException("Client sent unexpected handshake message: "+handshakeType,
                                           2, 40, false);
                }
                // The hashes are fed after each message is processed, which keeps the certificate
                // verify and Finished checks excluding the message being checked.
                inputRecord.updateHashes(md5Hash, shaHash);
            } // while messages in packet
            // The state advances once per record, after all messages in it have been handled.
            handshakeState = nextState;
        } while (!ready);
    } // receiveHandshakeMessages()

    // creates the CertificateRequest message
    private CertificateRequest getCertificateRequest() throws IOException {
        // With a TrustDecider, the certificate types and CA names come directly from the server
        // context's configured fields. Both must be set.
        if (trust_decider != null) {
            // specific TrustDecider set for server, use direct decision
            Principal[] acceptedCAs = serverContext.certificate_authorities;
            byte[] types = serverContext.certificate_types;
            if (types==null || acceptedCAs==null) {
                outputRecord.sendAlert(2, 80);
                throw new SSLException("Configuration error: CertificateRequest "+
                                       "information missing.",
                    2, 80, false);
            }
            // The types offered here are stored so the client's certificate can be checked against
            // them later.
            allowedClientCertificateTypes = types;
            return new CertificateRequest(types, acceptedCAs);
        }
        // accepted certificate authorities must be taken from the list of
        // trusted certificates, list of types is set via setAllowedCertificateTypes()
        Principal[] acceptedCAs = null;
        // Otherwise, the accepted CA names are the verifier's trusted principals. With no verifier
        // or no principals, an empty list is sent.
        ChainVerifier verifier = context.getChainVerifier();
        if (verifier!=null) acceptedCAs = verifier.getTrustedPrincipalsArray();
        if (acceptedCAs==null) acceptedCAs = new Principal[0];
        // filter types allowed by ServerContext.setAllowedCertificateTypes(),
        // exclude other types
        int[] allowedTypes = serverContext.getAllowedCertificateTypes();
        // temp is sized for the worst case, and n counts the types that pass the filters.
        int[] temp = new int[allowedTypes.length];
        int n = 0; // count valid entries
        for (int i = 0; i < allowedTypes.length; i++) {
            int type = allowedTypes[i];
            // Only types Utils marks as available for client authentication pass. Under RSA key
            // exchange, types 1 and 2 alone remain; for example, {1, 2, 3} becomes {1, 2} with n =
            // 2.
            if (Utils.isAvailableClientAuth(type)) {
                if(key_exchange_algorithm.startsWith("RSA")) {
                    if ((type==1) || (type==2)) {
                        // with RSA key exchange only signing certificates are allowed
                        temp[n++] = type;
                    }
                } else {
                    temp[n++] = type;
                }
            }
        }
        // Copies the n kept types into a byte array of exact length for the message.
        byte[] types = new byte[n];
        for (int i=0; i<n; i++) {
            types[i] = (byte)temp[i];
        }

        allowedClientCertificateTypes = types;
        return new CertificateRequest(types, acceptedCAs);
    }

    // checking if client certificate is OK
    void checkClientCertificate(X509Certificate[] chain) throws IOException {
        // check sender's certificate
        try {
            // The trust check is passed a possibly null chain, as for anonymous DH or an empty
            // certificate.
            checkIsTrusted(chain, -1, null, null);
        } catch (SSLCertificateException ex) {
            // On rejection, the chain is recorded on the transport but not in the session, and
            // state 5 marks authentication as failed.
            transport.peer_certificate = chain;
            clientAuthenticationState = 5;

            // send default alert only if we don't have a specific one already
            if ((ex.getAlertLevel() == -1) && (ex.getAlertDescription() == -1)) {
                // When the exception carries no alert (-1, -1), level 2, description 42 is sent
                // and set on it. Otherwise its own alert is sent before rethrowing.
                outputRecord.sendAlert(2, 42);
                ex.setAlertType(2, 42, false);
            } else {
                outputRecord.sendAlert(ex.getAlertLevel(), ex.getAlertDescription());
            }
            throw ex;
        }
        // store the peer certificate
        session.peer_certificate = chain;
        // An accepted chain is stored in the session, so it is available again on resumption, as
        // well as on the transport. State 4 marks authentication as complete.
        transport.peer_certificate = chain;
        clientAuthenticationState = 4;
    }

    void handshake() throws IOException {
        // wait for hello from client if handshake wasn't renegotiated by the client
        receiveHandshakeMessages(client_renegotiate ? false:true);
        // The first receive stops after ClientHello, and this send emits the state 1 flight. For
        // resumption and NULL key exchange that flight already ends with change_cipher_spec and
        // Finished, so the closing send below is skipped for them.
        sendHandshakeMessages();

        // receive the remaining client handshake messages up to finished
        receiveHandshakeMessages(true);

        // maybe we already sent the finished message
        if (!resumeSession && !key_exchange_algorithm.equals("NULL"))
            sendHandshakeMessages(); // send change cipher spec and finished

    }

    // runs the renegotiation
    void renegotiate(boolean client) throws IOException {
        // Pending output is flushed first so the HelloRequest does not mix with queued application
        // data.
        outputRecord.flush();
        // When the client started renegotiation, its hello is already waiting, so handshake() must
        // not read another record first.
        client_renegotiate = client;
        if (!client) { // if client has initiated renegotiation, don't send hello_request
            // sending HelloRequest
            transport.debug("Sending hello_request handshake message to initiate renegotiation...");
            // A server-initiated renegotiation sends a HelloRequest and then waits for the
            // client's new ClientHello.
            addHandshakeMessage(new HelloRequest());
            sendMessage(22);
        }

        // The common handshake entry point in the superclass then drives the new handshake.
        doHandshake();
    }
}
