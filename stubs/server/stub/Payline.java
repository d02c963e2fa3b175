// A stand-in for the payment server that can't be had, written from the app's code (Terminal,
// BackgroundTask, PaylineOperation, JSONTags). It keeps systems, terminals, cashiers, sessions,
// balances, operations and collections in memory and answers the app's JSON messages.
package stub;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's JSON messages from data read once into memory. The constructor builds the
 * systems and their users. handle() parses each body, picks the system by Host and dispatches on
 * msg. Message 12 and registration (1000) need no terminal; every other message needs a terminal
 * of that system whose session key signs the body, and all but login (1) also need its current
 * session. Online payments are created unconfirmed (10) and move money only at commit (11), while
 * vouchers (1002) are paid at once. A Refusal anywhere becomes an answer holding only error and
 * error-text; otherwise error 0 is added.
 */
final class Payline {
    static final int BAD_LOGIN = 1, NO_SESSION = 2, NO_TERMINAL = 3, BAD_SIGN = 5, BAD_CODE = 6, USED_CODE = 7,
            BAD_MSG = 8, BAD_PRODUCT = 10, BAD_AMOUNT = 11, BAD_COMM = 12, BAD_ACCOUNT = 13, NO_FUNDS = 14,
            NO_TRAN = 15, LOGIN_TAKEN = 17, BAD_REQUEST = 20, NO_TEMPLATE = 21, NOTHING_TO_COLLECT = 30,
            IN_PROGRESS = 923;
    // PaylineOperationState ids
    static final int UNCONFIRMED = 25, CONFIRMED = 26, IN_PROCESS = 28, ERROR = 29;
    static final int VOUCHER = 3001, ONLINE = 3002;

    static final class Refusal extends Exception {
        final int code;
        Refusal(int code, String text) { super(text); this.code = code; }
    }

    static final class Sys {
        String code;
        JSONObject data;
        long netBalance;
        List<User> users = new ArrayList<User>();
        List<String> usedCodes = new ArrayList<String>();
        int terminalCount;
    }

    static final class User { String login, pwd, name; }

    static final class Op {
        long tranId, clTran, pid, nominal, comm, created, readyAt;
        int type, state, error;
        String product, account, comment, errorText = "", serial, secret;
        boolean paid() { return state == CONFIRMED || state == IN_PROCESS; }
    }

    static final class Collection {
        int no, count;
        long from, to, total;
        String date;
    }

    static final class Term {
        String id;
        Sys sys;
        byte[] sk;
        long balance, credit, shiftStart;
        String session;
        User user;
        List<Op> ops = new ArrayList<Op>();
        List<Collection> collections = new ArrayList<Collection>();
    }

    private final JSONObject data;
    private final Map<String, Sys> systems = new HashMap<String, Sys>();
    private final Map<String, Term> terminals = new HashMap<String, Term>();
    private final Map<String, Term> sessions = new HashMap<String, Term>();
    private final SecureRandom random = new SecureRandom();
    private long nextTran = 100001;

    Payline(JSONObject data) throws JSONException {
        this.data = data;
        JSONObject s = data.getJSONObject("systems");
        for (Iterator<String> it = s.keys(); it.hasNext();) {
            Sys sys = new Sys();
            sys.code = it.next();
            sys.data = s.getJSONObject(sys.code);
            sys.netBalance = sys.data.getLong("net-balance");
            JSONArray users = sys.data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                User u = new User();
                u.login = users.getJSONObject(i).getString("login");
                u.pwd = users.getJSONObject(i).getString("pwd");
                u.name = users.getJSONObject(i).optString("name", u.login);
                sys.users.add(u);
            }
            systems.put(sys.code, sys);
        }
    }

    /** The system whose payment host this is; system 10 for any other name. */
    Sys systemForHost(String host) {
        for (Sys s : systems.values()) {
            if (s.data.optString("host").equalsIgnoreCase(host)) return s;
        }
        return systems.get("10");
    }

    Iterable<Sys> systems() { return systems.values(); }

    synchronized Term terminalOfSession(String session, String term) {
        Term t = sessions.get(session);
        return t != null && t.id.equals(term) ? t : null;
    }

    synchronized JSONObject handle(String host, byte[] body, String sign) {
        JSONObject ans = new JSONObject();
        try {
            JSONObject req;
            try {
                req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Refusal(BAD_REQUEST, "Неверный формат запроса");
            }
            Sys sys = systemForHost(host);
            int msg = req.optInt("msg", -1);
            if (msg == 12) {
                ans.put("date", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new java.util.Date()));
            } else if (msg == 1000) {
                register(sys, req, body, sign, ans);
            } else {
                Term t = terminals.get(req.optString("term"));
                if (t == null || t.sys != sys) throw new Refusal(NO_TERMINAL, "Терминал не зарегистрирован");
                if (!verify(t.sk, body, sign)) throw new Refusal(BAD_SIGN, "Неверная подпись сообщения");
                if (msg == 1) {
                    login(t, req, ans);
                } else {
                    if (t.session == null || !t.session.equals(req.optString("session"))) {
                        throw new Refusal(NO_SESSION, "Сессия недействительна, войдите заново");
                    }
                    loggedIn(t, msg, req, ans);
                }
            }
            if (!ans.has("error")) {
                ans.put("error", 0);
                ans.put("error-text", "");
            }
            return ans;
        } catch (Refusal r) {
            return error(r.code, r.getMessage());
        } catch (JSONException e) {
            return error(BAD_REQUEST, "Неверный формат запроса: " + e.getMessage());
        }
    }

    private void loggedIn(Term t, int msg, JSONObject req, JSONObject ans) throws Refusal, JSONException {
        switch (msg) {
            case 9: changeLogin(t, req); break;
            case 1004: ans.put("prod", products(t.sys)); break;
            case 1016: {
                String text = data.getJSONObject("templates").optString(req.optString("template-name"), null);
                if (text == null) throw new Refusal(NO_TEMPLATE, "Шаблон не найден");
                ans.put("data", text);
                break;
            }
            case 1017:
                ans.put("net-bal", Reports.amount(t.sys.netBalance));
                ans.put("cli-bal", Reports.amount(t.balance));
                ans.put("credit", Reports.amount(t.credit));
                break;
            case 10: createPayment(t, req, ans); break;
            case 11: commit(t, req, ans); break;
            case 15: status(findTran(t, req.optLong("tran-id")), ans); break;
            case 1002: sellVoucher(t, req, ans); break;
            case 1003: voucherStatus(t, req.optLong("cl-tran"), ans); break;
            case 1010: ans.put("text", report(t, req)); break;
            case 1011: ans.put("text", Reports.shift(t, shiftOps(t), now())); break;
            case 1012: ans.put("text", collect(t, req.optString("date"))); break;
            default: throw new Refusal(BAD_MSG, "Неизвестное сообщение " + msg);
        }
    }

    // 1000: the code is found by its CRC16 and a MAC made with it; a used code is refused.
    private void register(Sys sys, JSONObject req, byte[] body, String sign, JSONObject ans)
            throws Refusal, JSONException {
        int rcode = req.optInt("rcode", -1);
        JSONArray codes = sys.data.getJSONArray("codes");
        for (int i = 0; i < codes.length(); i++) {
            JSONObject c = codes.getJSONObject(i);
            byte[] code = c.getString("code").getBytes(StandardCharsets.UTF_8);
            // A code counts only when its CRC16 equals rcode and the body's MAC under that code
            // matches Sign, so two codes that share a CRC are still told apart.
            if (crc16(code) != rcode || !verify(code, body, sign)) continue;
            if (sys.usedCodes.contains(c.getString("code"))) {
                throw new Refusal(USED_CODE, "Код регистрации уже использован");
            }
            sys.usedCodes.add(c.getString("code"));
            Term t = new Term();
            t.sys = sys;
            t.id = sys.code + String.format(Locale.ROOT, "%04d", ++sys.terminalCount);
            t.balance = c.getLong("balance");
            t.credit = c.getLong("credit");
            t.shiftStart = now();
            byte[] mk = randomBytes(8);
            t.sk = randomBytes(8);
            terminals.put(t.id, t);
            ans.put("term", t.id);
            ans.put("mk", base64(des(code, mk)));
            ans.put("sk", base64(des(mk, t.sk)));
            ans.put("enccv", base64(des(t.sk, new byte[8])));
            return;
        }
        throw new Refusal(BAD_CODE, "Неизвестный код регистрации");
    }

    private void login(Term t, JSONObject req, JSONObject ans) throws Refusal, JSONException {
        User u = user(t.sys, req.optString("login"));
        if (u == null || !u.pwd.equals(req.optString("pwd"))) {
            throw new Refusal(BAD_LOGIN, "Неверный логин или пароль");
        }
        if (t.session != null) sessions.remove(t.session);
        t.session = hex(randomBytes(16));
        t.user = u;
        sessions.put(t.session, t);
        ans.put("session", t.session);
        ans.put("name", u.name);
    }

    private void changeLogin(Term t, JSONObject req) throws Refusal {
        User u = t.user;
        if (!u.login.equals(req.optString("login")) || !u.pwd.equals(req.optString("pwd"))) {
            throw new Refusal(BAD_LOGIN, "Неверный логин или пароль");
        }
        String login = req.optString("new-login").trim(), pwd = req.optString("new-pwd");
        if (login.isEmpty() || pwd.isEmpty()) throw new Refusal(BAD_REQUEST, "Пустой логин или пароль");
        User other = user(t.sys, login);
        if (other != null && other != u) throw new Refusal(LOGIN_TAKEN, "Логин уже занят");
        u.login = login;
        u.pwd = pwd;
    }

    private static User user(Sys sys, String login) {
        for (User u : sys.users) if (u.login.equals(login)) return u;
        return null;
    }

    private static JSONArray products(Sys sys) throws JSONException {
        JSONArray src = sys.data.getJSONArray("products"), out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject p = new JSONObject(src.getJSONObject(i).toString());
            p.remove("process-ms"); // the server's own setting
            out.put(p);
        }
        return out;
    }

    private static JSONObject product(Sys sys, long pid, int type) throws Refusal, JSONException {
        JSONArray ps = sys.data.getJSONArray("products");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            if (p.getLong("pid") == pid && p.optInt("product-type", ONLINE) == type) return p;
        }
        throw new Refusal(BAD_PRODUCT, "Услуга недоступна");
    }

    // 10: checks the product, amount, commission and account; the money moves at the commit.
    private void createPayment(Term t, JSONObject req, JSONObject ans) throws Refusal, JSONException {
        JSONObject p = product(t.sys, req.optLong("pid"), ONLINE);
        long nominal = req.optLong("nominal", -1), comm = req.optLong("comm", 0);
        checkAmounts(p, nominal, comm);
        String account = req.optString("msisdn", "");
        checkAccount(p, account, req.optInt("act", 0));
        Op op = newOp(t, p, nominal, comm, req);
        op.account = account;
        op.state = UNCONFIRMED;
        ans.put("tran-id", op.tranId);
    }

    private void commit(Term t, JSONObject req, JSONObject ans) throws Refusal, JSONException {
        Op op = findTran(t, req.optLong("tran-id"));
        if (op.state == UNCONFIRMED) {
            if (!pay(t, op)) {
                op.state = ERROR;
            } else {
                long ms = product(t.sys, op.pid, ONLINE).optLong("process-ms", 0);
                op.readyAt = now() + ms;
                op.state = ms > 0 ? IN_PROCESS : CONFIRMED;
            }
        }
        status(op, ans);
    }

    private static void status(Op op, JSONObject ans) throws JSONException {
        // IN_PROCESS turns into CONFIRMED only when a status is read at or after readyAt. Commit
        // sets readyAt to now plus the product's process-ms; with a process-ms of 0 the commit
        // confirms at once.
        if (op.state == IN_PROCESS && now() >= op.readyAt) op.state = CONFIRMED;
        ans.put("tran-id", op.tranId);
        ans.put("state-id", op.state);
        if (op.state == ERROR) {
            ans.put("error", op.error);
            ans.put("error-text", op.errorText);
            ans.put("tn-error", op.errorText);
        } else if (op.state == IN_PROCESS || op.state == UNCONFIRMED) {
            String text = op.state == IN_PROCESS ? "Операция в обработке" : "Операция не подтверждена";
            ans.put("error", IN_PROGRESS);
            ans.put("error-text", text);
            ans.put("tn-error", text);
        }
    }

    private static Op findTran(Term t, long tranId) throws Refusal {
        for (Op op : t.ops) if (op.tranId == tranId && op.type == ONLINE) return op;
        throw new Refusal(NO_TRAN, "Транзакция не найдена");
    }

    // 1002: the sale is made at once; a repeated cl-tran gets the first answer again.
    private void sellVoucher(Term t, JSONObject req, JSONObject ans) throws Refusal, JSONException {
        long clTran = req.optLong("cl-tran", 0);
        Op op = voucher(t, clTran);
        if (op == null) {
            long nominal = req.optLong("nominal", -1), comm = req.optLong("comm", 0);
            JSONObject p = product(t.sys, req.optLong("pid"), VOUCHER);
            op = newOp(t, p, nominal, comm, req);
            op.clTran = clTran;
            try {
                checkAmounts(p, nominal, comm);
            } catch (Refusal r) {
                op.state = ERROR;
                op.error = r.code;
                op.errorText = r.getMessage();
            }
            if (op.state != ERROR && pay(t, op)) {
                op.state = CONFIRMED;
                op.serial = t.sys.code + String.format(Locale.ROOT, "%010d", op.tranId);
                op.secret = digits(14);
            } else {
                op.state = ERROR;
            }
        }
        if (op.state == ERROR) throw new Refusal(op.error, op.errorText);
        ans.put("tran-id", op.tranId);
        ans.put("serial", op.serial);
        ans.put("secret", op.secret);
    }

    private static void voucherStatus(Term t, long clTran, JSONObject ans) throws JSONException {
        Op op = voucher(t, clTran);
        if (op == null) {
            ans.put("orig-error", NO_TRAN);
            ans.put("orig-error-text", "Операция не найдена");
            return;
        }
        ans.put("orig-error", op.state == ERROR ? op.error : 0);
        ans.put("orig-error-text", op.errorText);
        ans.put("tran-id", op.tranId);
        if (op.serial != null) {
            ans.put("serial", op.serial);
            ans.put("secret", op.secret);
        }
    }

    private static Op voucher(Term t, long clTran) {
        for (Op op : t.ops) if (op.type == VOUCHER && op.clTran == clTran && clTran != 0) return op;
        return null;
    }

    private Op newOp(Term t, JSONObject p, long nominal, long comm, JSONObject req) throws JSONException {
        Op op = new Op();
        op.tranId = nextTran++;
        op.pid = p.getLong("pid");
        op.type = p.optInt("product-type", ONLINE);
        op.product = p.optString("name-ru", p.optString("name-ua"));
        op.nominal = nominal;
        op.comm = comm;
        op.comment = req.optString("comment", "");
        op.created = now();
        t.ops.add(op);
        return op;
    }

    /** Takes the full amount from the terminal's and the network's balance, or marks the refusal. */
    private static boolean pay(Term t, Op op) {
        long total = op.nominal + op.comm;
        if (t.balance + t.credit < total) {
            op.error = NO_FUNDS;
            op.errorText = "Недостаточно средств: доступно " + Reports.amount(t.balance + t.credit);
            return false;
        }
        t.balance -= total;
        t.sys.netBalance -= total;
        return true;
    }

    // The commission as PaylineOperation.calcAndSetAmounts computes it from the entered amount.
    static long[] amounts(JSONArray comms, long entered) throws JSONException {
        long nominal = entered, comm = 0;
        if (comms == null || comms.length() == 0) return new long[] {nominal, comm};
        JSONObject first = comms.getJSONObject(0);
        boolean internal = first.optLong("cm-am") < 0 || first.optLong("cm-p") < 0;
        for (int i = 0; i < comms.length(); i++) {
            JSONObject c = comms.getJSONObject(i);
            long lo = c.optLong("cm-l", 0), hi = c.optLong("cm-h", 999999999999L);
            long am = c.optLong("cm-am", 0), pc = c.optLong("cm-p", 0);
            if (entered < lo || entered >= hi) continue;
            if (!internal) {
                // Example: entered 10000 with cm-p 150 gives (10000*10*150/10000 + 5)/10 = 1505/10
                // = 150 as comm. In the internal branch, cm-p -150 gives (-1500 - 5)/10 = -150
                // after truncation, so nominal is 9850 and comm is 150.
                comm = pc != 0 ? ((entered * 10 * pc) / 10000 + 5) / 10 : am;
            } else {
                nominal = pc != 0 ? entered + (entered * 10 * pc / 10000 - 5) / 10 : entered + am;
                comm = entered - nominal;
            }
            break;
        }
        return new long[] {nominal, comm};
    }

    private static void checkAmounts(JSONObject p, long nominal, long comm) throws Refusal, JSONException {
        if (nominal < 1) throw new Refusal(BAD_AMOUNT, "Неверная сумма");
        if (p.optInt("product-type", ONLINE) == VOUCHER) {
            if (nominal != p.optLong("nom", -1)) throw new Refusal(BAD_AMOUNT, "Неверный номинал");
        } else {
            long min = p.optLong("nom-min", -1), max = p.optLong("nom-max", -1);
            if ((min > 0 && nominal < min) || (max > 0 && nominal > max)) {
                throw new Refusal(BAD_AMOUNT, "Сумма вне допустимых пределов: "
                        + Reports.amount(Math.max(min, 0)) + " - " + (max > 0 ? Reports.amount(max) : "..."));
            }
        }
        JSONArray comms = p.optJSONArray("comm");
        boolean internal = comms != null && comms.length() > 0
                && (comms.getJSONObject(0).optLong("cm-am") < 0 || comms.getJSONObject(0).optLong("cm-p") < 0);
        long[] expected = amounts(comms, internal ? nominal + comm : nominal);
        if (expected[0] != nominal || expected[1] != comm) {
            throw new Refusal(BAD_COMM, "Неверная комиссия: ожидается " + Reports.amount(expected[1]));
        }
    }

    /** Field ids up to 1 come as the masked text, others as the typed characters only. */
    private static void checkAccount(JSONObject p, String value, int act) throws Refusal, JSONException {
        JSONArray fields = p.optJSONArray("fields");
        if (fields == null || fields.length() == 0) return;
        JSONObject f = fields.getJSONObject(0);
        int id = f.getInt("field-id");
        String mask = f.optString("mask", ""), raw = value;
        boolean ok = act == id || act == 0; // 0: not given (a background sale, loaded from the row)
        if (ok && id <= 1 && value.length() == mask.length()) {
            StringBuilder typed = new StringBuilder();
            for (int i = 0; i < mask.length() && ok; i++) {
                char m = mask.charAt(i), c = value.charAt(i);
                if (m == '_' || m == '*') typed.append(c);
                else ok = c == m;
            }
            raw = typed.toString();
        }
        int min = f.optInt("char-min", -1), max = f.optInt("char-max", -1);
        ok = ok && !raw.isEmpty() && raw.indexOf('_') < 0 && (min < 0 || raw.length() >= min)
                && (max < 0 || raw.length() <= max) && (id > 2 || raw.matches("[0-9]+"));
        if (!ok) throw new Refusal(BAD_ACCOUNT, "Неверный реквизит: " + f.optString("name-ru") + " «" + value + "»");
    }

    private String report(Term t, JSONObject req) throws Refusal, JSONException {
        List<String> dates = new ArrayList<String>();
        Object param = req.opt("param");
        JSONArray params = param instanceof JSONArray ? (JSONArray) param : new JSONArray();
        if (param instanceof JSONObject) params.put(param);
        for (int i = 0; i < params.length(); i++) {
            JSONObject o = params.getJSONObject(i);
            if ("date".equals(o.optString("param-tag"))) dates.add(o.optString("param"));
        }
        if (dates.isEmpty()) throw new Refusal(BAD_REQUEST, "Не задана дата отчёта");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        f.setLenient(false);
        long from, to;
        try {
            from = f.parse(dates.get(0)).getTime();
            to = f.parse(dates.get(dates.size() - 1)).getTime() + 24L * 3600 * 1000;
        } catch (ParseException e) {
            throw new Refusal(BAD_REQUEST, "Неверная дата отчёта");
        }
        List<Op> ops = new ArrayList<Op>();
        for (Op op : t.ops) if (op.created >= from && op.created < to) ops.add(op);
        int id = req.optInt("report-id", -1);
        switch (id) {
            case 0: return Reports.byProduct(t, ops, from, to);
            case 1: return Reports.operations(t, ops, from, to);
            case 2: return Reports.day(t, ops, from);
            default: throw new Refusal(BAD_REQUEST, "Неизвестный отчёт " + id);
        }
    }

    private static List<Op> shiftOps(Term t) {
        List<Op> ops = new ArrayList<Op>();
        for (Op op : t.ops) if (op.created >= t.shiftStart) ops.add(op);
        return ops;
    }

    // 1012: closes the shift of paid operations since the last collection.
    private static String collect(Term t, String date) throws Refusal {
        Collection c = new Collection();
        for (Op op : shiftOps(t)) {
            if (!op.paid()) continue;
            c.count++;
            c.total += op.nominal + op.comm;
        }
        if (c.count == 0) throw new Refusal(NOTHING_TO_COLLECT, "Нет операций для инкассации");
        c.no = t.collections.size() + 1;
        c.date = date;
        c.from = t.shiftStart;
        // to is one millisecond past now and becomes the next shiftStart. An operation created in
        // this same millisecond therefore falls in this collection and never in the next.
        c.to = now() + 1;
        t.shiftStart = c.to;
        t.collections.add(c);
        return Reports.collection(t, c);
    }

    /** The wall clock (Robolectric rewrites System.currentTimeMillis() in the classes it loads). */
    static long now() { return new java.util.Date().getTime(); }

    private static JSONObject error(int code, String text) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", code);
            o.put("error-text", text);
        } catch (JSONException ignored) {
        }
        return o;
    }

    // Crypto as in Terminal: DES/ECB without padding, a CBC-MAC with zero IV and zero padding.
    static byte[] des(byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] mac(byte[] key, byte[] data) {
        byte[] sig = new byte[8];
        // Each 8-byte block is XORed into the running value, which is then DES-encrypted. A short
        // last block acts as if zero-padded, and an empty body gives eight zero bytes.
        for (int p = 0; p < data.length; p += 8) {
            for (int j = 0; j < 8 && p + j < data.length; j++) sig[j] ^= data[p + j];
            sig = des(key, sig);
        }
        return sig;
    }

    static boolean verify(byte[] key, byte[] body, String sign) {
        if (sign == null) return false;
        try {
            return java.util.Arrays.equals(mac(key, body), Base64.getDecoder().decode(sign.trim()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static int crc16(byte[] buf) { // Tools.crc16_calc
        int crc = 0;
        for (byte b : buf) {
            int v = crc ^ (b & 0xFF);
            for (int bit = 0; bit < 8; bit++) v = (v & 1) != 0 ? (v >> 1) ^ 0xA001 : v >> 1;
            crc = v;
        }
        return crc;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append((char) ('0' + random.nextInt(10)));
        return sb.toString();
    }

    private static String base64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
