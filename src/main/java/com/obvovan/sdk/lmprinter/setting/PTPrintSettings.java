/*
 * Holds the options for a PT printer job as a mutable bean that callers fill through setters and
 * pass on as PrintSettings and PrintImageSettings. The constructor fixes the printer model and
 * loads defaults. For the PT_P900W and PT_P950NW models it then switches print quality to Fast.
 * Options of the PrintImageSettings types and LabelSize may be set to null, and their getters then
 * return the value setDefaultPrintSettings would assign, so readers see no null for them.
 * copyPrintSettings carries every option except the model over to a fresh instance built for
 * another model.
 */
package com.obvovan.sdk.lmprinter.setting;

import com.obvovan.sdk.lmprinter.PrinterModel;

import java.io.Serializable;

/**
 PT printer settings.
 */
public class PTPrintSettings implements PrintSettings, PrintImageSettings, Serializable {

	/**
	 * Set only by the constructor; copyPrintSettings takes a new model instead of copying this
	 * one.
	 */
	private PrinterModel printerModel;

	private PrintImageSettings.ScaleMode scaleMode;

	private float scaleValue;

	private PrintImageSettings.Orientation printOrientation;

	private PrintImageSettings.Rotation imageRotation;

	private PrintImageSettings.Halftone halftone;

	private PrintImageSettings.HorizontalAlignment hAlignment;

	private PrintImageSettings.VerticalAlignment vAlignment;

	private PrintImageSettings.CompressMode compress;

	private int halftoneThreshold;

	private int numCopies;

	private boolean skipStatusCheck;

	private PrintImageSettings.PrintQuality printQuality;

	private LabelSize labelSize;

	private boolean cutmarkPrint;

	private boolean autoCut;

	private boolean halfCut;

	private boolean chainPrint;

	private boolean specialTapePrint;

	private PrintImageSettings.Resolution resolution;

	private int autoCutForEachPageCount;

	private boolean forceVanishingMargin;

	private boolean cutPause;

	private String workPath;

	/**
	 * Defaults must be applied before the model check, or setDefaultPrintSettings would overwrite
	 * Fast with Best; e.g. PT_P900W ends with Fast, any other model with Best.
	 */
	public PTPrintSettings(PrinterModel model) {
		printerModel = model;

		setDefaultPrintSettings();

		if(model == PrinterModel.PT_P900W ||
				model == PrinterModel.PT_P950NW) {
			printQuality = PrintQuality.Fast;
		}
	}

	/**
	 * Returns the model given to the constructor without a check, so a null model comes back as
	 * null.
	 */
	@Override
	public PrinterModel getPrinterModel() {
		return printerModel;
	}

	/**
	 * A null from setScaleMode, or from copying a null, reads back as FitPageAspect while the
	 * field itself keeps the null.
	 */
	@Override
	public PrintImageSettings.ScaleMode getScaleMode() {
		if(scaleMode == null) {
			return PrintImageSettings.ScaleMode.FitPageAspect;
		} else {
			return scaleMode;
		}
	}

	@Override
	public void setScaleMode(PrintImageSettings.ScaleMode scaleMode) {
		this.scaleMode = scaleMode;
	}

	@Override
	public float getScaleValue() {
		return scaleValue;
	}

	@Override
	public void setScaleValue(float scaleValue) {
		this.scaleValue = scaleValue;
	}

	@Override
	public PrintImageSettings.Orientation getPrintOrientation() {
		if(printOrientation == null) {
			return PrintImageSettings.Orientation.Portrait;
		} else {
			return printOrientation;
		}
	}

	@Override
	public void setPrintOrientation(PrintImageSettings.Orientation printOrientation) {
		this.printOrientation = printOrientation;
	}

	@Override
	public PrintImageSettings.Rotation getImageRotation() {
		if(imageRotation == null) {
			return PrintImageSettings.Rotation.Rotate0;
		} else {
			return imageRotation;
		}
	}

	@Override
	public void setImageRotation(PrintImageSettings.Rotation imageRotation) {
		this.imageRotation = imageRotation;
	}

	@Override
	public PrintImageSettings.Halftone getHalftone() {
		if(halftone == null) {
			return PrintImageSettings.Halftone.Threshold;
		} else {
			return halftone;
		}
	}

	@Override
	public void setHalftone(PrintImageSettings.Halftone halftone) {
		this.halftone = halftone;
	}

	@Override
	public PrintImageSettings.HorizontalAlignment getHAlignment() {
		if(hAlignment == null) {
			return PrintImageSettings.HorizontalAlignment.Left;
		} else {
			return hAlignment;
		}
	}

	@Override
	public void setHAlignment(PrintImageSettings.HorizontalAlignment hAlignment) {
		this.hAlignment = hAlignment;
	}

	@Override
	public PrintImageSettings.VerticalAlignment getVAlignment() {
		if(vAlignment == null) {
			return PrintImageSettings.VerticalAlignment.Top;
		} else {
			return vAlignment;
		}
	}

	@Override
	public void setVAlignment(PrintImageSettings.VerticalAlignment vAlignment) {
		this.vAlignment = vAlignment;
	}

	@Override
	public PrintImageSettings.CompressMode getCompress() {
		if(compress == null) {
			return PrintImageSettings.CompressMode.Mode9;
		} else {
			return compress;
		}
	}

	@Override
	public void setCompress(PrintImageSettings.CompressMode compress) {
		this.compress = compress;
	}

	@Override
	public int getHalftoneThreshold() {
		return halftoneThreshold;
	}

	/**
	 * Any int is stored unchanged; the default is 128.
	 */
	@Override
	public void setHalftoneThreshold(int halftoneThreshold) {
		this.halftoneThreshold = halftoneThreshold;
	}

	@Override
	public int getNumCopies() {
		return numCopies;
	}

	/**
	 * Zero and negative counts are stored as given; nothing here clamps them.
	 */
	@Override
	public void setNumCopies(int numCopies) {
		this.numCopies = numCopies;
	}

	@Override
	public boolean isSkipStatusCheck() {
		return skipStatusCheck;
	}

	@Override
	public void setSkipStatusCheck(boolean skipStatusCheck) {
		this.skipStatusCheck = skipStatusCheck;
	}

	/**
	 * Null falls back to Best even for PT_P900W and PT_P950NW, whose constructor default is Fast,
	 * so setting null on those models changes the reported quality.
	 */
	@Override
	public PrintImageSettings.PrintQuality getPrintQuality() {
		if (printQuality == null) {
			return PrintImageSettings.PrintQuality.Best;
		} else {
			return printQuality;
		}
	}

	@Override
	public void setPrintQuality(PrintImageSettings.PrintQuality printQuality) {
		this.printQuality = printQuality;
	}

	/**
	 * Falls back to Width6mm, the same width setDefaultPrintSettings assigns.
	 */
	public LabelSize getLabelSize() {
		if(labelSize == null) {
			return LabelSize.Width6mm;
		}

		return labelSize;
	}

	public void setLabelSize(LabelSize labelSize) {
		this.labelSize = labelSize;
	}

	public boolean isCutmarkPrint() {
		return cutmarkPrint;
	}

	public void setCutmarkPrint(boolean cutmarkPrint) {
		this.cutmarkPrint = cutmarkPrint;
	}

	public boolean isCutPause() {
		return cutPause;
	}

	public void setCutPause(boolean cutPause) {
		this.cutPause = cutPause;
	}

	public boolean isAutoCut() {
		return autoCut;
	}

	public void setAutoCut(boolean autoCut) {
		this.autoCut = autoCut;
	}

	public boolean isHalfCut() {
		return halfCut;
	}

	public void setHalfCut(boolean halfCut) {
		this.halfCut = halfCut;
	}

	public boolean isChainPrint() {
		return chainPrint;
	}

	public void setChainPrint(boolean chainPrint) {
		this.chainPrint = chainPrint;
	}

	public boolean isSpecialTapePrint() {
		return specialTapePrint;
	}

	public void setSpecialTapePrint(boolean specialTapePrint) {
		this.specialTapePrint = specialTapePrint;
	}

	public PrintImageSettings.Resolution getResolution() {
		if (resolution == null) {
			return PrintImageSettings.Resolution.Normal;
		} else {
			return resolution;
		}
	}

	public void setResolution(PrintImageSettings.Resolution resolution) {
		this.resolution = resolution;
	}

	public int getAutoCutForEachPageCount() {
		return autoCutForEachPageCount;
	}

	/**
	 * Stored without checking, defaults to 1, and is not tied to the autoCut flag in this class.
	 */
	public void setAutoCutForEachPageCount(int autoCutForEachPageCount) {
		this.autoCutForEachPageCount = autoCutForEachPageCount;
	}

	public boolean isForceVanishingMargin() {
		return forceVanishingMargin;
	}

	public void setForceVanishingMargin(boolean forceVanishingMargin) {
		this.forceVanishingMargin = forceVanishingMargin;
	}

	public String getWorkPath() {
		return workPath;
	}

	/**
	 * Null or empty paths are kept as given; setDefaultPrintSettings never assigns this field, so
	 * it starts as null.
	 */
	public void setWorkPath(String workPath) {
		this.workPath = workPath;
	}

	/**
	 * The new instance first gets the defaults and the model-specific quality for newPrinterModel,
	 * then every other field is overwritten with this object's raw values, nulls included; e.g.
	 * copying a Best-quality setting to PT_P950NW gives Best, not Fast. Only printerModel differs,
	 * and this object is left unchanged.
	 */
	public PTPrintSettings copyPrintSettings(PrinterModel newPrinterModel) {
		PTPrintSettings copyPrintSettings = new PTPrintSettings(newPrinterModel);

		copyPrintSettings.scaleMode = scaleMode;
		copyPrintSettings.scaleValue = scaleValue;
		copyPrintSettings.printOrientation = printOrientation;
		copyPrintSettings.imageRotation = imageRotation;
		copyPrintSettings.halftone = halftone;
		copyPrintSettings.hAlignment = hAlignment;
		copyPrintSettings.vAlignment = vAlignment;
		copyPrintSettings.compress = compress;
		copyPrintSettings.halftoneThreshold = halftoneThreshold;
		copyPrintSettings.numCopies = numCopies;
		copyPrintSettings.skipStatusCheck = skipStatusCheck;
		// This overwrite is why the target model's Fast default does not survive the copy.
		copyPrintSettings.printQuality = printQuality;
		copyPrintSettings.labelSize = labelSize;
		copyPrintSettings.cutmarkPrint = cutmarkPrint;
		copyPrintSettings.cutPause = cutPause;
		copyPrintSettings.autoCut = autoCut;
		copyPrintSettings.halfCut = halfCut;
		copyPrintSettings.chainPrint = chainPrint;
		copyPrintSettings.specialTapePrint = specialTapePrint;
		copyPrintSettings.resolution = resolution;
		copyPrintSettings.autoCutForEachPageCount = autoCutForEachPageCount;
		copyPrintSettings.forceVanishingMargin = forceVanishingMargin;
		// Both objects share the same String reference; String is immutable, so neither can alter
		// the other's path through it.
		copyPrintSettings.workPath = workPath;

		return copyPrintSettings;
	}

	/**
	 * Assigns every option except printerModel and workPath.
	 */
	private void setDefaultPrintSettings() {
		scaleMode = ScaleMode.FitPageAspect;
		scaleValue = 1;
		printOrientation = Orientation.Portrait;
		imageRotation = PrintImageSettings.Rotation.Rotate0;
		halftone = PrintImageSettings.Halftone.Threshold;
		hAlignment = PrintImageSettings.HorizontalAlignment.Left;
		vAlignment = PrintImageSettings.VerticalAlignment.Top;
		compress = CompressMode.Mode9;
		halftoneThreshold = 128;
		numCopies = 1;
		skipStatusCheck = false;
		printQuality = PrintQuality.Best;
		labelSize = LabelSize.Width6mm;
		cutmarkPrint = false;
		autoCut = false;
		halfCut = false;
		chainPrint = false;
		autoCutForEachPageCount = 1;
		specialTapePrint = false;
		resolution = Resolution.Normal;
		forceVanishingMargin = false;
		cutPause = false;
	}

	/**
	 * Tape sizes accepted by setLabelSize; a null label size reads back as Width6mm. Ordinals
	 * follow declaration order, so inserting a constant renumbers all later ones.
	 */
	public enum LabelSize {
		Width3_5mm,
		Width6mm,
		Width9mm,
		Width12mm,
		Width18mm,
		Width24mm,
		Width36mm,
		WidthHS_5_8mm,
		WidthHS_8_8mm,
		WidthHS_11_7mm,
		WidthHS_17_7mm,
		WidthHS_23_6mm,
		WidthFL_21x45mm,
		WidthHS_5_2mm,
		WidthHS_9_0mm,
		WidthHS_11_2mm,
		WidthHS_21_0mm,
		WidthHS_31_0mm
	}
}
