package com.zoho.za.ueba.client.constants;

import com.zoho.za.ueba.common.constants.UVHConstants;

/** The product's built-in technician roles, with their ADSRoles ids. */
public enum RoleIds {
	Admin(UVHConstants.ROLE_ADMIN),
	Operator(UVHConstants.ROLE_OPERATOR);

	public final Long id;

	RoleIds(Long id) {
		this.id = id;
	}
}
