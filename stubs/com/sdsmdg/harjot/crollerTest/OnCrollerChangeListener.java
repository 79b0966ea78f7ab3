// Stand-in for the Croller rotary dial library's OnCrollerChangeListener.
package com.sdsmdg.harjot.crollerTest;

public interface OnCrollerChangeListener {

    void onProgressChanged(Croller croller, int progress);

    void onStartTrackingTouch(Croller croller);

    void onStopTrackingTouch(Croller croller);
}
