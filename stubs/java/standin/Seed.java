// Stand-in for the payment server, which cannot be had: loads the starting data from the seed
// file. The format is described at the top of stubs/seed.txt.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Seed {
    private static final Store.User SEEDER = new Store.User("(seed)", "", "psadmin", new ArrayList<>());
    private final Store store = new Store();

    static Store load(InputStream in) throws IOException {
        Seed seed = new Seed();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int n = 0;
        while ((line = r.readLine()) != null) {
            n++;
            List<String> t = tokens(line);
            if (t.isEmpty() || t.get(0).startsWith("#")) continue;
            try {
                seed.line(t);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("seed line " + n + " (" + line.trim() + "): " + e.getMessage(), e);
            }
        }
        seed.store.clockOffset = 0;
        return seed.store;
    }

    /** Words separated by blanks; double quotes group blanks into a word and are dropped. */
    static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        StringBuilder w = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (w == null) w = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (w != null) t.add(w.toString());
                w = null;
            } else {
                (w == null ? w = new StringBuilder() : w).append(c);
            }
        }
        if (w != null) t.add(w.toString());
        return t;
    }

    private void line(List<String> t) {
        String d = t.get(0);
        List<String> a = t.subList(1, t.size());
        List<String> pos = new ArrayList<>();   // positional arguments
        Map<String, String> kv = new LinkedHashMap<>();
        for (String s : a) {
            int eq = s.indexOf('=');
            if (eq > 0) kv.put(s.substring(0, eq), s.substring(eq + 1)); else pos.add(s);
        }
        Store s = store;
        switch (d) {
            case "currency": s.exponents.put(pos.get(0), Integer.valueOf(pos.get(1))); break;
            case "user": {
                String role = pos.get(2);
                if (!role.equals("ghost")) Store.roleName(role);
                List<String> ms = pos.size() > 3 ? new ArrayList<>(Arrays.asList(pos.get(3).split(","))) : new ArrayList<>();
                s.users.put(pos.get(0), new Store.User(pos.get(0), pos.get(1), role, ms));
                break;
            }
            case "server":
                s.template("server").putAll(typed(kv, s.template("server")));
                s.server.p.putAll(s.template("server"));
                break;
            case "cassette": {
                LinkedHashMap<String, Object> t2 = s.template("cassette:" + pos.get(0));
                t2.putAll(typed(kv, t2));
                Store.Rec c = Store.create("PSCassette", t2);
                c.put("cassette", pos.get(0));
                s.cassettes.put(pos.get(0), c);
                break;
            }
            case "props": {
                String name = pos.get(1).equals("-") ? pos.get(0) : pos.get(0) + ":" + pos.get(1);
                LinkedHashMap<String, Object> t2 = s.template(name);
                t2.putAll(typed(kv, t2));
                break;
            }
            case "objecttype": {
                String key = pos.get(3).equals("-") ? null : pos.get(3);
                LinkedHashMap<String, Object> props = new LinkedHashMap<>();
                if (key != null) props.put(key, "");
                props.putAll(typed(kv, props));
                if (!List.of("system", "merchant", "account").contains(pos.get(2)))
                    throw new IllegalArgumentException("bad level");
                s.objTypes.put(pos.get(1), new Store.ObjType(pos.get(1), pos.get(0), pos.get(2), key, props));
                break;
            }
            case "merchant":
                command("CREATEMERCHANT", kv, "MERCHANTNUMBER", pos.get(0));
                break;
            case "paysystem":
                command("CREATEPAYSYSTEM", kv, "MERCHANTNUMBER", pos.get(0), "CASSETTENAME", pos.get(1));
                break;
            case "account":
                command("CREATEACCOUNT", kv, "MERCHANTNUMBER", pos.get(0), "CASSETTENAME", pos.get(1),
                        "ACCOUNTNUMBER", pos.get(2));
                break;
            case "object": {
                Store.ObjType type = s.objTypes.get(pos.get(0));
                if (type == null) throw new IllegalArgumentException("unknown object type");
                String cmd = type.level.equals("system") ? "CREATESYSTEMCASSETTEOBJECT"
                        : type.key == null ? "MODIFYMERCHANTCASSETTEOBJECT" : "CREATEMERCHANTCASSETTEOBJECT";
                List<String> keys = new ArrayList<>(List.of("OBJECTNAME", type.name, "CASSETTENAME", type.cassette));
                if (pos.size() > 1) keys.addAll(List.of("MERCHANTNUMBER", pos.get(1)));
                if (pos.size() > 2) keys.addAll(List.of("ACCOUNTNUMBER", pos.get(2)));
                command(cmd, kv, keys.toArray(new String[0]));
                break;
            }
            case "listener":
                command(pos.get(0).equals("3") ? "CREATESNMEVENTLISTENER" : "CREATEMEREVENTLISTENER", kv,
                        "EVENTTYPE", pos.get(0), "LISTENERURL", pos.get(1),
                        "MERCHANTNUMBER", pos.size() > 2 ? pos.get(2) : null,
                        "CASSETTENAME", pos.size() > 3 ? pos.get(3) : null);
                break;
            case "clock": s.clockOffset = offset(pos.get(0)); break;
            case "order": order(pos, kv); break;
            case "approve": case "sale":
                command("APPROVE", kv, "MERCHANTNUMBER", pos.get(0), "ORDERNUMBER", pos.get(1), "AMOUNT", pos.get(2),
                        "DEPOSITFLAG", d.equals("sale") ? "1" : null);
                break;
            case "deposit":
                command("DEPOSIT", kv, "MERCHANTNUMBER", pos.get(0), "ORDERNUMBER", pos.get(1), "PAYMENTNUMBER", pos.get(2),
                        "AMOUNT", pos.size() > 3 ? pos.get(3) : null);
                break;
            case "refund":
                command("REFUND", kv, "MERCHANTNUMBER", pos.get(0), "ORDERNUMBER", pos.get(1), "AMOUNT", pos.get(2));
                break;
            case "decline": {
                Store.Rec o = order(pos.get(0), pos.get(1));
                Store.Rec p = s.newItem(o, "PSPayment", "paymentNumber", pos.get(2));
                p.p.putAll(Store.props("state", "payment_declined", "approveAmount", Integer.valueOf(pos.get(3)),
                        "approvalExpiry", "0"));
                o.pays.add(p);
                s.refresh(o);
                break;
            }
            case "expire": {
                Store.Rec o = order(pos.get(0), pos.get(1));
                for (Store.Rec p : o.pays)
                    if (pos.get(2).equals(p.s("paymentNumber")) && p.is("payment_approved"))
                        p.put("state", "payment_approvalexpired");
                s.refresh(o);
                break;
            }
            case "settle":
                for (Store.Rec b : new ArrayList<>(s.batches.values()))
                    if (b.is("batch_open") && pos.get(0).equals(b.s("merchantNumber"))
                            && (pos.size() < 3 || pos.get(1).equals(b.s("paymentType"))
                                    && pos.get(2).equals(b.s("merchantAccount"))))
                        command("BATCHCLOSE", kv, "MERCHANTNUMBER", pos.get(0), "BATCHNUMBER", b.s("batchNumber"),
                                "FORCE", b.b("merchantControl") ? null : "1");
                break;
            case "do": {
                Hashtable<String, Vector<Object>> parms = new Hashtable<>();
                for (String w : a.subList(1, a.size())) {
                    int eq = w.indexOf('=');
                    parms.computeIfAbsent(w.substring(0, eq), k -> new Vector<>()).add(w.substring(eq + 1));
                }
                check(s.run(SEEDER, pos.get(0).toUpperCase(), new Store.Params(parms)));
                break;
            }
            default: throw new IllegalArgumentException("unknown directive " + d);
        }
    }

    /** Runs a command as the seed's own administrator; keys alternate name, value (null values skipped). */
    private void command(String cmd, Map<String, String> kv, String... keys) {
        Hashtable<String, Vector<Object>> parms = new Hashtable<>();
        kv.forEach((k, v) -> parms.put(k.toUpperCase(), new Vector<>(List.of(v))));
        for (int i = 0; i < keys.length; i += 2)
            if (keys[i + 1] != null) parms.put(keys[i], new Vector<>(List.of(keys[i + 1])));
        check(store.run(SEEDER, cmd, new Store.Params(parms)));
    }

    private static void check(Store.Result r) {
        if (r.prc() != 0) throw new IllegalArgumentException("command refused: " + r.prc() + "/" + r.src());
    }

    private Store.Rec order(String merchant, String number) {
        Store.Rec o = store.orders.get(Store.key(merchant, number));
        if (o == null) throw new IllegalArgumentException("no order " + merchant + "/" + number);
        return o;
    }

    /** order <merchant> <order> <cassette> <account> <currency> <amount> name=value... */
    private void order(List<String> pos, Map<String, String> kv) {
        Store s = store;
        String m = pos.get(0), n = pos.get(1), c = pos.get(2), acct = pos.get(3), cur = pos.get(4);
        if (!s.accounts.containsKey(Store.key(m, c, acct)))
            throw new IllegalArgumentException("no account " + m + "/" + c + "/" + acct);
        if (s.orders.containsKey(Store.key(m, n))) throw new IllegalArgumentException("order exists");
        int amount = Integer.parseInt(pos.get(5));
        Store.Rec o = new Store.Rec("PSOrder");
        o.p.putAll(Store.props("merchantNumber", m, "orderNumber", n, "state", "order_ordered", "paymentType", c,
                "merchantAccount", acct, "amount", amount, "currency", cur, "amountExp10", s.exponent(cur),
                "unapprovedAmount", amount));
        o.p.putAll(s.template("order"));
        o.put("transactionID", "TX-" + m + "-" + n);
        o.put("timeCreated", s.now());
        for (Map.Entry<String, String> e : kv.entrySet()) {
            Object like = s.template("order").get(e.getKey());
            if (like == null) throw new IllegalArgumentException("unknown order property " + e.getKey());
            o.put(e.getKey(), Store.convert(like, e.getValue(), e.getKey(), (short) 0));
        }
        s.orders.put(Store.key(m, n), o);
        s.refresh(o);
    }

    /**
     * name=value pairs of a definition: name:b Boolean, name:i Integer, name:d Date (ms); without a
     * type a name already known keeps its type, a new one is text.
     */
    private static LinkedHashMap<String, Object> typed(Map<String, String> kv, Map<String, Object> known) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        kv.forEach((k, v) -> {
            String name = k.replaceFirst(":[bid]$", "");
            Object like = k.endsWith(":b") ? Boolean.TRUE : k.endsWith(":i") ? Integer.valueOf(0)
                    : k.endsWith(":d") ? new Date() : known.getOrDefault(name, "");
            m.put(name, Store.convert(like, v, name, (short) 0));
        });
        return m;
    }

    /** "-3d", "-2h30m", "0": an offset in milliseconds. */
    private static long offset(String s) {
        if (s.equals("0")) return 0;
        Matcher m = Pattern.compile("(\\d+)([dhm])").matcher(s);
        long ms = 0;
        while (m.find()) {
            String unit = m.group(2);
            ms += Long.parseLong(m.group(1)) * (unit.equals("d") ? 86_400_000L : unit.equals("h") ? 3_600_000L : 60_000L);
        }
        return s.startsWith("-") ? -ms : ms;
    }
}
