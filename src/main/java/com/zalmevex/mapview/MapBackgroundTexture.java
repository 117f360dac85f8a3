/*
 * Loads map tile images from a cache file, downloading them from a URL when the file won't decode,
 * and turns them into RGBA buffers that MapGLView uploads as textures. The constructor starts two
 * looper threads. One loads the slice batches sent by refreshMainThread; the other composes one
 * base texture from the tiles sent by createUnderMostTexture. Both hand their buffers to
 * mainThreadHandler, which creates the texture and redraws. Subclasses supply each tile's path and
 * URL.
 */
package com.zalmevex.mapview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalmevex.mapview.cobject.MapController;
import com.zalmevex.mapview.cobject.MapGLView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public abstract class MapBackgroundTexture {
	/**
	 * Bound to the looper of the thread that constructs this object, so texture creation and
	 * drawFrame run there; each message carries MapGLView then ImageInfo.
	 */
	private Handler mainThreadHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ArrayList msgValue = (ArrayList) msg.obj;
			MapGLView mapGLView = (MapGLView) msgValue.get(0);
			ImageInfo imageInfo = (ImageInfo) msgValue.get(1);
			// Redraws only when createSliceTexture returns 0; the slice info is null for the base
			// texture.
			if (mapGLView.createSliceTexture(imageInfo.type, imageInfo.imageMessage.info, GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, imageInfo.width, imageInfo.hetight, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, imageInfo.imageBuffer) == 0) {
				mapGLView.drawFrame();
			}
			return false;
		}
	});
	/**
	 * Both handlers stay null until their thread has prepared its looper, and every sender
	 * spin-waits for them.
	 */
	private Handler imageThreadHandler;
	private Handler createUnderMostHandler;
	/**
	 * Side in pixels that remote slices and the unknown image are redrawn to.
	 */
	private static final int sliceImageSize = 256;

	public MapBackgroundTexture() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				imageThreadHandler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// Each tile is posted as its own message, so slices appear one by one, and
						// a tile that fails to load is skipped.
						ArrayList msgValue = (ArrayList) msg.obj;
						MapGLView mapGLView = (MapGLView) msgValue.get(0);
						ArrayList<ImageMessage> imageMessages = (ArrayList<ImageMessage>) msgValue.get(1);
						if (imageMessages != null && imageMessages.size() != 0) {
							for (int i = 0; i < imageMessages.size(); i++) {
								ImageMessage imageMessage = imageMessages.get(i);
								ImageInfo imageInfo = new ImageInfo();
								imageInfo.imageMessage = imageMessage;
								Bitmap bitmap = getBitmap(imageMessage);
								if (bitmap != null) {
									// 远程切片
									imageInfo.type = 2;
									Bitmap dealBitmap = bitmapUpsideDonw(bitmap, sliceImageSize);
									imageInfo.imageBuffer = getImageTextureBuffer(dealBitmap);
									imageInfo.width = dealBitmap.getWidth();
									imageInfo.hetight = dealBitmap.getHeight();
									ArrayList list = new ArrayList();
									list.add(mapGLView);
									list.add(imageInfo);
									mainThreadHandler.sendMessage(mainThreadHandler.obtainMessage(0, list));
								}
							}
						}
						return false;
					}
				});
				Looper.loop();
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				createUnderMostHandler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// The two lists are parallel by index, because createUnderMostTexture
						// fills them in pairs.
						ArrayList msgValue = (ArrayList) msg.obj;
						MapGLView mapGLView = (MapGLView) msgValue.get(0);
						ArrayList<MapController.UndermostImageNeed> undermostImageNeeds = (ArrayList<MapController.UndermostImageNeed>) msgValue.get(1);
						ArrayList<ImageMessage> imageMessages = (ArrayList<ImageMessage>) msgValue.get(2);
						int textureSize = (int) msgValue.get(3);
						// Coordinates are multiplied by the texture side, so with size 1024 a
						// fromXCoord of 0.25 places the tile at x 256.
						float scale = textureSize;
						ImageInfo imageInfo = new ImageInfo();
						// 底图
						imageInfo.type = 0;
						Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
						imageInfo.imageMessage = new ImageMessage();
						Canvas canvas = new Canvas(bitmap);
						for (int i = 0; i < imageMessages.size(); i++) {
							ImageMessage imageMessage = imageMessages.get(i);
							MapController.UndermostImageNeed undermostImageNeed = undermostImageNeeds.get(i);
							Bitmap bitmapTmp = getBitmap(imageMessage);
							// Missing tiles leave their area transparent. Each tile is first
							// flipped into a square of its own width, then scaled into its
							// rectangle.
							if (bitmapTmp != null) {
								canvas.drawBitmap(bitmapUpsideDonw(bitmapTmp, bitmapTmp.getWidth()), null, new RectF(undermostImageNeed.fromXCoord * scale, undermostImageNeed.fromYCoord * scale, undermostImageNeed.toXCoord * scale, undermostImageNeed.toYCoord * scale), null);
							}
						}
						imageInfo.imageBuffer = getImageTextureBuffer(bitmap);
						imageInfo.width = bitmap.getWidth();
						imageInfo.hetight = bitmap.getHeight();
						ArrayList list = new ArrayList();
						list.add(mapGLView);
						list.add(imageInfo);
						mainThreadHandler.sendMessage(mainThreadHandler.obtainMessage(0, list));
						return false;
					}
				});
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Draws the source scaled into a size-by-size square and mirrored vertically: scale(1, -1)
	 * maps the rectangle from -size to 0 onto 0 to size. The source is recycled, so callers must
	 * not use it afterwards.
	 */
	private Bitmap bitmapUpsideDonw(Bitmap bitmap, int bitmapSize) {
		Bitmap newBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		canvas.scale(1, -1);
		canvas.drawBitmap(bitmap, null, new Rect(0, -bitmapSize, bitmapSize, 0), null);
		bitmap.recycle();
		return newBitmap;
	}

	/**
	 * Decodes the cache file; if that yields nothing, it downloads the URL over that path and
	 * decodes again. Exceptions are printed and the result may be null. It is only called on the
	 * two worker threads.
	 */
	private Bitmap getBitmap(ImageMessage imageMessage) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(imageMessage.imagePath);
			if (bitmap == null) {
				OutputStream outputStream = new FileOutputStream(new File(imageMessage.imagePath));
				InputStream inputStream = new URL(imageMessage.imageURL).openStream();
				byte buf[] = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buf)) > 0) {
					outputStream.write(buf, 0, len);
				}
				inputStream.close();
				outputStream.close();
				bitmap = BitmapFactory.decodeFile(imageMessage.imagePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns null unless the bitmap is ARGB_8888. A 256x256 bitmap allocates 2,097,152 bytes and
	 * fills 262,144. The position is reset so the reader starts at the first pixel.
	 */
	private ByteBuffer getImageTextureBuffer(Bitmap bitmap) {
		ByteBuffer buffer = null;
		if (bitmap != null && bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
			buffer = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4 * 8);
			buffer.order(ByteOrder.nativeOrder());
			((Buffer) buffer).position(0);
			bitmap.copyPixelsToBuffer(buffer);
			((Buffer) buffer).position(0);
		}
		return buffer;
	}

	/**
	 * 异步获取基础图片
	 */
	boolean createUnderMostTexture(final MapGLView mapGLView, MapController mapController, int textureSize) {
		// The worker may not have created its handler yet on the first call. Returns false without
		// sending when there are no base tiles, no vertex data or a non-positive size.
		while (createUnderMostHandler == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		MapController.MapCalculator mapCalculator = mapController.map;
		if (mapCalculator.underMostImages.size() == 0 || mapCalculator.underMostVertext == null || textureSize <= 0) {
			return false;
		}
		ArrayList<MapController.UndermostImageNeed> undermostImageNeeds = new ArrayList<>();
		ArrayList<ImageMessage> imageMessages = new ArrayList<>();
		for (int i = 0; i < mapCalculator.underMostImages.size(); i++) {
			MapController.UndermostImageNeed undermostImageNeed = mapCalculator.underMostImages.get(i);
			ImageMessage imageMessage = new ImageMessage();
			imageMessage.imageURL = getImageURL(undermostImageNeed.level, undermostImageNeed.x, undermostImageNeed.y);
			imageMessage.imagePath = getImageFilePath(undermostImageNeed.level, undermostImageNeed.x, undermostImageNeed.y);
			// Tiles without a URL or path are skipped; need and message are added together to keep
			// the lists aligned.
			if (imageMessage.imageURL != null && imageMessage.imagePath != null) {
				undermostImageNeeds.add(undermostImageNeed);
				imageMessages.add(imageMessage);
			}
		}
		if (imageMessages.size() != 0) {
			ArrayList list = new ArrayList();
			list.add(mapGLView);
			list.add(undermostImageNeeds);
			list.add(imageMessages);
			list.add(textureSize);
			// Drops a request still queued, so only the newest composite is built.
			createUnderMostHandler.removeMessages(0);
			createUnderMostHandler.sendMessage(createUnderMostHandler.obtainMessage(0, list));
			return true;
		}
		return false;
	}

	/**
	 * 获取未知图片
	 */
	boolean createUnknowImage(MapGLView mapGLView, Bitmap bitmap) {
		// Runs synchronously on the calling thread as type 1 with no slice info. The caller's
		// bitmap is recycled by the flip; true means the texture was created and a frame drawn.
		if (bitmap == null) {
			return false;
		}
		// 类型 1：未知切片
		if (mapGLView.createSliceTexture(1, null, GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, sliceImageSize, sliceImageSize, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, getImageTextureBuffer(bitmapUpsideDonw(bitmap, sliceImageSize))) == 0) {
			mapGLView.drawFrame();
			return true;
		}
		return false;
	}

	/**
	 * Ends both looper threads. Their handlers hold this object, so it is never finalized while
	 * they run: the owner calls this when it drops the texture.
	 */
	void release() {
		// Waits until both threads have created their handlers.
		while (imageThreadHandler == null || createUnderMostHandler == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Quitting discards pending messages, so queued tiles are never loaded.
		imageThreadHandler.getLooper().quit();
		createUnderMostHandler.getLooper().quit();
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	/**
	 * They map a tile's level, x and y to its cache file and download URL; createUnderMostTexture
	 * skips tiles where either is null.
	 */
	public abstract String getImageFilePath(int level, int x, int y);

	public abstract String getImageURL(int level, int x, int y);

	/**
	 * 异步更新主图片
	 */
	void refreshMainThread(MapGLView mapGLView) {
		// After its spin-wait it sends one batch of the slices the view needs, or nothing if none.
		// Batches are never replaced, so they queue up.
		while (imageThreadHandler == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		ArrayList<MapGLView.SliceImageInfo> list = mapGLView.refreshMapTexture();
		if (list.size() != 0) {
			ArrayList array = new ArrayList();
			for (int i = 0; i < list.size(); i++) {
				MapGLView.SliceImageInfo sliceImageInfo = list.get(i);
				ImageMessage imageMessage = new ImageMessage();
				// The slice info travels with the tile so the main handler can pass it back to
				// createSliceTexture.
				imageMessage.info = sliceImageInfo;
				imageMessage.imagePath = getImageFilePath(sliceImageInfo.level, sliceImageInfo.x, sliceImageInfo.y);
				imageMessage.imageURL = getImageURL(sliceImageInfo.level, sliceImageInfo.x, sliceImageInfo.y);
				array.add(imageMessage);
			}
			ArrayList arrayList = new ArrayList();
			arrayList.add(mapGLView);
			arrayList.add(array);
			imageThreadHandler.sendMessage(imageThreadHandler.obtainMessage(0, arrayList));
		}
	}

	/**
	 * type is 0 for the base texture and 2 for a remote slice; width and hetight describe the
	 * buffer's pixels.
	 */
	private static class ImageInfo {
		int type, width, hetight;
		ImageMessage imageMessage;
		ByteBuffer imageBuffer;
	}

	private static class ImageMessage {
		String imagePath, imageURL;
		MapGLView.SliceImageInfo info;
	}
}
