/*
 * Groups the skin, stress and hair test definitions, which Gson reads from the keys skin, stress
 * and hair. A key that is missing from the JSON leaves its field, and the value its getter
 * returns, null.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

public class MedicalTestEntity {
	@SerializedName("skin")
	private SkinTestEntity skinTest;
	@SerializedName("stress")
	private StressTestEntity stressTest;
	@SerializedName("hair")
	private  HairTestEntity hairTest;

	public SkinTestEntity getSkinTest() {
		return skinTest;
	}

	public void setSkinTest(SkinTestEntity skinTest) {
		this.skinTest = skinTest;
	}

	public StressTestEntity getStressTest() {
		return stressTest;
	}

	public void setStressTest(StressTestEntity stressTest) {
		this.stressTest = stressTest;
	}

	public HairTestEntity getHairTest() {
		return hairTest;
	}

	public void setHairTest(HairTestEntity hairTest) {
		this.hairTest = hairTest;
	}
}
