/*
 * One drop-down item; its toString returns data, which the adapter displays.
 */
package com.qualeno.spinner;

/**
 * 下拉列表的一项
 */
public class CustemObject {

	public String data = "";

	@Override
	public String toString() {
		return data;
	}
}
