/*
 * Holds one package name inside OperationRecord's package list.
 */
package com.sybelia.network.database;

public class PackageInfo2 {

	private String packagsName;

	public String getPackagsname() {
		return packagsName;
	}

	public void setPackagsname(String packagsname) {
		this.packagsName = packagsname;
	}

}
