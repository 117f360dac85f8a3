/*
 * Keeps one zone's walkway graph as parallel arrays indexed by node position, and answers
 * shortest-way queries over it. readFromFile fills keys, lonlats and links from the JSON and must
 * succeed before calculate, which reads all three. calculate snaps each point to the nearest node
 * on its floor and runs Dijkstra on flat metre distances, with a fixed extra cost for a floor
 * change. It then walks the path back and splits it at each floor change into Road objects, each
 * with the action needed to reach the next floor.
 */
package com.zalmevex.mapview.cobject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The road network of one zone, read from dirPath/road.json (unzipped from the map server):
 * <pre>
 * {"nodes":[{"id":1,"key":"ALL,1000,100010","lon":114.0,"lat":33.0},...],
 *  "edges":[[1,2],...]}
 * </pre>
 * Edges join nodes both ways; an edge between nodes of two floors (keys) is a stair or lift.
 * calculate finds the shortest way between two points and cuts it into one Road per floor.
 */
public class MapGuidRoadGroup {
    /**
     * Metres per degree on a sphere, so 0.001° of latitude comes to about 111.3 m in metres.
     */
    private static final double METRES_PER_DEGREE = 111319.49;
    /** What a change of floor costs, in metres of walking. */
    private static final double FLOOR_CHANGE_METRES = 10;

    private final String dataKey;
    private final String dirPath;
    /**
     * Each node's floor key, indexed by the node's position in the nodes array rather than its
     * JSON id; lonlats holds that node's lon at 2i and lat at 2i+1, and links holds the positions
     * of its neighbours.
     */
    private String[] keys;
    private double[] lonlats;
    private ArrayList<ArrayList<Integer>> links;

    public MapGuidRoadGroup(String dataKey, String dirPath) {
        this.dataKey = dataKey;
        this.dirPath = dirPath;
    }

    public boolean readFromFile() {
        File file = new File(dirPath, "road.json");
        if (!file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            JSONArray nodes = json.getJSONArray("nodes");
            // JSON ids in node order, so indexOf turns an edge's id into the position that keys,
            // lonlats and links use.
            ArrayList<Long> ids = new ArrayList<>();
            keys = new String[nodes.length()];
            lonlats = new double[nodes.length() * 2];
            links = new ArrayList<>();
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                ids.add(node.getLong("id"));
                keys[i] = node.getString("key");
                lonlats[i * 2] = node.getDouble("lon");
                lonlats[i * 2 + 1] = node.getDouble("lat");
                links.add(new ArrayList<Integer>());
            }
            JSONArray edges = json.getJSONArray("edges");
            for (int i = 0; i < edges.length(); i++) {
                int a = ids.indexOf(edges.getJSONArray(i).getLong(0));
                int b = ids.indexOf(edges.getJSONArray(i).getLong(1));
                // Each edge is stored at both ends, which keeps the graph undirected for the
                // search.
                links.get(a).add(b);
                links.get(b).add(a);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static double metres(double lon1, double lat1, double lon2, double lat2) {
        // Longitude is shrunk by the cosine of the mean latitude: at 60° a longitude step of
        // 0.002° counts as 0.001°, about 111.3 m.
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.hypot(dx, lat2 - lat1) * METRES_PER_DEGREE;
    }

    private int nearest(String key, double[] lonlat) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < keys.length; i++) {
            double d = metres(lonlat[0], lonlat[1], lonlats[i * 2], lonlats[i * 2 + 1]);
            // Only nodes on the given floor count, compared ignoring case; the result is -1 when
            // the floor has none, and on equal distances the first node wins.
            if (keys[i].equalsIgnoreCase(key) && d < bestDistance) {
                best = i;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * The way from the start point on floor startKey to the end point on floor endKey: one Road a
     * floor, its points lon, lat pairs from the start point through the network's nodes; action
     * says how to reach the next Road's floor. Empty when either floor has no road or no way joins
     * them.
     */
    public ArrayList<Road> calculate(String startKey, double[] startLonLat, String endKey, double[] endLonLat) {
        ArrayList<Road> roads = new ArrayList<>();
        int start = nearest(startKey, startLonLat);
        int end = nearest(endKey, endLonLat);
        if (start < 0 || end < 0) {
            return roads;
        }
        int n = keys.length;
        double[] distance = new double[n];
        int[] previous = new int[n];
        boolean[] done = new boolean[n];
        Arrays.fill(distance, Double.MAX_VALUE);
        Arrays.fill(previous, -1);
        distance[start] = 0;
        // Array-based Dijkstra: each round picks the unfinished node with the smallest known
        // distance, which makes the search O(n²).
        for (int round = 0; round < n; round++) {
            int u = -1;
            for (int i = 0; i < n; i++) {
                if (!done[i] && distance[i] < Double.MAX_VALUE && (u < 0 || distance[i] < distance[u])) {
                    u = i;
                }
            }
            // Stops when nothing reachable is left, or when end is picked, since its distance is
            // final at that point.
            if (u < 0 || u == end) {
                break;
            }
            done[u] = true;
            for (int v : links.get(u)) {
                // An edge between two floors costs its flat length plus FLOOR_CHANGE_METRES, so
                // each floor change adds 10 metres to a path.
                double step = metres(lonlats[u * 2], lonlats[u * 2 + 1], lonlats[v * 2], lonlats[v * 2 + 1])
                        + (keys[u].equalsIgnoreCase(keys[v]) ? 0 : FLOOR_CHANGE_METRES);
                if (distance[u] + step < distance[v]) {
                    distance[v] = distance[u] + step;
                    previous[v] = u;
                }
            }
        }
        if (distance[end] == Double.MAX_VALUE) {
            return roads;
        }
        ArrayList<Integer> path = new ArrayList<>();
        // The start node's previous stays -1, which ends the walk back; inserting at 0 gives the
        // nodes in start-to-end order.
        for (int v = end; v >= 0; v = previous[v]) {
            path.add(0, v);
        }
        ArrayList<Double> points = new ArrayList<>();
        points.add(startLonLat[0]);
        points.add(startLonLat[1]);
        for (int i = 0; i < path.size(); i++) {
            int v = path.get(i);
            points.add(lonlats[v * 2]);
            points.add(lonlats[v * 2 + 1]);
            // A Road closes at the last node before a floor change: nodes A and B on floor 1 and C
            // on floor 2 give Roads [start, A, B] with an action and [C, end] with none.
            if (i + 1 < path.size() && !keys[path.get(i + 1)].equalsIgnoreCase(keys[v])) {
                roads.add(new Road(points, keys[v], floorAction(keys[v], keys[path.get(i + 1)])));
                points = new ArrayList<>();
            }
        }
        points.add(endLonLat[0]);
        points.add(endLonLat[1]);
        roads.add(new Road(points, keys[end], null));
        return roads;
    }

    private static String floorAction(String fromKey, String toKey) {
        try {
            String[] from = fromKey.split(",");
            String[] to = toKey.split(",");
            // Compares the last comma field of the two keys as numbers: 100010 to 100020 gives the
            // first string, any other numeric pair gives the second, and a field that is not a
            // number gives the third.
            return Long.parseLong(to[to.length - 1]) > Long.parseLong(from[from.length - 1]) ? "上楼" : "下楼";
        } catch (NumberFormatException e) {
            return "换层";
        }
    }

    public static class Road {
        public double[] points;
        public String dataKeys;
        public String action;

        /**
         * Unboxes the point list into a plain array.
         */
        Road(ArrayList<Double> points, String dataKeys, String action) {
            this.points = new double[points.size()];
            for (int i = 0; i < this.points.length; i++) {
                this.points[i] = points.get(i);
            }
            this.dataKeys = dataKeys;
            this.action = action;
        }
    }
}
