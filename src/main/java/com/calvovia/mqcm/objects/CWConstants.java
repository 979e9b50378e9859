/*
 * Holds application-wide constants shared by other classes: product identity strings, the DTD file
 * name that MQXml hands to its entity resolver, the minimum window size, and a sixteen-entry array
 * of per-column widths.
 */
package com.calvovia.mqcm.objects;

/**
 * The CWConstants class contains the global set of application constants.
 */

public class CWConstants 
{
    public static final String PRODUCT_NAME   = "MQ Channel Monitor";
    public static final String VERSION        = "1.2.0";
    public static final String RELEASE_DATE   = "2018/11/22";
    public static final String COPYRIGHT_DATE = "2009-2018";
    public static final String MQ_DTD         = "MQCM_MQ.dtd";
    public static final int    MIN_WIDTH      = 800;
    public static final int    MIN_HEIGHT     = 400;
    public static final int    columnWidth[]  = {180, 180, 75, 85, 100, 110, 110, 100, 100, 100, 100, 85, 85, 75, 100, 140};
}
