package com.telvivan.compassballcamera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Renderer of the scene. */
public class SceneRenderer extends GLTools implements GLSurfaceView.Renderer
{
	/** Compass skin on wood screw. */
	CompassWood compass = null;
	
	/** Radar-like sky display. */
	CompassSky compassSky;

	/** Transparent compass display. */
	CompassTransparent compassTransparent = null;
	
	/** Camera generator. */
	CameraGL cameraGL = null;
	
	/** Is the camera running? */
	boolean cameraOn = false;
	
	/** Helper for camera display. */
	CameraBackground cameraBackground;
	
	/** Camera OpenGL texture. */
	Texture cameraTexture;
	
	/** Texture source. */
	SurfaceTexture surfaceTexture;	

	/** Background. 0 = wood, 1 = sky. */
	int whichBackground = 0;
	
	/** The surface view. */
	Scene scene;
	
	/** Width of the screen. */
	int width = 0;
	
	/** Height of the screen. */
	int height = 0;
	
	/** A flag for setting up camera. */
	boolean canSetCamera = false;
	
	/** First call of onSurfaceCreated? */
	boolean firstCheck = true;
	
	/** Constructor.
	 * @param context	the main activity.
	 * @param scene		the surface view.
	 */
	public SceneRenderer(Context context, Scene scene) 
	{
		// The context must be a MainActivity; any other type throws ClassCastException here.
		setMain((MainActivity)context);
		this.scene = scene;
	}
	
	/** Can the camera be shown through OpenGL? */
	boolean glCamera = true;

	/** Called when the surface is created. 
	 * @param glUnused the GL interface.
	 * @param config	the configuration of the EGL surface.
	 */
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) 
	{
		createVertexAttribArrayVBO();

		glClearColor  (0, 0, 0, 1);
		glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		glEnable(GLES20.GL_BLEND);
		// Program handles from an earlier GL context are invalid in this one, so the shared
		// statics are cleared.
		CompassWood.program = 0;
        CompassSky.program = 0;
		CompassTransparent.program = 0;
		CameraBackground.program = 0;
		// The extension is checked only on the first creation. Later creations rely on glCamera,
		// which the UI thread sets false.
		if(firstCheck && !GLTools.checkCameraExtension())
		{
			// This method runs on the GL thread, so view changes are posted to the UI thread.
			scene.post(new Runnable()
			{
				@Override
				public void run() 
				{
					main.findViewById(R.id.cameraButton).setVisibility(View.GONE);
					main.findViewById(R.id.cameraSpace).setVisibility(View.GONE);
					main.findViewById(R.id.backGroundButton).setVisibility(View.VISIBLE);
					main.findViewById(R.id.backGroundSpace).setVisibility(View.VISIBLE);
					main.findViewById(R.id.blackWhiteButton).setVisibility(View.GONE);
					main.findViewById(R.id.blackWhiteSpace).setVisibility(View.GONE);
					GLTools.main.showGLMessage();
					glCamera = false;
				}
			});
		}
		else if(!glCamera)
		{
			scene.post(new Runnable()
			{
				@Override
				public void run() 
				{
					main.findViewById(R.id.cameraButton).setVisibility(View.GONE);
					main.findViewById(R.id.cameraSpace).setVisibility(View.GONE);
					main.findViewById(R.id.backGroundButton).setVisibility(View.VISIBLE);
					main.findViewById(R.id.backGroundSpace).setVisibility(View.VISIBLE);
					main.findViewById(R.id.blackWhiteButton).setVisibility(View.GONE);
					main.findViewById(R.id.blackWhiteSpace).setVisibility(View.GONE);
				}
			});
		}
		firstCheck = false;
	}    

	/**Called when the surface view changes shape. 
	 * @param glUnused the GL interface.
	 * @param width		width of the view.
	 * @param height	height of the view.
	 */
	public void onSurfaceChanged(GL10 glUnused, int width, int height) 
	{
		// Closes the camera and deletes textures so they are rebuilt for the new size.
		onPause();

		this.width = width;
		this.height = height;
		Actor.onSurfaceChanged(width, height);
		if(canSetCamera)
		{
			setCamera();
			canSetCamera = false;
		}
		else
		{
			canSetCamera = true;
		}
		if(main.cameraOn)
		{
			if(glCamera)
			{
				main.cameraOn = cameraOn = true;
				main.setCamera();
			}
		}
        // Displays are rebuilt on each size change, with width as the unit. A 1080x1920 view gives
        // a height of 1.78.
        compass = new CompassWood().setSize(1, (float)height/width);
        compassSky = new CompassSky().setSize(1, (float)height/width);
        compassTransparent = new CompassTransparent().setSize(1, (float)height/width);
        compassTransparent.selector = main.selector;
	}

	/** Draw the view. 
	 * @param glUnused the GL interface.
	 */
	@Override
	public void onDrawFrame(GL10 glUnused) 
	{
		// Only color is cleared, since the EGL config has no depth buffer.
		glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if(cameraOn)
		{
			cameraBackground.draw();
			compassTransparent.draw();
		}
		else
		{
			if(whichBackground == 0)
			{
				compass.draw();
			}
			else
			{
				compassSky.draw();
			}
		}
	}

	/** When the activity loses the focus. */
	public void onPause() 
	{
        if(cameraGL != null)
        {
        	cameraGL.close();
    		// Nulling it lets the next setCamera reopen the camera.
    		cameraGL = null;
        }
    	canSetCamera = false;
		deleteAllTextures();
	}
	
	/** Set up camera. */
	public void setCamera()
	{
		// Repeated calls while a camera is open do nothing.
		if(cameraGL == null)
		{
			cameraTexture = createCameraTexture();
			if(cameraTexture != null)
			{
				surfaceTexture = new SurfaceTexture(cameraTexture.textureInt);
				cameraGL = new CameraGL(scene, surfaceTexture);
				// A failed open turns camera mode off and reports either a missing camera or
				// missing permission on the UI thread.
				if(cameraGL.camera == null)
				{
					cameraOn = false;
					// Read here, since onPause may null cameraGL before the UI thread runs this.
					final boolean permission = cameraGL.permission;
					scene.post(new Runnable()
					{
						@Override
						public void run() 
						{
							if(permission)
							{
								main.showMessage(R.string.no_camera, false);
							}
							else
							{
								main.showMessage(R.string.no_camera_permission, false);
							}
							main.findViewById(R.id.cameraButton).setVisibility(View.GONE);
							main.findViewById(R.id.cameraSpace).setVisibility(View.GONE);
						}
					});
				}
				cameraBackground = new CameraBackground();
				cameraTexture.width = cameraGL.getWidth();
				cameraTexture.height = cameraGL.getHeight();
				cameraBackground.setCameraTexture(cameraTexture)
								.setSurfaceTexture(surfaceTexture);
				// Ratio of view aspect to camera aspect. The larger axis is clamped to 1 and the
				// other shrinks. A 1080x1920 view with a 1280x960 camera gives 1.33, so the scale
				// is (0.75, 1).
				float scale = (float)(height*cameraGL.getHeight())/(width*cameraGL.getWidth());
				cameraBackground.setScale(Math.min(1, 1f/scale), Math.min(1, scale));
			}	
		}		
	}
 }
