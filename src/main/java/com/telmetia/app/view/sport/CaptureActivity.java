/*
 * Scans a QR code with the camera and binds the treadmill it names. The camera opens when the
 * preview surface is created and is released when the surface is destroyed. Each preview frame
 * goes to a worker thread unless one is still decoding or a code was already found. decodeFrame
 * gets the barcode id from the text and uploads it through SysManger. On success it returns the id
 * as barcodeid and finishes; on failure it shows the error and resumes scanning.
 */
package com.telmetia.app.view.sport;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.altario.app.core.MyCallback;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telmetia.app.R;
import com.telmetia.app.entity.BarcodeMac4j;
import com.telmetia.app.manager.SysManger;
import com.telmetia.app.util.BusyUtil;
import com.telmetia.app.view.BaseRunnerActivity;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 扫描跑步机上的二维码并绑定，结果以 "barcodeid" 返回
 */
public class CaptureActivity extends BaseRunnerActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	@ViewInject(id = R.id.sv_preview)
	private SurfaceView sv_preview;
	@ViewInject(id = R.id.tv_msg)
	private TextView tv_msg;

	private Camera mCamera;
	private QRCodeReader mReader = new QRCodeReader();
	// 正在解码的预览帧（同一时间只解一帧）
	private boolean isDecoding = false;
	// 已读到条码，正在上传
	private boolean isFound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("扫描二维码");
		setContentView(R.layout.activity_capture);
		// With no camera, the surface callback is never registered, so the camera is never opened.
		if (Camera.getNumberOfCameras() == 0) {
			tv_msg.setText("未检测到摄像头，无法扫描二维码！");
		} else {
			sv_preview.getHolder().addCallback(this);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			// Rotates the preview 90 degrees for portrait display. The frames passed to
			// onPreviewFrame keep the sensor's orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			tv_msg.setText("打开摄像头失败！");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// The preview callback is removed before the camera is stopped and released, so no
			// frame arrives for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// isDecoding limits decoding to one frame at a time; frames that arrive meanwhile are
		// dropped. isFound pauses scanning while an upload is pending.
		if (isDecoding || isFound) {
			return;
		}
		isDecoding = true;
		// The preview size is read on the callback's thread and captured for the worker.
		final Camera.Size size = camera.getParameters().getPreviewSize();
		new Thread() {
			public void run() {
				decodeFrame(data, size.width, size.height);
				// The flag is cleared after decodeFrame returns, whether or not a code was found.
				isDecoding = false;
			}
		}.start();
	}

	/**
	 * 解码一帧预览数据（YUV，亮度在前 width*height 字节），读到二维码则绑定并返回
	 * 
	 * @return 是否读到二维码
	 */
	public boolean decodeFrame(byte[] data, int width, int height) {
		String text;
		try {
			// The source covers the full frame from the top-left corner, uses only the luminance
			// plane at the start of the buffer, and is not flipped.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result r = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			text = r.getText();
		} catch (Exception e) {
			return false;
		} finally {
			// The reader is reset after every attempt, successful or not, so state from one frame
			// does not carry into the next.
			mReader.reset();
		}
		// isFound is set before the upload so that later frames are ignored until the result comes
		// back.
		isFound = true;
		final String barcodeid = BusyUtil.getBarcode(text);
		runOnUiThread(new Runnable() {
			public void run() {
				tv_msg.setText("正在绑定跑步机：" + barcodeid);
			}
		});
		SysManger.getInstance().uploadBarcodeAsyn(ctx, getLoginConfig().id, barcodeid, new MyCallback<BarcodeMac4j>() {
			@Override
			public void onCallback(final BarcodeMac4j bb) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (bb.isSuccess()) {
							Intent data = new Intent();
							data.putExtra("barcodeid", barcodeid);
							setResult(RESULT_OK, data);
							finish();
						} else {
							// 绑定失败，继续扫描
							tv_msg.setText("绑定失败：" + bb.errorDesc);
							// Clearing isFound lets the next preview frame start a new decode.
							isFound = false;
						}
					}
				});
			}
		});
		return true;
	}

}
