/*
 * Converts body measurements between the stored units (kg, cm and ℃, with cm also for hips and
 * waist) and the display units in the current user's unit settings from UserManager, and gives the
 * unit labels. convertUnit, convertUnitReserve and getUnitName read getUserUnit() on every call
 * and fall back to the stored unit when it is null. convertUnitToDefault and
 * convertUnitToDefaultReverse take the unit as an argument instead. convertUnit and
 * convertUnitReserve undo each other for the same setting, as do the two ToDefault methods, and
 * the Str variants format their float results with GeneralUtil.formatFloat. An unknown unitType
 * gives 0 or an empty string.
 */
package com.calbetro.wellet.utils;

import android.content.Context;

import com.calbetro.wellet.common.UserManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

public class UnitUtil {

	/**
	 * Measurement kinds passed as unitType. SIZE is resolved through the hips setting and
	 * SIZE_WAIST through the waist setting.
	 */
	public static final int WEIGHT = 0;
	public static final int HEIGHT = 1;
	public static final int SIZE = 2;
	public static final int TEMPERATURE = 3;
	public static final int SIZE_WAIST = 4;
	
	public static final String KG_UNIT = "kg";
	public static final String LB_UNIT = "lb";
	public static final String CM_UNIT = "cm";
	public static final String IN_UNIT = "in";
	public static final String FT_UNIT = "ft";
	public static final String CEL_UNIT = "℃";
	public static final String FAH_UNIT = "℉";
	
	/**
	 * Unit codes, compared with the fields of the user's unit settings and with the explicit unit
	 * arguments. The 0 codes are the stored units, and temperature uses a bare 0 for Celsius
	 * instead of a constant.
	 */
	public static final int WEIGHT_KG = 0;
	public static final int WEIGHT_LB = 1;
	public static final int HEIGHT_CM = 0;
	public static final int HEIGHT_FT = 1;
	public static final int HEIGHT_INCH = 2;
	public static final int WAIST_CM = 0;
	public static final int WAIST_INCH = 2;
	public static final int HIPS_CM = 0;
	public static final int HIPS_INCH = 2;
	
	/**
	 * Label arrays. For weight and height their positions line up with the codes: 0 kg and 1 lb; 0
	 * cm, 1 ft and 2 inch.
	 */
	public static final String[] WEIGHT_UNIT = new String[] {KG_UNIT, LB_UNIT};
	public static final String[] HEIGHT_UNIT = new String[] {CM_UNIT, FT_UNIT, "inch"};
	public static final String[] WAIST_UNIT = new String[] {CM_UNIT, "inch"};
	public static final String[] HIPS_UNIT = new String[] {CM_UNIT, "inch"};
	
	/**
	 * Shared instance created by getInstant. It keeps the context of its first caller.
	 */
	private static UnitUtil instant = null;
	private Context context;
	

	public UnitUtil(Context context) {
		this.context = context;
	}
	
	//instant method
	public static UnitUtil getInstant(Context context) {
		if(instant == null) {
			instant = new UnitUtil(context);
			return instant;
		}
		return instant;
	}
	
	/**
	 * Picks the label for the user's current unit. With no settings loaded, every kind falls back
	 * to the stored unit's label.
	 */
	public String getUnitName(int unitType) {
		String unit = "";
		switch(unitType) {
		case WEIGHT:
			unit = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().weight == WEIGHT_KG  ? 
					 KG_UNIT : LB_UNIT);
			break;
			
		case HEIGHT:
			// Any height setting other than cm or ft is labelled "in".
			unit = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().height == HEIGHT_CM  ? 
					 CM_UNIT : (UserManager.getInstance(context).getUserUnit().height == HEIGHT_FT ? FT_UNIT : IN_UNIT));
			break;
		
		case SIZE:
			unit = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().hips == HIPS_CM  ? 
					 CM_UNIT : IN_UNIT);
			break;
			
		case TEMPERATURE:
			unit = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().temperature == 0  ? 
					 CEL_UNIT : FAH_UNIT);
			break;
		case SIZE_WAIST:
			unit = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().waist == WAIST_CM  ? 
					 CM_UNIT : IN_UNIT);
			break;
			
		}
		return unit;
	}

	/**
	 * Converts a stored value to the display unit and formats it. For example, 70 kg with a pound
	 * setting gives the formatted form of about 154.32.
	 */
	public String convertUnitStr(int unitType, float oldValue) {
		float newValue = convertUnit(unitType, oldValue);
		return GeneralUtil.formatFloat(newValue);
	}
	
	/**
	 * Converts a value given in an explicit unit to the stored unit, then formats it.
	 */
	public String convertUnitToDefaultStr(int unitType, float oldValue, int oldUnit) {
		float defValue = convertUnitToDefault(unitType, oldValue, oldUnit);
		return GeneralUtil.formatFloat(defValue);
	}
	
	/**
	 * Stored unit to display unit. 70 kg gives 70 × 2.2046225 ≈ 154.32 lb. 180 cm gives 180 ×
	 * 0.032808 ≈ 5.91 ft, or 180 × 0.393701 ≈ 70.87 in. 37 ℃ gives 32 + 1.8 × 37 = 98.6 ℉. Hips
	 * and waist use 0.3937 per cm.
	 */
	public float convertUnit(int unitType, float oldValue) {
		float value = 0f;
		switch(unitType) {
		case WEIGHT:
			value = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().weight == WEIGHT_KG ? 
					 oldValue : (oldValue * 2.2046225f));
			break;
			
		case HEIGHT:
			if(UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().height == HEIGHT_CM) {
				//must unchanged
				value = oldValue;
			} else if(UserManager.getInstance(context).getUserUnit().height == HEIGHT_FT) {
				value = 0.032808f * oldValue;
			} else {
				value = 0.393701f * oldValue;
			}
			break;
		
		case SIZE:
			value = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().hips == HIPS_CM ? 
					 oldValue : (oldValue * 0.3937f));
			break;
		
		case TEMPERATURE:
			value = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().temperature == 0 ? 
					 oldValue : (32 + 1.8f * oldValue));
			break;
			
		case SIZE_WAIST:
			value = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().waist == WAIST_CM ? 
					 oldValue : (oldValue * 0.3937f));
			break;
		}
		return value;
	}
	
	/**
	 * Display unit back to stored unit, dividing by the same factors convertUnit multiplies by. So
	 * 154.32 lb returns to about 70 kg, and 98.6 ℉ to (98.6 − 32) / 1.8 = 37 ℃.
	 */
	public float convertUnitReserve(int unitType, float oldValue) {
		float value = 0f;
		switch(unitType) {
		case WEIGHT:
			value = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().weight == WEIGHT_KG ? 
					 oldValue : (oldValue / 2.2046225f));
			break;
			
		case HEIGHT:
			if(UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().height == HEIGHT_CM) {
				//must unchanged
				value = oldValue;
			} else if(UserManager.getInstance(context).getUserUnit().height == HEIGHT_FT) {
				value = oldValue / 0.032808f;
			} else {
				value = oldValue / 0.393701f;
			}
			break;
		
		case SIZE:
			value = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().hips == HIPS_CM ? 
			         oldValue : (oldValue/0.3937f));
			break;
		
		case TEMPERATURE:
			value = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().temperature == 0 ? 
			         oldValue : ((oldValue - 32) / 1.8f));
			break;
			
		case SIZE_WAIST:
			value = (UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().waist == WAIST_CM ? 
					 oldValue : (oldValue / 0.3937f));
			break;
		}
		return value;
	}
	
	/**
	 * Converts from the unit named by oldUnit rather than from the user setting, and returns any
	 * other code's value unchanged. 154 with WEIGHT_LB gives 154 / 2.2046225 ≈ 69.85 kg, and 6
	 * with HEIGHT_FT gives 6 / 0.032808 ≈ 182.9 cm.
	 */
	public float convertUnitToDefault(int unitType, float oldValue, int oldUnit) {
		float value = 0f;
		switch(unitType) {
		case WEIGHT:
			value = (oldUnit == WEIGHT_LB ? (oldValue / 2.2046225f) : oldValue);
			break;
			
		case HEIGHT:
			if(oldUnit == HEIGHT_FT) {
				value = oldValue / 0.032808f;
			} else if(oldUnit == HEIGHT_INCH) {
				value = oldValue / 0.393701f;
			} else {
				value = oldValue;
			}
			break;
			
		case SIZE:
			value = (oldUnit == HIPS_INCH ? (oldValue / 0.393701f) : oldValue);
			break;
		
		case SIZE_WAIST:
			value = (oldUnit == WAIST_INCH ? (oldValue / 0.393701f) : oldValue);
			break;
		
		case TEMPERATURE:
			// Code 0 means Celsius, and any other code is treated as Fahrenheit.
			value = (oldUnit == 0 ? oldValue : ((oldValue - 32) / 1.8f));
			break;
		}
		return value;
	}
	
	/**
	 * Reverse of convertUnitToDefault, from the stored value to the given unit. For example, 180
	 * cm with HEIGHT_INCH gives about 70.87.
	 */
	public float convertUnitToDefaultReverse(int unitType, float oldValue, int unit) {
		float value = 0f;
		switch(unitType) {
		case WEIGHT:
			value = (unit == WEIGHT_LB ? (oldValue * 2.2046225f) : oldValue);
			break;
			
		case HEIGHT:
			if(unit == HEIGHT_FT) {
				value = oldValue * 0.032808f;
			} else if(unit == HEIGHT_INCH) {
				value = oldValue * 0.393701f;
			} else {
				value = oldValue;
			}
			break;
			
		case SIZE:
			value = (unit == HIPS_INCH ? (oldValue * 0.3937f) : oldValue);
			break;
		case SIZE_WAIST:
			value = (unit == WAIST_INCH ? (oldValue * 0.3937f) : oldValue);
			break;
		case TEMPERATURE:
			value = (unit == 0 ? oldValue : (oldValue * 1.8f + 32));
			break;
		}
		return value;
	}
	
	/**
	 * Integer overload. Results are truncated toward zero: 70 kg gives 154 lb, 180 cm gives 5 ft
	 * or 70 inch.
	 */
	public int convertUnit(int unitType, int oldValue) {
		int value = 0;
		switch(unitType) {
		case WEIGHT:
			if(UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().weight == WEIGHT_KG)
				value = oldValue;
			else {
				value = (int) (2.2046225f * oldValue);
			}
			break;
			
		case HEIGHT:
			if(UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().height == HEIGHT_CM)
				value = oldValue;
			else if(UserManager.getInstance(context).getUserUnit().height == HEIGHT_FT) {
				value = (int) (0.032808f * oldValue);
			} else {
				value = (int) (0.393701f * oldValue);
			}
			break;
			
		case SIZE:
			if(UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().hips == HIPS_CM)
				value = oldValue;
			else {
				value = (int) (0.3937f * oldValue);
			}
			break;
			
		case TEMPERATURE:
			if(UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().temperature == 0)
				value = oldValue;
			else {
				// 37 ℃ gives (int) 98.6 = 98, so fractional degrees are dropped.
				value  = (int) (32 + 1.8f * oldValue);
			}
			break;
			
		case SIZE_WAIST:
			if(UserManager.getInstance(context).getUserUnit() == null || UserManager.getInstance(context).getUserUnit().waist == WAIST_CM)
				value = oldValue;
			else {
				value = (int) (0.3937f * oldValue);
			}
			break;
		}
		return value;
	}
	
	/**
	 * Builds a "#." pattern with one '#' per decimal (at least one), so round(3.14159f, 2) gives 3.14.
	 * DecimalFormat rounds half-even by default. English symbols keep the '.' that Float.valueOf
	 * reads, whatever the default locale.
	 */
	public static float round(float number, int decimals) {
	      StringBuilder decimalFormatString = new StringBuilder();
	      decimalFormatString.append("#.");
	      // With decimals of 0 or less the pattern is still "#.#", so round(2.76f, 0) gives 2.8,
	      // not 3.
	      char[] sharpArray = new char[(decimals <= 0 ? 1 : decimals)];
	      Arrays.fill(sharpArray, '#');
	      decimalFormatString.append(new String(sharpArray));
	      DecimalFormat format = new DecimalFormat(decimalFormatString.toString(), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	      // Under '#' the formatter drops trailing zeros, so the text may be a bare integer such
	      // as "3", which Float.valueOf still parses.
	      return Float.valueOf(format.format(number));
	    }
	
}
