/*
 * Builds the same kind of layered map widget, a full-size MapView with a FloorView2 strip added
 * over it, and forwards data and display calls to the strip. init creates and configures the map
 * before building the strip around the shared LMap handle. FloorItemsManager reads and edits the
 * strip's floorItems store, keyed by dataKeys and floor, and can also set the current data info
 * that selects which keys it works on. Callers supply a data-fetch listener, a receive listener
 * and an OnChangeDataKeysListener, which the strip calls with a new key when its tabs change the
 * data keys.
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
import com.zalmevex.mapview.util.datautil.MapDataUtil20;
import com.zalmevex.mapview.util.utils.ImageUtil;

import java.util.ArrayList;

/**
 * 楼层分层地图显示功能 此控件为高度集成封装控件， 包含地图、楼层表
 */
public class FloorMapView2 extends RelativeLayout {
	/**
	 * Floor list strip holding floorItems and the current data info.
	 */
	private FloorView2 floorView;
	/**
	 * Shared with floorView; showFloorItems pushes labels and lines through it.
	 */
	private MapView.LMap lMap;
	private MapView mapView;

	public FloorMapView2(Context context) {
		super(context);
		init();
	}

	public FloorMapView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// dm comes from the resources, so any context will do; it is not read afterwards.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mapView = new MapView(getContext());
		mapView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(mapView);
		lMap = mapView.getLMap();

		lMap.initMapView(lMap.createDefaultInitStruct());
		lMap.showMeasure(true, Color.BLUE, Color.RED);
		// 初始化地图缩放控件显示
		Bitmap zoomInRes = ImageUtil.createZoomBitmap(20f, true);
		Bitmap zoomOutRes = ImageUtil.createZoomBitmap(20f, false);
		lMap.showZoomView(true, zoomInRes, ImageUtil.createBitmapHighlighted(zoomInRes),
				zoomOutRes, ImageUtil.createBitmapHighlighted(zoomOutRes));

		// Created after lMap exists, because the strip needs the map handle.
		floorView = new FloorView2(getContext(), lMap);
		floorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addView(floorView);
	}

	/**
	 * 获取最新显示数据的信息
	 * */
	public MapDataUtil20.DataInfo getCurrentShowDataInfo() {
		return floorView.getCurrentDataInfo();
	}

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
			MapDataUtil20.DataInfo info = floorView
					.getCurrentDataInfo();
			// Returns a new empty list when no data info or no keys are set, so callers can
			// iterate before any data has been shown.
			return info != null && info.dataKeys != null ? floorView.floorItems
					.getLabels(info.dataKeys) : new ArrayList<MapLabel>();
		}

		/**
		 * 获取Line中的覆盖物，此操作不要频繁使用
		 * */
		public ArrayList<MapLine> getLines() {
			MapDataUtil20.DataInfo info = floorView
					.getCurrentDataInfo();
			return info != null && info.dataKeys != null ? floorView.floorItems
					.getLines(info.dataKeys) : new ArrayList<MapLine>();
		}

		/**
		 * Changes which dataKeys getLabels, getLines, setLabel(floor, label) and showFloorItems
		 * work on.
		 */
		public void setCurrentDataInfo(MapDataUtil20.DataInfo info) {
			floorView.setCurrentDataInfo(info);
		}

		/**
		 * 添加显示Label,会清除原有的指定楼层的标签
		 * 
		 * @param floor
		 *            楼层信息 如：17F
		 * */

		public void setLabel(String floor, MapLabel label) {
			// Dereferences the current data info without checking it, so current info must be set
			// before calling this; clearing first makes the call replace that floor's labels.
			floorView.floorItems.clearLabels(
					floorView.getCurrentDataInfo().dataKeys, floor);
			floorView.floorItems.addLabel(
					floorView.getCurrentDataInfo().dataKeys, floor, label);
		}

		/**
		 * 添加显示Label,会清除原有的指定楼层的标签
		 * 
		 * @param dataKeys
		 *            数据唯一标示，所有地图中唯一 如：ALL
		 * @ param floor 楼层信息 如：17F
		 * */
		public void setLabel(String dataKeys, String floor, MapLabel label) {
			floorView.floorItems.clearLabels(dataKeys, floor);
			floorView.floorItems.addLabel(dataKeys, floor, label);
		}

		/** 显示 */
		public void showFloorItems() {
			// Only items under the current dataKeys reach the map, and the current data info must
			// be set before this is called.
			lMap.refreshMapLabelsAsync(floorView.floorItems
					.getLabels(floorView.getCurrentDataInfo().dataKeys));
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

	/**
	 * Gives callers direct access to the strip, beyond the forwarding methods here.
	 */
	public FloorView2 getFloorView() {
		return floorView;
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
	public void setCallGetDataListener(FloorMapViewCallGetData2 listener) {
		floorView.setCallGetDataListener(listener);
	}

	/**
	 * 设置修改dataKeys
	 * */
	public void setOnChangeDataKeysListener(OnChangeDataKeysListener listener) {
		floorView.setOnChangeDataKeysListener(listener);
	}

	/**
	 * 设置获取到数据后的结果回调接口
	 * */
	public void setOnRecvDataListener(
			MapDataUtil20.OnRecvDataLitener recvDatListener) {
		floorView.setRecvDatListener(recvDatListener);
	}

	/**
	 * 显示标签页
	 * 
	 * @param show
	 *            true 显示标签页 false 不显示标签页
	 * */
	public void showFloorList(boolean show) {
		// show and disapear run only when the visibility actually changes.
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
	 * 
	 * @param dataKeys
	 *            数据唯一标示，所有地图中唯一 如：ALL
	 * */
	public boolean showDataKeys(String dataKeys) {
		return floorView.showDataKeys(dataKeys);
	}

	public void showMap(String dataKeys, String floor) {
		floorView.showMap(dataKeys, floor);
	}

	/**
	 * 标签页改变数据回调
	 * */
	public interface OnChangeDataKeysListener {
		public void onChangeDataKeys(String newKey);
	}
}
