/*
 * Stress test option that adds nothing to its base; its explicit no-argument constructor does the
 * same as the default one.
 */
package com.calbetro.wellet.entities;

public class StressTestQuestionOptionEntity extends BaseTestQuestionOptionEntity {

	public StressTestQuestionOptionEntity() {
	}
}
