package com.qualcomm.zoom.bootstrap;

/**
 * A BootStrap Interface to be implemented by a class to provide BootStrap details.
 * 
 */
public interface ZoomBootstrap {

    /**
     * Get the Zoom id.
     * 
     * @return the Zoom id
     */
    public String getZoomId();
    
    /**
     * Update the Bootstrap.
     * 
     * @throws Exception
     */
    public void update() throws Exception;
    
    /**
     * Update the Boosters
     * 
     * @throws Exception
     */
    public void updateBoosters() throws Exception;
    
    /**
     * Check to see if we are resetting
     * 
     * @return true if resetting, false otherwise
     */
    public boolean isResetting();
}
