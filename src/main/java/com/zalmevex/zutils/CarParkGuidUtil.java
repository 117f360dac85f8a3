/*
 * Finds a guide route between two points and draws it across the floors of a FloorMapView2. The
 * constructor starts a background request that stores the server's latest road-data version in
 * netGuidRoadVersion. startSearchRoad then runs SearchRoadTask, which uses the road package cached
 * in the app's external "guidRoad" folder. It downloads and unzips the package again when the
 * cache cannot be read or is older than that version, and then calculates the roads. Back on the
 * main thread, the roads become lines and step labels grouped by data key, and the listener is
 * told whether the search succeeded.
 */
package com.zalmevex.zutils;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;

import com.zalmevex.mapview.MapView;
import com.zalmevex.mapview.cobject.MapGuidRoadGroup;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapLine;
import com.zalmevex.mapview.util.utils.ImageUtil;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.mapview.util.utils.ZipFilesUtil;
import com.zalmevex.mapview.views.FloorMapView2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class CarParkGuidUtil {
    /**
     * Used to find the external files folder that the road packages are cached in.
     */
    Activity context;

    MapView.LMap lMap;
    FloorMapView2.FloorItemsManager floorItemsManager;
    FloorMapView2 floorMapView;
    GuidRoadListener listener;
    /**
     * Colour of the route lines and of the label backgrounds; setColor must be called before a
     * search to affect it.
     */
    private int color=Color.RED;
    /**
     * Filled by each search with the comma-split start key; only its first two parts are used
     * here.
     */
    public String[]dataKeys;

    public void setColor(int color) {
        this.color = color;
    }

    public interface GuidRoadListener{
        void onGuidEndSelected();

        void onSearchRoadEnd(boolean success);
    }

    /**
     * @param roadParkDataKeys         道路所在资源包
     */
    public CarParkGuidUtil(Activity context, GuidRoadListener listener, FloorMapView2 floorMapView, String roadParkDataKeys) {
        this.context = context;
        this.listener = listener;
        this.floorMapView = floorMapView;
        // Both are taken once from the view, so lines and labels go to the manager the view had at
        // construction time.
        lMap = floorMapView.getLMap();
        floorItemsManager = floorMapView.getFloorItemManager();

        // AsyncTask.execute has to be called on the main thread, so the object must be built there
        // as well.
        new UpateRoadTast().execute(roadParkDataKeys);
    }

    /**
     * Stays -1 until the version request succeeds. While it is -1, a cached package counts as
     * current, because a stored version is compared with less-than.
     */
    private long netGuidRoadVersion = -1;

    class UpateRoadTast extends AsyncTask<String, Object, Object> {

        @Override
        protected Object doInBackground(String... params) {
            try {
                // The response's first line must be a JSON object with a long "version"; any
                // failure is only printed and the field keeps -1.
                URL versionUrl = new URL(URLUtil.getNavigationRoadVersionURL(params[0]));
                HttpURLConnection connection = (HttpURLConnection) versionUrl.openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(8000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                JSONObject jsonObject = new JSONObject(reader.readLine());
                netGuidRoadVersion = jsonObject.getLong("version");
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The arguments are passed as Object varargs and cast back by position in doInBackground, so
     * their order must stay start key, start point, end key, end point.
     */
    public void startSearchRoad(String startKey, double[] startXY, String endKey, double[] endXY) {
        new SearchRoadTask().execute(startKey, startXY, endKey, endXY);
    }


    class SearchRoadTask extends AsyncTask<Object, String, ArrayList<MapGuidRoadGroup.Road>> {

        @Override
        protected ArrayList<MapGuidRoadGroup.Road> doInBackground(Object... params) {
            ArrayList<MapGuidRoadGroup.Road> roads;
            try {
                String startKey = (String) params[0];
                double[] startXY = (double[]) params[1];
                String endKey = (String) params[2];
                double[] endXY = (double[]) params[3];

                // startKey needs at least two comma-separated parts; e.g. "a,b,c" gives the cache
                // key "a,b". With fewer parts the index throws, and the outer catch turns that
                // into a failed search.
                dataKeys = startKey.split(",");


                String dataKey = dataKeys[0] + "," + dataKeys[1];
                boolean needUpdate = false;
                // If external storage is unavailable, getExternalFilesDir returns null and
                // toString throws, which also ends up as a failed search.
                String guidRoadRootFile = context.getExternalFilesDir("guidRoad").toString();
                MapGuidRoadGroup roadGroup = new MapGuidRoadGroup(dataKey,
                        guidRoadRootFile + "/" + dataKey);
                // The first line of version.txt holds the cached package's version as a long.
                File versionFile = new File(guidRoadRootFile + "/" + dataKey + "/version.txt");

                if (versionFile.exists()) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile)));
                        long version = Long.parseLong(reader.readLine());
                        // E.g. cached 3 and server 5 forces a download; cached 5 and server 5, or
                        // a server value still at -1, keeps the cache.
                        if (version < netGuidRoadVersion) {
                            needUpdate = true;
                        }
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Because of short-circuiting, a stale cache is downloaded again without being
                // read first; otherwise it is read, and a failed read triggers the download.
                if (needUpdate || !roadGroup.readFromFile()) {
                    try {
                        // The download URL uses only the second key part, while the archive is
                        // unpacked into the folder named by both parts.
                        String url = URLUtil.getNavigationRoadURL(dataKeys[1]);
                        URL versionUrl = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) versionUrl.openConnection();
                        connection.setConnectTimeout(6000);
                        connection.setReadTimeout(8000);
                        ZipInputStream stream = new ZipInputStream(connection.getInputStream());
                        ZipFilesUtil.unzipToPath(stream, guidRoadRootFile + "/" + dataKey);
                        stream.close();
                    } catch (Exception e) {
                        // Download errors are swallowed so that the read below decides the
                        // outcome, using whatever the cache still holds.
                        e.printStackTrace();
                    }
                }

                // The group is read again so that a freshly unpacked package is used; if it still
                // cannot be read, the search reports failure.
                if (!roadGroup.readFromFile()) {
                    roads = null;
                } else {
                    roads = roadGroup.calculate(startKey, startXY, endKey, endXY);
                }
            } catch (Exception e) {
                e.printStackTrace();
                roads = null;
            }

            return roads;
        }

        /**
         * Runs on the main thread, so the map items and the listener callback are touched there.
         */
        @Override
        protected void onPostExecute(ArrayList<MapGuidRoadGroup.Road> roads) {
            if (roads != null) {
                addGuidRoads(roads);
            } else {
                if (listener != null)
                    listener.onSearchRoadEnd(false);
            }
            super.onPostExecute(roads);
        }

        private void addGuidRoads(ArrayList<MapGuidRoadGroup.Road> roads) {
            try {
                String lastDataKey = null;
                // Three density-independent pixels, e.g. density 2 gives a 6 px line.
                float lineWidth = 3 * lMap.getDensity();
                for (int i = 0; i < roads.size(); i++) {
                    MapGuidRoadGroup.Road road = roads.get(i);
                    // Points are stored as flat coordinate pairs, so the last point sits at
                    // length-2 and length-1; the transformed copy keeps the same layout.
                    float[] transPoint = new float[road.points.length];
                    lMap.getMapCalculator().transformMapToWorld2f(road.points, transPoint);


                    MapLine line = new MapLine(transPoint, lineWidth, color);
                    // Each line is filed under its road's data keys, so it shows only with that
                    // data set.
                    floorItemsManager.addLine(road.dataKeys, "guidLine", line);

                    // From the second road on, a back label sits at this road's start. Tapping it
                    // switches to the previous road's data keys and centres on that road's last
                    // point.
                    if (lastDataKey != null) {
                        MapLabel label = new MapLabel("上一步-(第" + (i + 1) + "步)", new float[]{transPoint[0], transPoint[1]}, 10 * lMap.getDensity(), Color.WHITE, color);
                        final ArrayList<Object> tag = new ArrayList<>();
                        MapGuidRoadGroup.Road lastRoad = roads.get(i - 1);
                        tag.add(lastDataKey);
                        // The previous road's end is stored in map coordinates, not transformed
                        // ones, because setMapCenter receives it as is.
                        tag.add(new double[]{lastRoad.points[lastRoad.points.length - 2], lastRoad.points[lastRoad.points.length - 1]});
                        label.obj = tag;
                        label.setOnCenterButtonClickListener(new MapLabel.OnLabelButtonClickListener() {
                            @Override
                            public void onClick(MapLabel mapLabel) {
                                ArrayList<Object> obj = (ArrayList<Object>) mapLabel.obj;
                                String lastKey = (String) obj.get(0);
                                floorMapView.showDataKeys(lastKey);
                                lMap.setMapCenter((double[]) obj.get(1));
                            }
                        }, ImageUtil.createColorBitmap(color), ImageUtil.createColorBitmap(Color.GRAY));
                        floorItemsManager.addLabel(road.dataKeys, "guidLabel", label);
                    }
                    lastDataKey = road.dataKeys;
                    // The first road gets the start label, and the map animates to its points so
                    // the route comes into view.
                    if (0 == i) {
                        MapLabel startLabel = new MapLabel("起点", new float[]{transPoint[0], transPoint[1]}, 10 * lMap.getDensity(), Color.WHITE, color);
                        floorItemsManager.addLabel(road.dataKeys, "guidLabel", startLabel);
                        lMap.animateToLonlat(road.points);

                    }

                    // The last road gets the end label at its final point; a one-road route gets
                    // both the start and end labels.
                    if (roads.size() - 1 == i) {
                        MapLabel endLabel = new MapLabel("终点", new float[]{transPoint[transPoint.length - 2], transPoint[transPoint.length - 1]}, 10 * lMap.getDensity(), Color.WHITE, color);

                        floorItemsManager.addLabel(road.dataKeys, "guidLabel", endLabel);
                    }
                    // When a road has an action and a next road follows, a label at its end names
                    // the action and the step number. Tapping it jumps to the next road's data
                    // keys and first point.
                    if (road.action != null && roads.size() > i + 1) {
                        MapGuidRoadGroup.Road nextRoad = roads.get(i + 1);
                        String nextKeys = nextRoad.dataKeys;
                        MapLabel roadAction = new MapLabel(road.action + "-(第" + (i + 1) + "步)", new float[]{transPoint[transPoint.length - 2], transPoint[transPoint.length - 1]}, 10 * lMap.getDensity(), Color.WHITE, color);

                        final ArrayList<Object> tag = new ArrayList<>();
                        tag.add(nextKeys);
                        tag.add(new double[]{nextRoad.points[0], nextRoad.points[1]});
                        roadAction.obj = tag;
                        roadAction.setOnCenterButtonClickListener(new MapLabel.OnLabelButtonClickListener() {
                            @Override
                            public void onClick(MapLabel mapLabel) {
                                ArrayList<Object> obj = (ArrayList<Object>) mapLabel.obj;
                                String nextKey = (String) obj.get(0);
                                floorMapView.showDataKeys(nextKey);
                                lMap.setMapCenter((double[]) obj.get(1));
                            }
                        }, ImageUtil.createColorBitmap(color), ImageUtil.createColorBitmap(Color.GRAY));

                        floorItemsManager.addLabel(road.dataKeys, "guidLabel", roadAction);
                    }
                }
                // An empty result list draws nothing and counts as a failed search.
                if (roads.size() <= 0) {
                    if (listener != null)
                        listener.onSearchRoadEnd(false);
                } else if (listener != null)
                    listener.onSearchRoadEnd(true);
            } catch (Exception e) {
                // Anything already added before the exception stays on the map, even though
                // failure is reported.
                if (listener != null)
                    listener.onSearchRoadEnd(false);
                e.printStackTrace();
            }

        }
    }
}
