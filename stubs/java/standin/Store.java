// Stand-in for the payment server, which cannot be had: the in-memory store that checks the
// caller's rights and applies every command. One lock guards everything.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The data and the commands of the stand-in payment server.
 *
 * Parameters: keys MERCHANTNUMBER, CASSETTENAME, ACCOUNTNUMBER, ORDERNUMBER, PAYMENTNUMBER,
 * CREDITNUMBER, BATCHNUMBER, EVENTTYPE, LISTENERURL, USER, ROLE, ENABLED ("1"/"0"), OBJECTNAME.
 * Any other parameter of a create/modify sets the known property whose name equals it ignoring
 * case (MERCHANTNAME -> merchantName); unknown parameters are ignored. Blank key values count as
 * absent. A value of a multi-valued filter (a Vector) matches if any of its values matches.
 *
 * Return codes (primary / secondary):
 *   0 / 0    success
 *   2 / area the object does not exist (a delete of a missing object returns this too)
 *   8 / area the object already exists
 *  24 / area a required parameter is missing (24/110: no MERCHANTNUMBER on CREATEMERCHANT)
 *  25 / area a parameter value is invalid (bad number, date, flag, role, event type, type name)
 *  30 / area the user's role or merchants do not allow this
 *  40 / area the object's state does not allow this operation
 *  41 / area the amount is zero, negative or more than is available
 *  42 / area the merchant account (or one of its parents) is not active
 *  58 / 110  SETUSERACCESSRIGHTS would leave a madmin, supervisor or clerk without merchants
 *  99 / 210  unknown command
 *   1 / 0    internal error of the stand-in
 * Areas: 0 none, 100 payment server, 110 merchant, 120 user, 130 cassette, 140 account, 150 order,
 * 160 payment, 170 credit, 180 batch, 190 event listener, 200 cassette configuration object,
 * 603 merchant cassette settings (paysystem).
 */
final class Store {
    static final short OK = 0, NOT_FOUND = 2, EXISTS = 8, MISSING = 24, INVALID = 25, DENIED = 30,
            BAD_STATE = 40, BAD_AMOUNT = 41, INACTIVE = 42, NO_MERCHANTS = 58, UNKNOWN_COMMAND = 99, ERROR = 1;
    static final short A_SERVER = 100, A_MERCHANT = 110, A_USER = 120, A_CASSETTE = 130, A_ACCOUNT = 140,
            A_ORDER = 150, A_PAYMENT = 160, A_CREDIT = 170, A_BATCH = 180, A_LISTENER = 190, A_OBJECT = 200,
            A_COMMAND = 210, A_PAYSYSTEM = 603;
    static final List<String> ROLES = List.of("psadmin", "madmin", "supervisor", "clerk"); // ROLE codes 0..3

    /** Parameters that name objects or steer a command; they never set a property. */
    private static final Set<String> RESERVED = Set.of("MERCHANTNUMBER", "CASSETTENAME", "ACCOUNTNUMBER",
            "MERCHANTACCOUNT", "ORDERNUMBER", "PAYMENTNUMBER", "CREDITNUMBER", "BATCHNUMBER", "EVENTTYPE",
            "LISTENERURL", "USER", "ROLE", "OBJECTNAME", "AMOUNT", "DEPOSITFLAG", "FORCE", "DELETEORDER",
            "RETURNATMOST", "WITHPAYMENTS", "WITHCREDITS", "WITHORDERS");
    /** Key and computed properties; a parameter never changes them. */
    private static final Set<String> FIXED = Set.of("merchantNumber", "cassette", "merchantAccount", "orderNumber",
            "paymentNumber", "creditNumber", "batchNumber", "eventType", "listenerURL", "active", "valid",
            "changesPending", "state");

    /** A stored object: its PS type, its properties and the objects that hang off it. */
    static final class Rec {
        final String type;
        final LinkedHashMap<String, Object> p = new LinkedHashMap<>();
        final List<Rec> objs = new ArrayList<>();   // cassette configuration objects
        final List<Rec> pays = new ArrayList<>();   // payments of an order or batch
        final List<Rec> creds = new ArrayList<>();  // credits of an order or batch
        Rec order;                                   // the order of a payment or credit
        String objType;                              // the type name of a configuration object

        Rec(String type) {
            this.type = type;
        }

        String s(String k) {
            Object v = p.get(k);
            return v == null ? null : v.toString();
        }

        int i(String k) {
            Object v = p.get(k);
            return v == null ? 0 : ((Number) v).intValue();
        }

        boolean b(String k) {
            return Boolean.TRUE.equals(p.get(k));
        }

        boolean is(String state) {
            return state.equals(p.get("state"));
        }

        void put(String k, Object v) {
            if (v == null) p.remove(k); else p.put(k, v);
        }
    }

    static final class User {
        final String name, password;
        String role;                    // psadmin, madmin, supervisor, clerk or ghost (no rights)
        List<String> merchants;

        User(String name, String password, String role, List<String> merchants) {
            this.name = name;
            this.password = password;
            this.role = role;
            this.merchants = merchants;
        }

        boolean ps() {
            return role.equals("psadmin");
        }
    }

    /** A kind of cassette configuration object: its cassette, level (system, merchant, account) and key. */
    static final class ObjType {
        final String name, cassette, level, key;   // key null: at most one object per parent
        final LinkedHashMap<String, Object> props;

        ObjType(String name, String cassette, String level, String key, LinkedHashMap<String, Object> props) {
            this.name = name;
            this.cassette = cassette;
            this.level = level;
            this.key = key;
            this.props = props;
        }
    }

    /** A refusal: becomes the return codes of the command. */
    static final class Fail extends RuntimeException {
        final short prc, src;

        Fail(short prc, short src, String why) {
            super(why + " (" + prc + "/" + src + ")");
            this.prc = prc;
            this.src = src;
        }
    }

    /** Parameter values by upper-case name; nulls dropped, other values as Strings. */
    static final class Params {
        final Map<String, List<String>> m = new LinkedHashMap<>();

        Params(Map<?, ?> raw) {
            if (raw == null) return;
            raw.forEach((k, v) -> {
                String name = String.valueOf(k).trim().toUpperCase(Locale.ROOT);
                List<String> l = m.computeIfAbsent(name, x -> new ArrayList<>());
                for (Object o : v instanceof Collection ? (Collection<?>) v : Arrays.asList(v))
                    if (o != null)
                        l.add(o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o.toString());
            });
        }

        /** The non-blank values, trimmed. */
        List<String> all(String k) {
            List<String> l = new ArrayList<>();
            for (String v : m.getOrDefault(k, List.of())) if (!v.trim().isEmpty()) l.add(v.trim());
            return l;
        }

        String one(String k) {
            List<String> l = all(k);
            return l.isEmpty() ? null : l.get(0);
        }

        /** The first value as sent, blank included (to clear a text property). */
        String raw(String k) {
            List<String> l = m.getOrDefault(k, List.of());
            return l.isEmpty() ? null : l.get(0);
        }

        boolean flag(String k) {
            String v = one(k);
            return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
        }

        String need(String k, short area) {
            String v = one(k);
            if (v == null) throw new Fail(MISSING, area, "missing " + k);
            return v;
        }
    }

    record Result(short prc, short src, int count, List<Map<String, Object>> objects) {
        static final Result DONE = new Result(OK, (short) 0, 0, List.of());
    }

    /** Orders keys like "777|12" by merchant, then number, numerically where both parts are digits. */
    static final Comparator<String> NATURAL = (a, b) -> {
        String[] x = a.split("\\|", -1), y = b.split("\\|", -1);
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].matches("\\d{1,18}") && y[i].matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) return c;
        }
        return Integer.compare(x.length, y.length);
    };

    static String key(String... parts) {
        return String.join("|", parts);
    }

    // ---- the data
    final Rec server = new Rec("PSPaymentServer");
    final Map<String, Rec> cassettes = new TreeMap<>();
    final Map<String, Rec> merchants = new TreeMap<>(NATURAL);
    final Map<String, Rec> paysystems = new TreeMap<>(NATURAL);   // merchant|cassette
    final Map<String, Rec> accounts = new TreeMap<>(NATURAL);     // merchant|cassette|account
    final Map<String, Rec> orders = new TreeMap<>(NATURAL);       // merchant|order
    final Map<String, Rec> batches = new TreeMap<>(NATURAL);      // merchant|batch
    final List<Rec> listeners = new ArrayList<>();
    final Map<String, User> users = new TreeMap<>();
    final Map<String, ObjType> objTypes = new LinkedHashMap<>();
    final Map<String, Integer> exponents = new HashMap<>();       // currency -> amountExp10
    /**
     * Known properties with defaults: "server", "cassette", "merchant", "order", and per cassette C
     * "cassette:C", "paysystem:C", "account:C", "payment:C", "credit:C", "batch:C".
     */
    final Map<String, LinkedHashMap<String, Object>> templates = new HashMap<>();
    private final Map<String, Integer> lastBatch = new HashMap<>();
    long clockOffset;   // the seed loader moves the clock back to date what it creates

    Store() {
        template("server").put("enabled", true);
        template("cassette").putAll(props("cassette", "", "enabled", true));
        template("merchant").putAll(props("merchantNumber", "", "merchantName", "", "enabled", true));
        template("order").putAll(props("transactionID", "", "orderData1", "", "description", "", "approvesAllowed", true));
        server.p.putAll(template("server"));
    }

    static LinkedHashMap<String, Object> props(Object... kv) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    LinkedHashMap<String, Object> template(String name) {
        return templates.computeIfAbsent(name, k -> {
            LinkedHashMap<String, Object> t = new LinkedHashMap<>();
            if (k.startsWith("cassette:")) t.putAll(templates.get("cassette"));
            if (k.startsWith("paysystem:")) t.putAll(props("merchantNumber", "", "cassette", "", "enabled", true));
            if (k.startsWith("account:")) t.putAll(props("merchantNumber", "", "cassette", "", "merchantAccount", "",
                    "merchantAccountName", "", "enabled", true, "merchantControl", true));
            return t;
        });
    }

    Date now() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    // ---- entry point

    /** Runs one request of the wire protocol and returns the serialized answer. */
    synchronized byte[] handle(Object request) {
        Object[] answer;
        try {
            Object[] r = (Object[]) request;
            if (!"standin/1".equals(r[0])) throw new IllegalArgumentException("unknown protocol " + r[0]);
            String cmd = String.valueOf(r[1]).trim().toUpperCase(Locale.ROOT);
            User user = authenticate((String) r[3], (String) r[4], (byte[]) r[5]);
            if (user == null) {
                answer = new Object[] {"AUTH", (short) 0, (short) 0, 0, new ArrayList<>(),
                        "logon refused: unknown user or wrong password"};
            } else {
                Result res;
                try {
                    res = run(user, cmd, new Params((Map<?, ?>) r[2]));
                } catch (Fail f) {
                    res = new Result(f.prc, f.src, 0, List.of());
                    if (StandInServer.VERBOSE) System.out.println("  refused: " + f.getMessage());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    res = new Result(ERROR, (short) 0, 0, List.of());
                }
                if (StandInServer.VERBOSE)
                    System.out.println(user.name + " " + cmd + " " + r[2] + " -> " + res.prc + "/" + res.src
                            + " (" + res.count + ")");
                answer = new Object[] {"OK", res.prc, res.src, res.count, new ArrayList<>(res.objects), null};
            }
        } catch (RuntimeException e) {
            answer = new Object[] {"ERROR", (short) 0, (short) 0, 0, new ArrayList<>(), "bad request: " + e};
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(answer);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private User authenticate(String userid, String password, byte[] auth) {
        if (auth != null) {
            String s = new String(auth, StandardCharsets.UTF_8);
            int colon = s.indexOf(':');
            if (colon < 0) return null;
            userid = s.substring(0, colon);
            password = s.substring(colon + 1);
        }
        User u = userid == null ? null : users.get(userid);
        return u != null && u.password.equals(password) ? u : null;
    }

    Result run(User u, String cmd, Params p) {
        switch (cmd) {
            case "QUERYPAYMENTSERVER": return result(List.of(server), p);
            case "QUERYCASSETTES": return result(filter(cassettes.values(), null, p), p);
            case "QUERYMERCHANTS": return result(filter(merchants.values(), scope(u, p), p), p);
            case "QUERYPAYSYSTEMS": return result(filter(paysystems.values(), scope(u, p), p), p);
            case "QUERYACCOUNTS": return result(filter(accounts.values(), scope(u, p), p), p);
            case "QUERYORDERS": return queryOrders(u, p);
            case "QUERYPAYMENTS": return queryItems(u, p, true);
            case "QUERYCREDITS": return queryItems(u, p, false);
            case "QUERYBATCHES": return queryBatches(u, p);
            case "QUERYUSERS": return queryUsers(u, p);
            case "QUERYEVENTLISTENERS": return result(filter(listeners, scope(u, p), p), p);

            case "MODIFYPAYSERVER": psadmin(u, A_SERVER); apply(server, template("server"), p, A_SERVER); return Result.DONE;
            case "MODIFYCASSETTE": {
                psadmin(u, A_CASSETTE);
                Rec c = cassette(p);
                apply(c, template("cassette:" + c.s("cassette")), p, A_CASSETTE);
                return Result.DONE;
            }
            case "CREATEMERCHANT": return createMerchant(u, p);
            case "MODIFYMERCHANT": {
                Rec m = merchant(p);
                admin(u, m.s("merchantNumber"), A_MERCHANT);
                apply(m, template("merchant"), p, A_MERCHANT);
                return Result.DONE;
            }
            case "DELETEMERCHANT": return deleteMerchant(u, p);
            case "CREATEPAYSYSTEM": return createPaysystem(u, p);
            case "MODIFYPAYSYSTEM": {
                Rec ps = paysystem(p);
                admin(u, ps.s("merchantNumber"), A_PAYSYSTEM);
                apply(ps, template("paysystem:" + ps.s("cassette")), p, A_PAYSYSTEM);
                return Result.DONE;
            }
            case "DELETEPAYSYSTEM": return deletePaysystem(u, p);
            case "CREATEACCOUNT": return createAccount(u, p);
            case "MODIFYACCOUNT": {
                Rec a = account(p);
                admin(u, a.s("merchantNumber"), A_ACCOUNT);
                apply(a, template("account:" + a.s("cassette")), p, A_ACCOUNT);
                return Result.DONE;
            }
            case "DELETEACCOUNT": {
                Rec a = account(p);
                admin(u, a.s("merchantNumber"), A_ACCOUNT);
                accounts.values().remove(a);
                return Result.DONE;
            }
            case "CREATESYSTEMCASSETTEOBJECT": case "MODIFYSYSTEMCASSETTEOBJECT": case "DELETESYSTEMCASSETTEOBJECT":
            case "CREATEMERCHANTCASSETTEOBJECT": case "MODIFYMERCHANTCASSETTEOBJECT": case "DELETEMERCHANTCASSETTEOBJECT":
                return configObject(u, cmd, p);
            case "CREATEMEREVENTLISTENER": case "CREATESNMEVENTLISTENER": return createListener(u, p, cmd.contains("SNM"));
            case "DELETEMEREVENTLISTENER": case "DELETESNMEVENTLISTENER": return deleteListener(u, p, cmd.contains("SNM"));
            case "SETUSERACCESSRIGHTS": return setAccessRights(u, p);

            case "APPROVE": return approve(u, p);
            case "DEPOSIT": return deposit(u, p);
            case "APPROVEREVERSAL": case "DEPOSITREVERSAL": return reversePayment(u, p, cmd.equals("APPROVEREVERSAL"));
            case "REFUND": return refund(u, p);
            case "REFUNDREVERSAL": return reverseCredit(u, p);
            case "CANCELORDER": case "CLOSEORDER": return endOrder(u, p, cmd.equals("CANCELORDER"));
            case "BATCHCLOSE": return closeBatch(u, p);
            case "DELETEBATCH": case "BATCHPURGE": return deleteOrPurgeBatch(u, p, cmd.equals("DELETEBATCH"));
            default: throw new Fail(UNKNOWN_COMMAND, A_COMMAND, "unknown command " + cmd);
        }
    }

    // ---- rights

    private static void psadmin(User u, short area) {
        if (!u.ps()) throw new Fail(DENIED, area, u.name + " is not a payment server administrator");
    }

    /** Administration of a merchant's settings: psadmin, or madmin of that merchant. */
    private static void admin(User u, String merchant, short area) {
        if (u.ps()) return;
        if (!u.role.equals("madmin")) throw new Fail(DENIED, area, u.name + " may not administer merchants");
        own(u, merchant, area);
    }

    /** Financial commands: any role, on its own merchants. */
    private static void own(User u, String merchant, short area) {
        if (!u.ps() && (u.role.equals("ghost") || !u.merchants.contains(merchant)))
            throw new Fail(DENIED, area, u.name + " has no rights on merchant " + merchant);
    }

    /** The merchants a query may see: null = all. Others than psadmin see only their own. */
    private static Set<String> scope(User u, Params p) {
        List<String> given = p.all("MERCHANTNUMBER");
        if (u.ps()) return given.isEmpty() ? null : new HashSet<>(given);
        Set<String> s = new HashSet<>(u.role.equals("ghost") ? List.of() : u.merchants);
        if (!given.isEmpty()) s.retainAll(given);
        return s;
    }

    // ---- lookups (each fails with "missing" or "not found")

    Rec cassette(Params p) {
        Rec c = cassettes.get(p.need("CASSETTENAME", A_CASSETTE));
        if (c == null) throw new Fail(NOT_FOUND, A_CASSETTE, "no cassette " + p.one("CASSETTENAME"));
        return c;
    }

    Rec merchant(Params p) {
        Rec m = merchants.get(p.need("MERCHANTNUMBER", A_MERCHANT));
        if (m == null) throw new Fail(NOT_FOUND, A_MERCHANT, "no merchant " + p.one("MERCHANTNUMBER"));
        return m;
    }

    Rec paysystem(Params p) {
        Rec ps = paysystems.get(key(p.need("MERCHANTNUMBER", A_MERCHANT), p.need("CASSETTENAME", A_CASSETTE)));
        if (ps == null) throw new Fail(NOT_FOUND, A_PAYSYSTEM, "no such merchant cassette");
        return ps;
    }

    private static String accountNumber(Params p) {
        String a = p.one("ACCOUNTNUMBER");
        return a != null ? a : p.need("MERCHANTACCOUNT", A_ACCOUNT);
    }

    Rec account(Params p) {
        String m = p.need("MERCHANTNUMBER", A_MERCHANT), c = p.need("CASSETTENAME", A_CASSETTE);
        Rec a = accounts.get(key(m, c, accountNumber(p)));
        if (a == null) throw new Fail(NOT_FOUND, A_ACCOUNT, "no such account");
        return a;
    }

    Rec order(User u, Params p) {
        String m = p.need("MERCHANTNUMBER", A_MERCHANT);
        own(u, m, A_ORDER);
        Rec o = orders.get(key(m, p.need("ORDERNUMBER", A_ORDER)));
        if (o == null) throw new Fail(NOT_FOUND, A_ORDER, "no order " + p.one("ORDERNUMBER"));
        return o;
    }

    private static Rec item(List<Rec> items, String numberProp, String number, short area) {
        for (Rec r : items) if (number.equals(r.s(numberProp))) return r;
        throw new Fail(NOT_FOUND, area, "no " + numberProp + " " + number);
    }

    Rec batch(User u, Params p) {
        String m = p.need("MERCHANTNUMBER", A_MERCHANT);
        own(u, m, A_BATCH);
        Rec b = batches.get(key(m, p.need("BATCHNUMBER", A_BATCH)));
        String acct = p.one("ACCOUNTNUMBER");
        if (b == null || acct != null && !acct.equals(b.s("merchantAccount")))
            throw new Fail(NOT_FOUND, A_BATCH, "no batch " + p.one("BATCHNUMBER"));
        return b;
    }

    // ---- status: active = enabled and the parent active

    boolean active(Rec r) {
        switch (r.type) {
            case "PSPaymentServer": return r.b("enabled");
            case "PSCassette": case "PSMerchant": return r.b("enabled") && active(server);
            case "PSMerchantCassetteSettings": {
                Rec m = merchants.get(r.s("merchantNumber")), c = cassettes.get(r.s("cassette"));
                return r.b("enabled") && m != null && c != null && active(m) && active(c);
            }
            case "PSMerchantAccount": {
                Rec ps = paysystems.get(key(r.s("merchantNumber"), r.s("cassette")));
                return r.b("enabled") && ps != null && active(ps);
            }
            default: return true;
        }
    }

    /** The account a payment, credit, order or batch belongs to must be active. */
    private void requireActive(Rec r) {
        Rec a = accounts.get(key(r.s("merchantNumber"), r.s("paymentType"), r.s("merchantAccount")));
        if (a == null || !active(a)) throw new Fail(INACTIVE, A_ACCOUNT, "merchant account is not active");
    }

    // ---- setting properties from parameters

    /** Sets every known, non-key property named by a parameter (ignoring case), converted to the default's type. */
    void apply(Rec r, Map<String, Object> known, Params p, short area) {
        for (String k : p.m.keySet()) {
            if (RESERVED.contains(k)) continue;
            String v = p.raw(k);
            for (Map.Entry<String, Object> e : known.entrySet())
                if (e.getKey().equalsIgnoreCase(k) && !FIXED.contains(e.getKey()) && v != null)
                    r.put(e.getKey(), convert(e.getValue(), v, k, area));
        }
    }

    static Object convert(Object like, String v, String name, short area) {
        String t = v.trim();
        try {
            if (like instanceof Boolean) {
                if (t.equals("1") || t.equalsIgnoreCase("true")) return true;
                if (t.equals("0") || t.equalsIgnoreCase("false")) return false;
                throw new NumberFormatException(t);
            }
            if (like instanceof Integer) return Integer.valueOf(t);
            if (like instanceof Long) return Long.valueOf(t);
            if (like instanceof Date) return new Date(Long.parseLong(t));
        } catch (NumberFormatException e) {
            throw new Fail(INVALID, area, "bad value for " + name + ": " + v);
        }
        return v;
    }

    /** A new object of the type with the template's defaults. */
    static Rec create(String type, Map<String, Object> template) {
        Rec r = new Rec(type);
        r.p.putAll(template);
        return r;
    }

    // ---- queries

    static final String[][] EXACT = {{"ORDERNUMBER", "orderNumber"}, {"PAYMENTNUMBER", "paymentNumber"},
            {"CREDITNUMBER", "creditNumber"}, {"BATCHNUMBER", "batchNumber"}, {"STATE", "state"},
            {"PAYMENTTYPE", "paymentType"}, {"ACCOUNTNUMBER", "merchantAccount"}, {"CURRENCY", "currency"},
            {"BALANCESTATUS", "balanceStatus"}, {"TRANSACTIONID", "transactionID"}, {"ORDERDATA1", "orderData1"},
            {"CASSETTENAME", "cassette"}, {"EVENTTYPE", "eventType"}, {"LISTENERURL", "listenerURL"}};
    static final String[][] AT_LEAST = {{"MINAMOUNT", "amount"}, {"MINUNAPPROVEDAMOUNT", "unapprovedAmount"},
            {"CREATEBEGINTIME", "timeCreated"}, {"OPENBEGINTIME", "openTime"}, {"CLOSEBEGINTIME", "closeTime"}};
    static final String[][] AT_MOST = {{"MAXAMOUNT", "amount"}, {"CREATEENDTIME", "timeCreated"},
            {"OPENENDTIME", "openTime"}, {"CLOSEENDTIME", "closeTime"}};

    /** The records in the merchant scope that pass every filter parameter present. */
    List<Rec> filter(Collection<Rec> records, Set<String> scope, Params p) {
        List<Rec> hits = new ArrayList<>();
        next:
        for (Rec r : records) {
            if (scope != null && !scope.contains(r.s("merchantNumber"))) continue;
            for (String[] f : EXACT) {
                List<String> want = p.all(f[0]);
                if (!want.isEmpty() && !want.contains(r.s(f[1]))) continue next;
            }
            for (String[] f : AT_LEAST) if (p.one(f[0]) != null && !(number(r, f[1]) >= limit(p, f[0]))) continue next;
            for (String[] f : AT_MOST) if (p.one(f[0]) != null && !(number(r, f[1]) <= limit(p, f[0]))) continue next;
            if (p.one("APPROVESALLOWED") != null && p.flag("APPROVESALLOWED") != r.b("approvesAllowed")) continue;
            if (p.one("CLOSEALLOWED") != null && p.flag("CLOSEALLOWED") != closeAllowed(r)) continue;
            hits.add(r);
        }
        return hits;
    }

    private static double number(Rec r, String prop) {
        Object v = r.p.get(prop);
        return v instanceof Date ? ((Date) v).getTime() : v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
    }

    private static long limit(Params p, String name) {
        try {
            return Long.parseLong(p.one(name));
        } catch (NumberFormatException e) {
            throw new Fail(INVALID, (short) 0, "bad value for " + name);
        }
    }

    private static boolean closeAllowed(Rec batch) {
        return batch.is("batch_open") && batch.b("merchantControl");
    }

    /** The answer to a query: the first RETURNATMOST records (all when absent), and the count of all. */
    private Result result(List<Rec> hits, Params p) {
        return result(hits, p, r -> snap(r, new IdentityHashMap<>()));
    }

    private static Result result(List<Rec> hits, Params p, java.util.function.Function<Rec, Map<String, Object>> snap) {
        int max = Integer.MAX_VALUE;
        String ram = p.one("RETURNATMOST");
        if (ram != null) {
            try {
                max = Integer.parseInt(ram);
            } catch (NumberFormatException e) {
                throw new Fail(INVALID, (short) 0, "bad RETURNATMOST " + ram);
            }
            if (max <= 0) max = Integer.MAX_VALUE;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Rec r : hits.subList(0, Math.min(max, hits.size()))) out.add(snap.apply(r));
        return new Result(OK, (short) 0, hits.size(), out);
    }

    private Result queryOrders(User u, Params p) {
        boolean pays = p.flag("WITHPAYMENTS"), creds = p.flag("WITHCREDITS");
        return result(filter(orders.values(), scope(u, p), p), p, o -> orderSnap(o, pays, creds, null));
    }

    private Result queryItems(User u, Params p, boolean payments) {
        List<Rec> all = new ArrayList<>();
        for (Rec o : orders.values()) all.addAll(payments ? o.pays : o.creds);
        Map<Rec, Map<String, Object>> memo = new IdentityHashMap<>();
        return result(filter(all, scope(u, p), p), p, r -> itemSnap(r, memo));
    }

    private Result queryBatches(User u, Params p) {
        boolean pays = p.flag("WITHPAYMENTS"), creds = p.flag("WITHCREDITS");
        Map<Rec, Map<String, Object>> memo = new IdentityHashMap<>();
        return result(filter(batches.values(), scope(u, p), p), p, b -> batchSnap(b, pays, creds, memo));
    }

    private Result queryUsers(User u, Params p) {
        String exact = p.one("USER"), fuzzy = p.one("FILTER"), role = p.one("ROLE");
        if (role != null) role = roleName(role);
        Set<String> scope = scope(u, p);
        List<Rec> hits = new ArrayList<>();
        for (User x : users.values()) {
            boolean self = x == u && x.name.equals(exact);   // everyone may look themselves up by name
            if (!self && scope != null && x.merchants.stream().noneMatch(scope::contains)) continue;
            if (exact != null && !x.name.equals(exact)) continue;
            if (fuzzy != null && !x.name.toLowerCase(Locale.ROOT).contains(fuzzy.toLowerCase(Locale.ROOT))) continue;
            if (role != null && !x.role.equals(role)) continue;
            Rec r = new Rec("PSUserInfo");
            r.p.putAll(props("userName", x.name, "role", x.role, "merchantNumber", String.join(",", x.merchants)));
            hits.add(r);
        }
        return result(hits, p);
    }

    static String roleName(String role) {
        if (role.matches("[0-3]")) return ROLES.get(Integer.parseInt(role));
        if (ROLES.contains(role)) return role;
        throw new Fail(INVALID, A_USER, "unknown role " + role);
    }

    // ---- snapshots: fresh maps of the wire format, so nothing stored leaves the lock

    static final Set<String> STATUS_TYPES = Set.of("PSPaymentServer", "PSCassette", "PSMerchant",
            "PSMerchantCassetteSettings", "PSMerchantAccount");

    private Map<String, Object> snap(Rec r, Map<Rec, Map<String, Object>> memo) {
        Map<String, Object> m = new HashMap<>();
        m.put("@type", r.type);
        if (r.objType != null) m.put("@name", r.objType);
        LinkedHashMap<String, Object> p = new LinkedHashMap<>(r.p);
        if (STATUS_TYPES.contains(r.type)) {
            p.put("active", active(r));
            p.put("valid", true);
            p.put("changesPending", false);
        }
        m.put("@p", p);
        if (!r.objs.isEmpty()) {
            List<Map<String, Object>> objs = new ArrayList<>();
            for (Rec o : r.objs) objs.add(snap(o, memo));
            m.put("@objs", objs);
        }
        return m;
    }

    /** An order, with its payments and credits if asked for (they then point back to it). */
    private Map<String, Object> orderSnap(Rec o, boolean pays, boolean creds, Map<Rec, Map<String, Object>> memo) {
        if (memo != null && memo.containsKey(o)) return memo.get(o);
        Map<String, Object> m = snap(o, memo);
        if (memo != null) memo.put(o, m);
        if (pays) m.put("@pays", snaps(o.pays));
        if (creds) m.put("@creds", snaps(o.creds));
        return m;
    }

    private List<Map<String, Object>> snaps(List<Rec> recs) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Rec r : recs) l.add(snap(r, null));
        return l;
    }

    /** A payment or credit with its whole order. */
    private Map<String, Object> itemSnap(Rec r, Map<Rec, Map<String, Object>> memo) {
        Map<String, Object> m = snap(r, memo);
        m.put("@order", orderSnap(r.order, true, true, memo));
        return m;
    }

    private Map<String, Object> batchSnap(Rec b, boolean pays, boolean creds, Map<Rec, Map<String, Object>> memo) {
        Map<String, Object> m = snap(b, memo);
        @SuppressWarnings("unchecked")
        Map<String, Object> p = (Map<String, Object>) m.get("@p");
        boolean open = b.is("batch_open");
        p.put("numberOfPayments", b.pays.size());
        p.put("numberOfCredits", b.creds.size());
        p.put("purgeAllowed", open && !(b.pays.isEmpty() && b.creds.isEmpty()));
        p.put("forceAllowed", open);
        Map<String, int[]> sums = new TreeMap<>();   // currency -> payments, payment amount, credits, credit amount
        for (Rec x : b.pays) {
            int[] s = sums.computeIfAbsent(x.s("currency"), c -> new int[4]);
            s[0]++;
            s[1] += x.i("depositAmount");
        }
        for (Rec x : b.creds) {
            int[] s = sums.computeIfAbsent(x.s("currency"), c -> new int[4]);
            s[2]++;
            s[3] += x.i("amount");
        }
        List<Map<String, Object>> totals = new ArrayList<>();
        sums.forEach((cur, s) -> totals.add(new HashMap<>(Map.of("@type", "PSBatchTotal", "@p", props("currency", cur,
                "amountExp10", exponent(cur), "numberOfPayments", s[0], "paymentAmount", s[1],
                "numberOfCredits", s[2], "creditAmount", s[3])))));
        m.put("@totals", totals);
        if (pays) {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Rec x : b.pays) l.add(itemSnap(x, memo));
            m.put("@pays", l);
        }
        if (creds) {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Rec x : b.creds) l.add(itemSnap(x, memo));
            m.put("@creds", l);
        }
        return m;
    }

    Integer exponent(String currency) {
        return exponents.getOrDefault(currency, -2);
    }

    // ---- merchants, merchant cassettes, accounts

    private Result createMerchant(User u, Params p) {
        psadmin(u, A_MERCHANT);
        String n = p.need("MERCHANTNUMBER", A_MERCHANT);
        if (!n.matches("[1-9][0-9]{0,8}")) throw new Fail(INVALID, A_MERCHANT, "bad merchant number " + n);
        if (merchants.containsKey(n)) throw new Fail(EXISTS, A_MERCHANT, "merchant " + n + " exists");
        Rec m = create("PSMerchant", template("merchant"));
        m.put("merchantNumber", n);
        apply(m, template("merchant"), p, A_MERCHANT);
        merchants.put(n, m);
        return Result.DONE;
    }

    /** Removes the merchant and everything that belongs to it. */
    private Result deleteMerchant(User u, Params p) {
        psadmin(u, A_MERCHANT);
        String n = merchant(p).s("merchantNumber");
        merchants.remove(n);
        for (Map<String, Rec> table : List.of(paysystems, accounts, orders, batches))
            table.values().removeIf(r -> n.equals(r.s("merchantNumber")));
        listeners.removeIf(r -> n.equals(r.s("merchantNumber")));
        for (User x : users.values()) x.merchants.remove(n);
        return Result.DONE;
    }

    private Result createPaysystem(User u, Params p) {
        psadmin(u, A_PAYSYSTEM);
        String m = merchant(p).s("merchantNumber"), c = cassette(p).s("cassette");
        if (paysystems.containsKey(key(m, c))) throw new Fail(EXISTS, A_PAYSYSTEM, "merchant cassette exists");
        Rec ps = create("PSMerchantCassetteSettings", template("paysystem:" + c));
        ps.put("merchantNumber", m);
        ps.put("cassette", c);
        apply(ps, template("paysystem:" + c), p, A_PAYSYSTEM);
        paysystems.put(key(m, c), ps);
        for (ObjType t : objTypes.values())   // a keyless object comes with its parent, holding its defaults
            if (t.key == null && t.level.equals("merchant") && t.cassette.equals(c)) ps.objs.add(newObject(t, ps));
        return Result.DONE;
    }

    private Result deletePaysystem(User u, Params p) {
        psadmin(u, A_PAYSYSTEM);
        Rec ps = paysystem(p);
        String prefix = key(ps.s("merchantNumber"), ps.s("cassette"), "");
        paysystems.values().remove(ps);
        accounts.keySet().removeIf(k -> k.startsWith(prefix));
        return Result.DONE;
    }

    private Result createAccount(User u, Params p) {
        Rec ps = paysystem(p);
        String m = ps.s("merchantNumber"), c = ps.s("cassette"), n = accountNumber(p);
        admin(u, m, A_ACCOUNT);
        if (accounts.containsKey(key(m, c, n))) throw new Fail(EXISTS, A_ACCOUNT, "account exists");
        Rec a = create("PSMerchantAccount", template("account:" + c));
        a.put("merchantNumber", m);
        a.put("cassette", c);
        a.put("merchantAccount", n);
        apply(a, template("account:" + c), p, A_ACCOUNT);
        accounts.put(key(m, c, n), a);
        return Result.DONE;
    }

    // ---- cassette configuration objects

    private Result configObject(User u, String cmd, Params p) {
        ObjType t = objTypes.get(p.need("OBJECTNAME", A_OBJECT));
        boolean system = cmd.contains("SYSTEM");
        if (t == null || system != t.level.equals("system"))
            throw new Fail(INVALID, A_OBJECT, "no " + (system ? "system" : "merchant") + " object type "
                    + p.one("OBJECTNAME"));
        Rec parent;
        if (system) {
            psadmin(u, A_OBJECT);
            parent = cassette(p);
        } else {
            parent = t.level.equals("account") ? account(p) : paysystem(p);
            admin(u, parent.s("merchantNumber"), A_OBJECT);
        }
        if (!t.cassette.equals(parent.s("cassette")))
            throw new Fail(INVALID, A_OBJECT, t.name + " belongs to cassette " + t.cassette);
        String keyValue = t.key == null ? null : value(p, t.key);
        Rec found = null;
        for (Rec o : parent.objs)
            if (o.objType.equals(t.name) && (t.key == null || String.valueOf(o.p.get(t.key)).equals(keyValue))) found = o;
        if (cmd.startsWith("CREATE")) {
            if (t.key != null && keyValue == null) throw new Fail(MISSING, A_OBJECT, "missing " + t.key);
            if (found != null) throw new Fail(EXISTS, A_OBJECT, "object exists");
            Rec o = newObject(t, parent);
            if (t.key != null) o.put(t.key, convert(t.props.get(t.key), keyValue, t.key, A_OBJECT));
            apply(o, without(t.props, t.key), p, A_OBJECT);
            parent.objs.add(o);
        } else if (found == null) {
            throw new Fail(NOT_FOUND, A_OBJECT, "no such " + t.name);
        } else if (cmd.startsWith("MODIFY")) {
            apply(found, without(t.props, t.key), p, A_OBJECT);
        } else {
            parent.objs.remove(found);
        }
        return Result.DONE;
    }

    private static Rec newObject(ObjType t, Rec parent) {
        Rec o = new Rec("PSCassetteConfigObject");
        o.objType = t.name;
        for (String k : new String[] {"cassette", "merchantNumber", "merchantAccount"})
            if (parent.p.containsKey(k)) o.put(k, parent.p.get(k));
        o.p.putAll(t.props);
        return o;
    }

    /** The value of the parameter named like the property (ignoring case). */
    private static String value(Params p, String property) {
        return p.one(property.toUpperCase(Locale.ROOT));
    }

    private static Map<String, Object> without(Map<String, Object> m, String k) {
        Map<String, Object> c = new LinkedHashMap<>(m);
        if (k != null) c.remove(k);
        return c;
    }

    // ---- event listeners (type 1: merchant, 2: merchant + cassette, 3: system)

    private Result createListener(User u, Params p, boolean system) {
        String type = p.one("EVENTTYPE");
        if (type == null) type = system ? "3" : p.one("CASSETTENAME") != null ? "2" : "1";
        if (system ? !type.equals("3") : !type.matches("[12]"))
            throw new Fail(INVALID, A_LISTENER, "bad event type " + type);
        String url = p.need("LISTENERURL", A_LISTENER), m = "", c = "";
        if (system) {
            psadmin(u, A_LISTENER);
        } else {
            m = merchant(p).s("merchantNumber");
            admin(u, m, A_LISTENER);
            if (type.equals("2")) c = paysystem(p).s("cassette");
        }
        if (findListener(type, url, m, c) != null) throw new Fail(EXISTS, A_LISTENER, "listener exists");
        Rec l = new Rec("PSEventListener");
        l.p.putAll(props("eventType", type, "listenerURL", url));
        l.put("merchantNumber", system ? null : m);
        l.put("cassette", type.equals("2") ? c : null);
        listeners.add(l);
        return Result.DONE;
    }

    private Result deleteListener(User u, Params p, boolean system) {
        String type = p.one("EVENTTYPE");
        if (type == null) type = system ? "3" : p.one("CASSETTENAME") != null ? "2" : "1";
        String m = type.equals("3") ? "" : p.need("MERCHANTNUMBER", A_MERCHANT);
        String c = type.equals("2") ? p.need("CASSETTENAME", A_CASSETTE) : "";
        if (system || type.equals("3")) psadmin(u, A_LISTENER); else admin(u, m, A_LISTENER);
        Rec l = findListener(type, p.need("LISTENERURL", A_LISTENER), m, c);
        if (l == null) throw new Fail(NOT_FOUND, A_LISTENER, "no such listener");
        listeners.remove(l);
        return Result.DONE;
    }

    private Rec findListener(String type, String url, String merchant, String cassette) {
        for (Rec l : listeners)
            if (type.equals(l.s("eventType")) && url.equals(l.s("listenerURL"))
                    && merchant.equals(String.valueOf(l.p.getOrDefault("merchantNumber", "")))
                    && cassette.equals(String.valueOf(l.p.getOrDefault("cassette", "")))) return l;
        return null;
    }

    // ---- users

    private Result setAccessRights(User u, Params p) {
        User x = users.get(p.need("USER", A_USER));
        if (x == null) throw new Fail(NOT_FOUND, A_USER, "no user " + p.one("USER"));
        String role = p.one("ROLE") == null ? x.role : roleName(p.one("ROLE"));
        List<String> ms = new ArrayList<>(new LinkedHashSet<>(p.all("MERCHANTNUMBER")));
        for (String m : ms) if (!merchants.containsKey(m)) throw new Fail(NOT_FOUND, A_MERCHANT, "no merchant " + m);
        if (!u.ps()) {
            if (!u.role.equals("madmin")) throw new Fail(DENIED, A_USER, u.name + " may not change access rights");
            if (role.equals("psadmin") || x.ps() || !u.merchants.containsAll(x.merchants))
                throw new Fail(DENIED, A_USER, u.name + " may not change the rights of " + x.name);
            if (!u.merchants.containsAll(ms)) throw new Fail(DENIED, A_MERCHANT, "foreign merchant");
        }
        if (role.equals("psadmin")) ms.clear();
        else if (!role.equals("ghost") && ms.isEmpty())
            throw new Fail(NO_MERCHANTS, A_MERCHANT, "role " + role + " needs merchants");
        x.role = role;
        x.merchants = ms;
        return Result.DONE;
    }

    // ---- transactions

    private static int amount(Params p, short area) {
        String a = p.need("AMOUNT", area);
        try {
            return Integer.parseInt(a);
        } catch (NumberFormatException e) {
            throw new Fail(INVALID, area, "bad amount " + a);
        }
    }

    /** Lowest unused number among the items, as a String. */
    private static String lowestUnused(List<Rec> items, String prop) {
        int n = 1;
        while (true) {
            String s = Integer.toString(n);
            if (items.stream().noneMatch(r -> s.equals(r.s(prop)))) return s;
            n++;
        }
    }

    /** A new payment or credit of the order, carrying the order's keys and currency. */
    Rec newItem(Rec o, String type, String numberProp, String number) {
        Rec r = new Rec(type);
        r.order = o;
        r.p.putAll(props("merchantNumber", o.s("merchantNumber"), "orderNumber", o.s("orderNumber"), numberProp, number));
        for (String k : new String[] {"currency", "amountExp10", "paymentType", "merchantAccount"}) r.put(k, o.p.get(k));
        r.put("timeCreated", now());
        return r;
    }

    Result approve(User u, Params p) {
        Rec o = order(u, p);
        if (!(o.is("order_ordered") || o.is("order_refundable")) || !o.b("approvesAllowed"))
            throw new Fail(BAD_STATE, A_ORDER, "order does not allow approvals");
        int amt = amount(p, A_PAYMENT);
        if (amt <= 0 || amt > o.i("unapprovedAmount")) throw new Fail(BAD_AMOUNT, A_PAYMENT, "amount " + amt);
        String n = p.one("PAYMENTNUMBER") != null ? p.one("PAYMENTNUMBER") : lowestUnused(o.pays, "paymentNumber");
        if (o.pays.stream().anyMatch(r -> n.equals(r.s("paymentNumber"))))
            throw new Fail(EXISTS, A_PAYMENT, "payment exists");
        requireActive(o);
        Rec pay = newItem(o, "PSPayment", "paymentNumber", n);
        pay.p.putAll(props("state", "payment_approved", "approveAmount", amt, "approvalExpiry", "0"));
        Rec acct = accounts.get(key(o.s("merchantNumber"), o.s("paymentType"), o.s("merchantAccount")));
        String days = acct.s("approvalExpiration");
        if (days != null && days.matches("\\d+") && !days.equals("0"))
            pay.put("approvalExpiry", Long.toString(now().getTime() + Long.parseLong(days) * 86_400_000L));
        pay.p.putAll(template("payment:" + o.s("paymentType")));
        apply(pay, template("payment:" + o.s("paymentType")), p, A_PAYMENT);
        o.pays.add(pay);
        if (p.flag("DEPOSITFLAG")) depositPayment(pay, amt);
        refresh(o);
        return Result.DONE;
    }

    Result deposit(User u, Params p) {
        Rec o = order(u, p);
        Rec pay = item(o.pays, "paymentNumber", p.need("PAYMENTNUMBER", A_PAYMENT), A_PAYMENT);
        if (!pay.is("payment_approved")) throw new Fail(BAD_STATE, A_PAYMENT, "payment is not approved");
        int amt = p.one("AMOUNT") == null ? pay.i("approveAmount") : amount(p, A_PAYMENT);
        if (amt <= 0 || amt > pay.i("approveAmount")) throw new Fail(BAD_AMOUNT, A_PAYMENT, "amount " + amt);
        requireActive(o);
        apply(pay, template("payment:" + o.s("paymentType")), p, A_PAYMENT);
        depositPayment(pay, amt);
        refresh(o);
        return Result.DONE;
    }

    private void depositPayment(Rec pay, int amount) {
        pay.put("state", "payment_deposited");
        pay.put("depositAmount", amount);
        joinBatch(pay);
    }

    Result reversePayment(User u, Params p, boolean approval) {
        Rec o = order(u, p);
        Rec pay = item(o.pays, "paymentNumber", p.need("PAYMENTNUMBER", A_PAYMENT), A_PAYMENT);
        boolean ok = approval ? pay.is("payment_approved") || pay.is("payment_approvalexpired")
                : pay.is("payment_deposited");
        if (!ok) throw new Fail(BAD_STATE, A_PAYMENT, "payment state " + pay.s("state"));
        requireActive(o);
        if (approval) {
            pay.put("state", "payment_void");
        } else {
            leaveBatch(pay);
            pay.put("state", "payment_approved");
            pay.put("depositAmount", null);
        }
        refresh(o);
        return Result.DONE;
    }

    Result refund(User u, Params p) {
        Rec o = order(u, p);
        if (!o.is("order_refundable")) throw new Fail(BAD_STATE, A_ORDER, "order is not refundable");
        int amt = amount(p, A_CREDIT), room = 0;
        for (Rec x : o.pays) if (x.is("payment_deposited") || x.is("payment_closed")) room += x.i("depositAmount");
        for (Rec x : o.creds) if (x.is("credit_refunded") || x.is("credit_closed")) room -= x.i("amount");
        if (amt <= 0 || amt > room) throw new Fail(BAD_AMOUNT, A_CREDIT, "amount " + amt + ", refundable " + room);
        String n = p.one("CREDITNUMBER") != null ? p.one("CREDITNUMBER") : lowestUnused(o.creds, "creditNumber");
        if (o.creds.stream().anyMatch(r -> n.equals(r.s("creditNumber"))))
            throw new Fail(EXISTS, A_CREDIT, "credit exists");
        requireActive(o);
        Rec cr = newItem(o, "PSCredit", "creditNumber", n);
        cr.p.putAll(props("state", "credit_refunded", "amount", amt));
        cr.p.putAll(template("credit:" + o.s("paymentType")));
        apply(cr, template("credit:" + o.s("paymentType")), p, A_CREDIT);
        o.creds.add(cr);
        joinBatch(cr);
        refresh(o);
        return Result.DONE;
    }

    Result reverseCredit(User u, Params p) {
        Rec o = order(u, p);
        Rec cr = item(o.creds, "creditNumber", p.need("CREDITNUMBER", A_CREDIT), A_CREDIT);
        if (!cr.is("credit_refunded")) throw new Fail(BAD_STATE, A_CREDIT, "credit state " + cr.s("state"));
        requireActive(o);
        leaveBatch(cr);
        cr.put("state", "credit_void");
        refresh(o);
        return Result.DONE;
    }

    /** CANCELORDER / CLOSEORDER; with DELETEORDER=1 the (then) canceled or closed order is removed. */
    Result endOrder(User u, Params p, boolean cancel) {
        Rec o = order(u, p);
        String end = cancel ? "order_canceled" : "order_closed";
        if (!o.is(end)) {
            if (!(cancel ? cancelable(o) : closable(o)))
                throw new Fail(BAD_STATE, A_ORDER, "order cannot be " + (cancel ? "canceled" : "closed"));
            o.put("state", end);
            o.put("approvesAllowed", false);
        } else if (!p.flag("DELETEORDER")) {
            throw new Fail(BAD_STATE, A_ORDER, "order is already " + end);
        }
        if (p.flag("DELETEORDER")) orders.values().remove(o);
        return Result.DONE;
    }

    private static boolean closable(Rec o) {
        if (o.is("order_closed") || o.is("order_canceled")) return false;
        boolean closed = false;
        for (Rec x : o.pays) {
            if (x.is("payment_closed")) closed = true;
            else if (!(x.is("payment_void") || x.is("payment_declined") || x.is("payment_approvalexpired"))) return false;
        }
        for (Rec x : o.creds) {
            if (x.is("credit_closed")) closed = true;
            else if (!(x.is("credit_void") || x.is("credit_declined"))) return false;
        }
        return closed;
    }

    private static boolean cancelable(Rec o) {
        if (o.is("order_closed") || o.is("order_canceled") || o.is("order_pending")) return false;
        for (Rec x : o.pays)
            if (!(x.is("payment_void") || x.is("payment_declined") || x.is("payment_approvalexpired"))) return false;
        for (Rec x : o.creds) if (!(x.is("credit_void") || x.is("credit_declined"))) return false;
        return true;
    }

    /** Recomputes the unapproved amount, and the state of an order that is still open. */
    void refresh(Rec o) {
        int approved = 0;
        boolean money = false;
        for (Rec x : o.pays) {
            if (x.is("payment_approved") || x.is("payment_deposited") || x.is("payment_closed") || x.is("payment_pending"))
                approved += x.i("approveAmount");
            money |= x.is("payment_deposited") || x.is("payment_closed");
        }
        o.put("unapprovedAmount", o.i("amount") - approved);
        if (o.is("order_ordered") || o.is("order_refundable")) o.put("state", money ? "order_refundable" : "order_ordered");
    }

    // ---- batches: one open batch per merchant account (merchant + payment type + account)

    private void joinBatch(Rec item) {
        String m = item.s("merchantNumber");
        Rec batch = null;
        for (Rec b : batches.values())
            if (b.is("batch_open") && m.equals(b.s("merchantNumber"))
                    && item.s("merchantAccount").equals(b.s("merchantAccount"))
                    && item.s("paymentType").equals(b.s("paymentType"))) batch = b;
        if (batch == null) {
            String n = Integer.toString(lastBatch.merge(m, 1, Integer::sum));
            Rec acct = accounts.get(key(m, item.s("paymentType"), item.s("merchantAccount")));
            batch = new Rec("PSBatch");
            batch.p.putAll(props("merchantNumber", m, "batchNumber", n, "merchantAccount", item.s("merchantAccount"),
                    "paymentType", item.s("paymentType"), "state", "batch_open",
                    "merchantControl", acct == null || acct.b("merchantControl"), "openTime", now(),
                    "balanceStatus", "unbalanced"));
            batch.p.putAll(template("batch:" + item.s("paymentType")));
            batches.put(key(m, n), batch);
        }
        (item.type.equals("PSPayment") ? batch.pays : batch.creds).add(item);
        item.put("batchNumber", batch.s("batchNumber"));
    }

    private void leaveBatch(Rec item) {
        Rec b = batches.get(key(item.s("merchantNumber"), String.valueOf(item.s("batchNumber"))));
        if (b != null) (item.type.equals("PSPayment") ? b.pays : b.creds).remove(item);
        item.put("batchNumber", null);
    }

    /** BATCHCLOSE: needs merchant control, or FORCE=1. Closes the batch's payments and credits. */
    Result closeBatch(User u, Params p) {
        Rec b = batch(u, p);
        boolean force = p.flag("FORCE");
        if (!b.is("batch_open")) throw new Fail(BAD_STATE, A_BATCH, "batch is not open");
        if (!force && !b.b("merchantControl"))
            throw new Fail(BAD_STATE, A_BATCH, "batch is not under merchant control");
        requireActive(b);
        apply(b, template("batch:" + b.s("paymentType")), p, A_BATCH);
        b.put("state", "batch_closed");
        b.put("closeTime", now());
        b.put("balanceStatus", force ? "forced" : "balanced");
        for (Rec x : b.pays) x.put("state", "payment_closed");
        for (Rec x : b.creds) x.put("state", "credit_closed");
        for (Rec x : b.pays) refresh(x.order);
        for (Rec x : b.creds) refresh(x.order);
        return Result.DONE;
    }

    /** DELETEBATCH removes a closed batch. BATCHPURGE empties an open one, reversing its deposits and refunds. */
    Result deleteOrPurgeBatch(User u, Params p, boolean delete) {
        Rec b = batch(u, p);
        if (delete) {
            if (!b.is("batch_closed")) throw new Fail(BAD_STATE, A_BATCH, "batch is not closed");
            batches.values().remove(b);
            return Result.DONE;
        }
        if (!b.is("batch_open") || b.pays.isEmpty() && b.creds.isEmpty())
            throw new Fail(BAD_STATE, A_BATCH, "nothing to purge");
        for (Rec x : new ArrayList<>(b.pays)) {
            leaveBatch(x);
            x.put("state", "payment_approved");
            x.put("depositAmount", null);
            refresh(x.order);
        }
        for (Rec x : new ArrayList<>(b.creds)) {
            leaveBatch(x);
            x.put("state", "credit_void");
            refresh(x.order);
        }
        return Result.DONE;
    }
}
