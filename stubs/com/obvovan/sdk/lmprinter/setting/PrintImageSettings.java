/*
 * Pairs each setting's getter with its setter, and the interface holds no defaults or checks.
 */
package com.obvovan.sdk.lmprinter.setting;

/**
 * Stand-in for the printer SDK's image print settings interface: the accessors PTPrintSettings
 * overrides and the enum constants it names.
 */
public interface PrintImageSettings {
    enum ScaleMode { FitPageAspect }
    enum Orientation { Portrait }
    enum Rotation { Rotate0 }
    enum Halftone { Threshold }
    enum HorizontalAlignment { Left }
    enum VerticalAlignment { Top }
    enum CompressMode { Mode9 }
    enum PrintQuality { Best, Fast }
    enum Resolution { Normal }

    ScaleMode getScaleMode();
    void setScaleMode(ScaleMode scaleMode);
    float getScaleValue();
    void setScaleValue(float scaleValue);
    Orientation getPrintOrientation();
    void setPrintOrientation(Orientation printOrientation);
    Rotation getImageRotation();
    void setImageRotation(Rotation imageRotation);
    Halftone getHalftone();
    void setHalftone(Halftone halftone);
    HorizontalAlignment getHAlignment();
    void setHAlignment(HorizontalAlignment hAlignment);
    VerticalAlignment getVAlignment();
    void setVAlignment(VerticalAlignment vAlignment);
    CompressMode getCompress();
    void setCompress(CompressMode compress);
    int getHalftoneThreshold();
    void setHalftoneThreshold(int halftoneThreshold);
    int getNumCopies();
    void setNumCopies(int numCopies);
    boolean isSkipStatusCheck();
    void setSkipStatusCheck(boolean skipStatusCheck);
    PrintQuality getPrintQuality();
    void setPrintQuality(PrintQuality printQuality);
}
