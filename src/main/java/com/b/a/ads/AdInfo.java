/*
 * Holds one advertisement entry, filled by AdManager.parseAdList from a server JSON item, as
 * public mutable fields; toString prints every field except id, for logging.
 */
package com.b.a.ads;

public final class AdInfo {
	public int id;
	public String packageName;
	public String title;
	public String description;
	public String url;
	public String logoUrl;
	public String bannerUrl;
	public int showCount;
	public boolean lionProduct;
	public String rating;
	public int reviewCount;
	public String downloadCount;
	public String category;
	/**
	 * parseAdList never assigns this, so the entries it builds carry 0.
	 */
	public long showTime;
	
	@Override
	public String toString() {
		return "packageName: "+packageName+ " title: "+title+ " descrption: "+description+" url: "+url+" logoURL: "+logoUrl+ " bannerURL: "+bannerUrl+" showCount: "+showCount+" isLionProduct: "+lionProduct+" rating: "+rating+" reviewCount: "+reviewCount+" downloadCount: "+downloadCount+" category: "+category+" showTime: "+showTime;
	}
}
