package com.obvovan.ptouch.sdk;

/** Stand-in for the label printer SDK's label list: the two 62 mm rolls MainActivity picks. */
public class LabelInfo {
    public enum QL700 { W62, W62RB }
}
