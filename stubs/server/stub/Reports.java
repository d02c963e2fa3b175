// A stand-in for the payment server that can't be had, written from the app's code: the HTML of
// its reports (1010), shift report (1011), collection (1012) and the portal's news, computed from
// the terminal's operations kept by Payline.
package stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Reports {
    private Reports() {}

    /** Hundredths as a decimal string, e.g. 12345 -> "123.45", -7 -> "-0.07". */
    static String amount(long v) {
        long a = Math.abs(v);
        return (v < 0 ? "-" : "") + (a / 100) + "." + (a % 100 < 10 ? "0" : "") + (a % 100);
    }

    private static String fmt(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(time));
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String state(int id) {
        switch (id) {
            case Payline.UNCONFIRMED: return "Не подтверждена";
            case Payline.CONFIRMED: return "Успешна";
            case Payline.IN_PROCESS: return "В обработке";
            case Payline.ERROR: return "Ошибка";
            default: return String.valueOf(id);
        }
    }

    private static String page(String title, Payline.Term t, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;font-size:14pt}table{border-collapse:collapse}"
                + "td,th{border:1px solid #999;padding:2px 6px}td.n{text-align:right}</style></head><body>"
                + "<h3>" + esc(title) + "</h3><p>Терминал " + esc(t.id)
                + (t.user != null ? ", кассир " + esc(t.user.name) : "") + "</p>" + body + "</body></html>";
    }

    private static String totals(List<Payline.Op> ops) {
        int n = 0;
        long nominal = 0, comm = 0;
        for (Payline.Op op : ops) {
            if (!op.paid()) continue;
            n++;
            nominal += op.nominal;
            comm += op.comm;
        }
        return "<p>Проведено операций: <b>" + n + "</b>; сумма " + amount(nominal) + ", комиссия " + amount(comm)
                + ", итого <b>" + amount(nominal + comm) + "</b></p>";
    }

    private static String table(List<Payline.Op> ops) {
        if (ops.isEmpty()) return "<p>Операций нет</p>";
        StringBuilder sb = new StringBuilder("<table><tr><th>Время</th><th>Номер</th><th>Услуга</th>"
                + "<th>Реквизит</th><th>Сумма</th><th>Комиссия</th><th>Состояние</th></tr>");
        for (Payline.Op op : ops) {
            sb.append("<tr><td>").append(fmt("dd.MM.yyyy HH:mm:ss", op.created)).append("</td><td>").append(op.tranId)
                    .append("</td><td>").append(esc(op.product)).append("</td><td>")
                    .append(esc(op.type == Payline.VOUCHER ? op.serial : op.account))
                    .append("</td><td class=\"n\">").append(amount(op.nominal))
                    .append("</td><td class=\"n\">").append(amount(op.comm)).append("</td><td>").append(state(op.state))
                    .append(op.state == Payline.ERROR ? ": " + esc(op.errorText) : "").append("</td></tr>");
        }
        return sb.append("</table>").toString();
    }

    /** Report 0: paid operations of the period by product. */
    static String byProduct(Payline.Term t, List<Payline.Op> ops, long from, long to) {
        Map<String, long[]> rows = new LinkedHashMap<String, long[]>();
        for (Payline.Op op : ops) {
            if (!op.paid()) continue;
            long[] r = rows.get(op.product);
            if (r == null) rows.put(op.product, r = new long[3]);
            r[0]++;
            r[1] += op.nominal;
            r[2] += op.comm;
        }
        StringBuilder sb = new StringBuilder("<p>Период: " + period(from, to) + "</p>");
        if (rows.isEmpty()) {
            sb.append("<p>Продаж нет</p>");
        } else {
            sb.append("<table><tr><th>Услуга</th><th>Кол-во</th><th>Сумма</th><th>Комиссия</th><th>Итого</th></tr>");
            for (Map.Entry<String, long[]> e : rows.entrySet()) {
                long[] r = e.getValue();
                sb.append("<tr><td>").append(esc(e.getKey())).append("</td><td class=\"n\">").append(r[0])
                        .append("</td><td class=\"n\">").append(amount(r[1])).append("</td><td class=\"n\">")
                        .append(amount(r[2])).append("</td><td class=\"n\">").append(amount(r[1] + r[2]))
                        .append("</td></tr>");
            }
            sb.append("</table>");
        }
        return page("Продажи по услугам", t, sb.append(totals(ops)).toString());
    }

    /** Report 1: every operation of the period. */
    static String operations(Payline.Term t, List<Payline.Op> ops, long from, long to) {
        return page("Операции за период", t, "<p>Период: " + period(from, to) + "</p>" + table(ops) + totals(ops));
    }

    /** Report 2: the day's operations by state and the balance now. */
    static String day(Payline.Term t, List<Payline.Op> ops, long day) {
        int[] n = new int[4];
        for (Payline.Op op : ops) {
            n[op.state == Payline.CONFIRMED ? 0 : op.state == Payline.IN_PROCESS ? 1 : op.state == Payline.ERROR ? 2 : 3]++;
        }
        return page("Итоги дня", t, "<p>Дата: " + fmt("dd.MM.yyyy", day) + "</p><p>Успешных: " + n[0]
                + ", в обработке: " + n[1] + ", с ошибкой: " + n[2] + ", не подтверждено: " + n[3] + "</p>"
                + totals(ops) + "<p>Баланс: " + amount(t.balance) + ", кредит: " + amount(t.credit) + "</p>");
    }

    static String shift(Payline.Term t, List<Payline.Op> ops, long now) {
        String last = t.collections.isEmpty() ? "инкассаций не было"
                : "последняя инкассация № " + t.collections.get(t.collections.size() - 1).no;
        return page("Отчёт по смене", t, "<p>Смена с " + fmt("dd.MM.yyyy HH:mm:ss", t.shiftStart) + " по "
                + fmt("dd.MM.yyyy HH:mm:ss", now) + " (" + last + ")</p>" + table(ops) + totals(ops));
    }

    static String collection(Payline.Term t, Payline.Collection c) {
        String date = c.date;
        if (date != null && date.matches("\\d{14}")) {
            date = date.substring(6, 8) + "." + date.substring(4, 6) + "." + date.substring(0, 4) + " "
                    + date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12, 14);
        }
        return page("Инкассация № " + c.no, t, "<p>Дата: " + esc(date) + "</p><p>Смена с "
                + fmt("dd.MM.yyyy HH:mm:ss", c.from) + " по " + fmt("dd.MM.yyyy HH:mm:ss", c.to)
                + "</p><p>Операций: <b>" + c.count + "</b>, к сдаче: <b>" + amount(c.total) + "</b></p>");
    }

    private static String period(long from, long to) {
        return fmt("dd.MM.yyyy", from) + " - " + fmt("dd.MM.yyyy", to - 1);
    }

    /** The portal's news page: the items whose "till" date (if any) has not passed; "" when none. */
    static String news(JSONArray items, long now) {
        StringBuilder sb = new StringBuilder();
        String today = fmt("yyyy-MM-dd", now);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject n = items.optJSONObject(i);
            if (n == null || n.optString("till", "9999").compareTo(today) < 0) continue;
            sb.append("<div class=\"news\"><h4>").append(esc(n.optString("title"))).append("</h4><p><i>")
                    .append(esc(n.optString("date"))).append("</i></p><p>").append(esc(n.optString("text")))
                    .append("</p></div>");
        }
        if (sb.length() == 0) return "";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Новости</title></head><body>" + sb
                + "</body></html>";
    }
}
