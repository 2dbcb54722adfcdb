package com.calbetro.wellet.entities;

/**
 * Common parent of the skin, stress and hair tests. Each test declares its own questions, results
 * and score, so nothing is declared here (Gson refuses a field declared in both classes).
 */
public class BaseTestEntity {
}
