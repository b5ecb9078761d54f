/*
 * Pairs a label with its value, both as plain text.
 */
package com.wellaren.model;

public class StatisticRow {
	public String label;
	public String value;
}
