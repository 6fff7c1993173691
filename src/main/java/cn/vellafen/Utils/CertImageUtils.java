/*
 * Renders front and back card images for three kinds of card records by painting each record's
 * fields as text onto template bitmaps. The templates are read as classpath resources under
 * assets/. Each make method follows the same steps: reject null inputs or a missing photo, copy
 * the front template onto a new ARGB_8888 bitmap, blend a width-125 copy of the photo into it,
 * draw the fields at fixed coordinates, build the back side, then store front and back in
 * images[0] and images[1]. The Context given to the constructor supplies the class loader for
 * every template lookup. All three methods use scaleBitmap and sneakyThrow.
 */
package cn.vellafen.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import cn.vellafen.CardReaders.FPRCardInfo;
import cn.vellafen.CardReaders.GATCardInfo;
import cn.vellafen.CardReaders.IDCardInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CertImageUtils {
	/**
	 * Only its class loader is used, for template lookups in the make methods; it is not
	 * null-checked, so a null context fails with NullPointerException at the first resource load.
	 */
	private Context context = null;
	/**
	 * Tag passed to Logs for photo-blending errors and validity-date debug output.
	 */
	private String logTag = "CertImageUtils";

	public CertImageUtils(Context context) {
		this.context = context;
	}

	/**
	 * Looks the resource up through the class loader of the context object's own class, not
	 * through context.getClassLoader() as the make methods do; any exception is printed and null
	 * is returned.
	 */
	private Bitmap loadAssetBitmap(Context context) {
		Bitmap bitmap = null;
		try {
			ClassLoader classLoader = context.getClass().getClassLoader();
			InputStream inputStream = classLoader.getResourceAsStream("assets/aabb");
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}
	
	
	/**
	 * 生成往来证件或港澳台居住证卡图像
	 * @param cardInfo 卡信息
	 * @param images 返回生成的图像, 长度为2的数组
	 * @return 成功或失败
	 */
	@SuppressLint("NewApi")
	public boolean makeGATCardImages(GATCardInfo cardInfo, Bitmap[] images) {
		// Only these checks and the photo check below return false, and both leave images
		// untouched; malformed fields such as a short birthday throw instead.
		if(cardInfo == null || images == null) {
			return false;
		}

		//获取照片.
		Bitmap photo = cardInfo.getPhoto();
		if(photo == null) {
			return false;
		}

		try {
			Paint templatePaint = new Paint();

			// For a missing template getResourceAsStream returns null and close then throws
			// NullPointerException; an IOException from close reaches the catch at the end and is
			// rethrown through sneakyThrow.
			InputStream frontInput = context.getClassLoader().getResourceAsStream("assets/bk_gat_front.png");
			Bitmap frontTemplate = BitmapFactory.decodeStream(frontInput);
			frontInput.close();
			
			//按后台图像比例设置显示坐标参数.
			int backWidth = frontTemplate.getWidth();
			int backHeight = frontTemplate.getHeight();
			
			//新建卡图像.
			Bitmap gat_card_front = Bitmap.createBitmap(backWidth, backHeight, Bitmap.Config.ARGB_8888);
			
			// Text size grows with the template's diagonal: a template whose width² + height²
			// equals 152341 gives scale 1 and 13-unit text, and one with both sides doubled has
			// four times the squared diagonal, giving scale 2 and 26-unit text.
			float scale = (float)Math.sqrt((backHeight*backHeight + backWidth*backWidth) / 152341.0f);
			// On the front the ratios stay 1, so every coordinate below is a raw template pixel
			// position.
			float ratio_x = 1.0f;
			float ratio_y = 1.0f;

			Canvas canvas = new Canvas(gat_card_front);
			//设置背景图像.
			canvas.drawBitmap(frontTemplate, 0f, 0f, templatePaint);

			//设置蓝色字体.
			int blue = Color.argb(0, 71, 95, 155);

			//构造1个画笔
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); //抗锯齿
			p.setTextAlign(Paint.Align.LEFT);//左对齐.
			p.setColor(blue);// 画笔颜色
			p.setAntiAlias(true);// 开启抗锯齿
			p.setDither(true);//使位图与屏幕的显示效果更匹配,使抖动.
			// setAlpha after setColor keeps the RGB but forces full opacity, which matters because
			// the blue above was built with alpha 0.
			p.setAlpha(255); // 设置画笔透明度.
			p.setStyle(Paint.Style.FILL);//设置为填充模式.
			p.setTextSize(13f*scale);//设置画笔的字体大小.

			//获取图像并增强.
			Paint photoPaint = new Paint();
			photoPaint.setFilterBitmap(true);//设置为过滤.
			photoPaint.setAntiAlias(true);//有抗锯齿
			photoPaint.setDither(true);//使位图与屏幕的显示效果更匹配,使抖动.
			// scaleBitmap keeps the aspect ratio, so a 102×126 photo becomes about 125×154; the
			// mutable copy is required because setPixel below fails on an immutable bitmap.
			Bitmap bmpPhoto = scaleBitmap(cardInfo.getPhoto(), 125).copy(Bitmap.Config.ARGB_8888, true);

			int width = bmpPhoto.getWidth();
			int height = bmpPhoto.getHeight();
			try
			{
				//将照片中接近白色的像素替换为背景图像对应位置的像素.
				for(int y=0; y<height; y++)
				{
					for(int x=0; x<width; x++)
					{
						int pixel = bmpPhoto.getPixel(x, y);

						int r = Color.red(pixel);
						int g = Color.green(pixel);
						int b = Color.blue(pixel);
						// Only pixels whose three channels all exceed 245 count as background:
						// (250,250,250) is replaced and (250,250,240) is kept. Alpha is not
						// examined.
						if(r > 245 && g > 245 && b > 245)
						{
							// The template is sampled at offset (255,23) while the photo is drawn
							// at (285,25). A sample outside the template throws
							// IllegalArgumentException, which the catch below absorbs, so the card
							// is still finished, only without the photo.
							bmpPhoto.setPixel(x, y, frontTemplate.getPixel(x+255, y+23));
						}
					}
				}

				canvas.drawBitmap(bmpPhoto, 285f*ratio_x, 25f*ratio_y, photoPaint);
			}
			catch(Exception e)
			{	
				e.printStackTrace();
				Logs.e(logTag, e.getMessage());
			}

			//姓名.
			p.setColor(Color.BLACK);// 画笔颜色
			p.setTextSize(14f*scale);//设置画笔的字体大小.
			canvas.drawText(cardInfo.getName(), 79f*ratio_x, 54f*ratio_y, p);
			// The name alone uses 14*scale; the size returns to 13*scale for the fields that
			// follow, up to the card number.
			p.setTextSize(13f*scale);//设置画笔的字体大小.

			//性别.
			canvas.drawText(cardInfo.getSex(), 84f*ratio_x, 86f*ratio_y, p);
			
			//民族 不需要

			//出生日期.
			canvas.drawText(cardInfo.getBirthday().substring(0, 4), 83f*ratio_x, 118f*ratio_y, p);

			// The birthday is read as yyyyMMdd and must have at least 8 characters; a leading zero
			// of the month is dropped, so "19900105" draws month "1".
			if(cardInfo.getBirthday().substring(4,5).endsWith("0")){
			canvas.drawText(cardInfo.getBirthday().substring(5, 6), 147f*ratio_x, 118f*ratio_y, p);
			} else {
			canvas.drawText(cardInfo.getBirthday().substring(4, 6), 147f*ratio_x, 118f*ratio_y, p);	
			}
			

			// The day follows the same rule: for "19900105" the '0' at index 6 is dropped and "5"
			// is drawn.
			if(cardInfo.getBirthday().substring(6,7).endsWith("0")){
			canvas.drawText(cardInfo.getBirthday().substring(7, 8), 182f*ratio_x, 118f*ratio_y, p);
			} else {
			canvas.drawText(cardInfo.getBirthday().substring(6, 8), 182f*ratio_x, 118f*ratio_y, p);
			
			}
			
			//地址.
			String address = cardInfo.getAddress();
			if (address!=null) {
				// The address wraps in 11-character chunks over at most three lines. A
				// 30-character address draws 0–11, 11–22 and 22–30; exactly 22 characters takes
				// the two-line branch. The third line is never truncated, and a null address draws
				// nothing.
				if (address.length() > 22) {
					canvas.drawText(address.substring(0, 11), 80f*ratio_x, 156f*ratio_y, p);
					canvas.drawText(address.substring(11, 22), 80f*ratio_x, 177f*ratio_y, p);
					canvas.drawText(address.substring(22, address.length()), 80f*ratio_x, 199f*ratio_y, p);
				}
				else if(address.length() > 11){
					canvas.drawText(address.substring(0, 11), 80f*ratio_x, 156f*ratio_y, p);
					canvas.drawText(address.substring(11, address.length()), 80f*ratio_x, 177f*ratio_y, p);
				}
				else{
					canvas.drawText(address.substring(0, address.length()), 80f*ratio_x, 156f*ratio_y, p);
				}
			}

			//身份证号码.
			p.setTextSize(14f*scale);//设置画笔的字体大小.
			p.setTypeface(Typeface.DEFAULT_BOLD);

			p.setStrokeWidth(3);
			// Bold, the 1.2 horizontal stretch and the stroke width stay set in p until the reset
			// before the back side.
			p.setTextScaleX(1.2f);//设置水平缩放.

			canvas.drawText(cardInfo.getCardNum(), 139f*ratio_x, 237f*ratio_y, p);
			canvas.save(Canvas.ALL_SAVE_FLAG);//保存
			canvas.restore();
			
			canvas.save(Canvas.ALL_SAVE_FLAG);//保存
			canvas.restore();

			InputStream backInput;
			// A GAT number starting with "83" selects bk_tw_back, any other selects bk_ga_back; a
			// number shorter than two characters throws StringIndexOutOfBoundsException.
			String idNoPrefix = cardInfo.getGAT_IDNo().substring(0, 2);
			if (idNoPrefix.equals("83")) {
				//使用港澳台居住证.
				backInput = context.getClassLoader().getResourceAsStream("assets/bk_tw_back.png");
			} else {
				//使用往来证件.
				backInput = context.getClassLoader().getResourceAsStream("assets/bk_ga_back.png");
			}
			Bitmap backTemplate = BitmapFactory.decodeStream(backInput);
			backInput.close();

			//新建居住证图像.
			Bitmap gat_card_back = Bitmap.createBitmap(backTemplate.getWidth(), backTemplate.getHeight(),
					Bitmap.Config.ARGB_8888);

			//按后台图像比例设置显示坐标参数.
			backWidth = backTemplate.getWidth();
			backHeight = backTemplate.getHeight();
			scale = (float)Math.sqrt((backWidth*backWidth + backHeight*backHeight) / 152341.0f);
			// Back coordinates are written for a 329×210 layout and stretched to the real
			// template: a 658-pixel-wide template gives ratio_x 2, so x 136 lands at 272.
			ratio_x = (float)backWidth / (255 + 74);
			ratio_y = (float)backHeight / (160 + 50);
			
			//新建画布.
			canvas = new Canvas(gat_card_back);
			//设置背景图像.
			canvas.drawBitmap(backTemplate, 0f, 0f, templatePaint);

			
			//重置画笔
			p.reset();
			// The reset just above clears the front's bold, stretch and stroke width, so the back
			// text starts from Paint defaults before being reconfigured here.
			p.setTextAlign(Paint.Align.LEFT);//左对齐.
			p.setColor(Color.BLACK);// 画笔颜色
			p.setAntiAlias(true);// 开启抗锯齿
			p.setDither(true);//使位图与屏幕的显示效果更匹配,使抖动.
			p.setAlpha(255); // 设置画笔透明度.
			p.setStyle(Paint.Style.FILL);//设置为填充模式.
			p.setTextSize(13f*scale);//设置画笔的字体大小.
			p.setTypeface(Typeface.DEFAULT_BOLD);
			// The later setTypeface call wins, so back-side text is drawn in regular weight.
			p.setTypeface(Typeface.DEFAULT);
			
			//签发机关.
			canvas.drawText(cardInfo.getRegistInstitution(), 136f*ratio_x, 153f*ratio_y, p);

			//有效期条件
			if (cardInfo.getValidEndDate().contains("\u957f\u671f")||cardInfo.getValidEndDate().contains("\u957f")||cardInfo.getValidEndDate().contains("\u6c38\u4e45")||cardInfo.getValidEndDate().contains("\u6c38")||cardInfo.getValidEndDate().contains("\u957f\u671f\u6709\u6548")||cardInfo.getValidEndDate().contains("\u6548")) {
			//有效期.
			canvas.drawText(cardInfo.getValidStartDate().substring(0, 4) + ". "
					+ cardInfo.getValidStartDate().substring(4, 6) + ". " + cardInfo.getValidStartDate().substring(6, 8)
					+ " - " + cardInfo.getValidEndDate() + "  " + cardInfo.getGAT_IssuanceCount(),
					136f*ratio_x, 169f*ratio_y, p);
					
			// If the end date contains any of the listed markers it is drawn as it is; otherwise
			// it is cut as yyyyMMdd like the start date. Both branches append two spaces and the
			// issuance count, and only this branch logs.
			Logs.d(logTag, cardInfo.getValidStartDate().substring(0, 4) + "."
					+ cardInfo.getValidStartDate().substring(4, 6) + ". " + cardInfo.getValidStartDate().substring(6, 8)
					+ " - " + cardInfo.getValidEndDate());
			} else {
			//有效期.
			canvas.drawText(cardInfo.getValidStartDate().substring(0, 4) + ". "
					+ cardInfo.getValidStartDate().substring(4, 6) + ". " + cardInfo.getValidStartDate().substring(6, 8)
					+ " - " + cardInfo.getValidEndDate().substring(0, 4) + ". " + cardInfo.getValidEndDate().substring(4, 6) + ". " + cardInfo.getValidEndDate().substring(6, 8)+"  " + cardInfo.getGAT_IssuanceCount(),
					136f*ratio_x, 169f*ratio_y, p);	
		
			}
			
			
			//护照号.
			canvas.drawText(cardInfo.getGAT_PassportNo(), 136f*ratio_x, 185f*ratio_y, p);
			canvas.save(Canvas.ALL_SAVE_FLAG);//保存
			canvas.restore();

			// The results are stored only after both sides are drawn, so an exception leaves
			// images unchanged; images must have at least two slots.
			images[0] = gat_card_front;
			images[1] = gat_card_back;
			return true;
		} catch (IOException e) {
			// The declared return type only lets this line compile as a throw; the IOException
			// itself propagates to the caller unwrapped.
			throw sneakyThrow(e);
		}
	}

	/**
	 * 生成身份证图像
	 * @param cardInfo 卡信息
	 * @param images 返回生成的图像, 长度为2的数组
	 * @return 成功或失败
	 */
	@SuppressLint("NewApi")
	public boolean makeIDCardImages(IDCardInfo cardInfo, Bitmap[] images) {
		// Follows the same steps as the GAT method, with these differences: it also draws the
		// nation field, uses its own templates and text positions, and never appends an issuance
		// count.
		if(cardInfo == null || images == null) {
			return false;
		}

		//获取照片.
		Bitmap photo = cardInfo.getPhoto();
		if(photo == null) {
			return false;
		}

		try {
			Paint templatePaint = new Paint();

			InputStream frontInput = context.getClassLoader().getResourceAsStream("assets/bk_front.png");
			Bitmap frontTemplate = BitmapFactory.decodeStream(frontInput);
			frontInput.close();
			
			//按后台图像比例设置显示坐标参数.
			int backWidth = frontTemplate.getWidth();
			int backHeight = frontTemplate.getHeight();
			
			//新建卡图像.
			Bitmap id_card_front = Bitmap.createBitmap(backWidth, backHeight, Bitmap.Config.ARGB_8888);
			
			float scale = (float)Math.sqrt((backHeight*backHeight + backWidth*backWidth) / 152341.0f);
			float ratio_x = 1.0f;
			float ratio_y = 1.0f;

			Canvas canvas = new Canvas(id_card_front);
			//设置背景图像.
			canvas.drawBitmap(frontTemplate, 0f, 0f, templatePaint);

			//设置蓝色字体.
			int blue = Color.argb(0, 71, 95, 155);

			//构造1个画笔
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); //抗锯齿
			p.setTextAlign(Paint.Align.LEFT);//左对齐.
			p.setColor(blue);// 画笔颜色
			p.setAntiAlias(true);// 开启抗锯齿
			p.setDither(true);//使位图与屏幕的显示效果更匹配,使抖动.
			p.setAlpha(255); // 设置画笔透明度.
			p.setStyle(Paint.Style.FILL);//设置为填充模式.
			p.setTextSize(13f*scale);//设置画笔的字体大小.

			//获取图像并增强.
			Paint photoPaint = new Paint();
			photoPaint.setFilterBitmap(true);//设置为过滤.
			photoPaint.setAntiAlias(true);//有抗锯齿
			photoPaint.setDither(true);//使位图与屏幕的显示效果更匹配,使抖动.
			Bitmap bmpPhoto = scaleBitmap(cardInfo.getPhoto(), 125).copy(Bitmap.Config.ARGB_8888, true);

			int width = bmpPhoto.getWidth();
			int height = bmpPhoto.getHeight();
			try
			{
				//将照片中接近白色的像素替换为背景图像对应位置的像素.
				for(int y=0; y<height; y++)
				{
					for(int x=0; x<width; x++)
					{
						int pixel = bmpPhoto.getPixel(x, y);

						int r = Color.red(pixel);
						int g = Color.green(pixel);
						int b = Color.blue(pixel);
						if(r > 245 && g > 245 && b > 245)
						{
							bmpPhoto.setPixel(x, y, frontTemplate.getPixel(x+255, y+23));
						}
					}
				}

				canvas.drawBitmap(bmpPhoto, 285f*ratio_x, 25f*ratio_y, photoPaint);
			}
			catch(Exception e)
			{	
				e.printStackTrace();
				Logs.e(logTag, e.getMessage());
			}

			//姓名.
			p.setColor(Color.BLACK);// 画笔颜色
			p.setTextSize(14f*scale);//设置画笔的字体大小.
			canvas.drawText(cardInfo.getName(), 79f*ratio_x, 50f*ratio_y, p);
			p.setTextSize(13f*scale);//设置画笔的字体大小.

			//性别.
			canvas.drawText(cardInfo.getSex(), 84f*ratio_x, 84f*ratio_y, p);
			
			//民族.
			canvas.drawText(cardInfo.getNation(), 190f*ratio_x, 87f*ratio_y, p);

			//出生日期.
			canvas.drawText(cardInfo.getBirthday().substring(0, 4), 83f*ratio_x, 122f*ratio_y, p);

			if(cardInfo.getBirthday().substring(4,5).endsWith("0")){
			canvas.drawText(cardInfo.getBirthday().substring(5, 6), 165f*ratio_x, 122f*ratio_y, p);
			} else {
			canvas.drawText(cardInfo.getBirthday().substring(4, 6), 165f*ratio_x, 122f*ratio_y, p);	
			}
			

			if(cardInfo.getBirthday().substring(6,7).endsWith("0")){
			canvas.drawText(cardInfo.getBirthday().substring(7, 8), 212f*ratio_x, 122f*ratio_y, p);
			} else {
			canvas.drawText(cardInfo.getBirthday().substring(6, 8), 212f*ratio_x, 122f*ratio_y, p);
			
			}
			
			//地址.
			String address = cardInfo.getAddress();
			if (address!=null) {
				if (address.length() > 22) {
					canvas.drawText(address.substring(0, 11), 80f*ratio_x, 160f*ratio_y, p);
					canvas.drawText(address.substring(11, 22), 80f*ratio_x, 181f*ratio_y, p);
					canvas.drawText(address.substring(22, address.length()), 80f*ratio_x, 203f*ratio_y, p);
				}
				else if(address.length() > 11){
					// The two-line address case starts at y 163, while the one- and three-line
					// cases start at 160.
					canvas.drawText(address.substring(0, 11), 80f*ratio_x, 163f*ratio_y, p);
					canvas.drawText(address.substring(11, address.length()), 80f*ratio_x, 181f*ratio_y, p);
				}
				else{
					canvas.drawText(address.substring(0, address.length()), 80f*ratio_x, 160f*ratio_y, p);
				}
			}

			//身份证号码.
			p.setTextSize(14f*scale);//设置画笔的字体大小.
			p.setTypeface(Typeface.DEFAULT_BOLD);

			p.setStrokeWidth(3);
			p.setTextScaleX(1.2f);//设置水平缩放.

			canvas.drawText(cardInfo.getCardNum(), 139f*ratio_x, 230f*ratio_y, p);
			canvas.save(Canvas.ALL_SAVE_FLAG);//保存
			canvas.restore();
			
			canvas.save(Canvas.ALL_SAVE_FLAG);//保存
			canvas.restore();

			// Unlike the GAT method, a single back template is used for every record.
			InputStream backInput = context.getClassLoader().getResourceAsStream("assets/bk_back.png");
			Bitmap backTemplate = BitmapFactory.decodeStream(backInput);
			backInput.close();

			//新建卡图像.
			Bitmap id_card_back = Bitmap.createBitmap(backTemplate.getWidth(), backTemplate.getHeight(),
					Bitmap.Config.ARGB_8888);

			//按后台图像比例设置显示坐标参数.
			backWidth = backTemplate.getWidth();
			backHeight = backTemplate.getHeight();
			scale = (float)Math.sqrt((backWidth*backWidth + backHeight*backHeight) / 152341.0f);
			// The same 329×210 reference layout scales the back coordinates as in the GAT method.
			ratio_x = (float)backWidth / (255 + 74);
			ratio_y = (float)backHeight / (160 + 50);
			
			//新建画布.
			canvas = new Canvas(id_card_back);
			//设置背景图像.
			canvas.drawBitmap(backTemplate, 0f, 0f, templatePaint);

			
			//重置画笔
			p.reset();
			p.setTextAlign(Paint.Align.LEFT);//左对齐.
			p.setColor(Color.BLACK);// 画笔颜色
			p.setAntiAlias(true);// 开启抗锯齿
			p.setDither(true);//使位图与屏幕的显示效果更匹配,使抖动.
			p.setAlpha(255); // 设置画笔透明度.
			p.setStyle(Paint.Style.FILL);//设置为填充模式.
			p.setTextSize(13f*scale);//设置画笔的字体大小.
			p.setTypeface(Typeface.DEFAULT_BOLD);
			p.setTypeface(Typeface.DEFAULT);
			
			//签发机关.
			canvas.drawText(cardInfo.getRegistInstitution(), 130f*ratio_x, 162f*ratio_y, p);

			//有效期.
			if (cardInfo.getValidEndDate().contains("\u957f\u671f")||cardInfo.getValidEndDate().contains("\u957f")||cardInfo.getValidEndDate().contains("\u6c38\u4e45")||cardInfo.getValidEndDate().contains("\u6c38")||cardInfo.getValidEndDate().contains("\u957f\u671f\u6709\u6548")||cardInfo.getValidEndDate().contains("\u6548")) {
			//有效期.
			canvas.drawText(cardInfo.getValidStartDate().substring(0, 4) + "."
					+ cardInfo.getValidStartDate().substring(4, 6) + "." + cardInfo.getValidStartDate().substring(6, 8)
					+ "-" + cardInfo.getValidEndDate(),
					130f*ratio_x, 189f*ratio_y, p);
					
			// No spaces surround the separators here: start "20200101" and end "20300101" draw
			// "2020.01.01-2030.01.01".
			Logs.d(logTag, cardInfo.getValidStartDate().substring(0, 4) + "."
					+ cardInfo.getValidStartDate().substring(4, 6) + "." + cardInfo.getValidStartDate().substring(6, 8)
					+ "-" + cardInfo.getValidEndDate());
			} else {
			//有效期.
			canvas.drawText(cardInfo.getValidStartDate().substring(0, 4) + "."
					+ cardInfo.getValidStartDate().substring(4, 6) + "." + cardInfo.getValidStartDate().substring(6, 8)
					+ "-" + cardInfo.getValidEndDate().substring(0, 4) + "." + cardInfo.getValidEndDate().substring(4, 6) + "." + cardInfo.getValidEndDate().substring(6, 8),
					130f*ratio_x, 189f*ratio_y, p);	
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);//保存
			canvas.restore();

			// As in the GAT method, images is filled only after both sides are complete.
			images[0] = id_card_front;
			images[1] = id_card_back;
			return true;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * 生成FPR卡图像
	 * @param cardInfo 卡信息
	 * @param images 返回生成的图像, 长度为2的数组
	 * @return 成功或失败
	 */
	@SuppressLint("NewApi")
	public boolean makeFPRCardImages(FPRCardInfo cardInfo, Bitmap[] images) {
		// Follows the same front-side steps, but lays out different fields, and its back side is
		// the bare template.
		if(cardInfo == null || images == null) {
			return false;
		}

		//获取照片.
		Bitmap photo = cardInfo.getPhoto();
		if(photo == null) {
			return false;
		}

		try {
			Paint templatePaint = new Paint();

			InputStream frontInput = context.getClassLoader().getResourceAsStream("assets/bk_fpr_front.png");
			Bitmap frontTemplate = BitmapFactory.decodeStream(frontInput);
			frontInput.close();

			//新建卡图像.
			int backWidth = frontTemplate.getWidth();
			int backHeight = frontTemplate.getHeight();
			Bitmap fpr_card_front = Bitmap.createBitmap(backWidth, backHeight, Bitmap.Config.ARGB_8888);
			
			//按后台图像比例设置显示坐标参数.
			float scale = (float)Math.sqrt((backHeight*backHeight + backWidth*backWidth) / 152341.0f);
			float ratio_x = 1.0f;
			float ratio_y = 1.0f;

			Canvas canvas = new Canvas(fpr_card_front);
			//设置背景图像.
			canvas.drawBitmap(frontTemplate, 0f, 0f, templatePaint);
			
			//设置蓝色字体.
			int blue = Color.argb(0, 71, 95, 155);

			//构造1个画笔
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); //抗锯齿
			p.setTextAlign(Paint.Align.LEFT);//左对齐.
			p.setColor(blue);// 画笔颜色
			p.setAntiAlias(true);// 开启抗锯齿
			p.setDither(true);//使位图与屏幕的显示效果更匹配,使抖动.
			p.setAlpha(255); // 设置画笔透明度.
			p.setStyle(Paint.Style.FILL);//设置为填充模式.
			p.setTextSize(13f*scale);//设置画笔的字体大小.

			//获取图像并增强.
			Paint photoPaint = new Paint();
			photoPaint.setFilterBitmap(true);//设置为过滤.
			photoPaint.setAntiAlias(true);//有抗锯齿
			photoPaint.setDither(true);//使位图与屏幕的显示效果更匹配,使抖动.
			Bitmap bmpPhoto = scaleBitmap(cardInfo.getPhoto(), 125).copy(Bitmap.Config.ARGB_8888, true);

			int width = bmpPhoto.getWidth();
			int height = bmpPhoto.getHeight();
			try
			{
				//将照片中接近白色的像素替换为背景图像对应位置的像素.
				for(int y=0; y<height; y++)
				{
					for(int x=0; x<width; x++)
					{
						int pixel = bmpPhoto.getPixel(x, y);

						int r = Color.red(pixel);
						int g = Color.green(pixel);
						int b = Color.blue(pixel);
						if(r > 245 && g > 245 && b > 245)
						{
							bmpPhoto.setPixel(x, y, frontTemplate.getPixel(x+255, y+23));
						}
					}
				}

				canvas.drawBitmap(bmpPhoto, 285f*ratio_x, 25f*ratio_y, photoPaint);
			}
			catch(Exception e)
			{	
				e.printStackTrace();
				Logs.e(logTag, e.getMessage());
			}

			//英文姓名.
			p.setColor(Color.BLACK);// 画笔颜色
			p.setTextSize(14f*scale);//设置画笔的字体大小.
			// The English and Chinese names are both drawn at 14*scale, starting at x 33.
			canvas.drawText(cardInfo.getFPR_ENName(), 33f*ratio_x, 46f*ratio_y, p);
			//中文姓名.
			canvas.drawText(cardInfo.getFPR_CHNName(), 33f*ratio_x, 70f*ratio_y, p);
			
			//性别.
			String gender;
			// A sex equal to the listed value gets " / F"; any other value, including an empty
			// string, gets " / M", and a null sex throws NullPointerException.
			if (cardInfo.getSex().equals("\u5973")) {
				gender = cardInfo.getSex()+" / F";
			}
			else {
				gender = cardInfo.getSex()+" / M";
			}
			p.setTextSize(13f*scale);//设置画笔的字体大小.
			canvas.drawText(gender, 33f*ratio_x, 109f*ratio_y, p);
			//出生日期.
			canvas.drawText(cardInfo.getBirthday().substring(0, 4) + "." + cardInfo.getBirthday().substring(4, 6) + "."
					+ cardInfo.getBirthday().substring(6, 8), 120f*ratio_x, 109f*ratio_y, p);
			
			//国籍.
			canvas.drawText(cardInfo.getFPR_Nation()+" / "+cardInfo.getFPR_NationCode(), 33f*ratio_x, 143f*ratio_y, p);
			//有效期.
			String date;
			// Unlike the other methods, the FPR dates keep their leading zeros: "20200105" draws
			// "2020.01.05". Both dates need at least 8 characters.
			date = cardInfo.getFPR_ValidStartDate().substring(0, 4) + "." + cardInfo.getFPR_ValidStartDate().substring(4, 6) + "."
					+ cardInfo.getFPR_ValidStartDate().substring(6, 8);
			date += " - ";
			date += cardInfo.getFPR_ValidEndDate().substring(0, 4) + "." + cardInfo.getFPR_ValidEndDate().substring(4, 6) + "."
					+ cardInfo.getFPR_ValidEndDate().substring(6, 8);
			canvas.drawText(date, 34f*ratio_x, 177f*ratio_y, p);
			
			//发证机关.
			canvas.drawText("\u516c\u5b89\u90e8 / Ministry of Public Security", 34f*ratio_x, 209f*ratio_y, p);

			//证件号码.
			p.setTextSize(14f*scale);//设置画笔的字体大小.
			p.setTypeface(Typeface.DEFAULT_BOLD);

			p.setStrokeWidth(3);
			p.setTextScaleX(1.2f);//设置水平缩放.

			canvas.drawText(cardInfo.getCardNum(), 34f*ratio_x, 248f*ratio_y, p);
			canvas.save(Canvas.ALL_SAVE_FLAG);//保存
			canvas.restore();

			canvas.save(Canvas.ALL_SAVE_FLAG);//保存
			canvas.restore();

			// No text is drawn on the back; the decoded template is returned directly as the
			// second image.
			InputStream backInput = context.getClassLoader().getResourceAsStream("assets/bk_fpr_back.png");
			Bitmap backBitmap = BitmapFactory.decodeStream(backInput);
			backInput.close();

			images[0] = fpr_card_front;
			images[1] = backBitmap;
			return true;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * PNG is lossless, so the quality argument 40 has no effect. Base64.DEFAULT output contains
	 * line breaks, which the DEFAULT decode in base64ToBitmap accepts.
	 */
	private String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 40, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Malformed Base64 throws IllegalArgumentException, which the empty catch swallows, and bytes
	 * that are not an image make decodeByteArray return null; either case yields null.
	 */
	private Bitmap base64ToBitmap(String base64String) {
		Bitmap bitmap = null;
		try {
			byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * One factor, newWidth divided by the original width, scales both axes, so height follows the
	 * aspect ratio: 250×300 at newWidth 125 gives factor 0.5 and a 125×150 result. The true flag
	 * enables filtering while scaling.
	 */
	private Bitmap scaleBitmap(Bitmap origin, int newWidth) {
		int height = origin.getHeight();
		int width = origin.getWidth();
		float scaleWidth = ((float) newWidth) / width;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				true);
		return newBM;
	}

	// 不声明受检异常而将其原样抛出.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original checked exception is thrown as it
		// is; the method never returns, and its RuntimeException return type only lets callers
		// write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
