/*
 * Serializable response holding a result code and one user's unit settings. Weight, height, waist,
 * hips and temperature are each stored as an int setting, along with the user and unit sequences.
 */
package com.calbetro.wellet.entities;

import java.io.Serializable;

public class UnitEntity implements Serializable {

	private static final long serialVersionUID = 7977616177400097743L;
	public String result_code;
    public UnitSet unitSet;

	/**
	 * Implements Serializable with its own fixed serialVersionUID so it can be written inside the
	 * outer object.
	 */
	public static class UnitSet implements Serializable {

		private static final long serialVersionUID = -3892275619360348561L;

		public long user_seq;
        public int weight;
        public int height;
        public int waist;
        public int hips;
        public int temperature;
        public int unit_seq;
	}
}
