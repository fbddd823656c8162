/*
 * Drives a CropImageView for picking a square avatar. setBitmap loads an image, and rotate swaps
 * in a rotated copy. After loading, a face-detection pass places a centred square crop area and
 * focuses it. Slow work runs on a new thread through ProgressTask, which sends message 2000 before
 * and 2001 after the work. Each step that touches the view is posted to the handler and awaited
 * with a CountDownLatch. getCroppedBitmap then draws the focused area into a square bitmap once,
 * and saveBitmap writes a JPEG to external storage. The bitmap field is shared between the
 * background thread and the handler callbacks.
 */
package com.dornetix.footPoint.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.os.Environment;
import android.os.Handler;

import com.dornetix.footPoint.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class ImageCropHelper {

	public static final File externalStorageDir = Environment
			.getExternalStorageDirectory();
	/**
	 * Used as a path prefix. saveBitmap appends ".jpg", giving FootPoint.jpg inside a FootPoint
	 * folder on external storage.
	 */
	public static final File appDirectory = new File(externalStorageDir,
			"/FootPoint/FootPoint");
	/**
	 * Once true, cropToSquare returns its input unchanged, so only the first crop applies the crop
	 * area.
	 */
	public boolean cropped;
	/**
	 * Set after each face pass, and true only when two or more faces were found.
	 */
	public boolean faceDetected;
	/**
	 * The first crop area of the view, which is focused after loading or rotating.
	 */
	public CropArea highlight;

	private CropImageView cropView;
	private Bitmap bitmap;
	private Context context;
	private Handler handler;
	private AssetManager assetManager;

	public ImageCropHelper(Context context, CropImageView cropView,
			Handler handler) {
		this.context = context;
		this.cropView = cropView;
		this.cropView.setCropSettings(this);
		this.handler = handler;
		this.assetManager = context.getAssets();
	}

	public void setBitmap(Bitmap bmp) {
		bitmap = bmp;
		reloadBitmap();
	}

	public void rotate(final float angle) {
		// The context must be an Activity, otherwise the cast throws. A finishing Activity gets no
		// rotation.
		if (((Activity) context).isFinishing())
			return;
		runWithProgress(context.getResources().getString(
				R.string.personal_icon_wating), new Runnable() {
			@Override
			public void run() {
				// The worker waits for the posted rotation to finish, so the 2001 message follows
				// the view update.
				final CountDownLatch latch = new CountDownLatch(1);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Matrix matrix = new Matrix();
							matrix.setRotate(angle);
							// Builds a rotated copy with the matrix. For example, a 90-degree turn
							// of a 400x300 bitmap gives 300x400.
							Bitmap bmpr = Bitmap.createBitmap(bitmap, 0, 0,
									bitmap.getWidth(), bitmap.getHeight(),
									matrix, false);
							bitmap = bmpr;
							cropView.loadBitmap(bmpr);
							if (cropView.cropAreas.size() > 0) {
								highlight = cropView.cropAreas.get(0);
								highlight.setFocus(true);
							}
						} catch (Exception e) {
						}
						// Counting down after the catch means a failed rotation never leaves the
						// worker waiting.
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}, handler);
	}

	private void reloadBitmap() {
		if (((Activity) context).isFinishing())
			return;
		this.runWithProgress(this.context.getResources().getString(
				R.string.personal_icon_wating), new Runnable() {
			@Override
			public void run() {
				final CountDownLatch latch = new CountDownLatch(1);
				final Bitmap b = bitmap;
				ImageCropHelper.this.handler.post(new Runnable() {
					@Override
					public void run() {
						if ((b != bitmap) && (b != null)) {
							cropView.setImageBitmap(b, true);
							bitmap.recycle();
							bitmap = b;
						}
						// At scale 1 the image is centred on both axes.
						if (cropView.getScale() == 1.f)
							cropView.center(true, true);
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				// Runs on the worker thread after the posted load step has finished, so it reads
				// the image matrix of the loaded bitmap.
				faceTask.run();
			}
		}, this.handler);
	}

	/**
	 * Crops, then empties the view's crop areas. A second call returns the whole bitmap, because
	 * cropped is already true.
	 */
	public Bitmap getCroppedBitmap() {
		Bitmap result = cropToSquare(bitmap);
		cropView.cropAreas.clear();

		return result;
	}

	Runnable faceTask = new Runnable() {
		// Up to three faces are searched for.
		FaceDetector.Face[] faces = new FaceDetector.Face[3];
		Matrix imageMatrix;
		float scale = 1.f;
		int faceCount;

		// The crop square has a side of 4/5 of the shorter edge and is centred. For example,
		// 1000x600 gives side 480 at x 260, y 60.
		private void applyCenterSquare() {
			CropArea area = new CropArea(cropView);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			Rect src = new Rect(0, 0, w, h);
			int side = 4 * Math.min(w, h) / 5;
			int x = (w - side) / 2;
			int y = (h - side) / 2;
			RectF dst = new RectF(x, y, x + side, y + side);
			area.init(imageMatrix, src, dst, false, true);
			cropView.setCropArea(area);
		}

		private Bitmap scaledBitmap() {
			if (bitmap == null)
				return null;

			// Downscales wide images for detection. For example, a bitmap 1024 pixels wide gets
			// factor 0.25, giving 256.
			if (bitmap.getWidth() > 256)
				scale = 256.0f / bitmap.getWidth();
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);

			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}

		@Override
		public void run() {
			imageMatrix = cropView.getImageMatrix();
			Bitmap b = scaledBitmap();
			scale = 1.f / scale;
			if (b != null)
				faceCount = new FaceDetector(b.getWidth(), b.getHeight(),
						faces.length).findFaces(b, faces);
			// createBitmap can return the source itself, so only a separate copy is recycled.
			if (b != null && b != bitmap) {
				b.recycle();
			}
			// Results are applied on the handler's thread because they change the view.
			handler.post(new Runnable() {
				@Override
				public void run() {
					faceDetected = faceCount > 1;
					applyCenterSquare();
					cropView.invalidate();
					if (cropView.cropAreas.size() > 0) {
						highlight = cropView.cropAreas.get(0);
						highlight.setFocus(true);
					}
					if (faceCount > 1) {
					}
				}
			});
		}
	};

	private Bitmap cropToSquare(Bitmap bmp) {
		if (cropped || highlight == null)
			return bmp;

		// Set before drawing, so the crop is done only once per helper.
		cropped = true;
		Rect cropRect = highlight.getCropRect();

		int side;
		// The output side is the shorter edge. For example, 800x600 gives a 600x600 RGB_565
		// bitmap, into which the crop rectangle is scaled.
		if (bmp.getWidth() > bmp.getHeight()) {
			side = bmp.getHeight();
		} else {
			side = bmp.getWidth();
		}
		Bitmap dest = Bitmap.createBitmap(side, side, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(bmp, cropRect, new Rect(0, 0, side, side), null);

		return dest;
	}

	public String saveBitmap(Bitmap bitmap) {
		// The fixed path means each save overwrites the previous file.
		String path = appDirectory + ".jpg";
		FileOutputStream fos;
		try {
			// 從相簿選圖時 FootPoint 目錄可能還不存在（只有拍照會先建立）
			appDirectory.getParentFile().mkdirs();
			fos = new FileOutputStream(path);
			// JPEG at quality 75.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			path = null;
		} catch (IOException e) {
			e.printStackTrace();
			path = null;
		}
		return path;
	}

	/**
	 * A new thread is started on each call, so two calls can run at the same time.
	 */
	private void runWithProgress(String message, Runnable action, Handler handler) {
		new Thread(new ProgressTask(message, action, handler)).start();
	}

	class ProgressTask implements Runnable {
		private String message;
		private Runnable action;
		private Handler handler;

		public ProgressTask(String message, Runnable action, Handler handler) {
			this.message = message;
			this.action = action;
			this.handler = handler;
		}

		@Override
		public void run() {
			// The action waits until message 2000 has been sent from the handler's thread.
			final CountDownLatch latch = new CountDownLatch(1);
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						handler.sendMessage(handler
								.obtainMessage(2000));
					} catch (Exception e) {
					}
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			try {
				action.run();
			} finally {
				handler.sendMessage(handler
						.obtainMessage(2001));
			}
		}
	}
}
