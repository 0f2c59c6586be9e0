/*
 * Maps an integer to a product code by ordinal: 0 gives ELA and 2 gives SPMP.
 */
package com.zoho.za.dae.service;

import java.util.HashMap;

public enum ProductCode {
	ELA,
	CloudSecurity,
	SPMP;
	
	/**
	 * An unknown or null key makes getProductCode return null.
	 */
	static HashMap<Integer,ProductCode> map= new HashMap<Integer,ProductCode>();
	
	static{
		for(ProductCode base: ProductCode.values()){
			map.put(base.ordinal(), base);
		}
	}
	
	public static ProductCode getProductCode(Integer productCode){
		return (ProductCode)map.get(productCode);
	}

}
