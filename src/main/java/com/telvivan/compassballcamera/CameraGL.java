package com.telvivan.compassballcamera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.v4.app.ActivityCompat;

import java.io.IOException;
import java.util.List;

/** The back camera, previewed into an OpenGL texture. */
public class CameraGL
{
	/** The open camera, or null. */
	Camera camera = null;

	/** Was the camera permission granted? */
	boolean permission;

	/** Preview size. */
	int width = 0, height = 0;

	/** Natural log of the zoom ratio that the pinches ask for. */
	float logZoom = 0;

	/** Constructor. Opens the first back-facing camera.
	 * @param scene				the surface view, redrawn at each new frame.
	 * @param surfaceTexture	the texture that shows the preview.
	 */
	public CameraGL(final Scene scene, SurfaceTexture surfaceTexture)
	{
		permission = ActivityCompat.checkSelfPermission(scene.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		if(!permission)
		{
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		for(int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				try
				{
					camera = Camera.open(i);
					camera.setPreviewTexture(surfaceTexture);
					Camera.Size size = camera.getParameters().getPreviewSize();
					width = size.width;
					height = size.height;
				}
				catch(RuntimeException | IOException e)
				{
					close();
				}
				break;
			}
		}
		// The scene renders only on request.
		surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
		{
			@Override
			public void onFrameAvailable(SurfaceTexture texture)
			{
				scene.requestRender();
			}
		});
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/** Start the preview. */
	public void start()
	{
		if(camera != null)
		{
			camera.startPreview();
		}
	}

	/** Stop the preview. */
	public void stop()
	{
		if(camera != null)
		{
			camera.stopPreview();
		}
	}

	/** Let the camera go. */
	public void close()
	{
		if(camera != null)
		{
			camera.release();
			camera = null;
		}
	}

	/** Zoom on a log scale, within the ratios that the camera offers.
	 * @param dzoom	change of the log of the zoom ratio.
	 */
	public void changeZoom(float dzoom)
	{
		if(camera == null)
		{
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		if(!parameters.isZoomSupported())
		{
			return;
		}
		// Ratios are in hundredths, one for each zoom step up to the maximum: 100 is no zoom.
		List<Integer> ratios = parameters.getZoomRatios();
		int maxZoom = parameters.getMaxZoom();
		logZoom = Math.max((float)Math.log(ratios.get(0) / 100.0), Math.min((float)Math.log(ratios.get(maxZoom) / 100.0), logZoom + dzoom));
		int zoom = 0;
		while(zoom < maxZoom && Math.log(ratios.get(zoom + 1) / 100.0) <= logZoom)
		{
			zoom++;
		}
		parameters.setZoom(zoom);
		camera.setParameters(parameters);
	}
}
