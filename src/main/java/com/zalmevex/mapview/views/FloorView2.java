/*
 * Builds a floor picker for the map: a full-width floor strip with a toggle button under it, which
 * loads floor data and reports the chosen floor. showMap asks callGetDataListener for one
 * dataKeys. onRecvList takes the first returned list as the floors, stores it in infos and
 * requests every floor's keys. onRecvData then picks a starting floor and hands infos to the
 * strip. Picking a floor in the strip relabels the button and passes its dataKeys to
 * onChangeDataKeysListener. Progress and messages go to the custom receive listener when one is
 * set, otherwise to lMap. FloorItem keeps labels and lines per floor and group.
 */
package com.zalmevex.mapview.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalmevex.mapview.MapView;
import com.zalmevex.mapview.cobject.MapData;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapLine;
import com.zalmevex.mapview.util.datautil.MapDataUtil20;
import com.zalmevex.mapview.util.datautil.MapDataUtil20.DataInfo;
import com.zalmevex.mapview.util.utils.DrawableUtil;
import com.zalmevex.mapview.util.utils.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 楼层视图
 */
public class FloorView2 extends RelativeLayout {
	private MapView.LMap lMap;
	/**
	 * Copy of the screen metrics; its density turns the dp sizes below into pixels.
	 */
	DisplayMetrics dm = new DisplayMetrics();
	private FloorListView2 floorListView;
	private FloorMapView2.OnChangeDataKeysListener onChangeDataKeysListener;
	private Button floorChangeButton;
	FloorItem floorItems;
	/**
	 * Set by showMap so that the first floor change after it can collapse a strip with at most one
	 * floor.
	 */
	private boolean first = false;
	private FloorMapViewCallGetData2 callGetDataListener;
	private MapDataUtil20.DataInfo currentDataInfo;
	MapDataUtil20.OnRecvDataLitener customerMapDataReciveListener;
	/**
	 * Floor to select once data arrives; null means the lowest floor is chosen.
	 */
	private String defaultDataKeys = null;
	/**
	 * Set only by the two-argument showDataKeys and cleared by showMap and the one-argument
	 * showDataKeys; while set, every onRecvData recenters the map on it.
	 */
	double[] startLonlat;
	/**
	 * Receives both requests (the floor list and the floor data), forwards each event to the
	 * custom listener, and falls back to lMap only for progress, messages and hiding progress.
	 */
	MapDataUtil20.OnRecvDataLitener mapDataRecvListener = new MapDataUtil20.OnRecvDataLitener() {

		@Override
		public void asyncProgress(float progress) {
			if (customerMapDataReciveListener != null) {
				customerMapDataReciveListener.asyncProgress(progress);
			} else {
				lMap.setProgressAsync(progress);
			}
		}

		@Override
		public Object asyncRecvData(ArrayList<DataInfo> dataInfos, ArrayList<MapData> mapDatas) {
			return customerMapDataReciveListener != null ? customerMapDataReciveListener.asyncRecvData(dataInfos, mapDatas) : null;
		}

		@Override
		public void asyncStringMessage(String message) {
			if (customerMapDataReciveListener != null) {
				customerMapDataReciveListener.asyncStringMessage(message);
			} else {
				lMap.setProgressMessageAsync(message);
			}
		}

		@Override
		public void onRecvData(ArrayList<DataInfo> dataInfos, Object extra) {
			if (customerMapDataReciveListener != null) {
				customerMapDataReciveListener.onRecvData(dataInfos, extra);
			}
			// pos is an index into infos, as set by the onRecvList before it; it stays 0 for a
			// single floor or an unmatched default.
			int pos = 0;
			if (startLonlat != null && startLonlat.length >= 2) {
				lMap.setMapCenter(startLonlat);
			}
			if (defaultDataKeys == null && infos.size() > 1) {
				try {
					// The floor number is the third comma-separated field of dataKeys, and the
					// lowest one wins: for keys "x,y,2" and "x,y,-1", pos becomes 1. If a key has
					// fewer fields or is not an integer, the exception ends the scan and pos keeps
					// the lowest found so far.
					int lowestFloor = Integer.valueOf(infos.get(0).dataKeys.split(",")[2]);
					for (int i = 1; i < infos.size(); i++) {
						int floor = Integer.valueOf(infos.get(i).dataKeys.split(",")[2]);
						if (floor < lowestFloor) {
							lowestFloor = floor;
							pos = i;
						}
					}
				} catch (Exception e) {
				}
			} else if (defaultDataKeys != null) {
				for (int i = 0; i < infos.size(); i++) {
					// The match ignores case, and the first matching floor is used.
					if (defaultDataKeys.equalsIgnoreCase(infos.get(i).dataKeys)) {
						pos = i;
						break;
					}
				}
			}
			floorListView.refreshFloors(infos, pos);
		}

		@Override
		public void onRecvEnd(ArrayList<String> names, int recvResult) {
			if (customerMapDataReciveListener != null) {
				customerMapDataReciveListener.onRecvEnd(names, recvResult);
			} else {
				lMap.showProgressAsync(false);
			}
		}

		@Override
		public void onRecvList(ArrayList<DataInfo> infoInfos, ArrayList<ArrayList<DataInfo>> listInfos) {
			// Only the first list is used. infos is set before getData runs so that onRecvData
			// sees it even if the data arrives during that call.
			infos = listInfos.get(0);
			ArrayList<String> floorKeys = new ArrayList<String>();
			for (int i = 0; i < infos.size(); i++) {
				floorKeys.add(infos.get(i).dataKeys);
			}
			// The second request goes back through this same listener, so its onRecvData picks the
			// floor from infos.
			getData(floorKeys);
			if (customerMapDataReciveListener != null) {
				customerMapDataReciveListener.onRecvList(infoInfos, listInfos);
			}
		}

	};

	/**
	 * Does nothing until setCallGetDataListener has been called.
	 */
	private void getData(ArrayList<String> dataKeys) {
		if (this.callGetDataListener != null) {
			this.callGetDataListener.callGetData(mapDataRecvListener, dataKeys);
		}
	}

	@SuppressLint("UseSparseArrays")
	private ArrayList<DataInfo> infos = new ArrayList<DataInfo>();

	/**
	 * Runs no init, so there is no strip, no button and no lMap; the other methods need the
	 * two-argument constructor.
	 */
	public FloorView2(Context context) {
		super(context);
	}

	public FloorView2(Context context, MapView.LMap map) {
		super(context);
		lMap = map;
		init();
	}

	private void init() {
		floorItems = new FloorItem();
		dm.setTo(getResources().getDisplayMetrics());
		// The strip is 50 dp tall and full width, for example 100 px at density 2.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * dm.density));
		lp.alignWithParent = true;
		lp.leftMargin = 0;
		lp.topMargin = 0;
		floorListView = new FloorListView2(getContext());
		// The id is needed by the BELOW rule that places the button under the strip.
		floorListView.setId(10);
		floorListView.setLayoutParams(lp);
		floorListView.setOnFloorChangeListener(new FloorListView2.OnFloorChangeListener() {

			@Override
			public void onFloorChange(int position) {
				if (onChangeDataKeysListener != null) {
					// position is an index into infos, so the list view's floors must be in the same
					// order as infos.
					DataInfo dataInfo = infos.get(position);
					FloorView2.this.currentDataInfo = dataInfo;
					// The button label is rebuilt with the floor's name at the same size as the
					// "..." placeholder from init.
					int len = (int) (80 * dm.density);
					Bitmap stateBitmap = ImageUtil.createTopTextBitmap(dataInfo.name, Color.BLUE, 0xeeeeeeee, len, len / 4);
					floorChangeButton.setBackgroundDrawable(DrawableUtil.createDrawable(stateBitmap, stateBitmap));
					onChangeDataKeysListener.onChangeDataKeys(dataInfo.dataKeys);
				}
				// After the strip is collapsed, first is cleared, so later floor changes never
				// hide it again.
				if (first) {
					if (floorListView.infos.size() <= 1) {
						disapear();
					}
					first = false;
				}
			}
		});

		addView(floorListView);

		int len = (int) (80 * dm.density);
		Bitmap bitmap = ImageUtil.createTopTextBitmap("...", Color.BLUE, 0xeeeeeeee, len, len / 4);

		floorChangeButton = new Button(getContext());

		floorChangeButton.setBackgroundDrawable(DrawableUtil.createDrawable(bitmap, bitmap));
		// The button is 80 dp wide and half that tall, for example 160×80 px at density 2.
		lp = new LayoutParams(len, len / 2);
		lp.addRule(RelativeLayout.BELOW, floorListView.getId());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		floorChangeButton.setLayoutParams(lp);
		setGravity(Gravity.CENTER_HORIZONTAL);
		addView(floorChangeButton);
		floorChangeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only GONE counts as hidden, so a click during the 100 ms slide-up calls disapear
				// again.
				if (floorListView.getVisibility() == View.GONE) {
					show();
				} else {
					disapear();
				}
			}
		});
	}

	void disapear() {
		// Slides both views up by the strip's height. Only the strip becomes GONE at the end; the
		// button returns to its place because the animation does not keep its end state.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -floorListView.getHeight());
		animation.setDuration(100);
		floorListView.startAnimation(animation);
		floorChangeButton.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				floorListView.setVisibility(View.GONE);
			}
		});
	}

	MapDataUtil20.DataInfo getCurrentDataInfo() {
		return currentDataInfo;
	}

	/**
	 * Tied to the strip's visibility and set by show and disapear.
	 */
	boolean isVisible() {
		return floorListView.getVisibility() == View.VISIBLE;
	}

	void setCallGetDataListener(FloorMapViewCallGetData2 callGetDataListener) {
		this.callGetDataListener = callGetDataListener;
	}

	void setCurrentDataInfo(MapDataUtil20.DataInfo currentDataInfo) {
		this.currentDataInfo = currentDataInfo;
	}

	void setOnChangeDataKeysListener(FloorMapView2.OnChangeDataKeysListener onChangeDataKeysListener) {
		this.onChangeDataKeysListener = onChangeDataKeysListener;
	}

	void setRecvDatListener(MapDataUtil20.OnRecvDataLitener listener) {
		this.customerMapDataReciveListener = listener;
	}

	void show() {
		// The strip is made visible before it slides in, and the slide starts one strip-height
		// above its place.
		floorListView.setVisibility(View.VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(0, 0, -floorListView.getHeight(), 0);
		animation.setDuration(100);
		floorListView.startAnimation(animation);
		floorChangeButton.startAnimation(animation);
	}

	boolean showDataKeys(String dataKeys) {
		startLonlat = null;
		// Returns the strip's own result for selecting that floor.
		return floorListView.showDataKeys(dataKeys);
	}

	boolean showDataKeys(String dataKeys, double[] lonlat) {
		this.startLonlat = lonlat;
		return floorListView.showDataKeys(dataKeys);
	}

	/**
	 * 显示楼层图
	 * 
	 * @param dataKeys
	 *            要请求的 dataKeys
	 * @param defaultDataKeys
	 *            所有楼层中的默认显示楼层，可以为空
	 */
	void showMap(String dataKeys, String defaultDataKeys) {
		this.defaultDataKeys = defaultDataKeys;
		// Marks a new load: the next floor change may collapse the strip, and any earlier start
		// position is dropped.
		first = true;
		startLonlat = null;
		final ArrayList<String> dataKeysList = new ArrayList<String>();
		dataKeysList.add(dataKeys);
		getData(dataKeysList);
	}

	/**
	 * Two-level store: dataKeys maps to a group key, which maps to a list. Both levels are created
	 * when first needed.
	 */
	class FloorItem {
		HashMap<String, HashMap<String, ArrayList<MapLabel>>> labels = new HashMap<String, HashMap<String, ArrayList<MapLabel>>>();
		HashMap<String, HashMap<String, ArrayList<MapLine>>> lines = new HashMap<String, HashMap<String, ArrayList<MapLine>>>();

		void addLabel(String dataKeys, String groupKey, MapLabel mapLabel) {
			// Null arguments are ignored silently. The same label added twice is stored twice.
			if (mapLabel == null || dataKeys == null || groupKey == null)
				return;
			if (!labels.containsKey(dataKeys)) {
				labels.put(dataKeys, new HashMap<String, ArrayList<MapLabel>>());
			}
			if (!labels.get(dataKeys).containsKey(groupKey)) {
				labels.get(dataKeys).put(groupKey, new ArrayList<MapLabel>());
			}
			labels.get(dataKeys).get(groupKey).add(mapLabel);
		}

		void addLine(String dataKeys, String groupKey, MapLine line) {
			if (line == null || dataKeys == null || groupKey == null)
				return;
			if (!lines.containsKey(dataKeys)) {
				lines.put(dataKeys, new HashMap<String, ArrayList<MapLine>>());
			}
			if (!lines.get(dataKeys).containsKey(groupKey)) {
				lines.get(dataKeys).put(groupKey, new ArrayList<MapLine>());
			}
			lines.get(dataKeys).get(groupKey).add(line);
		}

		void clearLabels() {
			labels.clear();
		}

		void clearLabels(String dataKeys) {
			if (labels.containsKey(dataKeys)) {
				labels.remove(dataKeys);
			}
		}

		/**
		 * Removes only the group, so an empty map for dataKeys can remain; getLabels then returns
		 * an empty list.
		 */
		void clearLabels(String dataKeys, String group) {
			if (labels.containsKey(dataKeys) && labels.get(dataKeys).containsKey(group)) {
				labels.get(dataKeys).remove(group);
			}
		}

		void clearLines() {
			lines.clear();
		}

		void clearLines(String dataKeys) {
			if (lines.containsKey(dataKeys)) {
				lines.remove(dataKeys);
			}
		}

		void clearLines(String dataKeys, String group) {
			if (lines.containsKey(dataKeys) && lines.get(dataKeys).containsKey(group)) {
				lines.get(dataKeys).remove(group);
			}
		}

		ArrayList<MapLabel> getLabels(String dataKeys) {
			// Returns a new list with every group of the floor joined together, or an empty list
			// for an unknown floor. The group order follows HashMap iteration and is not fixed.
			ArrayList<MapLabel> ret = new ArrayList<MapLabel>();
			if (labels.containsKey(dataKeys)) {
				HashMap<String, ArrayList<MapLabel>> groups = labels.get(dataKeys);
				for (Object key : groups.keySet()) {
					ret.addAll(groups.get(key));
				}
			}
			return ret;
		}

		ArrayList<MapLine> getLines(String dataKeys) {
			// Works the same way as getLabels, but for lines.
			ArrayList<MapLine> ret = new ArrayList<MapLine>();
			if (lines.containsKey(dataKeys)) {
				HashMap<String, ArrayList<MapLine>> groups = lines.get(dataKeys);
				for (Object key : groups.keySet()) {
					ret.addAll(groups.get(key));
				}
			}
			return ret;
		}
	}
}
