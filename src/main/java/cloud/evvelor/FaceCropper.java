/*
 * Crops and scales a face photo around its first detected face, updates the face data to match,
 * and stores the result. cropFaceRegion first trims the image vertically and horizontally around a
 * small face, then caps its pixel size and aspect ratio, cuts the bitmap, and shifts and scales
 * the face data the same way. checkMinSize picks cropping or plain scaling to test whether the
 * result is large enough. Each result path ends in cacheFaceData, which fills either the first or
 * the second face slot in ZaldeMexConfig.FaceState, and saveResult, which writes the bitmap to the
 * cut-effect path.
 */
package cloud.evvelor;

import android.graphics.Rect;
import android.graphics.RectF;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.face.ext.MTFaceDataUtils;
import com.renvozo.image_process.types.FaceUtil;

import java.io.File;

import logging.Logger2;

/**
 * 人脸裁剪。
 * 将人脸数据和图片关联起来
 */
public class FaceCropper {
	private static final String TAG = "e";
	
	/**
	 * 按人脸位置裁切并缩放图片，图片像素最大不超过 960*1280
	 */
	public static NativeBitmap cropFaceRegion(NativeBitmap srcBitmap, MTFaceData faceData) {
		NativeBitmap resultBitmap = srcBitmap;
		
		float srcW = srcBitmap.getWidth();
		float srcH = srcBitmap.getHeight();
		float src_left = 0, src_right = 0, src_top = 0, src_bottom = 0;
		
		// With no face rect, the source bitmap is returned untouched, and nothing is cached or
		// saved.
		RectF oldFaceRect = faceData.getFaceRectFirst();
		if (oldFaceRect == null) {
			return srcBitmap;
		}
		
		float oldCenterX;
		// The face rect holds fractions of the bitmap size; e.g. left 0.4 on a 1000 px wide image
		// gives 400 px.
		RectF faceRect = new RectF(oldFaceRect.left * srcBitmap.getWidth()
				, oldFaceRect.top * srcBitmap.getHeight()
				, oldFaceRect.right * srcBitmap.getWidth()
				, oldFaceRect.bottom * srcBitmap.getHeight());
		
		// 第一步 判断人脸大小合不合法
		float faceHpercent = faceRect.height() / srcBitmap.getHeight();
		oldCenterX = faceRect.centerX();
		
		Logger2.log(TAG, faceHpercent + "  人脸比例");
		// Only faces under a quarter of the image height are trimmed here. The target is 1.3 face
		// heights above and 1.7 below, about 4 face heights in all. When one side is short, the
		// shortfall is taken from the other side's crop, which keeps about 4 heights. If neither
		// side has room, there is no vertical crop. Example: height 2000, face 800..1200 (400 px)
		// gives src_top 280, src_bottom 120, srcH 1600.
		if (faceHpercent < 0.25) {// 第一步 合不合法的条件 当人像上面大于人像高度1.3倍 让和下面大于人像高度的1.7倍
			if (faceRect.top >= faceRect.height() * 1.3f && srcH - faceRect.bottom >= faceRect.height() * 1.7f) {
				//人像上面大于人像高度1.3倍 让和下面大于人像高度的1.7倍
				src_top += faceRect.top - faceRect.height() * 1.3f;
				src_bottom += srcH - faceRect.bottom - faceRect.height() * 1.7f;
				srcH = srcH - src_top - src_bottom;
			} else if (faceRect.top >= faceRect.height() * 1.3f) {
				//人像上面大于人像高度1.3倍 让和下面小于人像高度1.7倍
				float bottom_left = faceRect.height() * 1.7f - (srcH - faceRect.bottom);
				src_top += faceRect.top - faceRect.height() * 1.3f - bottom_left;
				
				//人像裁剪后的高度
				srcH -= src_top;
			} else if (srcH - faceRect.bottom >= faceRect.height() * 1.7f) {
				//人像上面小于人像高度1.3倍 让和下面大于于人像高度1.7倍
				float top_left = faceRect.height() * 1.3f - faceRect.top;
				src_bottom += srcH - faceRect.bottom - faceRect.height() * 1.7f - top_left;
				//人像裁剪后的高度
				srcH -= src_bottom;
			}
			
			// 横向裁切宽度取人脸高度的3倍，不超过原图宽度
			float minW = Math.min(srcBitmap.getWidth(), faceRect.height() * 3);
			if (minW <= faceRect.width()) {
				// 裁切宽度不大于人脸宽度时，不做横向裁切
				minW = srcW;
			}
			float rightWidthOfFace = srcW - oldCenterX;
			
			// src_left and src_right are the amounts trimmed from each edge in source pixels; a
			// centred face at x=500 in a 1000 px window trims nothing.
			if (rightWidthOfFace >= minW / 2 && oldCenterX >= minW / 2) {
				// 人脸两侧空间都足够，以人脸为中心裁切
				src_left += oldCenterX - minW / 2;
				src_right += rightWidthOfFace - minW / 2;
			} else if (rightWidthOfFace >= minW / 2) {
				// 只有右侧空间足够，裁掉右侧多余部分
				src_right += srcW - minW;
			} else if (oldCenterX >= minW / 2) {
				// 只有左侧空间足够，裁掉左侧多余部分
				src_left += srcW - minW;
			}
			
			srcW = srcW - src_left - src_right;
			// Moves the face rect into the cropped image's coordinates so that later steps measure
			// margins from the new edges.
			faceRect.set(faceRect.left - src_left, faceRect.top - src_top, faceRect.right - src_left, faceRect.bottom - src_top); //人脸框 根据截图左边调整
			faceRect.centerX();
		}
		float scaleNum = 1; //缩放系数
		// A near-square image with both sides at least 960 is scaled so that its shorter side
		// becomes 960, since the larger of the two ratios is used.
		if (srcW >= 960 && srcH >= 960 && isNearlyEqualRatio(srcW, srcH)) {//限定大小
			float ratioW = 960f / srcW;
			float ratioH = 960f / srcH;
			float ratio = ratioW >= ratioH ? ratioW : ratioH;
			
			scaleNum *= ratio;
			
			faceRect.set(faceRect.left * ratio, faceRect.top * ratio, faceRect.right * ratio, faceRect.bottom * ratio); //人脸框 按比例缩放
			oldCenterX = faceRect.centerX();
		} else {
			// The larger ratio makes one side exactly fit its limit and leaves the other at or
			// above it. Example: 1000x1600 gives ratios 0.96 and 0.8, so 0.96 is used and the size
			// becomes 960x1536.
			if (srcW > 960 && srcH > 1280) {
				float ratioW = 960f / srcW;
				float ratioH = 1280f / srcH;
				
				float ratio = ratioW >= ratioH ? ratioW : ratioH;
				//按比例缩放后大于 960*1280 两个边都剪
				scaleNum *= ratio;
				srcW *= ratio;
				srcH *= ratio;
				
				faceRect.set(faceRect.left * ratio, faceRect.top * ratio, faceRect.right * ratio, faceRect.bottom * ratio); //人脸框 按比例缩放
				oldCenterX = faceRect.centerX();
			}
			// 宽度超过960时，按人脸左右留白的比例裁切
			if (srcW > 960) {
				float leftX = srcW - 960;
				// The excess width is split in proportion to the space left and right of the face.
				// Example: width 1200, face 300..500 leaves margins of 300 and 700, so of the
				// excess 240, 72 comes off the left and 168 off the right.
				float ratioLeft = leftX * faceRect.left / (srcW - faceRect.right + faceRect.left);
				float ratioRight = leftX - ratioLeft;
				
				// Amounts here are in scaled pixels, while rect is built on the unscaled bitmap,
				// so dividing by scaleNum converts them back; e.g. 72 / 0.96 = 75.
				src_left += ratioLeft / scaleNum;
				src_right += ratioRight / scaleNum;
				
				srcW = srcW - ratioLeft - ratioRight;
				
				faceRect.set(faceRect.left - ratioLeft, faceRect.top, faceRect.right - ratioLeft, faceRect.bottom); //人脸框 根据截图左边调整
				oldCenterX = faceRect.centerX();
			}
			
			if (srcH > 1280) {// 高度超过1280时，按人脸上下留白的比例裁切
				float topY = srcH - 1280;
				// The same proportional split is applied to the height, using the space above and
				// below the face.
				float ratioTop = topY * faceRect.top / (srcH - faceRect.bottom + faceRect.top);
				float ratioBottom = topY - ratioTop;
				
				src_bottom += ratioBottom / scaleNum;
				src_top += ratioTop / scaleNum;
				
				srcH = srcH - ratioTop - ratioBottom;
				
				faceRect.set(faceRect.left, faceRect.top - ratioTop, faceRect.right, faceRect.bottom - ratioTop); //人脸框 根据截图上边调整
				oldCenterX = faceRect.centerX();
			}
			
			// 高宽比超过4:3时，裁切高度
			float newW = srcW / 3, newH = srcH / 4;
			// True when the image is taller than 4:3. topY is the extra height beyond 4/3 of the
			// width. It drops to 0 if the remaining height would not be taller than the face.
			if (newH > newW) {
				float topY = srcH - newW * 4;
				if (srcH - topY <= faceRect.height()) {                    //裁切后高度不足人脸高度时不裁切
					topY = 0;
				}
				float ratioTop = topY * faceRect.top / (srcH - faceRect.bottom + faceRect.top);
				
				src_top += ratioTop / scaleNum;
				src_bottom += (topY - ratioTop) / scaleNum;
				
				faceRect.set(faceRect.left, faceRect.top - ratioTop, faceRect.right, faceRect.bottom - ratioTop); //人脸框 根据截图上边调整
				oldCenterX = faceRect.centerX();
			}
		}
		
		if (src_top != 0 || src_bottom != 0 || src_left != 0 || src_right != 0 || scaleNum != 1) {
			// The crop rect is in source-bitmap pixels, truncated to int.
			Rect rect = new Rect((int) src_left, (int) src_top, (int) (srcBitmap.getWidth() - src_right), (int) (srcBitmap.getHeight() - src_bottom));
			
			// MtFaceData数据和图片不在同一个基准，需要转
			float addMulti = (float) faceData.getDetectWidth() / srcBitmap.getWidth();
			// The rect is rescaled by getDetectWidth() over the bitmap width and divided by the
			// bitmap size. The checks below clamp each edge to between 0 and the bitmap's width or
			// height before cutFaceData uses it.
			RectF newRectF = new RectF(rect.left * addMulti / srcBitmap.getWidth(), rect.top * addMulti / srcBitmap.getHeight()
					, rect.right * addMulti / srcBitmap.getWidth(), rect.bottom * addMulti / srcBitmap.getHeight());
			
			if (newRectF.left < 0)
				newRectF.left = 0;
			if (newRectF.right < 0)
				newRectF.right = 0;
			if (newRectF.top < 0)
				newRectF.top = 0;
			if (newRectF.bottom < 0)
				newRectF.bottom = 0;
			//限制在图片范围之内
			if (newRectF.left > srcBitmap.getWidth())
				newRectF.left = srcBitmap.getWidth();
			if (newRectF.right > srcBitmap.getWidth())
				newRectF.right = srcBitmap.getWidth();
			if (newRectF.top > srcBitmap.getHeight())
				newRectF.top = srcBitmap.getHeight();
			if (newRectF.bottom > srcBitmap.getHeight())
				newRectF.bottom = srcBitmap.getHeight();
			
			// resultBitmap still refers to srcBitmap here, so when no scale follows, srcBitmap as
			// read after this call is what gets returned.
			ImageEditProcessor.cut(srcBitmap, rect);
			MTFaceDataUtils.cutFaceData(faceData, newRectF);
			if (scaleNum != 1) {
				MTFaceDataUtils.scaleFaceData(faceData, scaleNum);
				
				resultBitmap = srcBitmap.scale((int) (srcBitmap.getWidth() * scaleNum), (int) (srcBitmap.getHeight() * scaleNum));
				// After scaling, the source bitmap is recycled, so callers must use only the
				// returned bitmap.
				srcBitmap.recycle();
			}
		}
		// Stores the final face data in the second slot, then saves the bitmap at quality 100 if
		// it is not null or recycled.
		cacheFaceData(resultBitmap, faceData, false);
		File cacheDir = new File(ZaldeMexPaths.cacheDir);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		if (isValidBitmap(resultBitmap)) {
			MteImageLoader.saveImageToDisk(resultBitmap, ZaldeMexPaths.cutEffectBitmapPath, 100);
		}
		
		return resultBitmap;
	}
	
	private static boolean isValidBitmap(NativeBitmap bitmap) {
		if (null == bitmap || bitmap.isRecycled()) {
			return false;
		}
		return true;
	}
	
	/**
	 * @param data MTFaceData
	 * @return 返回结果 <p><p> 0=符合；1=太小需要缩放；<p><p> -1=人脸数据为空；
	 */
	public static int checkMinSize(MTFaceData data, NativeBitmap bitmap) {
		// Returns -1 for missing face data, otherwise 1 if the processed image has a side under
		// 600 px and 0 if not. The original face data goes to the first slot before any scaling.
		// Each branch can return the same object it was given, so the recycle below may free the
		// caller's bitmap.
		if (data == null) {
			return -1;
		}
		cacheFaceData(bitmap, data, true);
		NativeBitmap dumpCheckSize;
		if (3100 == ZaldeMexConfig.CategoryState.categoryId) {
			dumpCheckSize = scaleDownTo(bitmap, data, 1080);
		} else if (data.getFaceCounts() > 1) {//群照，人数多的图，需要默认缩放
			dumpCheckSize = scaleDownTo1280(bitmap, data);
		} else {
			//单人照
			dumpCheckSize = cropFaceRegion(bitmap, data);
		}
		
		int dumpw = dumpCheckSize.getWidth();
		int dumph = dumpCheckSize.getHeight();
		if (!dumpCheckSize.isRecycled()) {
			dumpCheckSize.recycle();
		}
		if (dumpw < 600 || dumph < 600) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * 缓存人脸数据并保存图片。
	 */
	public static void saveResult(NativeBitmap bitmap, MTFaceData data) {
		cacheFaceData(bitmap, data, false);
		File cacheDir = new File(ZaldeMexPaths.cacheDir);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (isValidBitmap(bitmap)) {
			MteImageLoader.saveImageToDisk(bitmap, ZaldeMexPaths.cutEffectBitmapPath, 100);
		}
	}
	
	/**
	 * userFirst picks the first or the second slot. If clone throws, the face slot keeps its old
	 * value, but the point slot is still replaced.
	 */
	private static void cacheFaceData(NativeBitmap bitmap, MTFaceData data, boolean userFirst) {
		InterPoint interPoint = new InterPoint();
		interPoint.run(bitmap, FaceUtil.toEffectFaceData(data));
		if (userFirst) {
			try {
				ZaldeMexConfig.FaceState.firstFace = (MTFaceData) data.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			ZaldeMexConfig.FaceState.firstPoint = interPoint;
		} else {
			try {
				ZaldeMexConfig.FaceState.secondFace = (MTFaceData) data.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			ZaldeMexConfig.FaceState.secondPoint = interPoint;
		}
	}
	
	public static NativeBitmap scaleDownTo1280(NativeBitmap dumpCheckSize, MTFaceData faceData) {
		float scaleNum = 1; //缩放系数
		float srcW = dumpCheckSize.getWidth();
		float srcH = dumpCheckSize.getHeight();
		
		float longEdge = srcW >= srcH ? srcW : srcH;
		// Scales so that the longer side becomes 1280; e.g. 2560x1440 uses ratio 0.5 and gives
		// 1280x720. Smaller images are saved as they are.
		if (longEdge > 1280) {
			float ratio = 1280 / longEdge;
			scaleNum *= ratio;
			
			MTFaceDataUtils.scaleFaceData(faceData, ratio);
			NativeBitmap newly = dumpCheckSize.scale((int) (srcW * scaleNum), (int) (srcH * scaleNum));
			dumpCheckSize.recycle();
			dumpCheckSize = newly;
		}
		
		//缓存和保存
		saveResult(dumpCheckSize, faceData);
		return dumpCheckSize;
	}
	
	public static NativeBitmap scaleDownTo(NativeBitmap dumpCheckSize, MTFaceData faceData, int EDGE) {
		float scaleNum = 1; //缩放系数
		float srcW = dumpCheckSize.getWidth();
		float srcH = dumpCheckSize.getHeight();
		
		// Despite its name, longEdge holds the shorter side. For example, 1920x1440 with EDGE 1080
		// uses ratio 0.75 and gives 1440x1080.
		float longEdge = srcW >= srcH ? srcH : srcW;
		if (longEdge > EDGE) {
			float ratio = ((float) EDGE / longEdge);
			scaleNum *= ratio;
			
			MTFaceDataUtils.scaleFaceData(faceData, ratio);
			NativeBitmap newly = dumpCheckSize.scale((int) (srcW * scaleNum), (int) (srcH * scaleNum));
			dumpCheckSize.recycle();
			dumpCheckSize = newly;
		}
		
		//缓存和保存
		saveResult(dumpCheckSize, faceData);
		return dumpCheckSize;
	}
	
	
	/**
	 * True when smallNum is within 5% of largeNum either way; e.g. 1000 and 1040 gives true.
	 */
	private static boolean isNearlyEqualRatio(float largeNum, float smallNum) {
		//系数为0.95到1.05时认为是接近的
		return largeNum * 0.95f <= smallNum && smallNum <= largeNum * 1.05f;
	}
}
