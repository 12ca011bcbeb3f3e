package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.AdbDevice;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.device.ValueChangeListener;
import com.torlelin.image.Rotation;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.logging.Log4jConfig;

import org.apache.log4j.Logger;

/**
 *
 * Handles the various screen orientation possibilities.
 *
 */
public class OrientationHandler implements ValueChangeListener {
	
	/**
	 * The Logger.
	 */
	private Logger log = Log4jConfig.getLogger(OrientationHandler.class);
	
    /** Set to true if current orientation is horizontal. */
    private boolean landscape;
    
    /** The current orientation as a number. 
     * 0 for portrait,
     * 1 for landscape,
     * 2 for reverse portrait,
     * 3 for reverse landscape
     *  
     */
    private int orientation;
    
    /**
     * Set to true if the device has a history of orientation detection-related problems.
     */
    private boolean hasOrientationIssues;
    
    /**
     * Screen height in pixels
     */
    private double height;
    
    /**
     * Screen width in pixels
     */
    private double width;

    /**
     * Have we been configured?
     */
    private boolean configured = false;
    
    /**
     * Rotation overrides loaded from the configuration
     */
    private Rotation portraitOverride = null;
    /**
     * Overrides come only from configuration and take priority over the computed transforms.
     */
    private Rotation landscapeOverride = null;

    /** Rotations applied to the portrait and landscape screens */
    private Rotation portraitTransform = null;
    private Rotation landscapeTransform = null;
    
    /**
     * Forced landscape flag.
     */
    private boolean forcedLandscape = false;
    
    /**
     * Once true, this stays true until reset; see setRotationSet.
     */
    boolean rotationSet = false;
    
    /**
     * The input injector notified of landscape changes.
     */
    UiAutomatorScreenInjector injector = null;

	/** If rotation value is received, overrides any other indicator */
    private int rotationOverride = -1;
    
    private static final int ORIENTATION_0 = 0;
    private static final int ORIENTATION_1 = 1;
    private static final int ORIENTATION_2 = 2;
    private static final int ORIENTATION_3 = 3;
    
    /**
     * "Portrait" default constructor
     */
	public OrientationHandler() {
		landscape = false;
		orientation = ORIENTATION_0;
		hasOrientationIssues = false;
		
	}

	public static Rotation parseTransform(String str) {
		if(str != null) {
		    if(str.equals("0")) {
		        return Rotation._0;
		    } else if(str.equals("90")) {
                return Rotation._90;
            } else if(str.equals("180")) {
                return Rotation._180;
            } else if(str.equals("270")) {
                return Rotation._270;
            } else {
                return null;
            }
		} else {
			return null;
		}
	}
	private void loadTransformOverrides(AdbDevice target) {
		Rotation landscapeTransformLoad = null;
		Rotation portraitTransformLoad = null;
		
		try {
			// Keys are the device info string plus ".landscape" or ".portrait"; values other than
			// 0, 90, 180 or 270 count as no override.
			landscapeTransformLoad = parseTransform(StudioConfiguration.getInstance2().getProperty(target.getDeviceInfo()+".landscape"));
		} catch (Exception ex) {
			landscapeTransformLoad = null;
		} 
		
		try {
			portraitTransformLoad = parseTransform(StudioConfiguration.getInstance2().getProperty(target.getDeviceInfo()+".portrait"));
		} catch (Exception ex) {
			// A failure in this block clears the landscape value rather than the portrait one, so
			// the portrait default is applied.
			landscapeTransformLoad = null;
		} 
		
		if(landscapeTransformLoad != null) {
			this.landscapeTransform = landscapeTransformLoad;
			this.landscapeOverride = landscapeTransformLoad;
		} else {
			this.landscapeTransform = Rotation._270;
			this.landscapeOverride = null;
		}
		
		if(portraitTransformLoad != null) {
			this.portraitTransform = portraitTransformLoad;
			this.portraitOverride = portraitTransformLoad;
		} else {
			
			this.portraitTransform = Rotation._0;
			this.portraitOverride = null;
		}

		

	}
	
	public boolean isConfigured() {
		return configured;
	}
	
	public void setConfigured(boolean value) {
		configured = value;
	}
	
	/**
     * Configures orientation handler with device size/orientation details
     * @param target	The AdbDevice object
     * @param ascj	The screen capture thread, so that orientation transforms can be set
     * @param width	The device's width
     * @param height The device's height
     */
    public void configure(AdbDevice target, ScreenCaptureThread ascj, int width, int height) {
        injector = target.getInputInjector();
        // set screen contents
        this.height = height;
        this.width = width;
        
        log.info("Screen size: w : "+width + " , H: "+height + " .");
        
        DeviceGenericInfo genericInfo = DeviceInfoCache.getInstance().getOrCreateDeviceInfo(target);
        checkOrientationIssues(genericInfo);
        loadTransformOverrides(target);
        // read the device's actual orientation (int value 0-3)
        if(rotationOverride == -1) {
        	orientation = readDeviceOrientation(width, height, target);
        } else {
        	// a rotation value was received, it overrides the device reading
        	orientation = rotationOverride;
        }
        
        // check if the device has already been rotated in the past
        this.setRotationSet(target.wasRotated());


        // The order matters: landscape must be known before the injector is notified, and
        // transforms need orientation and rotationSet.
        updateLandscape(this.width,this.height);
        notifyInjector(target);
        applyTransforms();
        if(ascj != null) {
        	ascj.setLandscapeRotation(landscapeTransform);
        	ascj.setPortraitRotation(portraitTransform);
        }
        log.debug("Screen capture orintation transformatopns : PortraitTransformation : "+this.portraitTransform.toString() + 
        		" , LandscapeTransformation : " + this.landscapeTransform + " .");
        
    }
    
    /**
     * Configure if the handler isn't already configured
     */
    public void configureOnce(AdbDevice target, ScreenCaptureThread ascj, int width, int height) {
    	if(!isConfigured()) {
    		configure(target,ascj, width, height);
    		setConfigured(true);
    	}
    }
    
    /**
     * Sets the rotation flag; once set, it stays set until {@link #reset()}.
     */
    public void setRotationSet(boolean value) {
    	if(!rotationSet) {
    		rotationSet = value;
    	}
    }
    
    /**
     * Reads the device orientation in a separate thread, waiting up to 10 seconds.
     *
     * @return orientation value (0-3)
     */
    private int readDeviceOrientation(int width, int height, AdbDevice target) {
    	final OrientationReader orientJob = new OrientationReader(this, target);
    	orientJob.start();
    	Long startTime = System.currentTimeMillis();
		Long timeElapsed = (long) 0;
		// Waits at most about 10 s; on timeout the reader's default orientation of 0 is returned.
		while (!orientJob.isDone() && timeElapsed < 10000) {
			try {
				Thread.sleep(100);
				timeElapsed = System.currentTimeMillis() - startTime;
			} catch (InterruptedException e) {
			}
		}
		if (!orientJob.isDone()) {
			log.error("Time out reached and didn't recieve valid data of full orientation");
		} 
		
		log.info("Orintation from device is: " + orientJob.getOrientation());
		return orientJob.getOrientation();

    }
    
    /**
     * Lets us know if we're in landscape ("horizontal") orientation
     * 
     * @return {@code true} if the orientation is landscape, {@code false} if it is portrait.
     */
	public boolean isLandscape() {
        // With an override, any non-zero value means landscape.
        if(rotationOverride==-1) return landscape;
        else
        	return rotationOverride > 0;
    }

    public int getOrientation() {
        return orientation;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    /** Sets the screen to be segregated into landscape or portrait
     *  
     * @param landscape	{@code true} if orientation is landscape, {@code false} if it is portrait.
     */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }
    
    private void checkOrientationIssues(DeviceGenericInfo genericInfo) {
    	// A null manufacturer or a null model skips the check.
    	if (genericInfo == null || genericInfo.getManufacture() == null || genericInfo.getModel() == null) {
			return ;
		}
    	String models[] = {"KFOT","KFJWI"};
    	for(int i = 0; i < models.length; i++)
    	{
    		if(genericInfo.getModel().equalsIgnoreCase(models[i]))
    		{
    			hasOrientationIssues = true;
    			log.warn("The device : " + genericInfo.getName() + " belongs to devices list with orirntation issues");
    			break;
    		}
    	}
    }
    
    
    /**
     * Apply rotation transforms on screen, for the landscape and the portrait modes, according to current orientation and height & width 
     * as well as special problems that might have occurred with specific devices.
     * 
     */
   private void applyTransforms() {
    	// set defaults
		if (hasOrientationIssues) {
			if(orientation==1) {
				landscapeTransform = Rotation._0;
			} else if(orientation==3) {
				landscapeTransform = Rotation._180;
			} else {
				landscapeTransform = Rotation._0;
			}
			
			portraitTransform = Rotation._90;
		} else {
			// When width exceeds height the frame is landscape-native, so portrait must be rotated
			// 90, or 270 if the device has been rotated before.
			if (width > height) {
				// wider than high: rotate portrait back upright
				landscapeTransform = Rotation._0;
				portraitTransform = Rotation._90;
				if(rotationSet) {
					// the device was rotated before: rotate portrait the other way
					landscapeTransform = Rotation._0;
					portraitTransform = Rotation._270;
				}
			} else {
				portraitTransform = Rotation._0;
				landscapeTransform = Rotation._270;
			}
		}

		
		if(landscapeOverride != null) {
			this.landscapeTransform = landscapeOverride;
		} 
		
		if(portraitOverride != null) {
			this.portraitTransform = portraitOverride;
		} 
    }
    
    private void notifyInjector(final AdbDevice target) {
    
    	if (injector!=null) {
    		injector.setLocked(isLandscape());
    	}
    }



	public Rotation getPortraitTransform() {
		return portraitTransform;
	}


	public void setPortraitTransform(Rotation portraitTransform,ScreenCaptureThread ascj) {
		this.portraitTransform = portraitTransform;

		ascj.setPortraitRotation(portraitTransform);
	}
	
	public void setLandscapeTransform(Rotation landscapeTransform, ScreenCaptureThread ascj) {
		this.landscapeTransform = landscapeTransform;
	
		ascj.setLandscapeRotation(landscapeTransform);
	}
	
	public Rotation getLandscapeTransform() {
		return landscapeTransform;
	}


	public boolean isForcedLandscape() {
		return forcedLandscape;
	}

	public void setForcedLandscape(boolean forcedLandscape) {
		this.forcedLandscape = forcedLandscape;
	}


	/**
	 * Puts us back in a fresh new orientation handler, as if we have just been constructed
	 */
	/**
	 * Element coordinate multipliers from the device properties (1 means unchanged).
	 */
	private double multiplierX = 1, multiplierY = 1;

	public void setCoordinateMultipliers(double x, double y) {
		multiplierX = x;
		multiplierY = y;
	}

	/** Whether an app's instrumentation currently drives the screen. */
	private boolean instrumentationEnabled = false;

	public void setInstrumentationEnabled(boolean enabled) {
		instrumentationEnabled = enabled;
	}

	public void reset() {
		landscape = false;
		orientation = ORIENTATION_0;
		hasOrientationIssues = false;
		setConfigured(false);
		rotationSet = false;
	}


	public void setOrientation(int o) {
		orientation = o;
		updateLandscape(width, height);
	}
	
	/**
	 * Updates landscape information given new thresholds
	 * @param newWidth new screen width
	 * @param newHeight new screen height
	 */
	private void updateLandscape(double newWidth, double newHeight) {
		// With an override, odd values mean landscape, e.g. 1 gives true and 0 gives false.
		if(rotationOverride!=-1) {
			this.landscape = (rotationOverride%2==1);
			return;
		}
		
		this.landscape = false;

		if (hasOrientationIssues) {
			if (orientation == ORIENTATION_1 || orientation == ORIENTATION_3) {
				this.landscape = true;
			}
		} else {
			
			// device NOT has issues. 
			
			if ((orientation == ORIENTATION_1 || orientation == ORIENTATION_3) && (height > width)) {
				this.landscape = true;
			}
			else if ((orientation == ORIENTATION_0 || orientation == ORIENTATION_2) && (width > height) && !hasOrientationIssues) {
				this.landscape = true;
			}
		}
	}

	@Override
	public void onValueChanged(int newValue) {
		// The value is reduced to 0 or 1, so 3 is treated as 1 and 2 as 0.
		int newRotationOverride = (newValue)%2;
		// Repeated values are ignored so the handler is not reconfigured needlessly.
		if(newRotationOverride == this.rotationOverride) return;
				
		this.log.debug("Rotation recieved "+newRotationOverride);
		
		this.rotationOverride = newRotationOverride;
		setLandscape((this.rotationOverride > 0));
		
		if(injector!=null) injector.setLocked(this.rotationOverride > 0);
		
		setOrientation(rotationOverride);
		// Clears the configured flag so the next configureOnce call recomputes the transforms with
		// the new rotation.
		setConfigured(false);
		
	}

}
