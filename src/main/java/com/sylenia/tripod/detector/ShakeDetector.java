package com.sylenia.tripod.detector;

/**
 * The tool's shake detector: seismic's detector under the tool's package.
 */
public class ShakeDetector extends com.squareup.seismic.ShakeDetector {

    public interface Listener extends com.squareup.seismic.ShakeDetector.Listener {
    }

    public ShakeDetector(Listener listener) {
        super(listener);
    }
}
