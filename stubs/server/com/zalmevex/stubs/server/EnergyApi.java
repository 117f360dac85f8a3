/*
 * STAND-IN (part of the replacement server): the energy-monitoring calls (zhuantitu/app/*): meter points
 * per floor, building totals, meter details and daily statistics, from the meters of data/energy.json
 * (on the buildings, floors and rooms of data/campus.json). A meter's usage on a day is computed from its
 * "base" and the date; prices per meter type. The encrypted "secret" must be present; its key is the
 * maker's, so it is not opened.
 */
package com.zalmevex.stubs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class EnergyApi {

    static final int PAGE_SIZE = 10;

    private EnergyApi() {
    }

    static void register(HttpServer server) {
        ReplacementServer.route(server, "/zhuantitu/app/energy_bulidTotalStatistics", ex -> answer(ex, EnergyApi::totals));
        ReplacementServer.route(server, "/zhuantitu/app/energy_meterDetail", ex -> answer(ex, EnergyApi::meterDetail));
        ReplacementServer.route(server, "/zhuantitu/app/energy_bulidStatistics", ex -> answer(ex, EnergyApi::buildStatistics));
        ReplacementServer.route(server, "/zhuantitu/app/energy_bulidStatisticsDetail", ex -> answer(ex, EnergyApi::buildDetail));
        ReplacementServer.route(server, "/zhuantitu/app/energy_meterStatistics", ex -> answer(ex, EnergyApi::meterStatistics));
    }

    interface Call {
        JSONObject run(Map<String, String> p) throws IOException;
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, Call call) throws IOException {
        answer(ex, ReplacementServer.params(ex), call);
    }

    /** The meters of an energy theme's floor ({@code point_list} is shared with the thematic maps). */
    static boolean answerPoints(com.sun.net.httpserver.HttpExchange ex, Map<String, String> p) throws IOException {
        if (!data().getJSONArray("mids").contains(p.get("mid"))) {
            return false;
        }
        answer(ex, p, EnergyApi::points);
        return true;
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, Map<String, String> p, Call call) throws IOException {
        JSONObject answer;
        if (p.get("secret") == null || p.get("secret").trim().isEmpty()) {
            answer = fail("缺少签名");
        } else {
            try {
                answer = call.run(p);
            } catch (RuntimeException e) {
                answer = fail("参数错误");
            }
        }
        ReplacementServer.sendJson(ex, answer);
    }

    private static JSONObject fail(String why) {
        JSONObject o = new JSONObject(true);
        o.put("status", "false");
        o.put("errorContent", why);
        return o;
    }

    private static JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("status", "true");
        return o;
    }

    private static JSONObject data() throws IOException {
        return ReplacementServer.data("energy");
    }

    private static List<JSONObject> meters() throws IOException {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : data().getJSONArray("meters")) {
            out.add((JSONObject) o);
        }
        return out;
    }

    /** The 2D map sends an id as the zone id followed by the id without its first digit. */
    private static boolean sameId(long own, String sent) throws IOException {
        String o = String.valueOf(own);
        return o.equals(sent) || (data().getString("zone") + o.substring(1)).equals(sent);
    }

    /** A meter's usage on a day: its base, varied by the day. */
    private static BigDecimal usage(JSONObject meter, LocalDate day) {
        return BigDecimal.valueOf(meter.getDoubleValue("base") * (80 + 10 * (day.toEpochDay() % 5)) / 100)
                .setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal sum(List<JSONObject> meters, String type, LocalDate from, LocalDate to) {
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject m : meters) {
            if (type == null || type.equals(m.getString("metertype"))) {
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
                    total = total.add(usage(m, d));
                }
            }
        }
        return total;
    }

    private static BigDecimal price(String type, BigDecimal value) throws IOException {
        return value.multiply(BigDecimal.valueOf(data().getJSONObject("types").getJSONObject(type).getDoubleValue("price")))
                .setScale(2, RoundingMode.HALF_UP);
    }

    /** E11: the meters of a floor of a theme (mid). */
    static JSONObject points(Map<String, String> p) throws IOException {
        if (!data().getJSONArray("mids").contains(p.get("mid"))) {
            return fail("专题不存在");
        }
        JSONArray list = new JSONArray();
        for (JSONObject m : meters()) {
            if (m.getString("floor").equals(p.get("floorid"))) {
                JSONObject point = new JSONObject(true);
                point.put("coordinate", "[" + m.getDoubleValue("lon") + "," + m.getDoubleValue("lat") + "]");
                point.put("icon", m.getString("icon"));
                point.put("name", m.getString("name"));
                point.put("pointid", m.getLongValue("pointid"));
                list.add(point);
            }
        }
        JSONObject answer = ok();
        answer.put("data", list);
        return answer;
    }

    private static List<JSONObject> ofBuilding(String buildid) throws IOException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : meters()) {
            if (sameId(m.getLongValue("building"), buildid)) {
                out.add(m);
            }
        }
        return out;
    }

    /** E12: a building's electricity and water today, yesterday, this month and this year. */
    static JSONObject totals(Map<String, String> p) throws IOException {
        List<JSONObject> meters = ofBuilding(p.get("buildid"));
        if (meters.isEmpty()) {
            return fail("当前建筑暂无能耗设备");
        }
        LocalDate today = LocalDate.now();
        JSONObject answer = new JSONObject(true);
        answer.put("status", true);
        answer.put("electricunit", data().getJSONObject("types").getJSONObject("50107").getString("unit"));
        answer.put("waterunit", data().getJSONObject("types").getJSONObject("50205").getString("unit"));
        LocalDate[][] periods = {{today, today}, {today.minusDays(1), today.minusDays(1)},
                {today.withDayOfMonth(1), today}, {today.withDayOfYear(1), today}};
        String[] names = {"today", "yesterday", "month", "year"};
        for (int i = 0; i < names.length; i++) {
            JSONObject v = new JSONObject(true);
            v.put("electricValue", sum(meters, "50107", periods[i][0], periods[i][1]).toPlainString());
            v.put("waterValue", sum(meters, "50205", periods[i][0], periods[i][1]).toPlainString());
            answer.put(names[i], new JSONArray(Arrays.asList((Object) v)));
        }
        return answer;
    }

    private static JSONObject meter(String id) throws IOException {
        for (JSONObject m : meters()) {
            if (String.valueOf(m.getLongValue("pointid")).equals(id) || sameId(m.getLongValue("room"), id)) {
                return m;
            }
        }
        return null;
    }

    /** E13: one meter (by its point id, or by its room's id as the 2D map sends it). */
    static JSONObject meterDetail(Map<String, String> p) throws IOException {
        JSONObject m = meter(p.get("id"));
        if (m == null) {
            return fail("没有该设备");
        }
        JSONObject answer = ok();
        answer.put("name", m.getString("name"));
        answer.put("buildName", buildingName(m.getLongValue("building")));
        answer.put("address", m.getString("room"));
        answer.put("ip", m.getString("ip"));
        answer.put("getInterval", m.getString("rate"));
        answer.put("rate", m.getString("rate"));
        answer.put("meterstatus", m.getString("meterstatus"));
        answer.put("metertype", m.getString("metertype"));
        answer.put("metertypeName", data().getJSONObject("types").getJSONObject(m.getString("metertype")).getString("name"));
        answer.put("monitorTime", LocalDate.now().toString());
        answer.put("pointid", m.getLongValue("pointid"));
        return answer;
    }

    private static String buildingName(long id) throws IOException {
        JSONObject zone = ReplacementServer.data("campus").getJSONObject("zones").getJSONObject(data().getString("zone"));
        for (Object o : zone.getJSONArray("buildings")) {
            if (((JSONObject) o).getLongValue("id") == id) {
                return ((JSONObject) o).getString("name");
            }
        }
        return "";
    }

    /** One row per day from startTime to flishTime (newest first), paged. */
    private static JSONObject days(List<JSONObject> meters, String type, Map<String, String> p, int pageSize) throws IOException {
        LocalDate from = LocalDate.parse(p.get("startTime"));
        LocalDate to = LocalDate.parse(p.get("flishTime"));
        if (to.isBefore(from) || meters.isEmpty()) {
            return fail("没有数据");
        }
        int days = (int) (to.toEpochDay() - from.toEpochDay()) + 1;
        int totalPage = (days + pageSize - 1) / pageSize;
        int page = Integer.parseInt(p.get("page"));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(days, page * pageSize); i++) {
            LocalDate day = to.minusDays(i);
            BigDecimal value = sum(meters, type, day, day);
            JSONObject row = new JSONObject(true);
            row.put("datetime", day.toString());
            row.put("value", value.toPlainString());
            row.put("totalPrice", price(type, value).toPlainString());
            list.add(row);
        }
        JSONObject answer = ok();
        answer.put("totalPage", String.valueOf(totalPage));
        answer.put("currentPage", String.valueOf(page));
        answer.put("unit", data().getJSONObject("types").getJSONObject(type).getString("unit"));
        answer.put("data", list);
        return answer;
    }

    /** E14: a building's daily usage of one meter type on the chosen floors. */
    static JSONObject buildStatistics(Map<String, String> p) throws IOException {
        List<String> floors = Arrays.asList(p.get("floorids").split(","));
        List<JSONObject> meters = new ArrayList<>();
        for (JSONObject m : ofBuilding(p.get("buildid"))) {
            if (floors.contains(m.getString("floor")) && m.getString("metertype").equals(p.get("metertype"))) {
                meters.add(m);
            }
        }
        return days(meters, p.get("metertype"), p, PAGE_SIZE);
    }

    /** E15: each meter of a building's floor and type on one day. */
    static JSONObject buildDetail(Map<String, String> p) throws IOException {
        LocalDate day = LocalDate.parse(p.get("datetime"));
        JSONArray list = new JSONArray();
        for (JSONObject m : ofBuilding(p.get("buildid"))) {
            if (m.getString("floor").equals(p.get("floorid")) && m.getString("metertype").equals(p.get("metertype"))) {
                BigDecimal value = usage(m, day);
                JSONObject row = new JSONObject(true);
                row.put("name", m.getString("name"));
                row.put("value", value.toPlainString());
                row.put("unit", data().getJSONObject("types").getJSONObject(m.getString("metertype")).getString("unit"));
                row.put("totalPrice", price(m.getString("metertype"), value).toPlainString());
                list.add(row);
            }
        }
        JSONObject answer = ok();
        answer.put("hasNext", "0");
        answer.put("data", list);
        return answer;
    }

    /** E16: one meter's daily usage. */
    static JSONObject meterStatistics(Map<String, String> p) throws IOException {
        JSONObject m = meter(p.get("id"));
        if (m == null) {
            return fail("没有该设备");
        }
        String size = p.get("pageSize");
        return days(Arrays.asList(m), m.getString("metertype"), p, size == null ? PAGE_SIZE : Integer.parseInt(size));
    }
}
