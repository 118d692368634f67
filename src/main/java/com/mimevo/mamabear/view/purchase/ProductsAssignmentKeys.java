/*
 * Request path and JSON key names for the server's product list: GET_PRODUCT_ASSIGNMENTS is the
 * endpoint, PRODUCT_ARRAY_PARSE_KEY names the product array, and the rest are the per-product
 * field keys.
 */
package com.mimevo.mamabear.view.purchase;

public class ProductsAssignmentKeys
{
	public static final String GET_PRODUCT_ASSIGNMENTS = "/products/getAll";
	public static final String PRODUCT_ARRAY_PARSE_KEY = "product";
	public static final String PRODUCT_TYPE_ID_MAMASERVER = "appProductId";
	public static final String PRODUCT_NAME_MAMASERVER = "name";
	public static final String PRODUCT_TYPE_MAMASERVER = "type";
	public static final String PRODUCT_PRICING_MAMASERVER = "pricing";
	public static final String PRODUCT_DESCRIPTION_MAMASERVER = "description";
	public static final String PRODUCT_DURATION_DAYS_MAMASERVER = "durationDays";
}
