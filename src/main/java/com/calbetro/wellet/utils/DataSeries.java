/*
 * One chart point: index x, value y and a label, with screen coordinates axisX and axisY that the
 * constructor leaves at 0.
 */
package com.calbetro.wellet.utils;

	public class DataSeries {
	    int x;
	    float y;
	    float axisX;
	    float axisY;
	    String nodeLabel;

	    public DataSeries(int x, float y, String nodeLabel) {
	        this.x = x;
	        this.y = y;
	        this.nodeLabel = nodeLabel;
	    }
	}
