package stubs.sip;

// Stands for the SIP door station's side of a call (the program never originates INVITEs): a JAIN SIP
// user agent on 127.0.0.1 that places an INVITE with an SDP offer (PCMU/PCMA + telephone-event,
// optionally H264) either straight to the program's P2P listener or through the registrar (answering
// its digest challenge with the station's own account), ACKs the 200 OK, then sends G.711 tone frames
// (12-B RTP header + 160 B every 20 ms) to the answered audio port while the call lasts, counts the RTP
// packets it receives and decodes RFC 2833 telephone-events into digits. Ends with BYE or CANCEL and
// answers the program's BYE with 200.

import android.gov.nist.javax.sip.SipStackExt;
import android.gov.nist.javax.sip.clientauthutils.AccountManager;
import android.gov.nist.javax.sip.clientauthutils.UserCredentials;
import android.javax.sip.*;
import android.javax.sip.address.Address;
import android.javax.sip.address.AddressFactory;
import android.javax.sip.address.SipURI;
import android.javax.sip.header.*;
import android.javax.sip.message.MessageFactory;
import android.javax.sip.message.Request;
import android.javax.sip.message.Response;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SipStation implements SipListener {
    private static final String HOST = "127.0.0.1";
    private static final String DIGITS = "0123456789*#ABCD";

    private final int localPort;
    private final String user;
    private final String password;
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    private boolean video;

    private ClientTransaction inviteTx;
    private Dialog dialog;
    private volatile int status;
    private volatile boolean answered;
    private volatile boolean ended;
    private int authTries;
    private final CountDownLatch answer = new CountDownLatch(1);
    private final CountDownLatch end = new CountDownLatch(1);

    private DatagramSocket audioSocket;
    private DatagramSocket videoSocket;
    private final AtomicInteger audioPackets = new AtomicInteger();
    private final AtomicInteger videoPackets = new AtomicInteger();
    private final StringBuffer dtmf = new StringBuffer();
    private volatile long lastDtmfTimestamp = -1;
    private int dtmfPt = 101;

    /** Station without a SIP account (P2P calls, or a registrar that does not challenge it). */
    public SipStation(int localPort) throws Exception {
        this(localPort, null, null);
    }

    /** Station with its own account on the registrar (user is also the From user). */
    public SipStation(int localPort, String user, String password) throws Exception {
        this.localPort = localPort;
        this.user = user;
        this.password = password;
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("android.gov.nist");
        java.util.Properties p = new java.util.Properties();
        p.setProperty("android.javax.sip.STACK_NAME", "SipStation-" + localPort + "-" + System.nanoTime());
        stack = factory.createSipStack(p);
        provider = stack.createSipProvider(stack.createListeningPoint(HOST, localPort, "udp"));
        provider.addSipListener(this);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
    }

    /** Also offers H264 video (m=video, PT 99) and sends a few H264 RTP packets after the answer. */
    public SipStation setVideo(boolean video) {
        this.video = video;
        return this;
    }

    /** Sends an INVITE with an SDP offer to targetUri (e.g. sip:100@127.0.0.1:5070), through
     *  proxyHostPort ("127.0.0.1:5070") when not null, else straight to the target's host:port. */
    public void call(String targetUri, String proxyHostPort) throws Exception {
        audioSocket = new DatagramSocket(new InetSocketAddress(HOST, 0));
        if (video) videoSocket = new DatagramSocket(new InetSocketAddress(HOST, 0));
        SipURI target = (SipURI) addresses.createURI(targetUri);
        String fromHost = proxyHostPort != null && user != null ? proxyHostPort.split(":")[0] : HOST + ":" + localPort;
        String fromUser = user != null ? user : "door";
        Address from = addresses.createAddress("Door " + fromUser, addresses.createSipURI(fromUser, fromHost));
        Address to = addresses.createAddress(target);
        List<ViaHeader> via = new ArrayList<>();
        via.add(headers.createViaHeader(HOST, localPort, "udp", null));
        Request invite = messages.createRequest(target, Request.INVITE, provider.getNewCallId(),
                headers.createCSeqHeader(1L, Request.INVITE), headers.createFromHeader(from, "st" + System.nanoTime()),
                headers.createToHeader(to, null), via, headers.createMaxForwardsHeader(70));
        invite.addHeader(headers.createContactHeader(addresses.createAddress(addresses.createSipURI(fromUser, HOST + ":" + localPort))));
        if (proxyHostPort != null) {
            SipURI route = addresses.createSipURI(null, proxyHostPort);
            route.setLrParam();
            invite.addHeader(headers.createRouteHeader(addresses.createAddress(route)));
        }
        invite.setContent(offer(), headers.createContentTypeHeader("application", "sdp"));
        inviteTx = provider.getNewClientTransaction(invite);
        inviteTx.sendRequest();
    }

    /** Waits for the final answer; true when it was 200 OK (ACK sent, RTP running). */
    public boolean awaitAnswer(long timeoutMs) throws InterruptedException {
        answer.await(timeoutMs, TimeUnit.MILLISECONDS);
        return answered;
    }

    /** Waits until the call has ended (BYE from the program, error answer, our hangup). */
    public boolean awaitEnd(long timeoutMs) throws InterruptedException {
        return end.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Last response code to the INVITE (0 before any). */
    public int status() {
        return status;
    }

    public int receivedAudioPackets() {
        return audioPackets.get();
    }

    public int receivedVideoPackets() {
        return videoPackets.get();
    }

    /** Digits received as RFC 2833 telephone-events, in order. */
    public String receivedDtmf() {
        return dtmf.toString();
    }

    /** BYE when answered, else CANCEL of the pending INVITE. */
    public void hangup() throws Exception {
        if (ended) return;
        if (answered) {
            Request bye = dialog.createRequest(Request.BYE);
            dialog.sendRequest(provider.getNewClientTransaction(bye));
            finish();
        } else if (inviteTx != null) {
            provider.getNewClientTransaction(inviteTx.createCancel()).sendRequest();
        }
    }

    public void close() {
        finish();
        try {
            provider.removeSipListener(this);
            stack.deleteSipProvider(provider);
        } catch (Exception ignored) {
        }
        stack.stop();
    }

    private String offer() {
        String s = "v=0\r\no=- 1 1 IN IP4 " + HOST + "\r\ns=Door station\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\n"
                + "m=audio " + audioSocket.getLocalPort() + " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=sendrecv\r\n";
        if (video) s += "m=video " + videoSocket.getLocalPort() + " RTP/AVP 99\r\na=rtpmap:99 H264/90000\r\na=sendrecv\r\n";
        return s;
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response r = event.getResponse();
        CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
        if (!Request.INVITE.equals(cseq.getMethod())) return;
        int code = r.getStatusCode();
        try {
            if (code == 200) {
                if (event.getDialog() != null) event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
                if (answered) return;
                status = code;
                dialog = event.getDialog();
                answered = true;
                startMedia(new String(r.getRawContent(), StandardCharsets.UTF_8));
                answer.countDown();
            } else if ((code == 401 || code == 407) && user != null && authTries++ < 2) {
                status = code;
                inviteTx = ((SipStackExt) stack).getAuthenticationHelper(new Account(), headers)
                        .handleChallenge(r, event.getClientTransaction(), provider, 5);
                inviteTx.sendRequest();
            } else {
                status = code;
                if (code >= 300) {
                    answer.countDown();
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer.countDown();
            finish();
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request rq = event.getRequest();
        try {
            if (Request.ACK.equals(rq.getMethod())) return;
            ServerTransaction st = event.getServerTransaction();
            if (st == null) st = provider.getNewServerTransaction(rq);
            st.sendResponse(messages.createResponse(Request.BYE.equals(rq.getMethod()) || Request.OPTIONS.equals(rq.getMethod())
                    ? Response.OK : Response.NOT_IMPLEMENTED, rq));
            if (Request.BYE.equals(rq.getMethod())) finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        if (!answered) {
            answer.countDown();
            finish();
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    private synchronized void finish() {
        if (ended) return;
        ended = true;
        if (audioSocket != null) audioSocket.close();
        if (videoSocket != null) videoSocket.close();
        end.countDown();
    }

    // Answer SDP: first c= address, m=audio/m=video ports, first payload type, telephone-event PT.
    private void startMedia(String sdp) throws Exception {
        String ip = HOST, media = "";
        int aPort = 0, aPt = 0, vPort = 0, vPt = 99;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=") && ip.equals(HOST)) ip = line.substring(line.lastIndexOf(' ') + 1).trim();
            if (line.startsWith("m=")) {
                String[] f = line.substring(2).trim().split(" +");
                media = f[0];
                int pt = f.length > 3 ? Integer.parseInt(f[3]) : 0;
                if (media.equals("audio")) { aPort = Integer.parseInt(f[1]); aPt = pt; }
                if (media.equals("video")) { vPort = Integer.parseInt(f[1]); vPt = pt; }
            }
            if (media.equals("audio") && line.startsWith("a=rtpmap:") && line.contains("telephone-event"))
                dtmfPt = Integer.parseInt(line.substring(9, line.indexOf(' ')));
        }
        InetAddress addr = InetAddress.getByName(ip);
        receive(audioSocket, true);
        if (aPort > 0) send(audioSocket, addr, aPort, aPt, toneFrame(aPt == 8), 20, Integer.MAX_VALUE);
        if (videoSocket != null) {
            receive(videoSocket, false);
            if (vPort > 0) send(videoSocket, addr, vPort, vPt, new byte[]{0x65, (byte) 0x88, (byte) 0x80, 0x00}, 100, 20);
        }
    }

    private void send(DatagramSocket socket, InetAddress addr, int port, int pt, byte[] payload, int periodMs, int count) {
        start(() -> {
            byte[] b = new byte[12 + payload.length];
            System.arraycopy(payload, 0, b, 12, payload.length);
            b[0] = (byte) 0x80;
            b[1] = (byte) pt;
            // The SSRC here is fixed, with its last byte set to the payload type, and the sequence
            // numbers start at 0 and the timestamps at 160 on every call. An RTP sender that
            // follows RFC 3550 picks all three starting values at random.
            b[8] = 0x12; b[9] = 0x34; b[10] = 0x56; b[11] = (byte) pt;
            for (int i = 0; i < count && !ended; i++) {
                long ts = 160L * (i + 1);
                b[2] = (byte) (i >> 8); b[3] = (byte) i;
                b[4] = (byte) (ts >> 24); b[5] = (byte) (ts >> 16); b[6] = (byte) (ts >> 8); b[7] = (byte) ts;
                try {
                    socket.send(new DatagramPacket(b, b.length, addr, port));
                    Thread.sleep(periodMs);
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    private void receive(DatagramSocket socket, boolean audio) {
        start(() -> {
            byte[] b = new byte[2048];
            while (!ended) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                try {
                    socket.receive(p);
                } catch (Exception e) {
                    return;
                }
                if (p.getLength() < 12) continue;
                int pt = b[1] & 0x7f;
                if (!audio) {
                    videoPackets.incrementAndGet();
                } else if (pt == dtmfPt && p.getLength() >= 16) {
                    // RFC 2833: one digit = packets sharing one timestamp; record it once.
                    long ts = ((b[4] & 0xffL) << 24) | ((b[5] & 0xff) << 16) | ((b[6] & 0xff) << 8) | (b[7] & 0xff);
                    int event = b[12] & 0xff;
                    if (ts != lastDtmfTimestamp && event < DIGITS.length()) {
                        lastDtmfTimestamp = ts;
                        dtmf.append(DIGITS.charAt(event));
                    }
                } else {
                    audioPackets.incrementAndGet();
                }
            }
        });
    }

    private void start(Runnable r) {
        Thread t = new Thread(r, "SipStation-" + localPort);
        t.setDaemon(true);
        t.start();
    }

    // 20 ms of a 1 kHz tone (8 samples per period) in G.711 u-law or A-law.
    private static byte[] toneFrame(boolean alaw) {
        byte[] f = new byte[160];
        for (int i = 0; i < f.length; i++) {
            int s = (int) (8000 * Math.sin(2 * Math.PI * i / 8));
            f[i] = alaw ? alaw(s) : ulaw(s);
        }
        return f;
    }

    private static byte ulaw(int s) {
        int sign = s < 0 ? 0x80 : 0;
        if (s < 0) s = -s;
        s = Math.min(s, 32635) + 0x84;
        int exp = 7;
        for (int mask = 0x4000; (s & mask) == 0 && exp > 0; mask >>= 1) exp--;
        return (byte) ~(sign | (exp << 4) | ((s >> (exp + 3)) & 0x0f));
    }

    private static byte alaw(int s) {
        int sign = s >= 0 ? 0x80 : 0;
        if (s < 0) s = -s;
        s = Math.min(s, 32635);
        int v;
        if (s < 256) {
            v = s >> 4;
        } else {
            int exp = 1;
            while (s >= (256 << exp) && exp < 7) exp++;
            v = (exp << 4) | ((s >> (exp + 3)) & 0x0f);
        }
        return (byte) ((sign | v) ^ 0x55);
    }

    private class Account implements AccountManager {
        @Override
        public UserCredentials getCredentials(ClientTransaction tx, String realm) {
            return new UserCredentials() {
                public String getUserName() { return user; }
                public String getPassword() { return password; }
                public String getSipDomain() { return realm; }
            };
        }
    }
}
