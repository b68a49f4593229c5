package com.telvivan.compassballcamera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** Surface view for the 3D scene. */
public class Scene extends GLSurfaceView 
{
	/** Renderer  */
	SceneRenderer renderer;
	
	/** Constructor.
	 * @param context	the main activity.
	 */
	public Scene(Context context) 
	{
		super(context); 
		init(context);
	}

	/** Constructor. Called by inflater.
	 * @param context	the main activity.
	 * @param attrs		the attributes.
	 */
	public Scene(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	/** initialize the view.
	 * @param context	the main activity.
	 */
	private void init(Context context)
	{
         // 8-bit RGBA with no depth or stencil buffer. This and the client version must be set
         // before setRenderer.
         setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		 setEGLContextClientVersion(2);
		 renderer = new SceneRenderer(context, this);
		 setRenderer(renderer);
         // Frames are drawn only on requestRender, so every matrix update must ask for one.
         setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);		
	}
	
	/** set a new rotation matrix
	 * @param xx 	component x, x
	 * @param xy 	component x, y
	 * @param xz 	component x, z

	 * @param yx 	component y, x
	 * @param yy 	component y, y
	 * @param yz 	component y, z

	 * @param zx 	component z, x
	 * @param zy 	component z, y
	 * @param zz 	component z, z
	 */
	public void setMatrix(final float xx, final float xy, final float xz, final float yx, final float yy, final float yz, final float zx, final float zy, final float zz)
	{
		// Runs on the GL thread, where onSurfaceChanged replaces the displays. Before the first
		// size change, the matrix is dropped.
		queueEvent(new Runnable()
		{
			public void run()
			{
				if(renderer != null && renderer.compassTransparent != null)
				{
					// Picks the same display that onDrawFrame will draw.
					if(renderer.cameraOn)
					{
						renderer.compassTransparent.setMatrix(xx, xy, xz, yx, yy, yz, zx, zy, zz);
					}
					else if(renderer.whichBackground == 0)
					{
						renderer.compass.setMatrix(xx, xy, xz, yx, yy, yz, zx, zy, zz);
					}
					else
					{
						renderer.compassSky.setMatrix(xx, xy, xz, yx, yy, yz, zx, zy, zz);
					}
					requestRender();
				}
			}
		});
	}

	/** Pointer count of the previous touch event. */
	int previousPointerCount = 0;
	/** Distance between the two pointers at the previous touch event. */
	float previousDistance = 1;

	/** Touch event handler
	 * @param event	the touch event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if(Actor.main.cameraOn)
		{
			// ACTION_UP counts as zero pointers, so the next pinch starts fresh instead of zooming
			// from a stale distance.
			int currentPointerCount = (event.getAction() == MotionEvent.ACTION_UP) ? 0 : event.getPointerCount();
			if(currentPointerCount == 2)
			{
				float dx = event.getX(1)-event.getX(0);
				float dy = event.getY(1)-event.getY(0);
				float currentDistance = (float)Math.sqrt(dx*dx + dy*dy);
				if(previousPointerCount == currentPointerCount)
				{
					// The zoom step is the log of the distance ratio. Spreading from 100 to 200 px
					// gives about 0.69, and pinching back gives -0.69, so the two cancel.
					final float dzoom = (float)Math.log(currentDistance / previousDistance);
					queueEvent(new Runnable()
					{
						@Override
						public void run() 
						{		            		
							renderer.cameraGL.changeZoom(dzoom);
						}		            	
					});
				}
				previousDistance = currentDistance;
			}
			previousPointerCount = currentPointerCount;
			return true;
		}
		return false;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
        queueEvent(new Runnable()
        {
            @Override
            public void run() 
            {		            		
            	renderer.setCamera();
            }		            	
        });
	}	
	
	@Override
	public void onPause() 
	{
        // Queued ahead of super.onPause so that the camera is closed and textures are deleted on
        // the GL thread.
        queueEvent(new Runnable()
        {
            @Override
            public void run() 
            {		            		
            	renderer.onPause();
            }		            	
        });
		super.onPause();		
	}	
}
