/*
 * Scans a QR code from the live camera preview. The camera is opened in onResume and released in
 * onPause, while the preview surface arrives separately through the holder callback. Preview
 * starts only once both a camera and a surface exist, whichever comes second. Frames are requested
 * one at a time: each one-shot callback decodes a single frame and either returns its text to the
 * caller or asks for the next frame.
 */
package com.obrerio.book.camera;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obrerio.book.R;
import com.obrerio.book.utils.ScanOperations;
import com.obrerio.book.utils.ToastUtil;

import java.io.IOException;

/**
 * 二维码扫描：从相机预览帧中识别二维码，以RESULT_OK和"result"(ScanOperations.EXTRA_RESULT)返回其文本
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private TextView tv_left, tv;
    private SurfaceView preview_view;
    private Camera camera;
    /**
     * Lets onResume start the preview itself when the surface already existed before the camera
     * was opened, as after returning from a pause.
     */
    private boolean hasSurface;
    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();

    private void findView() {
        tv_left = (TextView) findViewById(R.id.tv_left);
        tv = (TextView) findViewById(R.id.tv);
        tv.setText("扫一扫");
        preview_view = (SurfaceView) findViewById(R.id.preview_view);
    }

    private void setListener() {
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        preview_view.getHolder().addCallback(this);
    }

    /**
     * 开始预览，并取下一帧识别
     */
    private void startPreview(SurfaceHolder holder) {
        // The surface can arrive before the camera opens, so there may be nothing to start yet.
        if (camera == null) {
            return;
        }
        try {
            // If attaching the display fails, the error is only printed and preview still starts.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
        // A one-shot callback delivers a single frame, so onPreviewFrame must ask for the next
        // one.
        camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The whole frame is decoded: the crop starts at 0,0 with the full preview size, and false
        // means no horizontal flip. Only the luminance plane at the start of the data is read.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // A frame without a readable code throws a ReaderException subclass, which the catch
            // treats as a reason to try again.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra(ScanOperations.EXTRA_RESULT, result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // 这一帧中没有识别出二维码，继续取下一帧
            camera.setOneShotPreviewCallback(this);
        } finally {
            // The reset runs whether or not decoding succeeded, so no state from this frame
            // carries over to the next.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera itself is not touched here; onPause stops and releases it.
        hasSurface = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Opens the first back-facing camera. If the camera is in use or cannot be opened, it
            // throws a RuntimeException and the screen closes.
            camera = Camera.open();
        } catch (RuntimeException e) {
            ToastUtil.showToast(this, "无法打开相机");
            finish();
            return;
        }
        // On the first resume the surface is usually not ready yet, and surfaceCreated starts the
        // preview instead.
        if (hasSurface) {
            startPreview(preview_view.getHolder());
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before stopping, so no late frame is delivered for a camera
            // that is being released.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulled so that a surface callback arriving while paused skips startPreview.
            camera = null;
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        findView();
        setListener();
    }
}
