// Stand-in for the payment server client library, which cannot be had. Written from the calls
// the UI makes; it talks to the stand-in payment server (package standin).
package com.ibm.etill.framework.clientapi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Sends one command per TCP connection to the payment server.
 * Wire protocol: the client writes one serialized Object[] {"standin/1", command, Hashtable name ->
 * Vector of values, userid, password, pmAuthObject}; the server answers with one serialized Object[]
 * {"OK" | "AUTH" | "ERROR", Short prc, Short src, Integer count, List of object maps, String message}.
 * An object map holds "@type" (class name), "@p" (property name -> value), and as needed "@name",
 * "@objs" (config objects), "@pays", "@creds", "@totals" (lists of maps) and "@order" (a map).
 * Only java.lang and java.util types travel, in both directions.
 */
public class PaymentServerClient {
    static final String PROTOCOL = "standin/1";
    static final ObjectInputFilter FILTER =
            ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;maxdepth=40;!*");
    private static final int TIMEOUT_MILLIS = 120_000;

    private String host;
    private int port;
    private String socksHost;
    private int socksPort = -1;

    public PaymentServerClient() {
    }

    /** dtdPath is not used by this stand-in. */
    public void init(String dtdPath, String host, int port) {
        init(dtdPath, host, port, null, -1);
    }

    public void init(String dtdPath, String host, int port, String socksHost, int socksPort) {
        this.host = host;
        this.port = port;
        this.socksHost = socksHost;
        this.socksPort = socksPort;
    }

    public PaymentServerResponse issueCommand(String command, Hashtable parms, String userid, String password)
            throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
        return send(command, parms, userid, password, null);
    }

    /** pmAuthObject: the UTF-8 bytes of "userid:password". */
    public PaymentServerResponse issueCommand(String command, Hashtable parms, byte[] pmAuthObject)
            throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
        return send(command, parms, null, null, pmAuthObject);
    }

    private PaymentServerResponse send(String command, Hashtable parms, String userid, String password, byte[] auth)
            throws PaymentServerCommunicationException, PaymentServerAuthorizationException {
        Object[] request = {PROTOCOL, command, copy(parms), userid, password, auth};
        Socket socket;
        try {
            socket = socksHost != null && socksPort >= 0
                    ? new SocksCapableClientSocket(host, port, socksHost, socksPort) : new Socket(host, port);
        } catch (IOException e) {
            throw new PaymentServerCommunicationException(
                    "connection establishment with the payment server at " + host + ":" + port + " failed: " + e, e);
        }
        Object[] reply;
        try (Socket s = socket) {
            s.setSoTimeout(TIMEOUT_MILLIS);
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
            out.writeObject(request);
            out.flush();
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
            in.setObjectInputFilter(FILTER);
            reply = (Object[]) in.readObject();
        } catch (EOFException | SocketException e) {
            throw new PaymentServerCommunicationException(
                    "the network connection with server has been closed during command " + command + ": " + e, e);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new PaymentServerCommunicationException("communication with the payment server failed: " + e, e);
        }
        String status = (String) reply[0];
        if ("AUTH".equals(status)) throw new PaymentServerAuthorizationException((String) reply[5]);
        if (!"OK".equals(status)) throw new PaymentServerClientException((String) reply[5]);
        Vector<Object> objects = new Vector<>();
        Map<Object, PSObject> built = new IdentityHashMap<>();
        for (Object m : (List<?>) reply[4]) objects.add(build((Map<?, ?>) m, built));
        return new PaymentServerResponse((Short) reply[1], (Short) reply[2], (Integer) reply[3], objects);
    }

    /** A copy of the parameters that holds only serializable values; the caller's table is not touched. */
    private static Hashtable<String, Vector<Object>> copy(Hashtable<?, ?> parms) {
        Hashtable<String, Vector<Object>> copy = new Hashtable<>();
        if (parms == null) return copy;
        synchronized (parms) {
            for (Map.Entry<?, ?> e : parms.entrySet()) {
                Vector<Object> values = new Vector<>();
                Object v = e.getValue();
                if (v instanceof Collection) {
                    synchronized (v) {
                        for (Object o : (Collection<?>) v) values.add(plain(o));
                    }
                } else {
                    values.add(plain(v));
                }
                copy.put(String.valueOf(e.getKey()), values);
            }
        }
        return copy;
    }

    private static Object plain(Object o) {
        if (o == null || o instanceof String || o instanceof Integer) return o;
        if (o instanceof byte[]) return new String((byte[]) o, StandardCharsets.UTF_8);
        return o.toString();
    }

    /** Turns an object map of the wire format into the PS object of its "@type". */
    private static PSObject build(Map<?, ?> m, Map<Object, PSObject> built) {
        PSObject done = built.get(m);
        if (done != null) return done;
        String type = (String) m.get("@type");
        PSObject o;
        switch (type) {
            case "PSPaymentServer": o = new PSPaymentServer(); break;
            case "PSCassette": o = new PSCassette(); break;
            case "PSCassetteConfigObject": o = new PSCassetteConfigObject(); break;
            case "PSMerchant": o = new PSMerchant(); break;
            case "PSMerchantCassetteSettings": o = new PSMerchantCassetteSettings(); break;
            case "PSMerchantAccount": o = new PSMerchantAccount(); break;
            case "PSOrder": o = new PSOrder(); break;
            case "PSPayment": o = new PSPayment(); break;
            case "PSCredit": o = new PSCredit(); break;
            case "PSBatch": o = new PSBatch(); break;
            case "PSBatchTotal": o = new PSBatchTotal(); break;
            case "PSUserInfo": o = new PSUserInfo(); break;
            case "PSEventListener": o = new PSEventListener(); break;
            default: o = new PSObject(); o.objectName = type;
        }
        built.put(m, o);
        if (m.get("@name") != null) o.objectName = (String) m.get("@name");
        for (Map.Entry<?, ?> p : ((Map<?, ?>) m.get("@p")).entrySet())
            o.setProperty(new PSProperty((String) p.getKey(), p.getValue()));
        for (Map<?, ?> c : list(m, "@objs")) o.cassetteObjects.add((PSCassetteConfigObject) build(c, built));
        if (o instanceof PSOrder) {
            PSOrder order = (PSOrder) o;
            for (Map<?, ?> c : list(m, "@pays")) {
                PSPayment p = (PSPayment) build(c, built);
                if (p.order == null) p.order = order;
                order.payments.add(p);
            }
            for (Map<?, ?> c : list(m, "@creds")) {
                PSCredit cr = (PSCredit) build(c, built);
                if (cr.order == null) cr.order = order;
                order.credits.add(cr);
            }
        } else if (o instanceof PSBatch) {
            PSBatch b = (PSBatch) o;
            for (Map<?, ?> c : list(m, "@pays")) b.payments.add((PSPayment) build(c, built));
            for (Map<?, ?> c : list(m, "@creds")) b.credits.add((PSCredit) build(c, built));
            for (Map<?, ?> c : list(m, "@totals")) b.totals.add((PSBatchTotal) build(c, built));
        } else if (o instanceof PSPayment) {
            ((PSPayment) o).order = orderOf(o, m, built);
        } else if (o instanceof PSCredit) {
            ((PSCredit) o).order = orderOf(o, m, built);
        }
        return o;
    }

    /** The order sent along with a payment or credit; a bare one made from its keys if none came. */
    private static PSOrder orderOf(PSObject item, Map<?, ?> m, Map<Object, PSObject> built) {
        if (m.get("@order") != null) return (PSOrder) build((Map<?, ?>) m.get("@order"), built);
        PSOrder order = new PSOrder();
        for (String id : new String[] {"merchantNumber", "orderNumber", "currency", "amountExp10", "paymentType"})
            if (item.getProperty(id) != null) order.setProperty(item.getProperty(id));
        return order;
    }

    private static List<Map<?, ?>> list(Map<?, ?> m, String key) {
        @SuppressWarnings("unchecked")
        List<Map<?, ?>> l = (List<Map<?, ?>>) m.get(key);
        return l == null ? List.of() : l;
    }
}
