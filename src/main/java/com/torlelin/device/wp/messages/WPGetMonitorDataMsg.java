package com.torlelin.device.wp.messages;

/**
 * Answer of "/json/cpuUsageGetData": the samples taken since "/json/cpuUsageBegin".
 */
public class WPGetMonitorDataMsg extends WPGeneralMsg {

   private static final long serialVersionUID = 1L;
}
