package com.example.vutha.audiorecord.view.visualizer;

/**
 * Hands the FFT blocks that RecordService sends while it records to the record screen's view.
 */
public class VisualizerController {
    private static VisualizerController instance;
    private VisualizerView visualizerView;

    public static VisualizerController getInstance() {
        if (instance == null) {
            instance = new VisualizerController();
        }
        return instance;
    }

    public void setVisualizerView(VisualizerView visualizerView) {
        this.visualizerView = visualizerView;
    }

    public void updateData(double[] fft) {
        if (visualizerView != null) {
            visualizerView.setData(fft);
        }
    }
}
