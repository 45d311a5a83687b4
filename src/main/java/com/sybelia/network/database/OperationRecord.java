/*
 * Holds one operation record (timestamp, type, package list, mode fields, switcher type and
 * description) that OperationRecordDao writes as a row of operation_record.
 */
package com.sybelia.network.database;

import java.util.List;

public final class OperationRecord {

	private long timestamp;
	private int type;
	/**
	 * OperationRecordDao stores this list as a JSON string in the packagenames column.
	 */
	private List<PackageInfo2> packageinfo;
	private String mode_name;
	private String mode_parameber;
	private int switcher_type;
	private String description;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<PackageInfo2> getPackageinfo() {
		return packageinfo;
	}

	public void setPackageinfo(List<PackageInfo2> packageinfo) {
		this.packageinfo = packageinfo;
	}

	public String getMode_name() {
		return mode_name;
	}

	public String getMode_parameber() {
		return mode_parameber;
	}

	public int getSwitcher_type() {
		return switcher_type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
