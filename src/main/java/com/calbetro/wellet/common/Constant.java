/*
 * Defines goal codes 0 to 3 and four fixed float tables that other code reads by index; nothing
 * here computes or changes them.
 */
package com.calbetro.wellet.common;

public class Constant {
  public static final int GOAL_SLIM = 0;
  public static final int GOAL_NATURAL = 1;
  public static final int GOAL_CURVY = 2;
  public static final int GOAL_ATHLETIC = 3;

  /**
   * Every row in these tables has four entries, as many as there are GOAL_ codes, so those codes
   * fit as column indexes.
   */
  public static final float BMI_MAN[][] = { { 16, 17.6f, 21, 20 }, {
      19.1f, 20.8f, 24, 23.5f }, { 20, 22, 25, 24 } };
  public static final float BMI_WOMAN[][] = { { 15.4f, 17, 20.5f, 19.5f },
      { 18.9f, 20.6f, 24, 21.3f }, { 19.5f, 21, 25, 23 } };

  public static final float MUSCLE_RATIO[][] = {
      { 0.78f, 0.8f, 0.75f, 0.84f }, { 0.71f, 0.73f, 0.68f, 0.77f } };
  public static final float FAT_RATIO[][] = { { 0.13f, 0.15f, 0.22f, 0.11f },
      { 0.21f, 0.23f, 0.29f, 0.19f } };
}
