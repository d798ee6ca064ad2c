/*
 * Lets the user fill up to four photo slots of the shared user profile from the gallery or the
 * camera, and shows what each slot already holds. onClick records the tapped slot, and
 * showPickDialog starts a gallery pick (request 1) or a capture (request 2). onActivityResult
 * sends the result to setPicToView or setPicToView2, which store the new path in photos at slot
 * minus one and show the image. Before a capture, the slot, profile, flow flag and target path go
 * to preferences, so onCreate can rebuild them if the screen is recreated while the camera runs.
 */
package com.cyromex.ct.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.cyromex.ct.CTApp;
import com.cyromex.ct.R;
import com.cyromex.ct.model.UserInfo;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.PhotoUtil;
import com.cyromex.ct.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class RegisterPhotoActivity extends Activity implements
		View.OnClickListener {

	private TextView tv_title;
	private Button btn_PrevStep;

	private ImageView iv_Photo1;
	private ImageView iv_Photo2;
	private ImageView iv_Photo3;
	private ImageView iv_Photo4;

	private UserInfo userinfo;
	private boolean fromNewUser;
	/**
	 * Holds the slot that was tapped, 1 to 4, so its photos entry is imageIndex - 1; -1 means no
	 * slot is chosen. It outlives a recreation only through PrefUtil.
	 */
	private int imageIndex; // 拍照的是哪一张

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_photos);

		// 被系统回收后
		if (PrefUtil.readTaskBackFromTakePhoto(this)) {
			((CTApp) getApplicationContext()).fromNewUser = PrefUtil
					.readFromNewUser(this);

			// The restored profile is written back into the app field for the current flow,
			// because the lines below read userinfo from those app fields and not from
			// preferences.
			if (((CTApp) getApplicationContext()).fromNewUser)
				((CTApp) getApplicationContext()).userinfo = PrefUtil
						.readUserInfoObj(this);
			else
				((CTApp) getApplicationContext()).userinfo_setting = PrefUtil
						.readUserInfoObj(this);

			// Restored so that setPicToView2 writes into the slot that was tapped before the
			// camera opened.
			imageIndex = PrefUtil.readImageIndex(this);
		}

		// 根据功能来源取用户信息
		fromNewUser = ((CTApp) getApplicationContext()).fromNewUser;

		// Editing works on userinfo_setting and registration works on userinfo; both flows share
		// this screen.
		userinfo = fromNewUser ? ((CTApp) getApplicationContext()).userinfo
				: ((CTApp) getApplicationContext()).userinfo_setting;

		tv_title = (TextView) this.findViewById(R.id.tv_title);

		if (!fromNewUser) {
			tv_title.setText("用户信息");
		} else {
			tv_title.setText("用户注册");
		}

		btn_PrevStep = (Button) this.findViewById(R.id.btn_up_step);
		iv_Photo1 = (ImageView) this.findViewById(R.id.imageView1);
		iv_Photo2 = (ImageView) this.findViewById(R.id.imageView2);
		iv_Photo3 = (ImageView) this.findViewById(R.id.imageView3);
		iv_Photo4 = (ImageView) this.findViewById(R.id.imageView4);

		btn_PrevStep.setOnClickListener(this);
		iv_Photo1.setOnClickListener(this);
		iv_Photo2.setOnClickListener(this);
		iv_Photo3.setOnClickListener(this);
		iv_Photo4.setOnClickListener(this);

		// 已经有照片就显示出来
		for (int i = 0; i < userinfo.photos.size(); i++) {
			// List position i is shown in view i+1; an empty string marks an empty slot and is
			// skipped.
			String photo = userinfo.photos.get(i);

			if (photo.length() > 0) {
				ImageView imageView = null;

				switch (i) {
				case 0:
					imageView = iv_Photo1;
					break;
				case 1:
					imageView = iv_Photo2;
					break;
				case 2:
					imageView = iv_Photo3;
					break;
				case 3:
					imageView = iv_Photo4;
					break;

				default:
					break;
				}

				// Local paths, such as a file just picked or captured, are decoded from disk; any
				// other value is loaded as a name under the app's user_url.
				if (PhotoUtil.isLocalFile(photo)) {
					imageView.setImageBitmap(BitmapFactory.decodeFile(photo));
				} else {
					UrlImageViewHelper.setUrlDrawable(imageView,
							((CTApp) getApplicationContext()).user_url + photo);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Reset first so that the back button, which also lands here, never opens the picker.
		imageIndex = -1;

		switch (v.getId()) {
		case R.id.btn_up_step:
			finish();
			break;

		case R.id.imageView1:
			imageIndex = 1;
			break;

		case R.id.imageView2:
			imageIndex = 2;
			break;

		case R.id.imageView3:
			imageIndex = 3;
			break;

		case R.id.imageView4:
			imageIndex = 4;
			break;

		default:
			break;
		}

		if (imageIndex > 0) {
			showPickDialog();
		}
	}

	/**
	 * 显示“照相”-“相册” 对话框
	 */
	private void showPickDialog() {
		new AlertDialog.Builder(this)
				.setTitle("上传资料...")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// 选择本地照片
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						// Gallery pick; the result comes back as request code 1 with the image Uri
						// in data.
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(intent, 1);
					}
				})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						// 拍照

						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						// The file name is the time to the second, 14 digits plus .jpg, under
						// PhotoUtil's image directory. EXTRA_OUTPUT makes the camera write the
						// full image to that file.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyyMMddHHmmss", Locale.CHINA);

						String photoPath = PhotoUtil.getImagePath()
								+ sdf.format(new Date()) + ".jpg";

						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(photoPath)));

						// 相机在被调用到前台后，activity极有可能被系统回收，所以将当前状态保存
						PrefUtil.writeTaskPhotoPath(RegisterPhotoActivity.this,
								photoPath);

						// onCreate reads this flag and onActivityResult clears it, so the saved
						// state is restored only if the screen is recreated during the capture.
						PrefUtil.writeTaskBackFromTakePhoto(
								RegisterPhotoActivity.this, true);

						PrefUtil.writeImageIndex(RegisterPhotoActivity.this,
								imageIndex);

						PrefUtil.writeUserInfoObj(RegisterPhotoActivity.this,
								userinfo);

						PrefUtil.writeFromNewUser(RegisterPhotoActivity.this,
								fromNewUser);

						// Request code 2 sends the result to setPicToView2 in onActivityResult.
						startActivityForResult(intent, 2);
					}
				}).show();
	}

	/*
	 * 在这里获取图片
	 * 
	 * @see
	 * android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A capture ends here, so a later recreation of this screen must not bring back the
		// state saved for it.
		PrefUtil.writeTaskBackFromTakePhoto(this, false);
		// 可以根据多个请求代码来作相应的操作
		if (Activity.RESULT_OK == resultCode) {
			// A cancelled pick or capture falls through and leaves the slot unchanged.
			switch (requestCode) {
			case 1:
				if (data != null) {
					setPicToView(data.getData(), resultCode);
				}
				break;

			case 2:
				setPicToView2();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 相册得到图片 再保存到内部存储并记录需要上传的路径
	 * 
	 * @param uri
	 * @param resultCode
	 */
	private void setPicToView(Uri uri, int resultCode) {
		// Needs both a Uri and a tapped slot; otherwise only an alert is shown.
		if (uri != null && imageIndex > 0) {

			ContentResolver cr = this.getContentResolver();

			try {
				InputStream in = cr.openInputStream(uri);
				byte[] b = IOUtils.toByteArray(in);
				in.close();
				
				// The orientation read from the provider goes to writeToFile, whose returned path
				// is stored in the profile. The preview is decoded from the same bytes in memory.
				int angle = PhotoUtil.getAngle(cr, uri);
				
				// 路径已保存在数据中
				String photoPath = PhotoUtil.writeToFile(b, angle);
				userinfo.photos.set(imageIndex - 1, photoPath);

				Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);

				switch (imageIndex) {
				case 1:
					iv_Photo1.setImageBitmap(bmp);
					break;

				case 2:
					iv_Photo2.setImageBitmap(bmp);
					break;

				case 3:
					iv_Photo3.setImageBitmap(bmp);
					break;

				case 4:
					iv_Photo4.setImageBitmap(bmp);
					break;

				default:
					break;
				}
			} catch (FileNotFoundException e) {
				// Read failures are only logged; the slot keeps its earlier value.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			DialogUtil.alertNoTitle(this, "获取照片失败");
		}
	}

	/**
	 * 拍照得到图片，写入并显示
	 */
	private void setPicToView2() {
		// The path is read from preferences and not from a field, so it is still known if the
		// activity was recreated while the camera ran.
		String photoPath = PrefUtil.readTaskPhotoPath(this);
		PhotoUtil.writeToFile(photoPath);
		
		// 路径已保存在数据中
		userinfo.photos.set(imageIndex - 1, photoPath);

		// 显示在相应的位置
		Bitmap bmp = BitmapFactory.decodeFile(photoPath);

		switch (imageIndex) {
		case 1:
			iv_Photo1.setImageBitmap(bmp);
			break;

		case 2:
			iv_Photo2.setImageBitmap(bmp);
			break;

		case 3:
			iv_Photo3.setImageBitmap(bmp);
			break;

		case 4:
			iv_Photo4.setImageBitmap(bmp);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onPageStart here pairs with onPageEnd in onPause under the same page name.
		MobclickAgent.onPageStart("RegisterPhoto"); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd("RegisterPhoto");
		MobclickAgent.onPause(this);
	}

}
