/*
 * Builds a layered indoor map widget by stacking a full-size MapView and a floor list strip
 * (FloorView) in a RelativeLayout, then forwards data and display calls to the strip. Both
 * constructors run init, which creates and configures the map and only then builds the FloorView
 * around the map's LMap handle, so the two share one LMap. Labels and lines live in the
 * FloorView's floorItems store, keyed by dataKeys and floor. FloorItemsManager edits that store
 * and pushes the items for the current data keys to the LMap. Data loading goes through a
 * FloorMapViewCallGetData listener, which receives a receive listener and the keys to fetch.
 */
package com.zalmevex.mapview.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.zalmevex.mapview.MapView;
import com.zalmevex.mapview.cobject.MapLabel;
import com.zalmevex.mapview.cobject.MapLine;
import com.zalmevex.mapview.util.datautil.MapDataUtil;
import com.zalmevex.mapview.util.utils.ImageUtil;

import java.util.ArrayList;

/**
 * 楼层分层地图显示功能 此控件为高度集成封装控件， 包含地图、楼层表
 */
public class FloorMapView extends RelativeLayout {
	/**
	 * Floor list strip; it owns the floorItems store and the current data info that most methods
	 * here read.
	 */
	private FloorView floorView;
	/**
	 * Handle taken from mapView in init and handed to floorView, so map drawing and floor
	 * switching act on the same map.
	 */
	private MapView.LMap lMap;
	private MapView mapView;

	public FloorMapView(Context context) {
		super(context);
		init();
	}

	public FloorMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The metrics in dm come from the resources, so any context will do; they are not read
	 * afterwards.
	 */
	private void init() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The map is added first and the strip later, so the strip is drawn over the map.
		mapView = new MapView(getContext());
		mapView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(mapView);
		lMap = mapView.getLMap();

		lMap.initMapView(lMap.createDefaultInitStruct());
		lMap.showMeasure(true, Color.BLUE, Color.RED);
		// 初始化地图缩放控件显示
		Bitmap zoomInRes = ImageUtil.createZoomBitmap(20f, true);
		// The pressed images for both zoom buttons are made from the normal ones with
		// createBitmapHighlighted, so each button's two states match.
		Bitmap zoomOutRes = ImageUtil.createZoomBitmap(20f, false);
		lMap.showZoomView(true, zoomInRes, ImageUtil.createBitmapHighlighted(zoomInRes),
				zoomOutRes, ImageUtil.createBitmapHighlighted(zoomOutRes));

		// Built only after lMap is set, because the strip is constructed around that handle.
		floorView = new FloorView(getContext(), lMap);
		floorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		// WRAP_CONTENT height keeps the strip to its own height, so the map beneath stays visible.
		addView(floorView);
	}

	/**
	 * 是否支持显示楼层标签和设置数据
	 * */
	public void autoFloorItems(boolean auto) {
		floorView.setUseFloorItems(auto);
	}

	/**
	 * 获取最新显示数据的信息
	 * */
	public MapDataUtil.DataInfo getCurrentShowDataInfo() {
		return floorView.getCurrentDataInfo();
	}

	/**
	 * A non-static inner class, so it reaches the outer floorView and lMap directly; every
	 * instance edits the same store.
	 */
	public class FloorItemsManager {
		public void addLabel(String dataKeys, String floor, MapLabel label) {
			floorView.floorItems.addLabel(dataKeys, floor, label);
		}

		public void addLine(String dataKeys, String floor, MapLine line) {
			floorView.floorItems.addLine(dataKeys, floor, line);
		}

		/** 清空 */
		public void clear() {
			floorView.floorItems.clearLabels();
			floorView.floorItems.clearLines();
		}

		/**
		 * 获取label中的覆盖物，此操作不要频繁使用
		 * */
		public ArrayList<MapLabel> getLabels() {
			// Reads dataKeys from the current data info, so a data set must already be current or
			// the dereference throws NullPointerException.
			return floorView.floorItems.getLabels(floorView
					.getCurrentDataInfo().dataKeys);
		}

		/**
		 * 获取Line中的覆盖物，此操作不要频繁使用
		 * */
		public ArrayList<MapLine> getLines() {
			return floorView.floorItems.getLines(floorView
					.getCurrentDataInfo().dataKeys);
		}

		/**
		 * 添加显示Label,会清除原有的指定楼层的标签
		 * @ param floor 楼层信息  如：17F
		 * */

		public void setLabel(String floor, MapLabel label) {
			floorView.floorItems.clearLabels(floorView
					.getCurrentDataInfo().dataKeys, floor);
			floorView.floorItems.addLabel(floorView
					.getCurrentDataInfo().dataKeys, floor, label);
		}

		/**
		 * 添加显示Label,会清除原有的指定楼层的标签
		 * @param dataKeys
		 *            数据唯一标示，所有地图中唯一 如：ALL
		 * @ param floor 楼层信息  如：17F
		 * */
		public void setLabel(String dataKeys, String floor, MapLabel label) {
			floorView.floorItems.clearLabels(dataKeys, floor);
			floorView.floorItems.addLabel(dataKeys, floor, label);
		}

		/** 显示 */
		public void showFloorItems() {
			// Only items stored under the current dataKeys are sent to the map; items kept for
			// other keys stay in the store but are not drawn.
			lMap.refreshMapLabelsAsync(floorView.floorItems.getLabels(floorView
					.getCurrentDataInfo().dataKeys));
			lMap.refreshMapLinesAsync(floorView.floorItems.getLines(floorView
					.getCurrentDataInfo().dataKeys));
		}
	}

	/**
	 * 获取Label和Line显示的管理器
	 * */
	public FloorItemsManager getFloorItemManager() {
		return new FloorItemsManager();
	}

	public MapView.LMap getLMap() {
		return lMap;
	}

	public MapView getMapView() {
		return mapView;
	}
	/**
	 * 设置调用获取数据接口   
	 * */
	public void setCallGetDataListener(FloorMapViewCallGetData listener) {
		floorView.setCallGetDataListener(listener);
	}
	/**
	 * 设置获取到数据后的结果回调接口   
	 * */
	public void setOnRecvDataListener(MapDataUtil.OnRecvDataLitener recvDatListener) {
		floorView.setRecvDatListener(recvDatListener);
	}
	/**
	 * 显示标签页
	 * @param show   true  显示标签页 false  不显示标签页
	 * */
	public void showFloorList(boolean show) {
		// The visibility check means show or disapear runs only when the visibility actually
		// changes.
		if (show) {
			if (!floorView.isVisible()) {
				floorView.show();
			}
		} else {
			if (floorView.isVisible())
				floorView.disapear();
		}
	}
	/**
	 * 地图显示
	 * @param dataKeys  数据唯一标示，所有地图中唯一   如：ALL
	 * @param center    地图中心点
	 * */
	public boolean showDataKeys(String dataKeys,double[] center){
		return floorView.showDataKeys(dataKeys, center);
	}
	/**
	 * 地图显示
	 * @param dataKeys  数据唯一标示，所有地图中唯一   如：ALL
	 * */
	public boolean showDataKeys(String dataKeys){
		return floorView.showDataKeys(dataKeys);
	}
	public void showMap(String dataKeys,String floor) {
		floorView.showMap(dataKeys, floor);
	}
	/**
	 * 默认地图显示
	 * */
	public void showDefaultMap(){
		// Replaces any listener set earlier through setCallGetDataListener, then requests the
		// fixed keys with a null floor.
		floorView.setCallGetDataListener(new FloorMapViewCallGetData() {
			
			@Override
			public void callGetData(MapDataUtil.OnRecvDataLitener listener, String dataKeys) {
				// Passes a local file path from getFilePath together with the server query values.
				MapDataUtil.asyncGetMapData(listener, MapDataUtil.getFilePath(getContext(),"bobomap"), "http://app1.mapserver.example/map_getMapData?", "bobo", dataKeys, "&data=20149026&skey=YOUR_SKEY");
			}
		});
		floorView.showMap("ALL,17", null);
	}

}
